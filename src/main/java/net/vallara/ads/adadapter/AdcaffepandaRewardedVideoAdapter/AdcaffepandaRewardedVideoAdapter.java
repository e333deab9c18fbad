/*
 * Runs the same bid-then-load flow for rewarded video. bidInternal creates a fresh view per bid
 * and requests a bid. The response, posted to the controller handler, stores the returned view,
 * reports its price, stops the load timeout and schedules a loss report on the main handler after
 * a configurable expiry. onLoad claims the bid, captures its price and preloads with
 * rewardedvideoAdListener, whose onLoaded wraps the view in AcbAdcaffepandaRewardedVideoAd. A loss
 * report also releases the view, so a bid that onLoad has not claimed is freed.
 */
package net.vallara.ads.adadapter.AdcaffepandaRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.rewardedvideo.RewardedVideoView;

import java.util.ArrayList;

import net.vallara.ads.adadapter.AdcaffepandaAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbRewardAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AdcaffepandaRewardedVideoAdapter extends AcbRewardAdapter {
    private static final String TAG = "AdcaffepandaNativeAdapter";
    /**
     * Set to true once onLoad claims the bid. After that, notiAdCaffeLoss neither reports a loss
     * nor releases the view.
     */
    private boolean isBidWon = false;

    /**
     * The last ad built by onLoaded; it is assigned here and also returned in the finished list.
     */
    private AcbAdcaffepandaRewardedVideoAd adcaffeeRewardedVideoViewAd;


    /**
     * The view from the latest bid. It is null before any bid and after a loss report has released
     * it.
     */
    private RewardedVideoView rewardedVideoView;
    /**
     * Captured in onLoad and used as both the eCPM and the real-time price of the wrapped ad.
     */
    private double biddingPrice;


    public AdcaffepandaRewardedVideoAdapter(Context context, AcbVendorConfig vendorConfig) {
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
        AdcaffepandaAdCommon.initializeSDK(application, r, AcbHandlerManager.getInstance().getMainHandler());
    }




    /**
     * Reports the loss with the winner's first placement id and eCPM, or an empty id and 0.0 when
     * no winner is known. It then releases and clears the view, so whichever of cancel or the
     * expiry timer runs first does the work.
     */
    private void notiAdCaffeLoss() {
        if (rewardedVideoView != null && !isBidWon) {
            if (winVendorConfig != null) {
                AcbLog.i(TAG, "placement name = " + winVendorConfig.name() + " placement id  = " + winVendorConfig.getPlamentId()[0] + " ecpm = " + winVendorConfig.getEcpm());
                rewardedVideoView.notifyLoss(getVendorConfig().getPlacementName(), winVendorConfig.getPlamentId()[0], winVendorConfig.getEcpm(), "");
            } else {
                rewardedVideoView.notifyLoss(getVendorConfig().getPlacementName(), "", 0.0, "");
            }
            rewardedVideoView.release();
            rewardedVideoView = null;
        }
    }

    @Override
    public void onLoad() {
        // Checks run in this order: a bid view exists, a placement id exists, then the frequency
        // cap. Each failure ends the load with its own error code (1, 15, then 14).
        if (rewardedVideoView == null) {
            AcbLog.e("Adcaffepanda interstitial adapter should bid before loading");
            adsLoadFailed(AcbAdError.createCustomMsgError(1, "Adcaffepanda interstitial adapter should bid before loading"));
            return;
        }
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Adcaffe RewardedVideo Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(14));
            return;
        }
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again because a loss report may release and clear the view before
                    // this posted task runs. In that case the load fails with code 91.
                    if (rewardedVideoView == null) {
                        adsLoadFailed(AcbAdError.createCustomMsgError(91, "adcaffe must bidding"));
                        return;
                    }
                    // Set before preload, so a later cancel or expiry timer skips the loss report
                    // and release.
                    isBidWon = true;
                    logRequestForTrident();
                    biddingPrice = rewardedVideoView.getPrice();

                    // The wrapped ad later registers its own listener on this same view for
                    // playback events.
                    rewardedVideoView.setRewardedvideoAdListener(rewardedvideoAdListener);
                    rewardedVideoView.preload();
                } catch (Throwable e) {
                    adsLoadFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + Log.getStackTraceString(e)));
                }
            }
        });

    }

    @Override
    public void cancel() {
        super.cancel();
        // The loss report is posted to the main handler, where the expiry timer also runs.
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
                // A new view for each bid.
                rewardedVideoView = new RewardedVideoView(context);
                // Only the first configured placement id is sent with the bid request.
                rewardedVideoView.requestBid(vendorConfig.getPlamentId()[0], bidRequestListener);
            }
        });

    }

    private BidRequestListener bidRequestListener = new BidRequestListener() {
        @Override
        public void onResponse(final AdCaffeAd adCaffeAd) {
            // The response is handled on the controller handler, while the expiry timer below is
            // posted to the main handler.
            AcbHandlerManager.getInstance().getControllerHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The view the SDK returns replaces the one created in bidInternal.
                    rewardedVideoView = (RewardedVideoView) adCaffeAd;
                    notifyBidSuccessed(rewardedVideoView.getPrice());
                    try {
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
                    }, AdConfig.optInteger(1800000, "adAdapter", "adcafferewardedvideo", "bidresponseexpiretime"));
                }
            });
        }

        @Override
        public void onFail(Exception e) {
            // Bid failures are reported with code 90 and the SDK's message.
            notifyBidFailed(AcbAdError.createCustomMsgError(90, e.getMessage()));
        }
    };

    private RewardedVideoView.RewardedvideoAdListener rewardedvideoAdListener = new RewardedVideoView.RewardedvideoAdListener() {

        @Override
        public void onLoaded(final RewardedVideoView ad) {
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (AcbLog.isDebugging()) {
                        AcbLog.i(TAG, "onAdLoaded(), ad = " + ad);
                    }
                    // A null loaded view fails the load with code 20 instead of producing an empty
                    // list.
                    if (ad == null) {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        adsLoadFailed(AcbAdError.createError(20));
                    } else {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, Adcaffe!");
                        adcaffeeRewardedVideoViewAd = new AcbAdcaffepandaRewardedVideoAd(vendorConfig, ad);
                        // For example, a bid of 2.5 gives an eCPM of 2.5f and a real-time price of
                        // 2.5f.
                        adcaffeeRewardedVideoViewAd.setEcpm((float) biddingPrice);

                        AcbLog.d("Single:[RealtimeBiddingPrice]=" + biddingPrice);
                        adcaffeeRewardedVideoViewAd.setRealtimeBiddingPrice((float) biddingPrice);

                        // The finished list always holds exactly one ad.
                        ArrayList acbRewardVideoAdList = new ArrayList<>();
                        acbRewardVideoAdList.add(adcaffeeRewardedVideoViewAd);
                        adsLoadFinished(acbRewardVideoAdList);
                    }
                }
            });
        }

        @Override
        public void onNoAdAvailable(RewardedVideoView ad) {
            // A no-ad notice fails the load, as onFail does.
            AcbLog.i(TAG, "onNoAdAvailable");
            adsLoadFailed(AcbAdError.create3rdSDKError("Adcaffe RewardedVideo", "No ad available"));
        }

        @Override
        public void onFail(Exception e) {
            AcbLog.i(TAG, "onLoadFailed");
            // The SDK's exception message becomes the third-party error text.
            adsLoadFailed(AcbAdError.create3rdSDKError("Adcaffe RewardedVideo", e.getMessage()));
        }

        // Playback events are handled by the listener that AcbAdcaffepandaRewardedVideoAd
        // registers on the view, not by these empty methods.
        @Override
        public void onShow(RewardedVideoView rewardedVideoView) {

        }

        @Override
        public void onClick(RewardedVideoView rewardedVideoView) {

        }

        @Override
        public void onReward(RewardedVideoView rewardedVideoView) {

        }

        @Override
        public void onDismiss(RewardedVideoView rewardedVideoView) {

        }
    };
}
