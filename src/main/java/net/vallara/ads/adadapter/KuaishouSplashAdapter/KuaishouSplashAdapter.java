/*
 * Loads one Kuaishou splash ad and reports it to the base adapter as an AcbKuaishouSplashAd.
 * onLoad checks two things on the calling thread: a configured app id and at least one placement
 * id. The rest runs on the main handler. There it checks for a context and an initialized SDK,
 * parses the first placement id into a scene and calls loadSplashScreenAd. The SDK listener then
 * reports the SDK error, a disabled or missing ad, or the wrapped ad. Initialization itself goes
 * through KuaishouAdCommon.
 */
package net.vallara.ads.adadapter.KuaishouSplashAdapter;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;

import java.util.ArrayList;

import net.vallara.ads.adadapter.KuaishouAdCommon;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class KuaishouSplashAdapter extends AcbAdAdapter {
    private static final String TAG = "KuaishouSplashAdapter";

    public KuaishouSplashAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    public static boolean initSDK(Context context) {
        return true;
    }

    public static void initializeSDK(Application application, Runnable initRunnable) {
        KuaishouAdCommon.initializeSDK(application, initRunnable, AcbHandlerManager.getInstance().getMainHandler());
    }

    @Override
    protected boolean isAlreadyInit() {
        return KuaishouAdCommon.isAlreadyInit();
    }

    @Override
    public void onLoad() {
        // The app id is read from the ad config path adAdapter/kuaishousplash/appid with "" as the
        // default. Here it is only checked for presence, and missing or empty fails with error 15.
        String appId = AdConfig.optString("", "adAdapter", "kuaishousplash", "appid");
        if (TextUtils.isEmpty(appId)) {
            AcbLog.e("Kuaishou Splash Adapter onLoad() must have appId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }

        // The placement id check reports the same error 15 as a missing app id.
        if (getVendorConfig().getPlamentId().length <= 0) {
            AcbLog.e("Kuaishou Splash Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Context and SDK state are checked when the posted task runs, not when onLoad was
                // called.
                if (getContext() == null) {
                    adsLoadFailed(AcbAdError.createError(23));
                    return;
                }

                AcbLog.d("KuaishouAdCommon.isAlreadyInit()   " + KuaishouAdCommon.isAlreadyInit());
                // An uninitialized SDK fails the load with an initialize error naming the vendor.
                // No initialization is started here.
                if (!KuaishouAdCommon.isAlreadyInit()) {
                    adsLoadFailed(AcbAdError.createInitializeFailed(getVendorConfig().name()));
                    return;
                }

                long posId;
                try {
                    // Only the first placement id is used. "12345" becomes 12345L, while an empty
                    // or non-numeric id fails with a fixed message.
                    posId = Long.parseLong(getVendorConfig().getPlamentId()[0]);
                } catch (Throwable throwable) {
                    adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouSplash", "Long.parseLong Throwable"));
                    return;
                }
                AcbLog.d(TAG + "posId : " + posId);
                KsScene scene = new KsScene.Builder(posId).build();

                KsLoadManager loadManager = KsAdSDK.getLoadManager();

                if (null != loadManager) {
                    // The request is logged before loadSplashScreenAd is called, and only when a
                    // load manager exists.
                    logRequestForTrident();
                    loadManager.loadSplashScreenAd(scene, new KsLoadManager.SplashScreenAdListener() {
                        @Override
                        public void onError(int code, String msg) {
                            AcbLog.d("Kuaishou Splash onError ====> errorCode = " + code + " , errorMsg = " + msg);
                            adsLoadFailed(AcbAdError.create3rdSDKErrorWithCode("KuaishouSplash",
                                    code, msg));
                        }


                        @Override
                        public void onSplashScreenAdLoad(@Nullable KsSplashScreenAd splashScreenAd) {
                            // The ad must be non-null and enabled to count as loaded, and the
                            // result list then holds exactly one ad.
                            if (splashScreenAd != null && splashScreenAd.isAdEnable()) {
                                ArrayList ads = new ArrayList<>();
                                ads.add(new AcbKuaishouSplashAd(getVendorConfig(), splashScreenAd));
                                adsLoadFinished(ads);
                            } else {
                                AcbLog.d("Kuaishou Splash onError ====> 快手的广告不可用");
                                adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouSplash",
                                        "Kuaishou Splash onError ====> 快手的广告不可用"));
                            }
                        }

                        @Override
                        public void onRequestResult(int adNumber) {
                        }
                    });

                } else {
                    // A null load manager fails the load with "No load manager" and does not log
                    // the request.
                    adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouSplash", "No load manager"));
                }
            }
        });
    }


}
