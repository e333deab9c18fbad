/*
 * Presents an already loaded InterstitialView as a base-class interstitial ad. The SDK's show,
 * dismiss and click callbacks become the base class's displayed, closed and clicked notifications.
 * The constructor installs the listener at once, so the view passed in must be non-null.
 */
package net.vallara.ads.adadapter.AdcaffepandaInterstitialAdapter;

import android.app.Activity;

import com.ad.adcaffe.adview.interstitial.InterstitialView;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AcbAdcaffepandaInterstitialAd extends AcbInterstitialAd {

    private static final String TAG = "AcbAdcaffepandaNativeAd";

    private InterstitialView interstitialView;

    public AcbAdcaffepandaInterstitialAd(final AcbVendorConfig acbVendorConfig, final InterstitialView iV) {
        super(acbVendorConfig);
        this.interstitialView= iV;
        interstitialView.setInterstitialAdListener(interstitialAdListener);
    }

    @Override
    public void onShow(Activity activity) {
        AcbLog.i(TAG, "show(), interstitialView = " + interstitialView);
        if (interstitialView == null) {
            return;
        }
        AcbLog.i(TAG, "showAd(), interstitialAd.isLoaded() = " + interstitialView.isAdLoaded());
        try {
            // The ad is shown only when the view reports a loaded ad. Otherwise the call returns
            // without showing anything and without reporting a failure.
            if (interstitialView.isAdLoaded()) {

                interstitialView.showAd();

            }
        } catch (Throwable e) {
            // Any throwable from the SDK, errors included, is turned into a display failure
            // instead of reaching the caller.
            e.printStackTrace();
            onAdDisplayFailed(AcbAdError.createError(9));
        }
    }

    /**
     * Only show, dismiss and click are forwarded. The load, no-ad and failure callbacks do nothing
     * on this object.
     */
    private InterstitialView.InterstitialAdListener interstitialAdListener = new InterstitialView.InterstitialAdListener() {
        @Override
        public void onLoaded(InterstitialView interstitialView) {

        }

        @Override
        public void onNoAdAvailable(InterstitialView interstitialView) {

        }

        @Override
        public void onShow(InterstitialView interstitialView) {
            onAdDisplayed();
        }

        @Override
        public void onDismiss(InterstitialView interstitialView) {
            onAdClosed();
        }

        @Override
        public void onClick(InterstitialView interstitialView) {
           onAdClicked();
        }

        @Override
        public void onFail(Exception e) {

        }
    };

}
