/*
 * Shows one express banner in a full-width FrameLayout added at the bottom of the activity's
 * content. The constructor posts the container's creation to the UI thread. loadAd, setAdVisible
 * and destroyAd also post their work there, so the container, the ad view field and all view
 * changes are touched only on that thread, in posting order. loadAd builds the ad view once,
 * attaches it and switches ads. destroyAd drops the view so that a later loadAd builds a new one.
 * Banner events go to the optional listener.
 */
package com.gartatia.ads.test.ad.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dream.coloring.book.cn.AdHelper;

import net.vallara.AcbAds;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.expressad.AcbExpressAdView;

public class GEBanner {

    Activity mUnityPlayerActivity;

    /**
     * Set once by the constructor's runnable and not replaced afterwards.
     */
    FrameLayout expressAdContainer;

    /**
     * Null before the first loadAd and after destroyAd; createAdView builds a view only while this
     * is null.
     */
    AcbExpressAdView expressAdView = null;

    /**
     * May be null; each forwarding callback checks it first.
     */
    BannerAdCallback mListener;

    private static final String TAG = "GEBanner";

    /**
     * Runnables that loadAd, setAdVisible and destroyAd post later run after this one, so they find
     * the container already created.
     */
    public GEBanner(Activity unityPlayerActivity,BannerAdCallback listener) {
        mUnityPlayerActivity = unityPlayerActivity;
        mListener = listener;
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createAdContainer();
                AcbAds.getInstance().setActivity(mUnityPlayerActivity);
                AcbAds.getInstance().setForegroundActivity(mUnityPlayerActivity);
            }
        });
    }

    /**
     * Starts GONE, so nothing shows until loadAd attaches a view.
     */
    private void createAdContainer() {
        AcbLog.d(TAG, "banner createAdContainer");

        expressAdContainer = new FrameLayout(mUnityPlayerActivity);
        expressAdContainer.setVisibility(View.GONE);
        expressAdContainer.setBackgroundColor(Color.TRANSPARENT);

        mUnityPlayerActivity.addContentView(expressAdContainer, getLayoutParams());
    }

    private void createAdView(final String adName, final String adChance) {
        // Because an existing view is reused, adName and adChance only take effect on the first
        // call after construction or destroyAd.
        if (expressAdView != null)
            return;

        expressAdView = new AcbExpressAdView(mUnityPlayerActivity, adName, adChance);
        expressAdView.setAutoSwitchAd(0);

        expressAdView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        expressAdView.setAdChanceListener(new AcbExpressAdView.AdChanceListener() {
            @Override
            public void onAdChanceArrived() {
                if (mListener != null)
                    mListener.onAdChanceArrived();
            }
        });
        expressAdView.setExpressAdViewListener(new AcbExpressAdView.AcbExpressAdViewListener() {
            @Override
            public void onAdShown(AcbExpressAdView acbExpressAdView) {
                AcbLog.d(TAG, "banner onAdShown");

                if (mListener != null)
                    mListener.onAdShown(acbExpressAdView);
            }

            @Override
            public void onAdClicked(AcbExpressAdView acbExpressAdView) {
                AcbLog.d(TAG, "banner onAdClicked");

                if (mListener != null)
                    mListener.onAdClicked(acbExpressAdView);
            }

            @Override
            public void onAdDislike(AcbExpressAdView view) {
                AcbLog.d(TAG, "banner onAdDislike");
            }
        });
    }

    /*
    * adName: 广告位名字
    * adChance: 广告调用来源
    * */
    public void loadAd(final String adName, final String adChance) {

        // Logs on the caller's thread; the rest runs on the UI thread.
        AcbLog.d(TAG, "calling loadAd: " + adName + ", chance: " + adChance);

        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 广告View已存在时沿用现有的
                createAdView(adName, adChance);

                AcbLog.d(TAG, "banner ad Created");

                // A view already in the window stays put. Otherwise the container is cleared so it
                // holds only this view, then made visible, which also undoes an earlier
                // setAdVisible(false).
                if (!expressAdView.isAttachedToWindow()) {
                    expressAdContainer.removeAllViews();
                    expressAdContainer.addView(expressAdView);
                    expressAdContainer.setVisibility(View.VISIBLE);
                }

                // Runs on every loadAd call, including when the view was reused.
                expressAdView.switchAd();
            }

        });
    }

    public void setAdVisible(final boolean visable) {
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Only the container changes; the ad view stays attached and alive.
                expressAdContainer.setVisibility(visable ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void destroyAd() {
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            public void run() {
                AcbLog.d(TAG, "Calling destroyAd() on Android");

                // The null check lets destroyAd run twice or before any loadAd.
                if (expressAdView != null) {
                    expressAdView.destroy();
                    expressAdView = null;
                }

                // The container stays in the activity for later loadAd calls.
                expressAdContainer.removeAllViews();
                expressAdContainer.setVisibility(View.GONE);
            }
        });
    }


    private FrameLayout.LayoutParams getLayoutParams() {
        // Width matches the parent and gravity pins the strip to the bottom edge.
        int bannerHeight = AdHelper.dpToPx(50);
        AcbLog.d(TAG, "Banner height is " + bannerHeight);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, bannerHeight);
        params.gravity = Gravity.BOTTOM;
        return params;
    }

}
