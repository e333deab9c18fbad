/*
 * Adapts an AdCaffeNativeAd to the base native ad. Text and URLs are read straight from the SDK
 * object. The media slot shows either markup in a web view or a plain image. The display handlers
 * store the icon, image, web view and progress views in fields, and onRegister later passes them
 * to registerViewForInteraction. Display handling must therefore run before registration. The
 * SDK's click and show callbacks are forwarded to the base class, and its load callbacks are
 * ignored.
 */
package net.vallara.ads.adadapter.AdcaffepandaNativeAdapter;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.native_ad.AdCaffeNativeAd;
import com.ad.adcaffe.adview.native_ad.NativeAdManager;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;

public class AcbAdcaffepandaNativeAd extends AcbNativeAd {
    private static final String TAG = "AcbAdcaffepandaNativeAd";

    private AdCaffeNativeAd adCaffeNativeAd;

    public AcbAdcaffepandaNativeAd(AcbVendorConfig acbVendorConfig, final AdCaffeNativeAd ad) {
        super(acbVendorConfig);
        this.adCaffeNativeAd = ad;
        adCaffeNativeAd.setListener(nativeAdListener);
    }

    @Override
    public String getPackageName() {
        return null;
    }

    @Override
    protected void  handleAdIconDisplay(Context context, AcbNativeAdIconView acbNativeAdIconView) {
        acbNativeAdIconView.fillIconImageView(context, getIconUrl());
        iconView = acbNativeAdIconView.getImageView();
    }

    @Override
    protected void  handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView acbNativeAdMediaView) {
        Ad ad = adCaffeNativeAd.getAd();
        // Markup is rendered only when the SDK ad exists and its isadm is 1. Any other case,
        // including a null ad, falls back to the image URL.
        if (ad != null && 1 == ad.isadm) {
            acbNativeAdMediaView.fillWebView(context, ad.getAdm());
            mWebView = acbNativeAdMediaView.getWebView();
            mProgressBar = acbNativeAdMediaView.getProgressBar();

        }
        else {
            acbNativeAdMediaView.fillNormalImageView(context, getImageUrl());
            imageView = acbNativeAdMediaView.getNormalImageView();

        }
    }

    @Override
    protected boolean needShowFullAd(AcbNativeAdContainerView acbNativeAdRenderView) {
        return false;
    }


    @Override
    public String getBody() {
        return adCaffeNativeAd.getDesc();
    }

    @Override
    public String getSubtitle() {
        // The subtitle is never taken from the SDK ad; it is returned as an empty string.
        return "";
    }

    @Override
    public String getTitle() {
        return adCaffeNativeAd.getAdTitle();
    }

    @Override
    public String getImageUrl() {
        return adCaffeNativeAd.getImageUrl();
    }

    @Override
    public String getIconUrl() {
        return adCaffeNativeAd.getIconUrl();
    }

    @Override
    public String getCallToAction() {
        return adCaffeNativeAd.getCall_to_action();

    }


    @Override
    public boolean needComplyPolicy() {
        return true;
    }

    @Override
    protected void onRegister(final View container,final List<View> clickableViews) {

        // Passes whatever views the display handlers stored. Fields they did not set are passed as
        // null. clickableViews must be an ArrayList at runtime because of the cast.
        adCaffeNativeAd.registerViewForInteraction(container,imageView,iconView,mWebView,mProgressBar,(ArrayList<View>)clickableViews);

    }

    @Override
    public void unregister() {
    }

    private NativeAdManager.NativeAdListener nativeAdListener = new  NativeAdManager.NativeAdListener() {
        @Override
        public void onAdLoaded(AdCaffeNativeAd adCaffeNativeAd) {

        }

        @Override
        public void onNoAdAvailable() {

        }

        @Override
        public void onFail(Exception e) {

        }

        @Override
        public void onAdClick() {
          // Qualified with the outer class because an unqualified onAdClick would call this
          // listener method itself.
          AcbAdcaffepandaNativeAd.this.onAdClick();
        }

        @Override
        public void onShow() {
           onAdShow();
        }
    };
 /**
  * These fields are filled by handleAdIconDisplay and handleAdMediaDisplay and read only in
  * onRegister.
  */
 private ImageView imageView;
 private ImageView iconView;
 private WebView mWebView;
 private ImageView mProgressBar;

}
