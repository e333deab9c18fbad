/*
 * Lazily created singleton for the native ad type. Per placement, it builds native loaders and
 * fake native ads. It dispatches the controller for a fixed standby placement name using the
 * application context. It keeps one static set of activity classes that can be checked by class
 * name, and it filters generic ad lists down to native ads.
 */
package net.vallara.ads.nativead;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.fake.AcbFakeNativeAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.loadcontroller.AcbAdManager;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;
import net.vallara.ads.loadcontroller.AcbAdType;

/**
 * {@link AcbNativeAdManager} 是AcbNativeAd的管理类
 * 使用该类来将{@link AcbAd} 转换为 {@link AcbNativeAd} 并且分发Standby，创建
 */
public class AcbNativeAdManager extends AcbAdManager {
    private static AcbNativeAdManager nativeMgr;
    /**
     * Static and shared; each setPlacementActivities call replaces the whole array.
     */
    private static Class[] placementActivityClasses;

    public final static String STANDBY_PLACEMENT_NAME = "AcbAdsNativeStandby";

    /**
     * synchronized so that concurrent first calls create only one manager.
     */
    public static synchronized AcbNativeAdManager getInstance() {
        if (nativeMgr == null) {
            nativeMgr = new AcbNativeAdManager();
        }
        return nativeMgr;
    }

    private AcbNativeAdManager() {
        super(AcbAdType.NATIVE);
    }

    public AcbAdPlacementController dispatchStandbyController() {
        return dispatchController(AcbApplicationHelper.getContext(), STANDBY_PLACEMENT_NAME);
    }

    @Override
    public AcbNativeAdLoader createLoaderWithPlacement(String placement) {
        return new AcbNativeAdLoader(placement);
    }

    @Override
    protected AcbAd createFakeAd(String placement) {
        return new AcbFakeNativeAd(AcbFakeVendorConfig.createVendorConfig(placement));
    }

    public void setPlacementActivities(Class... classes) {
        // Calling with no arguments stores an empty array, after which containsPlacementActivity
        // returns false for every name.
        placementActivityClasses = classes;
    }

    public boolean containsPlacementActivity(String name) {
        if (placementActivityClasses == null) {
            return false;
        }

        // Matching uses Class.getName, so name must be fully qualified, such as
        // "com.example.MainActivity"; a simple name like "MainActivity" never matches.
        List<String> classesInString = new ArrayList<>();
        for (Class aClass : placementActivityClasses) {
            classesInString.add(aClass.getName());
        }

        return classesInString.contains(name);
    }

    @Override
    @MainThread
    protected <T extends AcbAd> List<T> convertAcbAd(List<AcbAd> transferAds) {
        List<AcbNativeAd> nativeAds = new ArrayList<>();

        // Ads that are not AcbNativeAd are dropped and order is kept; an empty input gives an
        // empty list.
        for (AcbAd curr : transferAds) {
            if (curr instanceof AcbNativeAd) {
                nativeAds.add((AcbNativeAd) curr);
            }
        }

        // Unchecked cast: callers must ask for a T that AcbNativeAd satisfies, or a
        // ClassCastException appears where they read the elements.
        return (List<T>) nativeAds;
    }
}
