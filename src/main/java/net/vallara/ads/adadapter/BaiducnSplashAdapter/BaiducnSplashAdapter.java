/*
 * Loads Baidu splash ads for the ad framework. onLoad moves to the main handler and fails with a
 * framework error unless there is a current activity, at least one placement id and room under the
 * frequency cap. It then builds request parameters from a remote config flag, creates the SDK ad
 * with a new AcbBaiducnSplashAd as its listener, links the two and starts the SDK load. On success
 * the SDK reports a one-element list to adsLoadFinished, and on failure its message becomes a
 * third-party error.
 */
package net.vallara.ads.adadapter.BaiducnSplashAdapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.baidu.mobads.sdk.api.RequestParameters;
import com.baidu.mobads.sdk.api.SplashAd;

import java.util.ArrayList;

import net.vallara.AcbAds;
import net.vallara.ads.adadapter.BaiducnAdCommon;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class BaiducnSplashAdapter extends AcbAdAdapter {

    public BaiducnSplashAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    /**
     * Returns false only below API level 9, and no SDK setup happens here, unlike in
     * initializeSDK.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < 9) {
            AcbLog.e("Failed to Create Ad, The Android version wasn't supported! Baidu support version is 9");
            return false;
        }
        return true;
    }
    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100,5);
    }

    /**
     * Delegates to the shared Baidu helper and passes it the framework's main handler.
     */
    public static void initializeSDK(Application application, Runnable runnable) {
        BaiducnAdCommon.initializeSDK(application, runnable, AcbHandlerManager.getInstance().getMainHandler());
    }

    @Override
    protected boolean isAlreadyInit() {
        return BaiducnAdCommon.isAlreadyInit();
    }


    @Override
    public void onLoad() {
        // The activity lookup, the checks and the SDK ad creation all run inside this posted
        // runnable. Every result is therefore reported from it, after onLoad itself has returned.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = AcbAds.getInstance().getActivity();
                if (activity == null) {
                    AcbLog.e("Baidu splash onLoad() must have activity");
                    adsLoadFailed(AcbAdError.createError(23));
                    return;
                }
                // Only the first placement id is used below, so an empty array must fail here,
                // before that index is read.
                if (getVendorConfig().getPlamentId().length < 1) {
                    AcbLog.e("Baidu splash onLoad() must have plamentId");
                    adsLoadFailed(AcbAdError.createError(15));
                    return;
                }
                // This sits after the activity and placement checks, so loads rejected by those
                // checks never reach the cap call.
                if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(getContext(),getVendorConfig().getVendor())) {
                    adsLoadFailed(AcbAdError.createError(14));
                    return;
                }
                String plaId = getVendorConfig().getPlamentId()[0];
                RequestParameters requestParameters;
                // Both branches keep fetchAd set to false and differ only in region_click, which
                // follows the isLimitClick config flag.
                if (AdConfig.optBoolean(false, "adAdapter","baiducnsplash","isLimitClick")) {
                    requestParameters = new RequestParameters.Builder()
                            .addExtra("fetchAd", "false")
                            .addExtra("region_click", "true")
                            .build();
                }else {
                    requestParameters = new RequestParameters.Builder()
                            .addExtra("region_click", "false")
                            .addExtra("fetchAd", "false")//代表先不拉取广告
                            .build();
                }
                // The wrapper is the SDK ad's listener and also holds the SDK ad. It must
                // therefore exist before the SDK ad is built and be linked to it right afterwards.
                final AcbBaiducnSplashAd acbBaiducnSplashAd = new AcbBaiducnSplashAd(vendorConfig);
                SplashAd ad = new SplashAd(activity, plaId, requestParameters, acbBaiducnSplashAd);
                acbBaiducnSplashAd.setAd(ad);
                // Set before ad.load() so that the SDK's load callback finds a listener instead of
                // being dropped.
                acbBaiducnSplashAd.setListener(new AcbBaiducnSplashAd.AcbBaiducnSplashAdLoadListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.i("BaiducnSplashAd", "onAdLoaded");
                        ArrayList list = new ArrayList<>();
                        list.add(acbBaiducnSplashAd);
                        // Reports the single wrapper as the one loaded ad.
                        adsLoadFinished(list);

                    }

                    @Override
                    public void onAdFailed(String message) {
                        Log.i("BaiducnSplashAd", "onAdFailed");
                        // Passes the SDK's message through with a fixed code of 1.
                        adsLoadFailed(AcbAdError.create3rdSDKErrorWithCode("BaiducnSplashAd",1,message));
                    }
                });
                // Logged just before the SDK load starts, and only after all checks have passed.
                logRequestForTrident();
                ad.load();
            }
        });

    }
}
