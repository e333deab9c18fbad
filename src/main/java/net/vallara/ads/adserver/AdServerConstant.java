/*
 * Holds the ad-server endpoints, which are mutable and null until set, and the integer ad-type
 * codes written into a request's adtype field.
 */
package net.vallara.ads.adserver;

/**
 * Ad-server endpoints and the Adcaffe ad types sent in a request.
 */
public class AdServerConstant {
    /**
     * Strategy endpoint (JSON POST). No default address: until AcbAdServerStrategy.setServerUrl sets one, each
     * request fails (its connection has no URL) and the placement loads its own waterfall.
     */
    public static String AD_SERVER_URL = null;
    /** Detailed-waterfall endpoint (GET strategyid, goldeneyeid); none until WaterfallConfigRequest.setWaterfallConfigUrl. */
    public static String WATERFALL_URL = null;

    /**
     * The values getAdType picks from; express placements use the banner code.
     */
    public static final int AD_TYPE_BANNER = 1;
    public static final int AD_TYPE_INTERSTITIAL = 2;
    public static final int AD_TYPE_NATIVE = 3;
    public static final int AD_TYPE_REWARDED_VIDEO = 4;
    public static final int AD_TYPE_SPLASH = 5;
}
