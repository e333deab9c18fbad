/*
 * show records the adChance, refuses a released ad and calls the subclass's onShow, turning any
 * throw into a display failure. The vendor callbacks are moved to the main thread, logged with the
 * vendor and adChance, and forwarded to the listener. The displayed and closed flags limit those
 * two events to one report each, while clicks, impressions and failures are reported every time.
 */
package net.vallara.ads.base;

import android.app.Activity;

import net.vallara.ads.base.LogEvent.AcbAdEventConstant;
import net.vallara.ads.common.utils.AcbError;

/**
 * Full-screen ad shown with show(activity, adChance). Subclasses show it in onShow and report the
 * vendor's callbacks through the on* hooks, from any thread; the listener hears them on the main
 * thread, displayed and closed at most once each.
 */
public abstract class AcbInterstitialAd extends AcbAd {

    public interface IAcbInterstitialAdListener {
        void onAdDisplayed();

        void onAdClicked();

        void onAdClosed();

        void onAdDisplayFailed(AcbError error);
    }

    private IAcbInterstitialAdListener listener;
    /**
     * Both flags are touched only inside main-thread runnables, so the check and the set need no
     * lock.
     */
    private boolean displayed;
    private boolean closed;

    protected AcbInterstitialAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    /**
     * A null listener is allowed; events are then only logged.
     */
    public void setInterstitialAdListener(IAcbInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity, String adChance) {
        // adChance is set first, so a failure for a released ad already carries this show's
        // adChance in its event.
        this.adChance = adChance;
        if (isReleased()) {
            onAdDisplayFailed(AcbAdError.createCustomMsgError(-1, "Ad already released"));
            return;
        }
        try {
            onShow(activity);
        } catch (Throwable t) {
            onAdDisplayFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + t));
        }
    }

    public abstract void onShow(Activity activity);

    public void onAdDisplayed() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (displayed) {
                    return;
                }
                displayed = true;
                logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_SHOW_SUCCESS, null);
                if (listener != null) {
                    listener.onAdDisplayed();
                }
            }
        });
    }

    /**
     * The vendor counted an impression.
     */
    protected void onAdImpression() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The impression is only logged, because the listener has no impression method.
                logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_SHOW_IMPRESSION, null);
            }
        });
    }

    protected void onAdClicked() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_CLICK, null);
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
    }

    protected void onAdClosed() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A second close callback from the vendor is ignored.
                if (closed) {
                    return;
                }
                closed = true;
                logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_CLOSE, null);
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }

    protected void onAdDisplayFailed(final AcbError error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // No flag guards this, so a failure after a display still logs and reaches the
                // listener.
                logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_SHOW_FAILED, error);
                if (listener != null) {
                    listener.onAdDisplayFailed(error);
                }
            }
        });
    }
}
