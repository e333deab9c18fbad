// Plain stand-in for Adcaffe's ad SDK: only the holder of the native ad listener.
package com.ad.adcaffe.adview.native_ad;

public class NativeAdManager {
    public interface NativeAdListener {
        void onAdLoaded(AdCaffeNativeAd ad);

        void onNoAdAvailable();

        void onFail(Exception e);

        void onAdClick();

        void onShow();
    }
}
