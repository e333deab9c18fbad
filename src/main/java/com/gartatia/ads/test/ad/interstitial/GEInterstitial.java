/*
 * Wraps one interstitial placement: preloading or loading ads into its pool, counting them,
 * logging ad chances and showing one ad. SDK work is posted to the activity's UI thread, except
 * getAdCount. loadAd builds a fresh loader and listener, reports the outcome through
 * AdLoadCallback and keeps a running text log of the load. showAd takes one ad from the pool and
 * wraps the caller's listener so each event is logged and forwarded. It releases the ad after the
 * ad closes or fails to display.
 */
package com.gartatia.ads.test.ad.interstitial;

import android.app.Activity;

import com.gartatia.ads.test.ad.AdLoadCallback;

import java.util.List;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.interstitialad.AcbInterstitialAdLoader;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;

public class GEInterstitial {

    /**
     * Fixed at construction; every manager call here uses it.
     */
    private String adPlacementName;

    private Activity mUnityPlayerActivity;

    private AcbInterstitialAdLoader loader;

    private AcbInterstitialAdLoader.AcbInterstitialAdLoadListener loadListener;

    private static final String TAG = "GEInterstitial";

    /**
     * Only registers the activity with the SDK on the UI thread; nothing is loaded.
     */
    public GEInterstitial(Activity unityPlayerActivity, String placementName) {
        AcbLog.d(TAG, "GEInterstitial init");
        this.mUnityPlayerActivity = unityPlayerActivity;
        this.adPlacementName = placementName;

        this.mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AcbAds.getInstance().setActivity(mUnityPlayerActivity);
                AcbAds.getInstance().setForegroundActivity(mUnityPlayerActivity);
            }
        });
    }

    /**
     * Passes count and this placement to the manager's preload on the UI thread.
     */
    public void preload(final int count) {
        AcbLog.d(TAG, "preload_ad");

        this.mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AcbInterstitialAdManager.getInstance().preload(count,getPlacementName());
            }
        });
    }

    /**
     * Not posted, so it runs on whichever thread calls it.
     */
    public int getAdCount(){
        return AcbInterstitialAdManager.getInstance().getAdsCountInPlacement(getPlacementName());
    }

    /**
     * Asks for at most one ad. A null or empty result gives null; otherwise the first element is
     * cast to AcbInterstitialAd.
     */
    private AcbInterstitialAd fetchAd() {
        List ads = AcbInterstitialAdManager.getInstance().fetch(this.getPlacementName(), 1);
        AcbLog.d(TAG, "fetch_ad number is " + (ads == null ? 0 : ads.size()));
        if (ads != null && ads.size() > 0) {
            return (AcbInterstitialAd) ads.get(0);
        }
        return null;
    }

    public void loadAd(final AdLoadCallback adLoadCallback,final int loadCount) {

        AcbLog.d(TAG, "Interstitial loadAd");

        // Shared by both callbacks and the posted runnable, so one log collects the start line and
        // every callback's lines for this load.
        final StringBuilder logSB = new StringBuilder();

        String placementName = this.getPlacementName();
        // Each call replaces the loader and listener fields with new ones.
        this.loader = AcbInterstitialAdManager.getInstance().createLoaderWithPlacement(placementName);
        this.loadListener = new AcbInterstitialAdLoader.AcbInterstitialAdLoadListener() {
            @Override
            public void onAdFinished(AcbInterstitialAdLoader adLoader, AcbError error) {
                if (error == null) {
                    AcbLog.d(TAG, "Interstitial onAdFinished");

                    logSB.append("onAdFinished: error is null.\n");
                } else {
                    logSB.append("onAdFinished: error code: ").append(error.getCode()).append("\n");
                    logSB.append("  error message: ").append(error.getMessage()).append("\n");
                    logSB.append("  error userInfo: ").append(error.getUserInfo()).append("\n");

                    AcbLog.d(TAG, "Interstitial onAdFinished,Error: " + logSB);
                }
                AcbLog.d(TAG, logSB.toString());

                // An empty string signals success; on error the accumulated log with code, message
                // and user info is passed instead.
                if (adLoadCallback != null)
                    adLoadCallback.onFinish(error == null ? "" : logSB.toString());
            }

            @Override
            public void onAdReceived(AcbInterstitialAdLoader adLoader,
                                     List<AcbInterstitialAd> interstitialAds) {

                AcbLog.d(TAG, "Interstitial onAdReceived");

                logSB.append("onAdReceived: ").append(interstitialAds.size()).append("\n");

                for (AcbInterstitialAd ad : interstitialAds) {
                    logSB.append("{ adType: ").append(ad.getVendor()).append("\n");
                }

                AcbLog.d(TAG, logSB.toString());

                // Fires per received batch; onFinish is reported through its own callback.
                if (adLoadCallback != null)
                    adLoadCallback.onLoadSuccess();
            }
        };

        mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.load(loadCount, loadListener);
                // Appended after load is called, so a callback run synchronously inside load would
                // log ahead of this line.
                logSB.append("start to load ad").append("\n");
                AcbLog.d(TAG, logSB.toString());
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
                AcbInterstitialAdManager.getInstance().logAdChance(adChance);
            }
        });

    }

    public void showAd(final AcbInterstitialAd.IAcbInterstitialAdListener interstitialAdListener,final String adChance) {

        AcbLog.d(TAG, "Interstitial showAd");

        this.mUnityPlayerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAdInMain(interstitialAdListener, adChance);
            }
        });
    }

    private void showAdInMain(final AcbInterstitialAd.IAcbInterstitialAdListener interstitialAdListener,final String adChance) {
        // Reached only through showAd's UI-thread runnable. An empty pool fails at once with code
        // -1 and nothing is shown.
        final AcbInterstitialAd ad = fetchAd();
        if (ad == null) {
            if (interstitialAdListener != null) {
                interstitialAdListener.onAdDisplayFailed(new AcbError(-1, "No ad fetched in pool"));
            }
            return;
        }

        // Set before show, so events raised by show reach this wrapper. It logs each event, then
        // forwards it when the caller's listener is not null.
        ad.setInterstitialAdListener(new AcbInterstitialAd.IAcbInterstitialAdListener() {
            @Override
            public void onAdDisplayed() {
                AcbLog.d(TAG, "Interstitial onAdDisplayed");

                if (interstitialAdListener != null) {
                    interstitialAdListener.onAdDisplayed();
                }
            }

            @Override
            public void onAdClicked() {
                AcbLog.d(TAG, "Interstitial onAdClicked");

                if (interstitialAdListener != null) {
                    interstitialAdListener.onAdClicked();
                }
            }

            @Override
            public void onAdDisplayFailed(AcbError acbError) {

                AcbLog.d(TAG, "Interstitial onAdDisplayFailed");

                if (interstitialAdListener != null) {
                    interstitialAdListener.onAdDisplayFailed(acbError);
                }

                // An ad that failed to show gets no onAdClosed, so it is released here.
                ad.release();
            }

            @Override
            public void onAdClosed() {

                AcbLog.d(TAG, "Interstitial onAdClosed");

                if (interstitialAdListener != null) {
                    interstitialAdListener.onAdClosed();
                }

                // Releases the ad only after the caller has been told it closed.
                ad.release();
            }
        });

        ad.show(this.mUnityPlayerActivity,adChance);
    }

    private String getPlacementName() {
        return adPlacementName;
    }

}
