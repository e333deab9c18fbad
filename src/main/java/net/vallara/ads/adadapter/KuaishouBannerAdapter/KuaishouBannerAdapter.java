/*
 * Loads Kuaishou draw ads for the banner slot and reports each load back to the base adapter.
 * onLoad first checks that a placement id exists, then checks the frequency cap. After that it
 * posts to the main handler, which builds a scene from the first placement id and asks the SDK
 * load manager for draw ads. The adapter's single listener field receives the result. It either
 * reports an SDK error or wraps the first returned draw ad in an AcbKuaishouBannerAd. SDK
 * initialization goes through KuaishouAdCommon, which gets the main handler.
 */
package net.vallara.ads.adadapter.KuaishouBannerAdapter;

import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsDrawAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.KuaishouAdCommon;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class KuaishouBannerAdapter extends AcbAdAdapter {


    private static final String TAG = "KuaishouBannerAdapter";

    public KuaishouBannerAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    /**
     * Does no work and always returns true; real setup happens in initializeSDK.
     */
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
        // A missing placement id fails with error 15 before the frequency cap is consulted.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Kuaishou Banner Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }

        // When the cap check returns false, the load fails with error 14 and no request is posted.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(14));
            return;
        }

        // Building the scene and calling the load manager happen on the main handler, not on the
        // thread that called onLoad.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                KsLoadManager manager = KsAdSDK.getLoadManager();
                KsScene scene = null;
                try {
                    // Only the first placement id is used, and it must parse as a long. For
                    // example, "12345" becomes 12345L, while "abc" throws and is reported as a
                    // third-party error with the exception message.
                    long posId = Long.parseLong(vendorConfig.getPlamentId()[0]);
                    scene = new KsScene.Builder(posId).build();
                } catch (Throwable e) {
                    AcbLog.d("kuaishou Banner Long.parseLong ====> errorMsg = " + e.getMessage());
                    adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouBanner",
                            e.getMessage()));
                    return;
                }
                if (scene == null) {
                    return;
                }
                manager.loadDrawAd(scene,listener);
                // The request is logged only after loadDrawAd has been called.
                logRequestForTrident();
            }
        });
    }

    /**
     * Every onLoad on this adapter instance reuses this one listener.
     */
    KsLoadManager.DrawAdListener listener = new KsLoadManager.DrawAdListener() {

        /**
         * 广告请求失败回调
         * @param errorCode 错误码
         * @param errorMsg  错误信息
         */
        @Override
        public void onError(int errorCode, String errorMsg) {
            AcbLog.d("Kuaishou Banner onError ====> errorCode = " + errorCode + " errorMsg = " + errorMsg);
            adsLoadFailed(AcbAdError.create3rdSDKErrorWithCode("KuaishouBanner",
                    errorCode, errorMsg));
        }

        @Override
        public void onDrawAdLoad(@Nullable List<KsDrawAd> list) {
            // A null or empty list is reported as "No fill" rather than as an SDK error code.
            if (list == null || list.size() == 0) {
                adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouBanner", "No fill"));
                return;
            }
            // Only the first draw ad is wrapped. If the SDK returns three, the result list still
            // holds one ad.
            AcbKuaishouBannerAd ad = new AcbKuaishouBannerAd(vendorConfig, list.get(0));
            ArrayList result = new ArrayList<>();
            result.add(ad);//添加广告对象一个以上Ad对象
            adsLoadFinished(result);//加载成功返回
        }


    };


}
