// Plain stand-in for Adcaffe's ad SDK: the interstitial video ad, shown in InterstitialActivity
// (see AdCaffeVideoView). At the video's end the screen hears onPlayEnd and shows its close button.
package com.ad.adcaffe.adview.interstitial;

import android.app.Activity;
import android.content.Context;

import com.ad.adcaffe.adview.AdCaffeVideoView;

public class InterstitialView extends AdCaffeVideoView {
    private InterstitialAdListener listener;

    public InterstitialView(Context context) {
        super(context, 0xFF6A1B9A);
    }

    public interface InterstitialAdListener {
        void onLoaded(InterstitialView view);

        void onNoAdAvailable(InterstitialView view);

        void onShow(InterstitialView view);

        void onDismiss(InterstitialView view);

        void onClick(InterstitialView view);

        void onFail(Exception e);
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public InterstitialAdListener getInterstitialAdListener() {
        return listener;
    }

    public void setActivity(InterstitialActivity activity) {
        this.activity = activity;
    }

    private InterstitialActivity screen() {
        return (InterstitialActivity) activity;
    }

    public void pauseVideo() {
        pause();
    }

    @Override
    protected void loaded() {
        listener.onLoaded(this);
    }

    @Override
    protected void failed(Exception e) {
        listener.onFail(e);
    }

    @Override
    protected void shown() {
        listener.onShow(this);
    }

    @Override
    protected void clicked() {
        listener.onClick(this);
    }

    @Override
    protected void countDown(long millis) {
        screen().startCountDownCloseButton(millis);
    }

    @Override
    protected void ended() {
        screen().onPlayEnd();
        screen().showCloseBtn();
    }

    @Override
    protected Class<? extends Activity> handOver() {
        InterstitialActivity.interstitialView = this;
        return InterstitialActivity.class;
    }
}
