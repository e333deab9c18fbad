/*
 * Runs a bid-then-load flow for one interstitial. bidInternal creates a view on the main thread
 * and requests a bid. When the response arrives, the view is stored, its price is reported, the
 * load timeout is stopped and a delayed loss notice is scheduled. onLoad needs that view: it marks
 * the bid won, records the price, installs the listener and preloads. onLoaded then wraps the view
 * in AcbAdcaffepandaInterstitialAd. interstitialView, isBidWon and biddingPrice are shared across
 * the main and controller handlers.
 */
package net.vallara.ads.adadapter.AdcaffepandaInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.interstitial.InterstitialView;

import java.util.ArrayList;

import net.vallara.ads.adadapter.AdcaffepandaAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AdcaffepandaInterstitialAdapter extends AcbInterstitialAdapter {
    private static final String TAG = "AdcaffepandaInterstitialAdapter";
    private InterstitialView interstitialView;
    private double biddingPrice;
    /**
     * This flag is set only in onLoad's main-thread runnable. Once it is true, the expiry and
     * cancel paths send no loss notice and do not release the view.
     */
    private boolean isBidWon = false;

    public AdcaffepandaInterstitialAdapter(Context context, AcbVendorConfig acbVendorConfig) {
        super(context, acbVendorConfig);
    }

    @Override
    protected boolean isAlreadyInit() {

        return AdcaffepandaAdCommon.isAlreadyInit();
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(1800, 100, 5);
    }

    /**
     * Only checks the device API level. It does not start the SDK; initializeSDK does that.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.i(TAG, "create Ad, Adcaffe, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }

        return true;
    }

    public static void initializeSDK(final Application mApp, final Runnable runnable) {

        AdcaffepandaAdCommon.initializeSDK(mApp, runnable, AcbHandlerManager.getInstance().getMainHandler());
    }

    @Override
    protected void bidInternal() {
        // The view is built and the bid requested on the main thread. Only the first placement id
        // is read, so the array must be non-empty here.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
               interstitialView = new InterstitialView(context);
                interstitialView.requestBid(vendorConfig.getPlamentId()[0],bidRequestListener);
            }
        });
    }

    private BidRequestListener bidRequestListener = new BidRequestListener() {
        @Override
        public void onResponse(final AdCaffeAd adcaffeAd) {
            // The response is handled on the controller handler. The SDK's ad replaces the view
            // created in bidInternal and is cast back to InterstitialView.
            AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {
                @Override
                public void run() {
                    interstitialView = (InterstitialView) adcaffeAd;
                    // 通知bid成功
                    notifyBidSuccessed(interstitialView.getPrice());
                    try {
                        // A bid response stops the pending load timeout, and the field is set to
                        // null afterwards.
                        if (null != loadTimeoutTimer) {
                            loadTimeoutTimer.cancel();
                            loadTimeoutTimer = null;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // Schedules the bid to expire. With the default of 1800 * 1000 ms, the loss
                    // notice runs 30 minutes later on the main thread, unless onLoad has set
                    // isBidWon by then.
                    AcbHandlerManager.getInstance().getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notiAdCaffeLoss();
                        }
                    }, AdConfig.optInteger(1800 * 1000, "adAdapter", "adcaffeinterstitial", "bidresponseexpiretime"));
                }
            });
        }

        @Override
        public void onFail(Exception e) {
            notifyBidFailed(AcbAdError.createCustomMsgError(90, e.getMessage()));
        }
    };

    private void notiAdCaffeLoss() {
        // Does nothing if no bid view exists or the bid was won. With a winning config, the
        // winner's first placement id and eCPM are reported; without one, an empty id and a zero
        // price are sent. The view is released after either notice.
        if (interstitialView != null && !isBidWon) {
            if (winVendorConfig != null) {
                AcbLog.i(TAG, "placement name = " + winVendorConfig.name() + " placement id  = " + winVendorConfig.getPlamentId()[0] + " ecpm = " + winVendorConfig.getEcpm());
                interstitialView.notifyLoss(getVendorConfig().getPlacementName(), winVendorConfig.getPlamentId()[0], winVendorConfig.getEcpm(),"");
            } else {
                interstitialView.notifyLoss(getVendorConfig().getPlacementName(), "", 0,"");
            }
            interstitialView.release();
        }
    }

    @Override
    public void onLoad() {
        // Loading requires a prior bid, because the view is only created in bidInternal. Calling
        // onLoad first fails immediately.
        if (interstitialView == null) {
            AcbLog.e("Adcaffepanda interstitial adapter should bid before loading");
            adsLoadFailed(AcbAdError.createCustomMsgError(1, "Adcaffepanda interstitial adapter should bid before loading"));
            return;
        }
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Adcaffe Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(14));
            return;
        }

        AcbHandlerManager.getInstance().getMainHandler().post
                (new Runnable() {
                     public void run() {
                         try {
                             // Marking the bid won stops any later expiry or cancel run from
                             // sending a loss notice and releasing this view.
                             isBidWon = true;
                             logRequestForTrident();
                             // The price is read before preload. It later becomes both the eCPM
                             // and the realtime bidding price of the wrapped ad.
                             biddingPrice = interstitialView.getPrice();
                             interstitialView.setInterstitialAdListener(interstitialAdListener);
                             interstitialView.preload();

                         } catch (Throwable throwable) {
                             adsLoadFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + Log.getStackTraceString(throwable)));
                         }
                     }
                 }

                );
    }

    @Override
    public void cancel() {
        super.cancel();
        // After the base cancellation, the loss notice is posted to the main thread. It has no
        // effect if onLoad already marked the bid won.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notiAdCaffeLoss();
            }
        });
    }

    private InterstitialView.InterstitialAdListener interstitialAdListener = new InterstitialView.InterstitialAdListener() {
        @Override
        public void onLoaded(final InterstitialView interstitialView) {

            // Runs on the main thread. A non-null view is wrapped as the only element of a list,
            // with biddingPrice narrowed from double to float as its price.
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (AcbLog.isDebugging()) {
                        AcbLog.i(TAG, "onAdLoaded(), ad = " + String.valueOf(interstitialView));
                    }
                    if (null == interstitialView) {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        adsLoadFailed(AcbAdError.createError(20));
                    } else {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, Facebook!");
                        AcbAdcaffepandaInterstitialAd ad = new AcbAdcaffepandaInterstitialAd(AdcaffepandaInterstitialAdapter.this.vendorConfig, interstitialView);
                        ad.setEcpm((float) biddingPrice);
                        ad.setRealtimeBiddingPrice((float) biddingPrice);
                        AcbLog.d("Single:[RealtimeBiddingPrice]=" + biddingPrice);
                        ArrayList adList = new ArrayList<>();
                        adList.add(ad);

                        adsLoadFinished(adList);
                    }
                }
            });

        }

        @Override
        public void onNoAdAvailable(InterstitialView interstitialView) {
            // Fails the load, as onFail does.
            AcbLog.i(TAG, "onNoAdAvailable");
            adsLoadFailed(AcbAdError.create3rdSDKError("Adcaffe Interstitial", "No ad available"));
        }

        // Show, dismiss and click are ignored here. The wrapped AcbAdcaffepandaInterstitialAd sets
        // its own listener on the view for them.
        @Override
        public void onShow(InterstitialView interstitialView) {

        }

        @Override
        public void onDismiss(InterstitialView interstitialView) {

        }

        @Override
        public void onClick(InterstitialView interstitialView) {

        }

        @Override
        public void onFail(Exception e) {
            AcbLog.i(TAG, "onLoadFailed");
            adsLoadFailed(AcbAdError.create3rdSDKError("Facebook Interstitial", e.getMessage()));
        }
    };

}
