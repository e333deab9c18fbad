/*
 * Runs a bid-then-load flow for SDK splash ads and hands a loaded ad to the framework as an
 * AcbAdcaffepandaSplashAd. bidInternal creates a SplashAd on the main thread and requests a bid
 * for the first placement id. bidRequestListener stores the ad the bid returns, reports its price
 * and cancels the load timeout. onLoad must come after a successful bid: it checks the placement
 * id, initializes the SDK if needed, marks the bid as won and preloads with splashAdListener,
 * whose onLoaded wraps the ad in a one-element list for adsLoadFinished. cancel releases the ad
 * only when no preload has started, which isBidWon records.
 */
package net.vallara.ads.adadapter.AdcaffepandaSplashAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.splash.SplashAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.AdcaffepandaAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbSplashAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AdcaffepandaSplashAdapter extends AcbSplashAdapter {

    private static final String TAG = "AdcaffepandaSplashAdapter";
    /**
     * Null until the task posted by bidInternal runs, then the instance created there, then
     * replaced by the ad the bid response returns.
     */
    private SplashAd splashAd;
    /**
     * Turns true only inside onLoad's posted task; from then on cancel leaves the ad alive for the
     * wrapper that shows it.
     */
    private boolean isBidWon = false;

    @Override
    protected boolean isAlreadyInit() {
        return AdcaffepandaAdCommon.isAlreadyInit();
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(1800, 100, 5);
    }

    public AdcaffepandaSplashAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    public static boolean initSDK(Context context) {
        // Only checks the OS level: it returns false below API level 15 (ICE_CREAM_SANDWICH_MR1)
        // and true otherwise, without touching the SDK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.i(TAG, "create Ad, Adcaffe, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application context, Runnable runnable) {
        AdcaffepandaAdCommon.initializeSDK(context, runnable, AcbHandlerManager.getInstance().getMainHandler());
    }

    private void notifyAdCaffeLoss() {
        // An ad that never reached preload is released; a won bid keeps it for display.
        if (splashAd != null && !isBidWon) {
            splashAd.release();
        }
    }

    @Override
    public void onLoad() {
        // With no bid there is no ad object to preload, so the load fails at once.
        if(this.splashAd==null){
            AcbLog.e("Adcaffepanda interstitial adapter should bid before loading");
            adsLoadFailed(AcbAdError.createCustomMsgError(1, "Adcaffepanda interstitial adapter should bid before loading"));
        }else{

            // An empty placement array or an empty first id fails with error 15 before any SDK
            // work, and the return keeps preload from running.
            if (vendorConfig.getPlamentId().length <= 0){
                AcbLog.e("Adcaffe Interstitial Adapter onLoad() must have plamentId");
                adsLoadFailed(AcbAdError.createError(15));
                return;
            }

            if(TextUtils.isEmpty(getVendorConfig().getPlamentId()[0])){
                adsLoadFailed(AcbAdError.createError(15));
                return;
            }

            // Called on the current thread when the shared init flag is still false, with no
            // callback and no handler passed.
            if(!AdcaffepandaAdCommon.isAlreadyInit()){
                AdcaffepandaAdCommon.initializeSDKSync(null,null);
            }

            // SDK calls run on the main thread, and any throwable there becomes a load failure
            // carrying the stack trace.
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Set before preload, so a cancel that arrives during loading does not
                        // release the ad.
                        isBidWon = true;
                        logRequestForTrident();
                        // The listener is attached before preload so that load success and failure
                        // reach this adapter.
                        splashAd.setSplashAdListener(splashAdListener);
                        splashAd.preload();

                    }catch(Throwable e){
                        adsLoadFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + Log.getStackTraceString(e)));
                    }
                }
            });

        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Posted to the main handler, which creates and preloads the ad, so any task bidInternal
        // or onLoad posted earlier runs before the release check.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyAdCaffeLoss();
            }
        });
    }

    @Override
    protected void bidInternal() {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                splashAd = new SplashAd(context);
                // Bid requests always use the first placement id; the bid result comes back
                // through bidRequestListener.
                splashAd.requestBid(vendorConfig.getPlamentId()[0],bidRequestListener);

            }
        });
    }

    private final BidRequestListener bidRequestListener = new BidRequestListener() {
        @Override
        public void onResponse(AdCaffeAd adCaffeAd) {
            // Bid results are handled on the controller handler. The cast expects the SDK to
            // return a SplashAd for a splash bid.
            AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {
                @Override
                public void run() {
                    AcbLog.d(TAG, "Get bid success");
                    splashAd = (SplashAd) adCaffeAd;
                    notifyBidSuccessed(splashAd.getPrice());

                    try {
                        // Kept in a try block so that a timer error cannot undo the bid success
                        // already reported.
                        if (loadTimeoutTimer != null){
                            loadTimeoutTimer.cancel();
                            loadTimeoutTimer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onFail(Exception e) {
            // Failure is reported directly on the SDK's callback thread as error 90, carrying the
            // exception message.
            notifyBidFailed(AcbAdError.createCustomMsgError(90, e.getMessage()));
        }
    };

    /**
     * Only onLoaded, onNoAdAvailable and onFail report results here. Show-time events go to the
     * listener that AcbAdcaffepandaSplashAd sets in onShow.
     */
    private final SplashAd.SplashAdListener splashAdListener = new SplashAd.SplashAdListener() {
        @Override
        public void onLoaded(final SplashAd splashAd) {
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {

                    if (AcbLog.isDebugging()) {
                        AcbLog.i(TAG, "onAdLoaded(), ad = " + String.valueOf(splashAd));
                    }

                    // A success callback with a null ad is turned into load failure 20.
                    if (null == splashAd) {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        adsLoadFailed(AcbAdError.createError(20));
                    } else {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, Facebook!");

                        // From here the wrapper owns the shown ad, and its own listener takes the
                        // show-time events that this listener ignores.
                        AcbAdcaffepandaSplashAd adcaffepandaSplashAd = new AcbAdcaffepandaSplashAd(vendorConfig,splashAd);
                        List<AcbSplashAd> splashAds = new ArrayList<>();
                        splashAds.add(adcaffepandaSplashAd);
                        adsLoadFinished(splashAds);
                    }

                }
            });
        }

        @Override
        public void onNoAdAvailable(SplashAd splashAd) {
            AcbLog.i(TAG, "onNoAdAvailable");
            adsLoadFailed(AcbAdError.create3rdSDKError("AdcaffepandaSplash", "No ad available"));
        }

        @Override
        public void onShow(SplashAd splashAd) {

        }

        @Override
        public void onTimerFinish(SplashAd splashAd) {

        }

        @Override
        public void onClick(SplashAd splashAd) {

        }

        @Override
        public void onDismiss(SplashAd splashAd) {

        }

        @Override
        public void onFail(Exception e) {
            AcbLog.i(TAG, "onFail");
            // Example: an exception with message "x" and no cause gives "Adcaffepanda Error code
            // null Error msg x".
            String errMsg = (e == null ? "Adcaffepanda Error null" : "Adcaffepanda Error code " + e.getCause() + " Error msg " + e.getMessage());
            adsLoadFailed(AcbAdError.create3rdSDKError("AdcaffepandaSplash", errMsg));
        }
    };
}
