/*
 * A single listener for interstitial, rewarded, native, express and splash ads that appends one
 * word per callback to a list the caller owns, so tests of any format compare the same vocabulary.
 * Callbacks that mean the same thing in different formats share a word: onAdDisplay, onAdShown and
 * both onAdDisplayed map to "displayed", onAdClick and onAdClicked to "clicked", and onAdDismissed
 * to "closed".
 */
package net.vallara.ads.adadapter;

import java.util.List;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.splash.AcbSplashAdListener;

/** A listener of every ad format that records each call ("displayed", "clicked", "closed", ...) into the list it is given. */
public class RecordingAdListener implements AcbInterstitialAd.IAcbInterstitialAdListener, AcbRewardAd.IAcbRewardAdListener,
        AcbNativeAd.AcbNativeAdListener, AcbExpressAdView.AcbExpressAdViewListener, AcbSplashAdListener {
    private static final String DISPLAYED = "displayed", CLICKED = "clicked", CLOSED = "closed";
    /**
     * The caller's list itself, not a copy; callers read their events straight from it.
     */
    private final List<String> events;

    public RecordingAdListener(List<String> events) {
        this.events = events;
    }

    public void onAdDisplayed() { events.add(DISPLAYED); }
    public void onAdDisplay() { events.add(DISPLAYED); }
    /**
     * The reward count is dropped; only the fact of a reward is recorded.
     */
    public void onRewarded(int count) { events.add("rewarded"); }
    public void onAdClicked() { events.add(CLICKED); }
    public void onAdClosed() { events.add(CLOSED); }
    /**
     * Interstitial and reward display failures record a bare "failed", while splash failures below
     * add the error code.
     */
    public void onAdDisplayFailed(AcbError e) { events.add("failed"); }
    public void onAdShown(AcbNativeAd ad) { events.add(DISPLAYED); }
    public void onAdClicked(AcbNativeAd ad) { events.add(CLICKED); }
    public void onAdShown(AcbExpressAdView view) { events.add(DISPLAYED); }
    public void onAdClicked(AcbExpressAdView view) { events.add(CLICKED); }
    public void onAdDislike(AcbExpressAdView view) { events.add("dislike"); }
    public void onAdDisplayed(AcbSplashAd ad) { events.add(DISPLAYED); }
    public void onAdFailed(AcbError error) { events.add("failed " + error.getCode()); }
    public void onAdClick(AcbSplashAd ad) { events.add(CLICKED); }
    public void onAdDismissed(AcbSplashAd ad) { events.add(CLOSED); }
}
