/*
 * Test interstitial adapter whose loads succeed with one ad while the static fill flag is true and
 * fail with a third-party "no fill" error otherwise. Showing the ad stores it in the static shown
 * field and posts a single main-looper task that reports display, click and close in that order.
 * Both statics outlive a test, so tests that change them must set them back.
 */
package net.vallara.ads.adadapter.ScriptedInterstitialAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AcbVendorConfig;

/** Test vendor "SCRIPTEDINTERSTITIAL": fills while {@link #fill}; a shown ad is displayed, clicked and closed. */
public class ScriptedInterstitialAdapter extends AcbInterstitialAdapter {
    /**
     * Read on each load, so flipping it between loads switches the next load between fill and
     * failure.
     */
    public static boolean fill = true;
    /** The ad shown last. */
    public static AcbInterstitialAd shown;

    public ScriptedInterstitialAdapter(Context context, AcbVendorConfig config) {
        super(context, config);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 1);
    }

    @Override
    public void onLoad() {
        if (fill) {
            adsLoadFinished(Collections.singletonList(new AcbInterstitialAd(vendorConfig) {
                @Override
                public void onShow(Activity activity) {
                    // Set during onShow, before any of the posted callbacks run.
                    shown = this;
                    // All three reports run in one posted task, so listeners see displayed,
                    // clicked, closed with nothing in between.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        onAdDisplayed();
                        onAdClicked();
                        onAdClosed();
                    });
                }
            }));
        } else {
            adsLoadFailed(AcbAdError.create3rdSDKError("Scripted", "no fill"));
        }
    }
}
