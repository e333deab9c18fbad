/*
 * Rewarded ad for test mode with no UI; onShow ignores the activity it is given. The three reports
 * go to the main handler as separate messages, and one handler runs its messages in the order they
 * were posted. Listeners therefore always see display, then reward, then close.
 */
package net.vallara.ads.fake;

import android.app.Activity;
import android.os.Handler;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;

/**
 * Test-mode rewarded ad: showing it reports display, then the reward, then close, each posted
 * after show returns.
 */
public class AcbFakeRewardedVideoAd extends AcbRewardAd {

    public AcbFakeRewardedVideoAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    @Override
    public void onShow(Activity activity) {
        Handler handler = AcbHandlerManager.getInstance().getMainHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onAdDisplay();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                onRewarded();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                onAdClosed();
            }
        });
    }
}
