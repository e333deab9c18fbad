/*
 * Connects a third-party native ad SDK to the base class's bid-then-load flow. bidInternal creates
 * a fresh native ad object on the main handler and requests a bid. The bid response stores the
 * returned object, reports its price, stops the load timeout and schedules a loss report after a
 * configurable expiry. onLoad then claims that stored object: it marks the bid as won, captures
 * the price and preloads with nativeAdListener, whose onAdLoaded wraps the ad with that price or
 * fails the load. A loss is reported from cancel or from the expiry timer, and only while onLoad
 * has not yet claimed the bid.
 */
package net.vallara.ads.adadapter.AdcaffepandaNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.native_ad.AdCaffeNativeAd;
import com.ad.adcaffe.adview.native_ad.NativeAdAdapter;
import com.ad.adcaffe.adview.native_ad.NativeAdManager;

import java.util.ArrayList;

import net.vallara.ads.adadapter.AdcaffepandaAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AdcaffepandaNativeAdapter extends AcbInterstitialAdapter {
    private static final String TAG = "AdcaffepandaNativeAdapter";

    /**
     * Set to true once onLoad claims the bid, and never set back in this class; after that
     * notiAdCaffeLoss does nothing, so a claimed bid is not reported as lost.
     */
    private boolean isBidWon = false;


    /**
     * Holds the ad object from the latest bid. It is null before any bid and after a loss has been
     * reported, and a null value makes onLoad fail with error 1.
     */
    private AdCaffeNativeAd adCaffeNativeAd;
    /**
     * Captured in onLoad and used in onAdLoaded as both the eCPM and the real-time bidding price
     * of the loaded ad.
     */
    private double biddingPrice;

    public AdcaffepandaNativeAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }

    @Override
    protected boolean isAlreadyInit() {
        return AdcaffepandaAdCommon.isAlreadyInit();
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(1800, 100, 5);
    }

    /***
     * Adcaffe Native SDK initSDK, 不需要初始化則直接返回 true 即可
     */
    public static boolean initSDK(Context context) {

        //Adcaffe SDK要求手机安卓版本至少4.0.3 (API 15)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.i(TAG, "create Ad, Adcaffe, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application application, Runnable r) {
        // Uses the same common helper as the rewarded video adapter, with the main handler passed
        // in.
        AdcaffepandaAdCommon.initializeSDK(application, r, AcbHandlerManager.getInstance().getMainHandler());
    }

    /**
     * Tells the SDK this bid lost, using the winner's first placement id and eCPM when a winner is
     * known, or an empty id and 0.0 otherwise. It then drops the ad object. Both cancel and the
     * expiry timer call this, so whichever runs first does the report, and the other finds null
     * and returns.
     */
    private void notiAdCaffeLoss() {
        if (adCaffeNativeAd != null && !isBidWon) {
            if (winVendorConfig != null) {
                AcbLog.i(TAG, "placement name = " + winVendorConfig.name() + " placement id  = " + winVendorConfig.getPlamentId()[0] + " ecpm = " + winVendorConfig.getEcpm());
                adCaffeNativeAd.notifyLoss(getVendorConfig().getPlacementName(), winVendorConfig.getPlamentId()[0], winVendorConfig.getEcpm(), "");
            } else {
                adCaffeNativeAd.notifyLoss(getVendorConfig().getPlacementName(), "", 0.0, "");
            }
            adCaffeNativeAd = null;
        }
    }

    @Override
    public void onLoad() {
        // Checks run in this order: a bid object exists, a placement id exists, then the frequency
        // cap. Each failure ends the load with its own error code (1, 15, then 14).
        if (adCaffeNativeAd == null) {
            AcbLog.e("Adcaffepanda native adapter should bid before loading");
            adsLoadFailed(AcbAdError.createCustomMsgError(1, "Adcaffepanda native adapter should bid before loading"));
            return;
        }
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Adcaffe Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }
        // Reached only after both earlier checks pass.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(14));
            return;
        }
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set before preload, so a cancel or expiry timer that runs after this point
                    // skips the loss report.
                    isBidWon = true;
                    logRequestForTrident();
                    // The price is captured before the listener is attached, so onAdLoaded can
                    // attach it to the wrapped ad.
                    biddingPrice = adCaffeNativeAd.getPrice();

                    adCaffeNativeAd.setListener(nativeAdListener);
                    adCaffeNativeAd.preload();
                } catch (Throwable e) {
                    adsLoadFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + Log.getStackTraceString(e)));
                }
            }
        });

    }

    @Override
    public void cancel() {
        super.cancel();
        // The loss report is posted to the main handler, the same thread that creates the bid
        // object and runs onLoad's work.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notiAdCaffeLoss();
            }
        });
    }

    @Override
    protected void bidInternal() {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // A new ad object for each bid.
                adCaffeNativeAd = new AdCaffeNativeAd(context);
                adCaffeNativeAd.setAdapter(new NativeAdAdapter(50, 50, 380, 200));
                // Only the first configured placement id is sent with the bid request.
                adCaffeNativeAd.requestBid(vendorConfig.getPlamentId()[0], bidRequestListener);
            }
        });
    }

    private BidRequestListener bidRequestListener = new BidRequestListener() {
        @Override
        public void onResponse(final AdCaffeAd adCaffeAd) {
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The object the SDK returns replaces the one created in bidInternal and is
                    // the one later preloaded.
                    adCaffeNativeAd = (AdCaffeNativeAd) adCaffeAd;
                    notifyBidSuccessed(adCaffeNativeAd.getPrice());
                    try {
                        // A bid response arriving stops the pending load timeout.
                        if (null != loadTimeoutTimer) {
                            loadTimeoutTimer.cancel();
                            loadTimeoutTimer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Report the bid as lost once the bid response expires unused
                    AcbHandlerManager.getInstance().getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notiAdCaffeLoss();
                        }
                    }, AdConfig.optInteger(1800000, "adAdapter", "adcaffenative", "bidresponseexpiretime"));
                }
            });
        }

        @Override
        public void onFail(Exception e) {
            // Bid failures are reported with code 90 and the SDK's message.
            notifyBidFailed(AcbAdError.createCustomMsgError(90, e.getMessage()));
        }
    };

    private NativeAdManager.NativeAdListener nativeAdListener = new NativeAdManager.NativeAdListener() {

        @Override
        public void onAdLoaded(final AdCaffeNativeAd ad) {
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (AcbLog.isDebugging()) {
                        AcbLog.i(TAG, "onAdLoaded(), ad = " + ad);
                    }
                    // A null loaded ad fails the load with code 20 instead of producing an empty
                    // list.
                    if (ad == null) {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        adsLoadFailed(AcbAdError.createError(20));
                    } else {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, Facebook!");
                        final AcbAdcaffepandaNativeAd adcaffepandaNativeAd = new AcbAdcaffepandaNativeAd(vendorConfig, ad);
                        // The same bid price fills both fields. For example, a bid of 1.25 gives
                        // an eCPM of 1.25f and a real-time price of 1.25f.
                        adcaffepandaNativeAd.setEcpm((float) biddingPrice);
                        adcaffepandaNativeAd.setRealtimeBiddingPrice((float) biddingPrice);
                        AcbLog.d("Single:[RealtimeBiddingPrice]=" + biddingPrice);

                        // The finished list always holds exactly one ad.
                        ArrayList adcaffeNativeAds = new ArrayList<>();
                        adcaffeNativeAds.add(adcaffepandaNativeAd);
                        adsLoadFinished(adcaffeNativeAds);
                    }
                }
            });
        }

        // A no-ad notice fails the load, as onFail does.
        @Override
        public void onNoAdAvailable() {
            adsLoadFailed(AcbAdError.create3rdSDKError("Adcaffe Native", "No ad available"));
        }

        @Override
        public void onFail(Exception e) {
            AcbLog.i(TAG, "onLoadFailed");
            // The SDK's exception message becomes the third-party error text.
            adsLoadFailed(AcbAdError.create3rdSDKError("Facebook Interstitial", e.getMessage()));
        }

        @Override
        public void onAdClick() {
        }

        @Override
        public void onShow() {
        }
    };

}
