/*
 * Initialises the ad SDK once per process and activates four named placements (interstitial,
 * express/banner, reward and native) only after the SDK reports it is initialised. A static flag
 * turns repeated initialisation calls into no-ops. The Unity-facing entry point moves onto the UI
 * thread before it calls the main-thread initialiser. The class also holds a debug-logging switch
 * and a check of the app's debuggable flag.
 */
package com.gartatia.ads.test.ad;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;

import net.vallara.AcbAds;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.expressad.AcbExpressAdManager;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.ads.rewardad.AcbRewardAdManager;

// 此处配置Ad Cloud Box
// 需要根据本地名称建立出对应的Interstitial、Banner、Reward Ad，不能缺省
public class GEAdConfig {
    /**
     * Set on the first InitInMainThread call and never cleared, so every later call returns before
     * touching the SDK.
     */
    private static boolean InitFlag = false;
    public static boolean LOG_AD_INFO = false;

    public static void enableDebugLog(){
        LOG_AD_INFO = true;
    }

    /**
     * True when the application info has FLAG_DEBUGGABLE set, which makes the bitwise AND nonzero.
     */
    public static boolean isDebugMode(Application application)
    {
        return (0 != (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    // 从Unity获取参数，切到UI线程执行初始化
    public static void InitGoldEye(Activity activity, String interstitialAdName, String rewardAdName, String bannerAdName, String nativeAdname)
    {
        // Final copies let the anonymous Runnable capture the arguments.
        final Activity activity1 = activity;
        final String interstitialAdName1 = interstitialAdName;
        final String rewardAdName1 = rewardAdName;
        final String bannerAdName1 = bannerAdName;
        final String nativeAdname1 = nativeAdname;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InitInMainThread(activity1.getApplication(), interstitialAdName1, rewardAdName1, bannerAdName1, nativeAdname1);
            }
        });
    }

    public static void InitInMainThread(Application application, String interstitialAdName, String rewardAdName, String bannerAdName, String nativeAdName)
    {
        if(InitFlag){
            return;
        }
        InitFlag = true;
        AcbLog.d("GoldEyeInit", "Ad:"+interstitialAdName + rewardAdName +bannerAdName);

        //AdCloudBox 初始化
        AcbAds.getInstance().initializeFromGartaTia(application, new AcbAds.GartaTiaInitListener() {
            @Override
            public void onInitialized() {
                // Placements are activated only after the SDK reports it is initialised.
                AcbInterstitialAdManager.getInstance().activePlacementInProcess(interstitialAdName);
                AcbExpressAdManager.getInstance().activePlacementInProcess(bannerAdName);
                AcbRewardAdManager.getInstance().activePlacementInProcess(rewardAdName);
                AcbNativeAdManager.getInstance().activePlacementInProcess(nativeAdName);
            }
        });

        // Runs right after initialisation is requested, without waiting for onInitialized.
        AcbAds.getInstance().setAdLimit(500,50);
    }

}
