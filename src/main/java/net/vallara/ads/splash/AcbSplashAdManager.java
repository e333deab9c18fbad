/*
 * Serves splash ads along two paths. The static show and release keep at most one
 * SplashLoadStrategy in a static field; show stops the previous one before it builds and starts a
 * new one from the placement config. The instance side is an AcbAdManager of type SPLASH. It
 * builds AcbSplashAdLoader objects and narrows loaded ads to AcbSplashAd.
 */
package net.vallara.ads.splash;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loadcontroller.AcbAdManager;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdType;

/**
 * Splash ads. The static show/release pair runs one splash at a time through SplashLoadStrategy
 * (the placement's top waterfall group, one vendor after another, with the server strategy); the
 * instance side serves AcbSplashAdLoader like the other ad managers.
 */
public class AcbSplashAdManager extends AcbAdManager {
    private static final String TAG = "AcbSplashAdManager";
    private static AcbSplashAdManager splashMgr;
    /** The running show; replaced by the next show and dropped by release. */
    private static SplashLoadStrategy splashLoadStrategy;

    /**
     * Built lazily on the first call; synchronized so two first callers get the same instance.
     */
    public static synchronized AcbSplashAdManager getInstance() {
        if (splashMgr == null) {
            splashMgr = new AcbSplashAdManager();
        }
        return splashMgr;
    }

    private AcbSplashAdManager() {
        super(AcbAdType.SPLASH);
    }

    /**
     * Loads and shows the placement's splash in container. The placement config is read straight
     * from AdConfig (a splash placement needs no activation); a missing config or waterfall
     * reports error 2 through the listener. A show still running is released first.
     *
     * @param placement the splash placement name
     * @param adChance  the ad chance the shown ad is logged with
     */
    @MainThread
    public static void show(Activity activity, ViewGroup container, String placement, String adChance, AcbSplashAdListener listener) {
        // Releasing first means the static field never holds two shows, and the earlier one is
        // stopped before the new one starts.
        release();
        if (AcbAds.getInstance().getActivity() == null) {
            AcbAds.getInstance().setActivity(activity); // at launch nothing has set one yet; Baidu's splash needs it
        }
        // A null config is not checked here; it is passed on to SplashLoadStrategy as it is.
        AcbAdPlacementConfig config = AcbAdPlacementConfig.createPlacementConfig(AcbAdType.SPLASH.getPlcType(), placement,
                AdConfig.getMap(AcbAdType.SPLASH.getConfigPath(), placement));
        AcbLog.d(TAG, "show " + placement + " chance " + adChance + (config == null ? ", no config" : ""));
        splashLoadStrategy = new SplashLoadStrategy(activity, adChance, container, config, listener);
        // Stored before startLoad, so release can reach this show from the moment it starts.
        splashLoadStrategy.startLoad();
    }

    /**
     * Stops the running show: cancels its timer and server request and releases its ad.
     */
    @MainThread
    public static void release() {
        if (splashLoadStrategy != null) {
            splashLoadStrategy.release();
            // Cleared so a second release does nothing.
            splashLoadStrategy = null;
        }
    }

    @Override
    public AcbSplashAdLoader createLoaderWithPlacement(String placement) {
        // Each call builds a new loader for the placement.
        return new AcbSplashAdLoader(placement);
    }

    /** There is no fake splash ad; test-mode fakes are null, as in AcbSplashAdLoader. */
    @Override
    protected AcbAd createFakeAd(String placement) {
        return null;
    }

    @Override
    @MainThread
    protected <T extends AcbAd> List<T> convertAcbAd(List<AcbAd> ads) {
        List<AcbSplashAd> splashAds = new ArrayList<>();
        // Ads of other types are left out, and an empty input gives an empty list; the unchecked
        // cast relies on the caller asking for AcbSplashAd.
        for (AcbAd ad : ads) {
            if (ad instanceof AcbSplashAd) {
                splashAds.add((AcbSplashAd) ad);
            }
        }
        return (List<T>) splashAds;
    }
}
