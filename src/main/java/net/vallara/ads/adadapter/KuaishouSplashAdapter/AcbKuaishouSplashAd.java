/*
 * Wraps a loaded Kuaishou splash ad and shows it inside a caller-supplied container. onShow gets
 * the SDK view, passes it a listener and makes that view the container's only, full-size child.
 * The listener turns SDK show, click, end, skip and error events into the framework's displayed,
 * clicked, closed and failed notifications.
 */
package net.vallara.ads.adadapter.KuaishouSplashAdapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.kwad.sdk.api.KsSplashScreenAd;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AcbKuaishouSplashAd extends AcbSplashAd {

    private static final String TAG = "AcbKuaishouSplashAd";
    /**
     * Assigned in the constructor and not cleared by doRelease here.
     */
    private KsSplashScreenAd ad;


    public AcbKuaishouSplashAd(AcbVendorConfig vendorConfig, KsSplashScreenAd ad) {
        super(vendorConfig);
        this.ad = ad;
    }

    @Override
    public void onShow(Activity activity, ViewGroup container) {

        // A null or disabled ad makes onShow return without touching the container or reporting a
        // failure.
        if (ad == null || !ad.isAdEnable()) {
            return;
        }

        // Both ending normally and skipping report onAdClosed; a show error reports a failure.
        KsSplashScreenAd.SplashScreenAdInteractionListener listener = new KsSplashScreenAd.SplashScreenAdInteractionListener() {
            @Override
            public void onAdShowError(int errorCode, String errorMsg) {
                AcbLog.d(TAG, "onAdShowError");
                notifyFailed(AcbAdError.create3rdSDKErrorWithCode("KuaishouSplash", errorCode, errorMsg));
            }

            @Override
            public void onAdShowStart() {
                AcbLog.d(TAG, "onAdShowStart");
                onAdDisplayed();
            }

            @Override
            public void onAdShowEnd() {
                AcbLog.d(TAG, "onAdShowEnd");
                onAdClosed();
            }

            @Override
            public void onAdClicked() {
                AcbLog.d(TAG, "onAdClicked");
                // The outer class is named because a plain onAdClicked() here would call this
                // listener method itself and recurse.
                AcbKuaishouSplashAd.this.onAdClicked();
            }

            @Override
            public void onSkippedAd() {
                AcbLog.d(TAG, "onSkippedAd");
                onAdClosed();
            }
        };

        // All later show, click, end, skip and error events arrive through the listener passed
        // here.
        View ksSplashView = ad.getView(activity, listener);

        // Clearing the container first leaves the splash view as its only child, stretched to
        // match the parent.
        container.removeAllViews();
        ksSplashView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(ksSplashView);
    }


    @Override
    protected void doRelease() {
        // Only the base release runs; the SDK ad object is kept.
        super.doRelease();
    }
}
