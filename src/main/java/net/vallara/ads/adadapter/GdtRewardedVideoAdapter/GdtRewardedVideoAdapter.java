/*
 * Rewarded-video adapter that does no SDK work of its own. It checks the placement, then loads and
 * cancels through the AcbGdtRewardManager singleton keyed by the first placement id, and it
 * creates AcbGdtRewardedVideoAd instances for the manager to hand out.
 */
package net.vallara.ads.adadapter.GdtRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import net.vallara.ads.adadapter.GdtAdCommon;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSingleInstanceAdapterManager;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class GdtRewardedVideoAdapter extends AcbAdAdapter implements AcbSingleInstanceAdapterManager.IAcbSingleInstanceAdapter {

    public static final String TAG = "GdtRewardedVideoAdapter";

    public GdtRewardedVideoAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    /**
     * Returns false only below API level 9; the context argument is not used.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < 9) {
            AcbLog.e("Failed to Create Ad, The Android version wasn't supported! Baidu support version is 9");
            return false;
        }
        return true;
    }


    public static void initializeSDK(Application application, Runnable initFinishCallback) {
        GdtAdCommon.initializeSDK(application, initFinishCallback, AcbHandlerManager.getInstance().getMainHandler());
    }


    @Override
    protected boolean isAlreadyInit() {
        return GdtAdCommon.isAlreadyInit();
    }

    @Override
    public void updateVender() {
        // Fixed values are written into the adapter config on every update, whatever the vendor
        // config held before.
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }


    @Override
    public void onLoad() {

        // An empty placement array fails here, so the manager is never called with a missing key.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Gdt reward Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }

        // Loading is handed over completely; the manager checks the activity and the cap, builds
        // the SDK ad and reports the result by key.
        AcbGdtRewardManager.getInstance().loadAdapter(vendorConfig.getPlamentId()[0], this);

    }

    @Override
    public AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd createAcbAd(AcbVendorConfig mVendorConfig) {
        return new AcbGdtRewardedVideoAd(mVendorConfig);
    }

    @Override
    public void cancel() {
        super.cancel();

        // Cancels under the same key used by onLoad, after the base cancel has run.
        AcbGdtRewardManager.getInstance().cancelAdapter(vendorConfig.getPlamentId()[0], this);
    }

}
