package net.vallara.ads.adserver;

/**
 * Ad-server endpoints and the Adcaffe ad types sent in a request.
 */
public class AdServerConstant {
    /** Strategy endpoint (JSON POST); AcbAdServerStrategy.setServerUrl overrides it. */
    public static String AD_SERVER_URL = "http://127.0.0.1:8686/strategy";
    /** Detailed-waterfall endpoint (GET strategyid, goldeneyeid); WaterfallConfigRequest.setWaterfallConfigUrl overrides it. */
    public static String WATERFALL_URL = "http://127.0.0.1:8686/waterfall";

    public static final int AD_TYPE_BANNER = 1;
    public static final int AD_TYPE_INTERSTITIAL = 2;
    public static final int AD_TYPE_NATIVE = 3;
    public static final int AD_TYPE_REWARDED_VIDEO = 4;
    public static final int AD_TYPE_SPLASH = 5;
}
