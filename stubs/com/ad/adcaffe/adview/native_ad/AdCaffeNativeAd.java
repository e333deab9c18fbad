// Plain stand-in for Adcaffe's ad SDK: a native ad (title, text, call to action; no image or icon
// is fetched: their URLs are empty). registerViewForInteraction reports onShow (posted, once);
// a click on a clickable view reports onAdClick and opens the landing page.
package com.ad.adcaffe.adview.native_ad;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.network.AdPoolNew;

import java.util.ArrayList;

public class AdCaffeNativeAd implements AdCaffeAd {
    private final Context context;
    private Ad ad;
    private String placementId;
    private NativeAdManager.NativeAdListener listener;
    private boolean shown;

    public AdCaffeNativeAd(Context context) {
        this.context = context;
    }

    /** No art is fetched, so the sizes change nothing. */
    public void setAdapter(NativeAdAdapter adapter) {
    }

    public void requestBid(String placementId, BidRequestListener listener) {
        this.placementId = placementId;
        ad = AdPoolNew.getInstance().bid(placementId, AdPoolNew.KIND_NATIVE);
        AdPoolNew.answer(this, ad, placementId, listener);
    }

    public double getPrice() {
        return ad == null ? 0 : ad.getPrice();
    }

    public void notifyLoss(String placementName, String winnerPlacementId, double winnerEcpm, String extra) {
        AdPoolNew.getInstance().report("loss " + placementId);
    }

    public void setListener(NativeAdManager.NativeAdListener listener) {
        this.listener = listener;
    }

    public void preload() {
        AdPoolNew.post(() -> {
            Exception error = AdPoolNew.preloadError(context, ad);
            if (error == null) {
                listener.onAdLoaded(this);
            } else {
                listener.onFail(error);
            }
        });
    }

    public Ad getAd() {
        return ad;
    }

    public String getAdTitle() {
        return "Adcaffe " + placementId;
    }

    public String getDesc() {
        return "Adcaffe native ad " + placementId;
    }

    public String getImageUrl() {
        return "";
    }

    public String getIconUrl() {
        return "";
    }

    public String getCall_to_action() {
        return "Open";
    }

    public void registerViewForInteraction(View container, ImageView image, ImageView icon, WebView webView, ImageView progress,
                                           ArrayList<View> clickables) {
        for (View view : clickables == null ? new ArrayList<View>() : clickables) {
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClick();
                }
                AdPoolNew.openLanding(v.getContext(), placementId);
            });
        }
        AdPoolNew.post(() -> {
            if (!shown && listener != null) {
                shown = true;
                listener.onShow();
            }
        });
    }
}
