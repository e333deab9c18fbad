/*
 * Each format's constant ties an AdConfig section root to a placement-type string.
 * AcbAdServerStrategyUtils scans values() and compares getPlcType with a placement's type to
 * choose which section to read.
 */
package net.vallara.ads.loadcontroller;

/**
 * Ad formats. Each has the root key of its section in AdConfig (getConfigPath) and the
 * placement-type string stored in the vendor configs and logged as ad_type (getPlcType).
 */
public enum AcbAdType {
    NATIVE("nativeAds", "native"),
    INTERSTITIAL("interstitialAds", "interstitial"),
    /**
     * The placement-type string differs in wording and case from the constant name and the config
     * root, so lookups must go through the getters rather than name().
     */
    REWARDED_VIDEO("rewardedAds", "rewardedVideo"),
    EXPRESS("expressAds", "express"),
    SPLASH("splashAds", "splash");

    private final String configPath;
    private final String plcType;

    AcbAdType(String configPath, String plcType) {
        this.configPath = configPath;
        this.plcType = plcType;
    }

    public String getConfigPath() {
        return configPath;
    }

    public String getPlcType() {
        return plcType;
    }
}
