/*
 * Wraps a splash ad that the adapter has already won and loaded, so the framework can show it and
 * get its display, click and close events. The adapter passes the SDK ad object in through the
 * constructor. onShow draws the ad into the caller's container and then attaches a listener. That
 * listener reports the SDK's show as a display, its click as a click, and whichever of timer end,
 * dismiss or failure comes first as the single close.
 */
package net.vallara.ads.adadapter.AdcaffepandaSplashAdapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.ad.adcaffe.adview.splash.SplashAd;

import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AcbAdcaffepandaSplashAd extends AcbSplashAd {

    private static String TAG = "AdcaffepandaSplashAd";
    /**
     * The SDK ad that the adapter received in its onLoaded callback; this class neither creates
     * nor releases it.
     */
    private SplashAd splashAd;

    public AcbAdcaffepandaSplashAd(AcbVendorConfig vendorConfig, SplashAd splashAd) {
        super(vendorConfig);
        this.splashAd = splashAd;
    }

    @Override
    public void onShow(Activity activity, ViewGroup container) {
        // The ad is drawn before the listener is attached, and the activity argument is not used.
        splashAd.showAd(container);
        splashAd.setSplashAdListener(new SplashAd.SplashAdListener() {
            // The timer ending, a dismiss and a failure can each close the ad; this flag makes
            // onAdClosed fire once, for whichever comes first.
            private boolean isDismiss = false;

            // Both load-time callbacks stay empty: loading already finished through the adapter's
            // own listener before this object existed.
            @Override
            public void onLoaded(SplashAd splashAd) {

            }

            @Override
            public void onNoAdAvailable(SplashAd splashAd) {

            }

            @Override
            public void onShow(SplashAd splashAd) {
                AcbLog.i(TAG, "onShow");
                onAdDisplayed();
            }

            @Override
            public void onTimerFinish(SplashAd splashAd) {
                AcbLog.i(TAG, "onTimerFinish");
                if (!isDismiss) {
                    onAdClosed();
                    isDismiss = true;
                }
            }

            @Override
            public void onClick(SplashAd splashAd) {
                AcbLog.i(TAG, "onClick");
                onAdClicked();
            }

            @Override
            public void onDismiss(SplashAd splashAd) {
                AcbLog.i(TAG, "onDismiss button click");
                if (!isDismiss) {
                    isDismiss = true;
                    onAdClosed();
                }
            }

            @Override
            public void onFail(Exception e) {
                AcbLog.i(TAG, "onFail");
                if (!isDismiss) {
                    isDismiss = true;
                    onAdClosed();
                }
            }
        });
    }
}
