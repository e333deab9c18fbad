// Plain stand-in for Adcaffe's ad SDK: the icon and image sizes (dp) a native ad is fetched for; the
// stand-in fetches no art, so it keeps nothing.
package com.ad.adcaffe.adview.native_ad;

public class NativeAdAdapter {
    public NativeAdAdapter(int iconWidth, int iconHeight, int imageWidth, int imageHeight) {
    }
}
