/*
 * Subclasses report display and clicks from any SDK thread. Both are moved to the main thread,
 * logged with the ad's vendor and adChance, and passed to the listener if one is set.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

import net.vallara.ads.base.LogEvent.AcbAdEventConstant;

/**
 * Ad that the vendor renders as a ready view (banner). The view holder shows
 * internalGetExpressView and hears display and clicks through AcbExpressAdListener on the main
 * thread.
 */
public abstract class AcbExpressAd extends AcbAd {

    public interface AcbExpressAdListener {
        void onAdShown(AcbExpressAd ad);

        void onAdClicked(AcbExpressAd ad);
    }

    private AcbExpressAdListener listener;
    /**
     * The flag is read and set only on the main thread, inside the posted runnable.
     */
    private boolean displayed;

    protected AcbExpressAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    /**
     * The vendor's view, or null once released.
     */
    public abstract View internalGetExpressView(Context context);

    /**
     * null detaches the listener.
     */
    public void setExpressAdListener(AcbExpressAdListener listener) {
        // The listener is read when each posted runnable runs, so a listener set before that point
        // still hears the event.
        this.listener = listener;
    }

    public void onAdDisplayed() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only the first display is logged and reported; later calls do nothing.
                if (displayed) {
                    return;
                }
                displayed = true;
                logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_SHOW_SUCCESS, null);
                if (listener != null) {
                    listener.onAdShown(AcbExpressAd.this);
                }
            }
        });
    }

    protected void onExpressAdClicked() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Clicks are not deduplicated: each call logs and reports one click.
                logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_CLICK, null);
                if (listener != null) {
                    listener.onAdClicked(AcbExpressAd.this);
                }
            }
        });
    }
}
