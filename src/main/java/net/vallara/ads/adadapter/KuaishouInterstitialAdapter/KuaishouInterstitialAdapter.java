/*
 * Requests one Kuaishou full-screen video ad and hands it to the base adapter as an
 * AcbKuaishouInterstitialAd. onLoad checks that a placement id exists and that the frequency cap
 * allows a load. It then, on the main handler, parses the first placement id as a long, builds a
 * scene from it and starts the load with the shared listener field. That listener reports either
 * adsLoadFinished with a one-element list or adsLoadFailed. SDK initialization and its state are
 * delegated to KuaishouAdCommon.
 */
package net.vallara.ads.adadapter.KuaishouInterstitialAdapter;

import android.app.Application;
import android.content.Context;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFullScreenVideoAd;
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

public class KuaishouInterstitialAdapter extends AcbAdAdapter {
    private static final String TAG = "KuaishouInterstitialAdapter";

    public KuaishouInterstitialAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    /**
     * Does no work and always reports success.
     */
    public static boolean initSDK(Context context) {
        return true;
    }

    public static void initializeSDK(Application application, Runnable callback) {
        KuaishouAdCommon.initializeSDK(application, callback, AcbHandlerManager.getInstance().getMainHandler());
    }

    @Override
    protected boolean isAlreadyInit() {
        return KuaishouAdCommon.isAlreadyInit();
    }

    @Override
    public void onLoad() {

        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Kuaishou Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }

        // A refused frequency check fails with error 14 before any request is posted.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(14));
            return;
        }

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                KsLoadManager loadManager = KsAdSDK.getLoadManager();

                long adSceneLongId = -1;
                KsScene scene = null;

                // A non-numeric id such as "abc" makes parseLong throw; the catch reports the
                // failure and scene stays null. Catching Throwable also covers failures while
                // building the scene.
                try {
                    adSceneLongId = Long.parseLong(vendorConfig.getPlamentId()[0]);
                    scene = new KsScene.Builder(adSceneLongId).build();

                } catch (Throwable e) {
                    AcbLog.d("kuaishou Interstitial Long.parseLong ====> errorMsg = " + e.getMessage());
                    adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouInterstitial", e.getMessage()));
                }

                // The failure was already reported in the catch, so this stops without sending a
                // load request.
                if (scene == null) {
                    return;
                }

                loadManager.loadFullScreenVideoAd(scene, listener);
                logRequestForTrident();
            }
        });
    }

    /**
     * Created along with the adapter instance, so it exists before onLoad posts its runnable; the
     * same listener serves every load.
     */
    KsLoadManager.FullScreenVideoAdListener listener = new KsLoadManager.FullScreenVideoAdListener() {
        @Override
        public void onError(int errorCode, String errorMsg) {
            AcbLog.d("Kuaishou Interstitial onError ====> errorCode = " + errorCode + " errorMsg = " + errorMsg);
            adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouInterstitial", errorMsg));
        }

        @Override
        public void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> adList) {
            // A null or empty result counts as no fill. When several ads arrive, only the first is
            // wrapped and the rest are dropped.
            if (adList == null || adList.size() == 0) {
                adsLoadFailed(AcbAdError.create3rdSDKError("KuaishouInterstitial", "No fill"));
                return;
            }

            AcbKuaishouInterstitialAd ad = new AcbKuaishouInterstitialAd(vendorConfig, adList.get(0));
            List cacheAdsList = new ArrayList<>();
            cacheAdsList.add(ad);
            adsLoadFinished(cacheAdsList);
        }
    };
}
