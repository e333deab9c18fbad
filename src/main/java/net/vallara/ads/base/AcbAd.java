/*
 * Holds the state every ad shares: the vendor config it was loaded for, and an own eCPM that
 * overrides the vendor's when set. It also keeps the waterfall and strategy ids the loading
 * adapter stamps on it, an expiry counted from construction, and a release that runs once. The
 * show-side subclasses report events through logAdEvent, which tags them with the vendor info and
 * the adChance of the current show, and move work to the main thread with runOnMainThread.
 */
package net.vallara.ads.base;

import android.app.Activity;

import java.util.Map;

import net.vallara.ads.base.LogEvent.AcbAdEventConstant;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;

/**
 * Root of every ad object: the vendor it came from, its prices, its expiry and its release.
 */
public abstract class AcbAd {
    protected AcbVendorConfig config;

    /**
     * This is taken when the object is built, so expiry counts from the moment the adapter created
     * the ad, not from when it is shown.
     */
    private final long loadTime = System.currentTimeMillis();
    /**
     * -1 means no own eCPM; any value of 0 or more replaces the vendor's in getEcpm.
     */
    private float ecpm = -1;
    private String waterfallId;
    private int strategyId;
    /**
     * The field is volatile so that release calls from other threads see the flag.
     */
    private volatile boolean released;
    /**
     * Ad chance of the current show, sent with the show events.
     */
    String adChance;

    public AcbAd(AcbVendorConfig vendorConfig) {
        this.config = vendorConfig;
    }

    public AcbVendorConfig getVendorConfig() {
        return config;
    }

    /**
     * The vendor config; its name() is the vendor name.
     */
    public AcbVendorConfig getVendor() {
        return config;
    }

    /**
     * Configured CPM of the vendor.
     */
    public float getCpmInfo() {
        return config.getCpmInfo();
    }

    /**
     * The ad's own eCPM when set, else the vendor's; negative means unknown.
     */
    public float getEcpm() {
        return ecpm >= 0 ? ecpm : config.getEcpm();
    }

    public void setEcpm(float ecpm) {
        this.ecpm = ecpm;
    }

    /** The ad's own bid price; nothing reads it back (the vendor config's price counts), so it is not kept. */
    public void setRealtimeBiddingPrice(float realtimeBiddingPrice) {
    }

    /**
     * Epoch time in seconds after which the ad may no longer be shown: load time plus the vendor's
     * expiry.
     */
    public long getExpiredTime() {
        // Milliseconds are cut to whole seconds before the addition: an ad loaded at 10,999 ms
        // with a 60 s expiry gives 10 + 60 = 70, and isExpired turns true once the clock reaches
        // 70,000 ms.
        return loadTime / 1000 + config.getExpireTimeInSecond();
    }

    public boolean isExpired() {
        return System.currentTimeMillis() / 1000 >= getExpiredTime();
    }

    /**
     * The activity the ad was loaded with, for ads tied to one; null otherwise.
     */
    public Activity getLoadActivity() {
        return null;
    }

    public void setWaterfallId(String waterfallId) {
        this.waterfallId = waterfallId;
    }

    public String getWaterfallId() {
        return waterfallId;
    }

    public void setStrategyId(int strategyId) {
        this.strategyId = strategyId;
    }

    public int getStrategyId() {
        return strategyId;
    }

    /**
     * Releases the vendor resources; only the first call reaches doRelease.
     */
    public void release() {
        if (released) {
            return;
        }
        // The flag is set before doRelease, so a doRelease that calls release again returns at
        // once.
        released = true;
        doRelease();
    }

    public boolean isReleased() {
        return released;
    }

    protected void doRelease() {
    }

    public void setAdChance(String adChance) {
        this.adChance = adChance;
    }

    public String getAdChance() {
        return adChance;
    }

    /**
     * Sends a show-side event (ad_show_success, ad_click, ...) with the vendor, ids and ad chance.
     */
    void logAdEvent(String eventType, AcbError error) {
        Map<String, String> map = AcbAdsAnalyticsUtils.buildVendorEventInfo(config);
        // adChance is put as it is, null included, when no show has set it.
        map.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_AD_CHANCE, adChance);
        if (error != null) {
            map.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_REASON, AcbAdError.getReasonString(error));
        }
        AcbAdsAnalyticsUtils.logEvent(eventType, map, 1);
    }

    static void runOnMainThread(Runnable runnable) {
        AcbHandlerManager.getInstance().runOnMainThread(runnable);
    }

    @Override
    public String toString() {
        // A null config prints as empty braces instead of throwing.
        return getClass().getSimpleName() + "{" + (config == null ? "" : config.toShortString()) + "}";
    }
}
