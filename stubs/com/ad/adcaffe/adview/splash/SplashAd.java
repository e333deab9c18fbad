// Plain stand-in for Adcaffe's ad SDK: the splash ad. showAd adds a solid-colour view (the ad,
// clickable; a skip button) to the container; onShow is posted; a click reports onClick and opens
// the landing page; skip ends it with onDismiss, else SHOW_MILLIS after the show it ends itself
// with onTimerFinish. The view leaves the container when it ends.
package com.ad.adcaffe.adview.splash;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.network.AdPoolNew;

import standin.PlainAd;

public class SplashAd implements AdCaffeAd {
    public static final long SHOW_MILLIS = 5000;
    private final Context context;
    private Ad ad;
    private String placementId;
    private SplashAdListener listener;
    private FrameLayout view;
    private final Runnable timeUp = () -> end(false);

    public interface SplashAdListener {
        void onLoaded(SplashAd ad);

        void onNoAdAvailable(SplashAd ad);

        void onShow(SplashAd ad);

        void onTimerFinish(SplashAd ad);

        void onClick(SplashAd ad);

        void onDismiss(SplashAd ad);

        void onFail(Exception e);
    }

    public SplashAd(Context context) {
        this.context = context;
    }

    public void requestBid(String placementId, BidRequestListener listener) {
        this.placementId = placementId;
        ad = AdPoolNew.getInstance().bid(placementId, AdPoolNew.KIND_SPLASH);
        AdPoolNew.answer(this, ad, placementId, listener);
    }

    public double getPrice() {
        return ad == null ? 0 : ad.getPrice();
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public void preload() {
        AdPoolNew.post(() -> {
            Exception error = AdPoolNew.preloadError(context, ad);
            if (error == null) {
                listener.onLoaded(this);
            } else {
                listener.onFail(error);
            }
        });
    }

    public void showAd(ViewGroup container) {
        Context ui = container.getContext();
        view = new FrameLayout(ui);
        TextView skip = PlainAd.fill(view, "Adcaffe splash " + placementId, 0xFF00838F, "Skip", () -> {
            listener.onClick(this);
            AdPoolNew.openLanding(ui, placementId);
        }, () -> end(true));
        skip.setPadding(24, 12, 24, 12);
        container.addView(view, new ViewGroup.LayoutParams(-1, -1));
        AdPoolNew.post(() -> listener.onShow(this));
        AdPoolNew.postDelayed(timeUp, SHOW_MILLIS);
    }

    private void end(boolean skipped) {
        if (view == null) {
            return;
        }
        release();
        if (skipped) {
            listener.onDismiss(this);
        } else {
            listener.onTimerFinish(this);
        }
    }

    /** Ends the ad without a callback: its view leaves the container. */
    public void release() {
        AdPoolNew.cancel(timeUp);
        PlainAd.remove(view);
        view = null;
    }
}
