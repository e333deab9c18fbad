/*
 * Loads GDT splash ads for the ad framework on the calling thread. onLoad fails early if the
 * shared GDT setup has not finished or if the first placement id is empty. It then creates an
 * AcbGdtSplashAd, builds the SDK ad with it as the listener, links the two, installs a load
 * listener and asks the SDK to fetch the ad without showing it. On success a one-element list goes
 * to adsLoadFinished, and a no-ad result becomes a third-party error. Showing is left to the
 * wrapper's onShow.
 */
package net.vallara.ads.adadapter.GdtSplashAdapter;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;

import net.vallara.ads.adadapter.GdtAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSplashAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class GdtSplashAdapter extends AcbSplashAdapter {


    public static final String TAG = "GdtSplashAdapter";

    public GdtSplashAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    @Override
    public void onLoad() {
        AcbLog.e(TAG, "GdtAdCommon.isAlreadyInit :" + GdtAdCommon.isAlreadyInit());
        if (!GdtAdCommon.isAlreadyInit()) {
            adsLoadFailed(AcbAdError.createInitializeFailed(vendorConfig.name()));
            return;
        }

        String palacementId = getVendorConfig().getPlamentId()[0];
        // TextUtils.isEmpty rejects both a null and an empty placement id.
        if (TextUtils.isEmpty(palacementId)) {
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }

        logRequestForTrident();
        final AcbGdtSplashAd acbGdtSplashAd = new AcbGdtSplashAd(vendorConfig);
        // The wrapper is passed in as the SDK listener, so it must be created first. setSplashAD
        // then gives it the ad it will later show.
        final SplashAD splashAD = new SplashAD(context, palacementId, acbGdtSplashAd, 5000);

        acbGdtSplashAd.setSplashAD(splashAD);

        // Installed before fetchAdOnly so that the load callbacks find a listener.
        acbGdtSplashAd.setGdtLoadListener(new AcbGdtSplashAd.GDTLoadListener() {
            @Override
            public void onNoAD(AdError adError) {
                AcbLog.d(TAG, "onNoAD()");
                // A null error still fails the load, with a fixed message in place of the SDK's
                // code and message.
                if (adError == null) {
                    adsLoadFailed(AcbAdError.create3rdSDKError("GdtSplash", "Gdt Error null"));
                } else {
                    adsLoadFailed(AcbAdError.create3rdSDKErrorWithCode("GdtSplash", adError.getErrorCode(), adError.getErrorMsg()));
                }
            }

            @Override
            public void onADLoaded(long l) {
                AcbLog.d(TAG, "onADLoaded()");
                // The list holds only this wrapper as the loaded ad, and the long passed to this
                // callback is not used.
                ArrayList ads = new ArrayList<>();
                ads.add(acbGdtSplashAd);
                adsLoadFinished(ads);

            }
        });
        splashAD.fetchAdOnly();

    }


    @Override
    protected boolean isAlreadyInit() {
        return GdtAdCommon.isAlreadyInit();
    }


    public static void initializeSDK(Application application, Runnable onInitializeFinishRunnable) {
        GdtAdCommon.initializeSDK(application, onInitializeFinishRunnable, AcbHandlerManager.getInstance().getMainHandler());
    }


    /**
     * Always returns true, because setup happens through initializeSDK instead.
     */
    public static boolean initSDK(Context context) {
        return true;
    }
}
