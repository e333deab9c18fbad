/*
 * Bids for an AdCaffe ad on one placement and, once the bid is taken, loads it and wraps it for
 * the mediation layer. bidInternal checks the SDK ad pool on the main thread, banner items first
 * and then native ones. It stores the chosen kind in isAdTypeBanner and requests a bid, and the
 * shared bidRequestListener keeps the returned ad object and reports its price. onLoad only works
 * after a successful bid: it marks the bid won, attaches the matching load listener and preloads,
 * and that listener passes a one-element list to adsLoadFinished. If the ad is never loaded,
 * cancel or a delayed expiry task reports a loss to the SDK and drops the ad object.
 */
package net.vallara.ads.adadapter.AdcaffepandaBannerAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.banner.BannerView;
import com.ad.adcaffe.adview.native_ad.AdCaffeNativeAd;
import com.ad.adcaffe.adview.native_ad.NativeAdAdapter;
import com.ad.adcaffe.adview.native_ad.NativeAdManager;
import com.ad.adcaffe.network.AdPoolNew;

import java.util.ArrayList;

import net.vallara.ads.adadapter.AdcaffepandaAdCommon;
import net.vallara.ads.adadapter.AdcaffepandaNativeAdapter.AcbAdcaffepandaNativeAd;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AdcaffepandaBannerAdapter extends AcbInterstitialAdapter {
    private static final String TAG = "AdcaffepandaNativeAdapter";
    /**
     * Set by the bid response when the banner path was chosen; null means there is no bid to load,
     * either because none arrived or because a loss was already reported.
     */
    private BannerView bannerView;
    private AdCaffeNativeAd adCaffeNativeAd;
    /**
     * Copied from the bid ad when loading starts, and later used as both the ecpm and the realtime
     * bidding price of the wrapped ad.
     */
    private double biddingPrice;
    /**
     * Chooses between the banner and native paths for bid responses, loading and loss reporting;
     * only bidInternal changes it.
     */
    private boolean isAdTypeBanner = true;
    /**
     * Becomes true when loading starts, so any later loss notice from cancel or the expiry timer
     * is skipped.
     */
    private boolean isBidWon = false;

    public AdcaffepandaBannerAdapter(Context context, AcbVendorConfig config) {
        super(context, config);
    }

    @Override
    protected boolean isAlreadyInit() {
        // Init state comes from AdcaffepandaAdCommon rather than from anything held by this
        // adapter.
        return AdcaffepandaAdCommon.isAlreadyInit();
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(1800, 100, 5);
    }

    /**
     * Only checks the device API level and initializes nothing; any device at or above
     * ICE_CREAM_SANDWICH_MR1 gets true.
     */
    public static boolean initSDK(Context context) {

        // 如果 API 版本低于 15，报错返回
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AcbLog.i(TAG, "create Ad, Adcaffe, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    public static void initializeSDK(Application application, Runnable runnable) {
        // Initialization is delegated to AdcaffepandaAdCommon together with the main handler from
        // AcbHandlerManager.
        AdcaffepandaAdCommon.initializeSDK(application, runnable, AcbHandlerManager.getInstance().getMainHandler());
    }

    /**
     * Reports a loss only for the kind that was bid, because the other field is not set by this
     * bid.
     */
    private void notiAdCaffeLoss() {
        if (isAdTypeBanner) {
            notifyAdCaffeBannerLoss();
        } else {
            notifyAdCaffeNativeLoss();
        }
    }

    private void notifyAdCaffeNativeLoss() {
        // Does nothing when no native ad is held or when loading has already begun.
        if ((adCaffeNativeAd != null) && (!isBidWon)) {
            if (winVendorConfig != null) {
                // If another vendor won, its first placement id and ecpm go to the SDK; otherwise
                // an empty id and a price of 0 are sent.
                AcbLog.i(TAG, "placement name = " + winVendorConfig.name() + " placement id  = " + winVendorConfig.getPlamentId()[0]
                    + " ecpm = " + winVendorConfig.getEcpm());
                adCaffeNativeAd.notifyLoss(getVendorConfig().getPlacementName(), winVendorConfig.getPlamentId()[0], winVendorConfig.getEcpm(), "");
            } else {
                adCaffeNativeAd.notifyLoss(getVendorConfig().getPlacementName(), "", 0, "");
            }

            // Clearing the ad stops a second loss report from cancel or the timer, and makes a
            // later onLoad fail with the "should bid before loading" error.
            adCaffeNativeAd = null;
        }
    }

    private void notifyAdCaffeBannerLoss() {
        // Same rules as the native loss path, applied to the banner view.
        if ((bannerView != null) && (!isBidWon)) {
            if (winVendorConfig != null) {
                AcbLog.i(TAG, "placement name = " + winVendorConfig.name() + " placement id  = " + winVendorConfig.getPlamentId()[0]
                    + " ecpm = " + winVendorConfig.getEcpm());
                bannerView.notifyLoss(getVendorConfig().getPlacementName(), winVendorConfig.getPlamentId()[0], winVendorConfig.getEcpm(), "");
            } else {
                bannerView.notifyLoss(getVendorConfig().getPlacementName(), "", 0, "");
            }

            bannerView = null;
        }
    }

    @Override
    public void onLoad() {
        // Follows the kind picked at bid time; the ad object it needs was stored by
        // bidRequestListener.
        if (isAdTypeBanner) {
            loadAdCaffeBannerAd();
        } else {
            loadAdCaffeNativeAd();
        }
    }

    private void loadAdCaffeNativeAd() {
        // A null ad means no bid response arrived or the ad was released by a loss notice; the
        // load fails with custom error code 1.
        if (adCaffeNativeAd == null) {
            AcbLog.e("Adcaffepanda native adapter should bid before loading");
            adsLoadFailed(AcbAdError.createCustomMsgError(1, "Adcaffepanda native adapter should bid before loading"));
            return;
        }

        // An empty placement id array fails with error 15 before the frequency cap is consulted.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Adcaffe Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }

        // If the frequency cap refuses, the load fails with error 14 and no SDK call is made.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(14));
            return;
        }

        // SDK calls run on the main handler, and isBidWon is set first, so a loss task that runs
        // later on the same handler sees the win and skips the notice.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    isBidWon = true;
                    logRequestForTrident();
                    // The bid price is captured before preload, so onAdLoaded can stamp the
                    // wrapped ad with it.
                    biddingPrice = adCaffeNativeAd.getPrice();
                    adCaffeNativeAd.setListener(mAdCaffeNativeAdLoadListener); //传入Listener Interface，要在onLoad中执行
                    adCaffeNativeAd.preload();
                } catch (Throwable throwable) {
                    // Any throwable inside the posted task becomes load error 9, with the full
                    // stack trace in its message.
                    adsLoadFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + Log.getStackTraceString(throwable)));
                }
            }
        });
    }


    private void loadAdCaffeBannerAd() {
        // Banner counterpart of loadAdCaffeNativeAd, with the same checks in the same order and
        // the same error codes.
        if (bannerView == null) {
            AcbLog.e("Adcaffepanda banner adapter should bid before loading");
            adsLoadFailed(AcbAdError.createCustomMsgError(1, "Adcaffepanda banner adapter should bid before loading"));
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

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    isBidWon = true;
                    logRequestForTrident();
                    // Read from the same BannerView that won the bid, not from the view passed to
                    // onLoaded.
                    biddingPrice = bannerView.getPrice();
                    bannerView.setBannerAdListener(mAdCaffeBannerLoadAdListener); //传入Listener Interface，要在onLoad中执行
                    bannerView.preload();
                } catch (Throwable throwable) {
                    adsLoadFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + Log.getStackTraceString(throwable)));
                }
            }
        });

    }

    @Override
    public void cancel() {
        // After the base cancel, the loss notice is posted to the main handler; if loading had
        // already started, isBidWon turns it into a no-op.
        super.cancel();

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notiAdCaffeLoss();
            }
        });

    }

    /**
     * One listener serves both kinds; the response is cast by isAdTypeBanner, which bidInternal
     * set before requesting the bid.
     */
    private BidRequestListener bidRequestListener = new BidRequestListener() {
        @Override
        public void onResponse(final AdCaffeAd adCaffeAd) {
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (isAdTypeBanner) {
                        // The SDK's returned object replaces the one created in
                        // bidAdCaffeBannerAd, and its price is reported as the bid.
                        bannerView = (BannerView) adCaffeAd;
                        notifyBidSuccessed(bannerView.getPrice());
                    } else {
                        adCaffeNativeAd = (AdCaffeNativeAd) adCaffeAd;
                        notifyBidSuccessed(adCaffeNativeAd.getPrice());
                    }
                    try {
                        // The base class's load timeout timer is cancelled and cleared once a
                        // response arrives, so it cannot fire afterwards.
                        if (loadTimeoutTimer != null) {
                            loadTimeoutTimer.cancel();
                            loadTimeoutTimer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    /*bid超时释放广告*/
                    AcbHandlerManager.getInstance().getMainHandler().postDelayed(new Runnable() {
                        // Unless onLoad runs first, the ad is released and reported lost after the
                        // configured delay. The default is 30 * 60 * 1000 = 1,800,000 ms, i.e. 30
                        // minutes, read from adAdapter/adcaffebanner/bidresponseexpiretime for
                        // both kinds.
                        @Override
                        public void run() {
                            notiAdCaffeLoss();
                        }
                    }, AdConfig.optInteger(30 * 60 * 1000, "adAdapter", "adcaffebanner", "bidresponseexpiretime"));
                }
            });
        }

        @Override
        public void onFail(Exception e) {
            // Unlike onResponse, this is not posted to the main handler; the bid fails with custom
            // code 90 and the exception message.
            notifyBidFailed(AcbAdError.createCustomMsgError(90, e.getMessage()));
        }
    };

    @Override
    protected void bidInternal() {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only the first placement id is used, both for the pool check and for the bid
                // request.
                final String placementId = vendorConfig.getPlamentId()[0];
                // 根据广告池中已有的广告类型决定 bid 哪种广告
                if (AdPoolNew.getInstance().isBannerHaveItem(placementId)) {
                    // A banner is preferred when the pool holds both kinds for this placement.
                    isAdTypeBanner = true;
                    bidAdCaffeBannerAd();
                } else if (AdPoolNew.getInstance().isNativeHaveItem(placementId)) {
                    isAdTypeBanner = false;
                    bidAdCaffeNativeAd();
                } else {
                    // If the pool has neither kind, no bid request is sent and the bid fails with
                    // code 90.
                    notifyBidFailed(AcbAdError.createCustomMsgError(90, "No banner ad bid"));
                }
            }
        });

    }

    private void bidAdCaffeNativeAd() {

        // A fresh SDK object is created for each bid; the response may later overwrite this field
        // with the object the SDK returns.
        adCaffeNativeAd = new AdCaffeNativeAd(context);

        // 设置接下来要 Fetch 的是什么广告
        adCaffeNativeAd.setAdapter(new NativeAdAdapter(50, 50, 380, 200));

        // The result arrives asynchronously through bidRequestListener.onResponse or onFail.
        adCaffeNativeAd.requestBid(vendorConfig.getPlamentId()[0], bidRequestListener);
    }

    private void bidAdCaffeBannerAd() {
        bannerView = new BannerView(context);
        bannerView.requestBid(vendorConfig.getPlamentId()[0], bidRequestListener);
    }

    /**
     * Attached only in loadAdCaffeNativeAd; it turns the SDK's load outcome into adsLoadFinished
     * or adsLoadFailed.
     */
    private NativeAdManager.NativeAdListener mAdCaffeNativeAdLoadListener = new NativeAdManager.NativeAdListener() {

        @Override
        public void onShow() {
        }

        @Override
        public void onNoAdAvailable() {
            // An empty SDK fill is reported as a third-party error instead of an exception.
            adsLoadFailed(AcbAdError.create3rdSDKError("Adcaffe Native", "No ad available"));
        }

        @Override
        public void onFail(final Exception e) {
            AcbLog.i(TAG, "onLoadFailed");
            // SDK load errors become third-party errors that carry the exception message.
            adsLoadFailed(AcbAdError.create3rdSDKError("Facebook Interstitial", e.getMessage()));

        }

        @Override
        public void onAdLoaded(final AdCaffeNativeAd adCaffeNativeAd) {
            // Completion is posted to the main handler, like the bid and load steps, so shared
            // fields are touched from one thread.
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (AcbLog.isDebugging()) {
                        AcbLog.i(TAG, "onAdLoaded(), ad = " + adCaffeNativeAd);
                    }
                    // The parameter shadows the adapter field, so this checks the ad the SDK
                    // delivered; a null ad fails with error 20.
                    if (adCaffeNativeAd == null) {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        adsLoadFailed(AcbAdError.createError(20));
                        return;
                    }
                    AcbLog.i(TAG, "onAdLoaded(), Load Success, Facebook!");
                    // The ad type is set on vendorConfig before wrapping, so the wrapper is built
                    // with it; the banner path does not set it.
                    vendorConfig.setAdType("adcaffepandanative");
                    AcbAdcaffepandaNativeAd acbAd = new AcbAdcaffepandaNativeAd(vendorConfig, adCaffeNativeAd);
                    // Both prices are the bid price narrowed to float; for example, a bid of 1.25
                    // gives 1.25f for each.
                    acbAd.setEcpm((float) biddingPrice);
                    acbAd.setRealtimeBiddingPrice((float) biddingPrice);
                    AcbLog.d("Single" + ":" + "[RealtimeBiddingPrice]=" + biddingPrice);

                    // Exactly one wrapped ad is delivered per load.
                    ArrayList acbAdList = new ArrayList<>();
                    acbAdList.add(acbAd);
                    adsLoadFinished(acbAdList);
                }
            });
        }

        @Override
        public void onAdClick() {
        }
    };

    /**
     * Banner counterpart of mAdCaffeNativeAdLoadListener, attached only in loadAdCaffeBannerAd.
     */
    private BannerView.BannerAdListener mAdCaffeBannerLoadAdListener = new BannerView.BannerAdListener() {

        @Override
        public void onShow(BannerView bannerView) {
        }

        @Override
        public void onNoAdAvailable(BannerView bannerView) {
            adsLoadFailed(AcbAdError.create3rdSDKError("Adcaffe Banner", "No ad available"));
        }

        @Override
        public void onFail(final Exception e) {
            AcbLog.i(TAG, "onLoadFailed");
            adsLoadFailed(AcbAdError.create3rdSDKError("Facebook Interstitial", e.getMessage()));
        }

        @Override
        public void onClick(BannerView bannerView) {
        }

        @Override
        public void onLoaded(final BannerView banner) {
            // Posted to the main handler; a null banner fails with error 20, otherwise it is
            // wrapped with the captured bid price and delivered as a single-element list.
            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (AcbLog.isDebugging()) {
                        AcbLog.i(TAG, "onAdLoaded(), ad = " + banner);
                    }
                    if (banner == null) {
                        AcbLog.i(TAG, "onAdLoaded(), Load Success, But The ad is Null, Return!");
                        adsLoadFailed(AcbAdError.createError(20));
                        return;
                    }
                    AcbLog.i(TAG, "onAdLoaded(), Load Success, Facebook!");
                    AcbAdcaffepandaBannerAd acbAd = new AcbAdcaffepandaBannerAd(vendorConfig, banner);
                    acbAd.setEcpm((float) biddingPrice);
                    acbAd.setRealtimeBiddingPrice((float) biddingPrice);
                    AcbLog.d("Single" + ":" + "[RealtimeBiddingPrice]=" + biddingPrice);

                    ArrayList acbAdList = new ArrayList<>();
                    acbAdList.add(acbAd);
                    adsLoadFinished(acbAdList);
                }
            });
        }
    };

}
