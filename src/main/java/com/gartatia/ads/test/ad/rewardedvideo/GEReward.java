/*
 * Wraps one rewarded-video placement: filling its pool through the manager's preload, counting
 * ads, logging ad chances and showing one ad. Calls into the SDK are posted to the activity's UI
 * thread, except getAdCount. showAd fetches a single ad and treats a missing or expired one as a
 * failure, reported to the listener and as an analytics event. Otherwise it logs that the ad can
 * show, wraps the caller's listener and shows the ad, releasing it after it closes or fails to
 * display.
 */
package com.gartatia.ads.test.ad.rewardedvideo;

import android.app.Activity;

import com.gartatia.ads.test.ad.AdLoadCallback;
import com.gartatia.ads.test.ad.UMeng;

import java.util.HashMap;
import java.util.List;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.rewardad.AcbRewardAdLoader;
import net.vallara.ads.rewardad.AcbRewardAdManager;

public class GEReward {

    private String adPlacementName;

    private Activity mUnityPlayerActivity;

    private AcbRewardAdLoader loader;

    private AcbRewardAdLoader.AcbRewardAdLoadListener loadListener;

    private static final String TAG = "GEReward";

    /**
     * Static parameters shared by every failure event, sending will_show as false.
     */
    private static HashMap<String,String> logFail = new HashMap<String, String>(){{
        put("will_show","false");
    }};

    /**
     * Unlike GEInterstitial, this does not register the activity with the SDK.
     */
    public GEReward(Activity unityPlayerActivity, String placementName) {

        AcbLog.d(TAG, "GEReward init");

        this.mUnityPlayerActivity = unityPlayerActivity;
        this.adPlacementName = placementName;
    }

    /**
     * Always asks the manager to preload one ad for this placement.
     */
    public void preload() {
        AcbLog.d(TAG, "preload_ad");

        this.mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AcbRewardAdManager.getInstance().preload(1,getPlacementName());

            }
        });
    }

    /**
     * Not posted; runs on the caller's thread.
     */
    public int getAdCount(){
        return AcbRewardAdManager.getInstance().getAdsCountInPlacement(getPlacementName());
    }

    /**
     * Posts the manager's preload with loadCount in place of preload's fixed 1.
     */
    public void loadAd(AdLoadCallback adLoadCallback,final int loadCount) {
        AcbLog.d(TAG, "preload_ad");

        this.mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AcbRewardAdManager.getInstance().preload(loadCount,getPlacementName());

            }
        });
    }

    /**
     * Reports adChance to the manager on the UI thread without showing anything.
     */
    public void logAdChance(final String adChance){
        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AcbRewardAdManager.getInstance().logAdChance(adChance);
            }
        });

    }

    public void showAd(final AcbRewardAd.IAcbRewardAdListener rewardAdListener,final String adChance) {

        this.mUnityPlayerActivity.runOnUiThread(new Runnable() {
            public void run() {
                showAdInMain(rewardAdListener, adChance);
            }
        });
    }

    private void showAdInMain(final AcbRewardAd.IAcbRewardAdListener rewardAdListener,final String adChance) {

        final AcbRewardAd ad = fetchAd();

        // An expired ad counts as unavailable. It is released, the listener gets code -1, the
        // failure event is logged, and nothing is shown.
        if (ad == null || ad.isExpired()) {
            if (ad != null) {
                ad.release();
            }
            if (rewardAdListener != null) {
                rewardAdListener.onAdDisplayFailed(new AcbError(-1, "No ad fetched in pool"));
            }
            UMeng.LogEvent("AD_Reward",logFail);
            return;
        }else{
            // Logs the ad's expiry value minus the current time in seconds. For example, an expiry
            // of 1000 with the time at 940 logs ExpiredTime60.
            AcbLog.d("AD_Reward","ExpiredTime" + String.valueOf(ad.getExpiredTime() - System.currentTimeMillis() / 1000));
            // Logged only for an ad that passed the null and expiry checks, before its listener is
            // set.
            AcbRewardAdManager.getInstance().logAdCanShow(ad,adChance);

            // Each callback logs, then forwards to rewardAdListener when it is not null.
            ad.setRewardAdListener(new AcbRewardAd.IAcbRewardAdListener() {
                @Override
                public void onRewarded(int rewardCount) {
                    AcbLog.d(TAG, "Reward onRewarded");

                    if (rewardAdListener != null) {
                        rewardAdListener.onRewarded(rewardCount);
                    }
                }

                @Override
                public void onAdClicked() {
                    AcbLog.d(TAG, "Reward onAdClicked");

                    if (rewardAdListener != null) {
                        rewardAdListener.onAdClicked();
                    }
                }

                @Override
                public void onAdDisplayFailed(AcbError acbError) {
                    AcbLog.d(TAG, "Reward onAdDisplayFailed: " + acbError.toString());

                    if (rewardAdListener != null) {
                        rewardAdListener.onAdDisplayFailed(acbError);
                    }

                    // An ad that failed to show gets no onAdClosed, so it is released here.
                    ad.release();
                }

                @Override
                public void onAdClosed() {
                    AcbLog.d(TAG, "Reward onAdClosed");

                    if (rewardAdListener != null) {
                        rewardAdListener.onAdClosed();
                    }

                    // Releases the ad only after the caller has heard it closed.
                    ad.release();
                }

                @Override
                public void onAdDisplay() {

                    AcbLog.d(TAG, "Reward onAdDisplay");

                    if (rewardAdListener != null) {
                        rewardAdListener.onAdDisplay();
                    }
                }
            });

            // Like the interstitial, this passes the caller's adChance to show.
            ad.show(mUnityPlayerActivity,adChance);
        }

    }

    private AcbRewardAd fetchAd() {
        // Requests at most one ad. A null or empty result gives null; otherwise the first item is
        // cast to AcbRewardAd.
        List ads = AcbRewardAdManager.getInstance().fetch(getPlacementName(), 1);
        AcbLog.d(TAG, "fetch_ad number is " + (ads == null ? 0 : ads.size()));
        if (ads != null && ads.size() > 0) {
            return (AcbRewardAd) ads.get(0);
        }
        return null;
    }

    private String getPlacementName() {
        return adPlacementName;
    }

    // Intentionally does nothing.
    public void destroyAllAd() {
    }

}
