/*
 * Wraps a loaded TTSplashAd as an AcbSplashAd. When shown, it puts the SDK's splash view into the
 * caller's container and passes the SDK's interaction callbacks on to the base class's click,
 * display and close notifications. Both a user skip and the countdown running out are reported as
 * a close.
 */
package net.vallara.ads.adadapter.ToutiaoSplashAdapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTSplashAd;

import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AcbToutiaoSplashAd extends AcbSplashAd {
    private static final String TAG = "AcbToutiaoSplashAd";

    public AcbToutiaoSplashAd(AcbVendorConfig vendorConfig, TTSplashAd ad) {
        super(vendorConfig);
        this.ad = ad;
    }

    /**
     * Set once by the constructor. If it is null, onShow adds nothing and no callbacks are ever
     * reported.
     */
    private TTSplashAd ad;

    /**
     * The activity argument is not used. The view is added before the listener is set, so the same
     * SDK object supplies both.
     */
    @Override
    public void onShow(Activity activity, ViewGroup adContainer) {
        if (ad != null) {
            adContainer.addView(ad.getSplashView());
            ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, int i) {
                    AcbLog.i(TAG, "onAdClicked");
                    AcbToutiaoSplashAd.this.onAdClicked();
                }

                @Override
                public void onAdShow(View view, int i) {
                    AcbLog.i(TAG, "onAdShow");
                    AcbToutiaoSplashAd.this.onAdDisplayed();
                }

                @Override
                public void onAdSkip() {
                    AcbLog.i(TAG, "onAdSkip");
                    AcbToutiaoSplashAd.this.onAdClosed();
                }

                // Handled the same way as onAdSkip, so the base class gets no signal about how the
                // splash ended.
                @Override
                public void onAdTimeOver() {
                    AcbLog.i(TAG, "onAdTimeOver");
                    AcbToutiaoSplashAd.this.onAdClosed();
                }
            });
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();
    }
}
