/*
 * Loads one splash ad through TTAdNative and reports it through the AcbAdAdapter load callbacks.
 * onLoad reads appid, appname and loadTimeOut from AdConfig under adAdapter/toutiaosplash and
 * checks the config on the calling thread. The rest runs on the main handler: it re-checks that
 * the shared ToutiaoAdCommon state is initialized, builds an AdSlot from the first placement id
 * and the screen size, and starts the SDK load. The SDK listener ends each attempt with either
 * adsLoadFailed or adsLoadFinished, the latter carrying an AcbToutiaoSplashAd. SDK setup happens
 * separately through initializeSDK, and every load fails with an initialize error until that setup
 * reports done.
 */
package net.vallara.ads.adadapter.ToutiaoSplashAdapter;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.MainThread;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;

import java.util.ArrayList;

import net.vallara.AcbAds;
import net.vallara.ads.adadapter.ToutiaoAdCommon;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class ToutiaoSplashAdapter extends AcbAdAdapter {
    /**
     * Fallback for loadTimeOut when the config lacks it. The value is passed unchanged as the last
     * argument of loadSplashAd.
     */
    private static final int AD_TIME_OUT = 3000;
    public ToutiaoSplashAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    public static boolean initSDK(Context context) {
        return true;
    }

    /**
     * Delegates to ToutiaoAdCommon on the main handler and passes the runnable through.
     * isAlreadyInit and the check inside onLoad read the state that this setup produces.
     */
    public static void initializeSDK(final Application base, final Runnable runnable) {
        ToutiaoAdCommon.initializeSDK(base, runnable, AcbHandlerManager.getInstance().getMainHandler());
    }

    @Override
    protected boolean isAlreadyInit() {
        return ToutiaoAdCommon.isAlreadyInit();
    }

    @Override
    public void onLoad() {
        // An empty string is the default, so a missing appid or appname key fails the matching
        // check below.
        String appId = AdConfig.optString("", "adAdapter", "toutiaosplash", "appid");
        String appName = AdConfig.optString("", "adAdapter", "toutiaosplash", "appname");

        final int finalTimeout = AdConfig.optInteger(AD_TIME_OUT, "adAdapter", "toutiaosplash","loadTimeOut");
        AcbLog.e("Toutiao finalTimeout == " + finalTimeout);
        // Each of these three checks reports error 15 and returns before any handler post or SDK
        // call, so a config failure is reported on the caller's thread.
        if (TextUtils.isEmpty(appId)) {
            AcbLog.e("Toutiao Splash Adapter onLoad() must have appId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }
        if (TextUtils.isEmpty(appName)) {
            AcbLog.e("Toutiao Splash Adapter onLoad() must have appName");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }
        // Only index 0 is used later. Rejecting an empty array here keeps getPlamentId()[0] from
        // going out of bounds.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Toutiao Splash Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }
        // The init check runs inside the posted task, so it sees the state at run time rather than
        // when onLoad was called.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                AcbLog.e("ToutiaoAdCommon.isAlreadyInit()   "+ToutiaoAdCommon.isAlreadyInit());
                if (!ToutiaoAdCommon.isAlreadyInit()) {
                    adsLoadFailed(AcbAdError.createInitializeFailed(vendorConfig.name()));
                    return;
                }
                // Checked before logRequestForTrident, so a request is logged only when the SDK is
                // actually asked for an ad.
                if (getContext() == null) {
                    adsLoadFailed(AcbAdError.createError(23));
                    return;
                }
                logRequestForTrident();

                // The full screen size in pixels is given as the accepted image size, so the slot
                // asks for a creative the size of the screen.
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                final int widthPixels = dm.widthPixels;
                final int heightPixels = dm.heightPixels;
                TTAdNative ttAdNative = TTAdSdk.getAdManager().createAdNative(getContext());

                AdSlot adSlot;
                // The default is "Normal". Only the exact string "Interation" also sets an express
                // view size, using the screen width in dp and the activity height from UIUtils.
                // Any other value builds the plain slot.
                String videoAdType = AcbMapUtils.optString(vendorConfig.getSpecialConfig(),"Normal","videoAdType");
                if (videoAdType.equals("Interation")) {
                    float expressViewWidth = UIUtils.getScreenWidthDp(getContext());
                    float expressViewHeight = UIUtils.getHeight(AcbAds.getInstance().getActivity());
                    adSlot = new AdSlot.Builder()
                            .setCodeId(vendorConfig.getPlamentId()[0]) // 广告位id
                            .setImageAcceptedSize(widthPixels, heightPixels)
                            .setSupportDeepLink(true)
                            .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                            .build();
                } else {
                    adSlot = new AdSlot.Builder()
                            .setCodeId(vendorConfig.getPlamentId()[0]) // 广告位id
                            .setImageAcceptedSize(widthPixels, heightPixels)
                            .setSupportDeepLink(true)
                            .build();
                }
                // Every listener path ends the attempt exactly once: an error or timeout becomes a
                // third-party SDK error, and a load success becomes a single-ad result.
                // finalTimeout is handed to the SDK, which decides when onTimeout fires.
                ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
                    @Override
                    @MainThread
                    public void onError(int errorCode, String errorMsg) {
                        AcbLog.d("Toutiao Interstitial onError ====> errorCode = " + errorCode + " errorMsg = " + errorMsg);
                        adsLoadFailed(AcbAdError.create3rdSDKErrorWithCode("ToutiaoSplash", errorCode, errorMsg));
                    }

                    @Override
                    @MainThread
                    public void onTimeout() {
                        AcbLog.d("Toutiao Interstitial onError ====> errorMsg = Timeout");
                        adsLoadFailed(AcbAdError.create3rdSDKError("ToutiaoSplash", "Time out"));
                    }

                    @Override
                    @MainThread
                    public void onSplashAdLoad(TTSplashAd ad) {
                        // The list always holds exactly one ad, because each load requests a
                        // single splash.
                        ArrayList acbAds = new ArrayList<>();
                        acbAds.add(new AcbToutiaoSplashAd(getVendorConfig(), ad));
                        adsLoadFinished(acbAds);
                    }
                },finalTimeout);
            }
        });
    }
}
