/*
 * Shows a rewarded video and turns the vendor subclass's callbacks into logged events and listener
 * calls. show records adChance, rejects a released ad, then runs the subclass's onShow; any
 * exception from onShow becomes a display failure with code 9. Each on* hook posts a runnable to
 * the main thread, and the displayed, rewarded and closed flags are only read and set there, so
 * they need no lock. Clicks and display failures are not deduplicated: every report is logged and
 * forwarded.
 */
package net.vallara.ads.base;

import android.app.Activity;

import net.vallara.ads.base.LogEvent.AcbAdEventConstant;
import net.vallara.ads.common.utils.AcbError;

/**
 * Rewarded video ad shown with show(activity, adChance). Subclasses show it in onShow and report
 * the vendor's callbacks through the on* hooks, from any thread; the listener hears them on the
 * main thread, display, reward and close at most once each.
 */
public abstract class AcbRewardAd extends AcbAd {

    public interface IAcbRewardAdListener {
        void onRewarded(int rewardCount);

        void onAdClicked();

        void onAdDisplayFailed(AcbError error);

        void onAdClosed();

        void onAdDisplay();
    }

    /**
     * Read only when an event is delivered, so a listener set after show still hears later events.
     * While it is null, events are only logged.
     */
    private IAcbRewardAdListener listener;
    private boolean displayed;
    private boolean rewarded;
    private boolean closed;

    protected AcbRewardAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    public void setRewardAdListener(IAcbRewardAdListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity, String adChance) {
        // Stored before the released check, so the value is kept even when show fails at once.
        this.adChance = adChance;
        if (isReleased()) {
            // A released ad never reaches onShow; the failure goes through the same main-thread
            // path as a vendor's.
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

    protected void onAdDisplay() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A second display report from the vendor is dropped, so the show-success event is
                // logged once.
                if (displayed) {
                    return;
                }
                displayed = true;
                logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_SHOW_SUCCESS, null);
                if (listener != null) {
                    listener.onAdDisplay();
                }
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

    /**
     * The user earned the reward; the listener gets a count of 1.
     */
    protected void onRewarded() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (rewarded) {
                    return;
                }
                rewarded = true;
                logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_REWARD, null);
                if (listener != null) {
                    listener.onRewarded(1);
                }
            }
        });
    }

    protected void onAdClosed() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Follows the same once-only rule as display. A close with no prior display still
                // logs and reaches the listener.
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
                logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_SHOW_FAILED, error);
                if (listener != null) {
                    listener.onAdDisplayFailed(error);
                }
            }
        });
    }
}
