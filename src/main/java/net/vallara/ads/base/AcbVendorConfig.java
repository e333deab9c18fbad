/*
 * Holds one waterfall vendor's settings and derives from its name the adapter class, the
 * self-loading ad class and the vendor key. createVendorConfig reads a config entry, and
 * createAdcaffeVendorConfig builds one for an ad-server result; both end in the private
 * constructor, which fills defaults for unset values. Adapters later call updateAdapterConfig to
 * supply their own defaults and caps. A bidding flow stores its price with
 * setRealtimeBiddingPrice, which then overrides the configured CPM and eCPM. Name parsing
 * lower-cases the name, matches a format suffix from FORMATS and maps the remaining prefix to a
 * class-name stem.
 */
package net.vallara.ads.base;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.adserver.AdServerConstant;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

/**
 * One vendor of a placement's waterfall, built from an entry of a group's "vendorIds" list. Keys:
 * name (required, e.g. "GDTNATIVE"), id (list or string), cpm, ecpm (-1 = unknown), bidding,
 * countPerLoad, expireTimeInSecond, loadTimeoutInSecond, specialConfig. The name is
 * vendor prefix + format; it decides the adapter class (see getAdapterClassName).
 */
public class AcbVendorConfig {
    private static final String ADAPTER_PACKAGE = "net.vallara.ads.adadapter.";
    /**
     * Adcaffe vendors are named "adcaffe..." or "adcaffepanda..." while their adapters say
     * "Adcaffepanda".
     */
    private static final String ADCAFFE = "adcaffe";
    /**
     * Each row pairs a lower-case name suffix with its class-name part; the first row whose suffix
     * ends the name is used.
     */
    private static final String[][] FORMATS = {{"banner", "Banner"}, {"interstitial", "Interstitial"},
            {"native", "Native"}, {"rewardedvideo", "RewardedVideo"}, {"splash", "Splash"}};

    private final String name;
    private final String placementName;
    /**
     * Vendor placement ids in entry order; getETLVendor reports the first.
     */
    private final String[] plamentId;
    private final float cpm;
    private final float ecpm;
    private final boolean bidding;
    private final Map<String, ?> specialConfig;
    private final AcbAdPlacementConfig.AcbVendorCommonConfig vendorCommonConfig;
    /**
     * Raw entry values, kept so updateAdapterConfig knows which settings the entry fixed. Expiry
     * and timeout at or below zero count as unset.
     */
    private final int configCountPerLoad;
    private final int configExpireTimeInSecond;
    private final int configLoadTimeoutInSecond;

    private String adType;
    /**
     * Declared volatile so a price set on one thread is seen by readers on others. It stays -1
     * until a bid sets it.
     */
    private volatile float realtimeBiddingPrice = -1;
    /**
     * Effective values: countPerLoad is at least 1, and expiry defaults to 3600 s and timeout to
     * 100 s unless the entry or an adapter gives a positive value.
     */
    private int countPerLoad;
    private int expireTimeInSecond = 3600;
    private int loadTimeoutInSecond = 100;

    protected AcbVendorConfig(String name, String placementName, String[] plamentId, float cpm, float ecpm, boolean bidding,
                              int countPerLoad, Map<String, ?> specialConfig, AcbAdPlacementConfig.AcbVendorCommonConfig vendorCommonConfig) {
        // Passes -1 for expiry and timeout, so those keep the defaults until updateAdapterConfig
        // supplies values.
        this(name, placementName, plamentId, cpm, ecpm, bidding, countPerLoad, -1, -1, specialConfig, vendorCommonConfig);
    }

    private AcbVendorConfig(String name, String placementName, String[] plamentId, float cpm, float ecpm, boolean bidding, int countPerLoad,
                            int expireTimeInSecond, int loadTimeoutInSecond, Map<String, ?> specialConfig,
                            AcbAdPlacementConfig.AcbVendorCommonConfig vendorCommonConfig) {
        this.name = name;
        // name must be non-null. createVendorConfig ensures it, and other callers must too.
        this.adType = name.toLowerCase(Locale.ENGLISH);
        this.placementName = placementName;
        this.plamentId = plamentId;
        this.cpm = cpm;
        this.ecpm = ecpm;
        this.bidding = bidding;
        this.configCountPerLoad = countPerLoad;
        // Example: an entry with countPerLoad 0 gets 1 here, while configCountPerLoad stays 0.
        this.countPerLoad = Math.max(1, countPerLoad);
        this.configExpireTimeInSecond = expireTimeInSecond;
        this.configLoadTimeoutInSecond = loadTimeoutInSecond;
        if (expireTimeInSecond > 0) {
            this.expireTimeInSecond = expireTimeInSecond;
        }
        if (loadTimeoutInSecond > 0) {
            this.loadTimeoutInSecond = loadTimeoutInSecond;
        }
        this.specialConfig = specialConfig;
        this.vendorCommonConfig = vendorCommonConfig;
    }

    /**
     * Returns null when the entry has no name, so the waterfall skips it.
     */
    public static AcbVendorConfig createVendorConfig(Map<String, ?> vendorItem, String placementName,
                                                     AcbAdPlacementConfig.AcbVendorCommonConfig vendorCommonConfig) {
        String name = AcbMapUtils.optString(vendorItem, "", "name");
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        Object idValue = vendorItem.get("id");
        // A single id, string or number, is wrapped as a one-element list. Empty texts are
        // skipped, so the id array may be empty.
        for (Object id : idValue instanceof List ? (List<?>) idValue : Arrays.asList(idValue)) {
            // Numeric ids parsed as 1001.0 are kept as "1001".
            String text = AcbMapUtils.toText(id, "");
            if (!TextUtils.isEmpty(text)) {
                ids.add(text);
            }
        }
        // Defaults for absent keys: cpm 0, ecpm -1, not bidding, countPerLoad 1, and -1 (unset)
        // for expiry and timeout.
        return new AcbVendorConfig(name, placementName, ids.toArray(new String[0]),
                AcbMapUtils.optFloat(vendorItem, 0f, "cpm"),
                AcbMapUtils.optFloat(vendorItem, -1f, "ecpm"),
                AcbMapUtils.optBoolean(vendorItem, false, "bidding"),
                AcbMapUtils.optInteger(vendorItem, 1, "countPerLoad"),
                AcbMapUtils.optInteger(vendorItem, -1, "expireTimeInSecond"),
                AcbMapUtils.optInteger(vendorItem, -1, "loadTimeoutInSecond"),
                AcbMapUtils.getMap(vendorItem, "specialConfig"),
                vendorCommonConfig);
    }

    /**
     * The ad returned by the ad server: an AdCaffe vendor named "ADCAFFE" + the format of
     * adCaffeAdType (the request's AdServerConstant.AD_TYPE_*), which bids first and whose price is
     * both its CPM and its eCPM.
     */
    public static AcbVendorConfig createAdcaffeVendorConfig(int adCaffeAdType, String placementName, float price,
                                                            AcbAdPlacementConfig.AcbVendorCommonConfig vendorCommonConfig, String placementId) {
        // Any other type falls back to NATIVE. Example: AD_TYPE_SPLASH gives "ADCAFFESPLASH",
        // which getAdapterName turns into "AdcaffepandaSplash".
        String format = "NATIVE";
        if (adCaffeAdType == AdServerConstant.AD_TYPE_INTERSTITIAL) {
            format = "INTERSTITIAL";
        } else if (adCaffeAdType == AdServerConstant.AD_TYPE_REWARDED_VIDEO) {
            format = "REWARDEDVIDEO";
        } else if (adCaffeAdType == AdServerConstant.AD_TYPE_SPLASH) {
            format = "SPLASH";
        } else if (adCaffeAdType == AdServerConstant.AD_TYPE_BANNER) {
            format = "BANNER";
        }
        // The one placement id given becomes the id list; countPerLoad is 1 and there is no
        // specialConfig.
        return new AcbVendorConfig("ADCAFFE" + format, placementName, new String[]{placementId}, price, price, true,
                1, null, vendorCommonConfig);
    }

    /**
     * Class-name stem X of the vendor (net.vallara.ads.adadapter.XAdapter.XAdapter), or null when
     * the name does not follow vendor prefix + format. Example: "ADCAFFEBANNER" gives
     * "AdcaffepandaBanner".
     */
    public static String getAdapterName(String vendorName) {
        if (vendorName == null) {
            return null;
        }
        String lower = vendorName.toLowerCase(Locale.ENGLISH);
        String[] format = findFormat(lower);
        if (format == null) {
            return null;
        }
        // The prefix is the name minus the matched suffix; any prefix starting with "adcaffe"
        // collapses to "adcaffe".
        String vendor = getVendor(lower.substring(0, lower.length() - format[0].length()));
        // Other prefixes get only their first letter upper-cased. Example: "GDTNATIVE" gives
        // prefix "gdt", stem "Gdt" and result "GdtNative".
        String stem = vendor.equals(ADCAFFE) ? "Adcaffepanda" : vendor.substring(0, 1).toUpperCase(Locale.ENGLISH) + vendor.substring(1);
        return stem + format[1];
    }

    /** The FORMATS row whose suffix ends the lower-case name (after at least one character), or null. */
    private static String[] findFormat(String lower) {
        for (String[] format : FORMATS) {
            // Requiring a longer name keeps a bare format such as "BANNER" from matching, so it
            // maps to no adapter.
            if (lower.endsWith(format[0]) && lower.length() > format[0].length()) {
                return format;
            }
        }
        return null;
    }

    /**
     * Full adapter class name for a vendor name, or null if the name maps to no adapter.
     */
    public static String getAdapterClassName(String vendorName) {
        String stem = getAdapterName(vendorName);
        // Example: "GDTNATIVE" gives net.vallara.ads.adadapter.GdtNativeAdapter.GdtNativeAdapter.
        return stem == null ? null : ADAPTER_PACKAGE + stem + "Adapter." + stem + "Adapter";
    }

    /**
     * Full class name of a self-loading ad of this vendor (net.vallara.ads.adadapter.XAd.XAd).
     */
    String getSelfLoadingAdClassName() {
        String stem = getAdapterName(name);
        // Example: "GDTSPLASH" gives net.vallara.ads.adadapter.GdtSplashAd.GdtSplashAd, which
        // createAcbSplashAd loads by reflection.
        return stem == null ? null : ADAPTER_PACKAGE + stem + "Ad." + stem + "Ad";
    }

    /**
     * Vendor name as configured, e.g. "GDTNATIVE".
     */
    public String name() {
        return name;
    }

    /**
     * Lower-case vendor part of the name, the name less its format ("gdt", "adcaffe", ...), or the
     * whole lower-case name when it ends in no format. Frequency caps are counted per this value.
     */
    public String getVendor() {
        String lower = name.toLowerCase(Locale.ENGLISH);
        String[] format = findFormat(lower);
        // Example: "ADCAFFEPANDANATIVE" gives "adcaffe", while "BANNER" matches no format and
        // gives "banner".
        return getVendor(format == null ? lower : lower.substring(0, lower.length() - format[0].length()));
    }

    private static String getVendor(String prefix) {
        return prefix.startsWith(ADCAFFE) ? ADCAFFE : prefix;
    }

    /**
     * Never null for configs built by the two factories. The array itself is returned, so changes
     * a caller makes show up in this config.
     */
    public String[] getPlamentId() {
        return plamentId;
    }

    public String getPlacementName() {
        return placementName;
    }

    /**
     * The configured CPM; for a bidding vendor with a bid price (>= 0), that price.
     */
    public float getCpmInfo() {
        // A non-bidding vendor ignores any stored price, and a bidding one falls back to the
        // configured CPM while the price is -1.
        if (bidding && realtimeBiddingPrice >= 0) {
            return realtimeBiddingPrice;
        }
        return cpm;
    }

    /**
     * The bid price once a bidding vendor has one (>= 0), otherwise the configured eCPM
     * (negative = unknown).
     */
    public float getEcpm() {
        // Example: a bidding vendor with price 2.5 and ecpm 1.0 gives 2.5; after
        // setRealtimeBiddingPrice(-1) it gives 1.0 again.
        if (bidding && realtimeBiddingPrice >= 0) {
            return realtimeBiddingPrice;
        }
        return ecpm;
    }

    public boolean isBidding() {
        return bidding;
    }

    /**
     * -1 marks a vendor with no usable bid.
     */
    public void setRealtimeBiddingPrice(float realtimeBiddingPrice) {
        this.realtimeBiddingPrice = realtimeBiddingPrice;
    }

    public float getRealtimeBiddingPrice() {
        return realtimeBiddingPrice;
    }

    public int getCountPerLoad() {
        return countPerLoad;
    }

    public Map<String, ?> getSpecialConfig() {
        return specialConfig;
    }

    public AdSize getAdSize() {
        // Null when the vendor has no common config.
        return vendorCommonConfig == null ? null : vendorCommonConfig.getAdSize();
    }

    public AcbAdPlacementConfig.AcbVendorCommonConfig getVendorCommonConfig() {
        return vendorCommonConfig;
    }

    /** The waterfall group of this vendor; nothing reads it back, so it is not kept. */
    public void setWaterfallConfig(AcbAdPlacementConfig.WaterfallItemConfig waterfallConfig) {
    }

    /**
     * Vendor value of the ad events; starts as the lower-case name.
     */
    public void setAdType(String adType) {
        this.adType = adType;
    }

    public String getAdType() {
        return adType;
    }

    /**
     * Seconds a loaded ad stays usable.
     */
    public int getExpireTimeInSecond() {
        return expireTimeInSecond;
    }

    /**
     * Seconds an adapter may take to bid or load before it fails with code 4.
     */
    public int getLoadTimeoutInSecond() {
        return loadTimeoutInSecond;
    }

    /**
     * Adapter defaults (from each adapter's updateVender): ad expiry and load timeout in seconds,
     * and the most ads one SDK request may ask for. Values set in the vendor entry win over the
     * first two; countPerLoad is capped by the third.
     */
    public void updateAdapterConfig(int expireTimeInSecond, int loadTimeoutInSecond, int maxCountPerLoad) {
        // Adapter values fill only what the entry left unset: an entry expiry of 600 stays 600
        // whatever the adapter passes, while an unset expiry takes the adapter's positive value.
        if (configExpireTimeInSecond <= 0 && expireTimeInSecond > 0) {
            this.expireTimeInSecond = expireTimeInSecond;
        }
        if (configLoadTimeoutInSecond <= 0 && loadTimeoutInSecond > 0) {
            this.loadTimeoutInSecond = loadTimeoutInSecond;
        }
        if (maxCountPerLoad > 0) {
            // The cap is applied to the entry's raw value, not the current one. Example: entry 5
            // with max 3 gives 3; entry 0 with max 3 gives 1; max 0 changes nothing.
            this.countPerLoad = Math.max(1, Math.min(configCountPerLoad, maxCountPerLoad));
        }
    }

    public boolean isFlashEnable() {
        FlashBubbleConfig flash = flashConfig();
        // With no common or flash config the flash is on, with count -1 and interval 1000, the
        // same values a new FlashBubbleConfig starts with, so a missing config and a fresh one
        // behave alike.
        return flash == null || flash.isEnable();
    }

    public int getFlashCount() {
        FlashBubbleConfig flash = flashConfig();
        return flash == null ? -1 : flash.getAnimationCount();
    }

    public int getFlashInterval() {
        FlashBubbleConfig flash = flashConfig();
        return flash == null ? 1000 : flash.getAnimationInterval();
    }

    private FlashBubbleConfig flashConfig() {
        return vendorCommonConfig == null ? null : vendorCommonConfig.getFlashBubbleConfig();
    }

    public String toShortString() {
        // A compact form used in log lines, such as the splash matched and load-finished logs.
        return name + "(" + placementName + ", " + Arrays.toString(plamentId) + ", cpm " + cpm + ")";
    }

    @Override
    public String toString() {
        return "AcbVendorConfig{name=" + name + ", placement=" + placementName + ", ids=" + Arrays.toString(plamentId)
                + ", cpm=" + cpm + ", ecpm=" + ecpm + ", bidding=" + bidding + ", countPerLoad=" + countPerLoad + "}";
    }

    /**
     * Ad size in the units the placement config gives.
     */
    public static class AdSize {
        private final int width;
        private final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Flash effect of a call-to-action button, from the placement's "flashButton" map.
     */
    public static class FlashBubbleConfig {
        private boolean enable = true;
        private int animationCount = -1;
        private int animationInterval = 1000;

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public boolean isEnable() {
            return enable;
        }

        /** No button in this version draws a bubble, so the flag is not kept. */
        public void setNeedBubble(boolean needBubble) {
        }

        public void setAnimationCount(int animationCount) {
            this.animationCount = animationCount;
        }

        public int getAnimationCount() {
            return animationCount;
        }

        public void setAnimationInterval(int animationInterval) {
            this.animationInterval = animationInterval;
        }

        public int getAnimationInterval() {
            return animationInterval;
        }
    }
}
