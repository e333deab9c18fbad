/*
 * Runs one splash-ad request for a placement. The constructor copies the parallel vendors of the
 * strategy pool's first waterfall item. startLoad arms an optional timeout and starts the
 * AcbAdServerStrategy request, whose completion is handled on the main handler. There the vendor
 * list is replaced by the server-bidding result or gets the returned vendor config inserted by
 * eCPM, and vendors are tried one at a time, moving on when an ad cannot be created or fails to
 * load. Outcomes reach the caller's listener through notify methods that share the stopped flag
 * and the timer, and release frees the timer, ad and strategy.
 */
package net.vallara.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.ETLModel;
import net.vallara.ads.common.utils.ETLParamsUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.adserver.AcbAdServerStrategy;

class SplashLoadStrategy implements AcbAdServerStrategy.AdServerStrategyListener{

    private final static String TAG = "SplashLoadStrategy";

    private AcbAdPlacementConfig placementConfig;
    private String adChanceName;

    private AcbAdServerStrategy adServerStrategy;
    /**
     * Non-null only while a timeout is armed; notifyFailed, notifyAdDisplayed and release cancel
     * and clear it.
     */
    private AcbTaskTimer acbTaskTimer = null;

    private String adTitle;
    private String adDesc;

    private AcbAdPlacementConfig.WaterfallItemConfig waterfallItemConfig;
    /**
     * Vendors tried in order by loadAd. setupLoadData replaces the list, and refreshWaterfallList
     * and handleServerBidding rewrite its contents.
     */
    private List<AcbVendorConfig> vendorConfigList;

    private AcbSplashAd ad;

    private AcbSplashAdListener listener;

    private Activity activity;
    private ViewGroup adContainer;
    /**
     * ETL vendor of each attempted ad, in try order, for ETLParamsUtils.logRequest. It is created
     * on the first real load, so it is still null if a log is written before any ad was created.
     */
    private ArrayList<ETLModel.Vendor> requestETLVendorList;
    /**
     * Set only by notifyFailed. Afterwards loadAd returns at once and failures and displays are no
     * longer reported, while clicks and dismissals still are.
     */
    private boolean stopped;

    SplashLoadStrategy(Activity activity, String adChanceName, ViewGroup adContainer, AcbAdPlacementConfig placementConfig, AcbSplashAdListener listener) {
        this.placementConfig = placementConfig;
        this.adChanceName = adChanceName;

        this.listener = listener;
        this.activity = activity;
        this.adContainer = adContainer;

        // Without a placement config no strategy is created, the vendor list stays empty and
        // startLoad fails with error 2.
        if (placementConfig != null) {
            adServerStrategy = new AcbAdServerStrategy(this.activity, placementConfig);
            adServerStrategy.setListener(this);
        }
        setupLoadData();
    }

    private void setupLoadData() {
        if (placementConfig == null) {
            waterfallItemConfig = null;
        }
        else{
            waterfallItemConfig = getTopWaterfallConfig(adServerStrategy.getServerStrategyPoolConfig());
        }
        vendorConfigList = new ArrayList<>();
        if (waterfallItemConfig != null) {
            vendorConfigList.addAll(waterfallItemConfig.getParallelList());
        }
    }

    /**
     * Returns null for a missing pool or an empty item list; otherwise only the first item is
     * used.
     */
    private AcbAdPlacementConfig.WaterfallItemConfig getTopWaterfallConfig(AcbAdPlacementConfig.AcbAdPoolConfig adPoolConfig) {
        if (adPoolConfig == null) {
            return null;
        }
        List<AcbAdPlacementConfig.WaterfallItemConfig> list = adPoolConfig.getWaterfallItemList();
        if(list==null||list.isEmpty()){
            return null;
        }
        return list.get(0);
    }

    void startLoad() {
        // A missing config or an empty vendor list fails at once with error 2, before any timer is
        // armed or request sent.
        if (placementConfig == null || waterfallItemConfig == null || vendorConfigList.isEmpty()) {
            notifyFailed(AcbAdError.createError(2));
            return;
        }

        // A timeout of 0 or less arms no timer, so the load ends only through the vendors' own
        // callbacks.
        if (waterfallItemConfig.getLoadTimeoutInMillisecond() > 0) {
            // The strategy's limit is 200 ms shorter than the overall timer: with 3000 ms, the
            // strategy gets 2800 ms and the timer fires at 3000 ms.
            adServerStrategy.setTimeout(waterfallItemConfig.getLoadTimeoutInMillisecond() - 200);
            acbTaskTimer = new AcbTaskTimer();
            // bid and strategy id are captured now, so the timeout log does not read
            // adServerStrategy, which release may have cleared.
            final String bid = adServerStrategy.getBid();
            final int stgid = adServerStrategy.getStrategyId();
            acbTaskTimer.runAsync(new Runnable() {
                @Override
                public void run() {
                    // Error 4 is reported first, which stops the strategy and sets stopped. The
                    // request is then logged with the vendors tried so far.
                    notifyFailed(AcbAdError.createError(4));
                    ETLParamsUtils.logRequest(placementConfig, bid, requestETLVendorList, stgid);
                }
            }, waterfallItemConfig.getLoadTimeoutInMillisecond());
        }
        adServerStrategy.startRequest();
    }

    /**
     * Callers pass 0 or an index already checked against the list size. A vendor whose ad cannot
     * be created is skipped by recursing to the next index. The first created ad goes to
     * reallyLoadAd; if none can be created, the request is logged and error 11 reported.
     */
    private void loadAd(final int index) {

        if (stopped) return;

        // A changed pool can leave no vendor; that fails with error 2, as in startLoad.
        if (vendorConfigList.isEmpty()) {
            notifyFailed(AcbAdError.createError(2));
            return;
        }

        AcbSplashAd splashAd = AcbSplashAd.createAcbSplashAd(vendorConfigList.get(index));

        if (null == splashAd && index + 1 < vendorConfigList.size()) {
            loadAd(index + 1);
            return;
        } else if (splashAd == null) {
            try {
                ETLParamsUtils.logRequest(placementConfig, adServerStrategy.getBid(), requestETLVendorList, adServerStrategy.getStrategyId());
                notifyFailed(AcbAdError.createError(11));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        reallyLoadAd(splashAd, index);
    }

    /**
     * Loads one ad into a fresh child of adContainer and routes its callbacks. The ad is kept in
     * this.ad so release can free it, and only the latest attempt is kept.
     */
    private void reallyLoadAd(final AcbSplashAd splashAd, final int index) {

        if (requestETLVendorList == null) {
            requestETLVendorList = new ArrayList<>();
        }

        splashAd.setAdChance(adChanceName);
        try {
            // In try because adServerStrategy is null after release; the ad still loads without
            // these values.
            splashAd.setWaterfallId(adServerStrategy.getBid());
            splashAd.setStrategyId(adServerStrategy.getStrategyId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each attempt gets its own full-size container inside adContainer.
        FrameLayout container = new FrameLayout(adContainer.getContext());
        adContainer.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        splashAd.setAdTitle(adTitle);
        splashAd.setAdDesc(adDesc);

        splashAd.loadAd(activity, container, new AcbSplashAdListener() {
            @Override
            public void onAdDisplayed(AcbSplashAd ad) {
                try {
                    // The displayed vendor is appended before logging, so it is the last entry of
                    // the log.
                    requestETLVendorList.add(splashAd.getETLVendor());
                    notifyAdDisplayed(ad);
                    ETLParamsUtils.logRequest(placementConfig, adServerStrategy.getBid(), requestETLVendorList, adServerStrategy.getStrategyId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdFailed(AcbError error) {
                try{
                // This removes every child, including this attempt's container, before the next
                // vendor adds its own.
                adContainer.removeAllViews();
                requestETLVendorList.add(splashAd.getETLVendor());
                // With 3 vendors, a failure at index 1 tries index 2, and a failure at index 2
                // reports this vendor's error.
                if (index + 1 < vendorConfigList.size()) {
                    loadAd(index + 1);
                    return;
                } else {
                    notifyFailed(error);
                    ETLParamsUtils.logRequest(placementConfig, adServerStrategy.getBid(), requestETLVendorList, adServerStrategy.getStrategyId());
                }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdClick(AcbSplashAd ad) {
                notifyAdClicked(ad);
            }

            @Override
            public void onAdDismissed(AcbSplashAd ad) {
                notifyAdDissmissed(ad);
            }
        });

        this.ad = splashAd;
    }

    /**
     * Cancels the timer, reports the failure only if not already stopped, stops a running server
     * request, drops the activity and marks this strategy stopped.
     */
    private void notifyFailed(AcbError acbError) {
        if (acbTaskTimer != null) {
            acbTaskTimer.cancel();
            acbTaskTimer = null;
        }
        if (listener != null && !stopped) {
            listener.onAdFailed(acbError);
        }

        if (null != adServerStrategy && adServerStrategy.isRunning()) {
            adServerStrategy.stopRequest();
        }
        if (activity != null) {
            activity = null;
        }

        stopped = true;
    }

    private void notifyAdDisplayed(AcbSplashAd ad) {

        // A displayed ad cancels the timeout, so error 4 cannot follow a display. A display after
        // a reported failure is not passed on.
        if (acbTaskTimer != null) {
            acbTaskTimer.cancel();
            acbTaskTimer = null;
        }

        if (listener != null && !stopped) {
            listener.onAdDisplayed(ad);
        }
    }

    private void notifyAdClicked(AcbSplashAd ad) {
        if (listener != null) {
            listener.onAdClick(ad);
        }
    }

    /**
     * Dismissal also drops the activity reference, as a failure does.
     */
    private void notifyAdDissmissed(AcbSplashAd ad) {
        if (listener != null) {
            listener.onAdDismissed(ad);
        }
        if (activity != null) {
            activity = null;
        }
    }

    @Override
    public void onAdServerRequestFinished(final boolean requestPoolChanged, AcbError acbError, List<AcbAd> list) {
        // The result is handled on the main thread, where adContainer's views are changed. Only
        // the pool-changed flag is carried over; the error and ad list passed in are not used.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                handleServerRquesetFinish(requestPoolChanged);
            }
        });
    }

    private void handleServerRquesetFinish(boolean requestPoolChanged) {
        try {

            AcbVendorConfig vendorConfig = adServerStrategy.getReceiveAdCaffeVendorConfig();

            // With server bidding the returned config replaces the whole vendor list; otherwise it
            // is merged into the waterfall.
            if (adServerStrategy.isServerBidding()) {
                handleServerBidding(vendorConfig);
            } else {
                handleWaterfall(requestPoolChanged, vendorConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleWaterfall(boolean requestPoolChanged, AcbVendorConfig vendorConfig) {

        AcbAdPlacementConfig.AcbAdPoolConfig serverStrategyPoolConfig = adServerStrategy.getServerStrategyPoolConfig();
        List<AcbAdPlacementConfig.WaterfallItemConfig> waterfallItemList = serverStrategyPoolConfig.getWaterfallItemList();

        // With at most one waterfall item or no returned config, a changed pool rebuilds the list
        // from the first item, then loading starts at vendor 0.
        if (waterfallItemList.size() <= 1 || null == vendorConfig) {

            if (requestPoolChanged) {
                setupLoadData();
            }
            loadAd(0);
        } else {
            // With two or more items, a changed pool switches to the second item's vendors, then
            // the returned config is inserted.
            refreshWaterfallList(requestPoolChanged, waterfallItemList);
            addAdcaffeInWaterfall(vendorConfig);
            loadAd(0);
        }
    }

    private void refreshWaterfallList(boolean requestPoolChanged, List<AcbAdPlacementConfig.WaterfallItemConfig> waterfallItemList) {
        if (requestPoolChanged) {
            // Index 1 here, where setupLoadData takes index 0.
            waterfallItemConfig = waterfallItemList.get(1);
            if (waterfallItemConfig != null) {
                vendorConfigList.clear();
                vendorConfigList.addAll(waterfallItemConfig.getParallelList());
            }
        }
    }

    /**
     * The returned config's eCPM times the placement's bid multiplier is the bid. The config goes
     * right after the last vendor priced at or above the bid: vendors [5, 3, 1] with eCPM 2 and
     * multiplier 1.5 give bid 3, suitIndex 1, and the list [5, 3, new, 1].
     */
    private void addAdcaffeInWaterfall(AcbVendorConfig vendorConfig) {
        float cpm = vendorConfig.getEcpm();
        cpm = placementConfig.getBidPriceMultiplier() * cpm;
        boolean noCpmKnown = true;
        int suitIndex = -1;

        // suitIndex ends at the last vendor whose eCPM is at least the bid. noCpmKnown stays true
        // only if every eCPM is negative.
        for (int i = 0; i < vendorConfigList.size(); i++) {
            AcbVendorConfig vd = vendorConfigList.get(i);
            float eCPM = vd.getEcpm();
            if (eCPM >= 0) {
                noCpmKnown = false;
            }
            if (eCPM >= cpm) {
                suitIndex = i;
            }
        }

        // If every vendor's eCPM is negative, the config is appended at the end.
        if (noCpmKnown) {
            vendorConfigList.add(vendorConfig);
        } else {
            // A vendor right after the slot whose eCPM is exactly -1 pushes the insert one step
            // later: [5, 3, -1] with bid 3 becomes [5, 3, -1, new].
            if (suitIndex < vendorConfigList.size() - 1) {
                if (-1 == vendorConfigList.get(suitIndex + 1).getEcpm()) {
                    suitIndex += 1;
                }
            }
            // With suitIndex still -1, no vendor reaches the bid and the config goes first: [2, 1]
            // with bid 3 becomes [new, 2, 1].
            vendorConfigList.add(suitIndex + 1, vendorConfig);
        }
    }

    private void handleServerBidding(AcbVendorConfig vendorConfig) {
        if (vendorConfig != null) {
            vendorConfigList.clear();
            vendorConfigList.add(vendorConfig);
            loadAd(0);
        } else {
            // No bidding result ends the request with error 20.
            notifyFailed(AcbAdError.createError(20));
        }
    }

    /**
     * Cancels any armed timeout, releases the last loaded ad and destroys the server strategy,
     * clearing each reference so a second call does nothing more.
     */
    public void release() {
        try {
            if (acbTaskTimer != null) {
                acbTaskTimer.cancel();
                acbTaskTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ad != null) {
            ad.release();
            ad = null;
        }
        if (adServerStrategy != null) {
            adServerStrategy.destroy();
            adServerStrategy = null;
        }
    }

    /**
     * The values are applied to each ad in reallyLoadAd, so they only affect attempts that start
     * after this call.
     */
    public void setSplashAdTitleAndDesc(String adTitle, String adDesc) {
        this.adTitle = adTitle;
        this.adDesc = adDesc;
    }
}
