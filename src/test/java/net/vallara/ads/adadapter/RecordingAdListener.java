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
    private static final String D = "displayed", C = "clicked", X = "closed";
    private final List<String> events;

    public RecordingAdListener(List<String> events) {
        this.events = events;
    }

    public void onAdDisplayed() { events.add(D); }
    public void onAdDisplay() { events.add(D); }
    public void onRewarded(int count) { events.add("rewarded"); }
    public void onAdClicked() { events.add(C); }
    public void onAdClosed() { events.add(X); }
    public void onAdDisplayFailed(AcbError e) { events.add("failed"); }
    public void onAdShown(AcbNativeAd ad) { events.add(D); }
    public void onAdClicked(AcbNativeAd ad) { events.add(C); }
    public void onAdShown(AcbExpressAdView view) { events.add(D); }
    public void onAdClicked(AcbExpressAdView view) { events.add(C); }
    public void onAdDislike(AcbExpressAdView view) { events.add("dislike"); }
    public void onAdDisplayed(AcbSplashAd ad) { events.add(D); }
    public void onAdFailed(AcbError error) { events.add("failed " + error.getCode()); }
    public void onAdClick(AcbSplashAd ad) { events.add(C); }
    public void onAdDismissed(AcbSplashAd ad) { events.add(X); }
}
