// Plain stand-in for Adcaffe's ad SDK: the banner ad, a solid-colour 320x50 dp view. Once loaded
// and attached to a window it reports onShow (posted, once); a click reports onClick and opens the
// landing page.
package com.ad.adcaffe.adview.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.network.AdPoolNew;

public class BannerView extends TextView implements AdCaffeAd {
    private Ad ad;
    private String placementId;
    private BannerAdListener listener;
    private boolean loaded, shown;

    public interface BannerAdListener {
        void onShow(BannerView view);

        void onNoAdAvailable(BannerView view);

        void onFail(Exception e);

        void onClick(BannerView view);

        void onLoaded(BannerView view);
    }

    public BannerView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinWidth(Math.round(320 * density));
        setMinHeight(Math.round(50 * density));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFFEF6C00);
        setContentDescription("ad");
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this);
            }
            AdPoolNew.openLanding(getContext(), placementId);
        });
    }

    public void requestBid(String placementId, BidRequestListener listener) {
        this.placementId = placementId;
        ad = AdPoolNew.getInstance().bid(placementId, AdPoolNew.KIND_BANNER);
        setText("Adcaffe banner " + placementId);
        AdPoolNew.answer(this, ad, placementId, listener);
    }

    public double getPrice() {
        return ad == null ? 0 : ad.getPrice();
    }

    public void notifyLoss(String placementName, String winnerPlacementId, double winnerEcpm, String extra) {
        AdPoolNew.getInstance().report("loss " + placementId);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void preload() {
        AdPoolNew.post(() -> {
            Exception error = AdPoolNew.preloadError(getContext(), ad);
            loaded = error == null;
            if (loaded) {
                listener.onLoaded(this);
                showWhenAttached();
            } else {
                listener.onFail(error);
            }
        });
    }

    /** Drops the listener; the view reports nothing more. */
    public void release() {
        listener = null;
        loaded = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showWhenAttached();
    }

    private void showWhenAttached() {
        AdPoolNew.post(() -> {
            if (loaded && !shown && isAttachedToWindow() && listener != null) {
                shown = true;
                listener.onShow(this);
            }
        });
    }
}
