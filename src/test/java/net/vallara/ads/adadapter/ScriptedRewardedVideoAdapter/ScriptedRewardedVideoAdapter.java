/*
 * Test rewarded-video adapter that completes every load at once with one ad. Showing it stores the
 * ad in the static shown field and posts one main-looper task that reports display, reward, click
 * and close in that order.
 */
package net.vallara.ads.adadapter.ScriptedRewardedVideoAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbRewardAdapter;
import net.vallara.ads.base.AcbVendorConfig;

/** Test vendor "SCRIPTEDREWARDEDVIDEO": always fills; a shown ad displays, rewards, is clicked and closed. */
public class ScriptedRewardedVideoAdapter extends AcbRewardAdapter {
    /** The ad shown last. */
    public static AcbRewardAd shown;

    public ScriptedRewardedVideoAdapter(Context context, AcbVendorConfig config) {
        super(context, config);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 1);
    }

    @Override
    public void onLoad() {
        adsLoadFinished(Collections.singletonList(new AcbRewardAd(vendorConfig) {
            @Override
            public void onShow(Activity activity) {
                // Set during onShow, before the posted callbacks run; being static, it keeps the
                // last ad shown across tests.
                shown = this;
                // One posted task keeps the four reports together and in order, after onShow has
                // returned.
                new Handler(Looper.getMainLooper()).post(() -> {
                    onAdDisplay();
                    onRewarded();
                    onAdClicked();
                    onAdClosed();
                });
            }
        }));
    }
}
