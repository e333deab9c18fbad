/*
 * Holds one process-wide manager that specialises AcbAdManager for REWARDED_VIDEO. It creates one
 * AcbRewardAdLoader per placement, builds fake reward ads, and narrows mixed AcbAd lists to the
 * reward subtype. It also keeps a static set of activity classes that callers register and later
 * query by class name.
 */
package net.vallara.ads.rewardad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.fake.AcbFakeRewardedVideoAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.loadcontroller.AcbAdManager;
import net.vallara.ads.loadcontroller.AcbAdType;

/**
 * 激励视频广告管理类
 */
public class AcbRewardAdManager extends AcbAdManager {
    /**
     * volatile lets the double-checked locking in getInstance see only a fully constructed
     * instance.
     */
    private static volatile AcbRewardAdManager acbRewardAdManager = null;

    /**
     * 获取AcbRewardAdManager单例
     * @return 广告管理器
     */
    public static AcbRewardAdManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both passed the outer check from creating two managers.
        if (acbRewardAdManager == null) {
            synchronized (AcbRewardAdManager.class) {
                if (acbRewardAdManager == null) {
                    acbRewardAdManager = new AcbRewardAdManager();
                }
            }
        }
        return acbRewardAdManager;
    }

    private AcbRewardAdManager() {
        super(AcbAdType.REWARDED_VIDEO);
    }

    @Override
    public AcbRewardAdLoader createLoaderWithPlacement(String adPlacement) {
        return new AcbRewardAdLoader(adPlacement);
    }

    public void logAdCanShow(AcbRewardAd rewardAd, String adChance) {
    }

    @Override
    protected AcbAd createFakeAd(String adPlacement) {
        return new AcbFakeRewardedVideoAd(AcbFakeVendorConfig.createVendorConfig(adPlacement));
    }

    /**
     * 从广告列表中筛选出激励视频广告
     */
    @Override
    @MainThread
    protected <T extends AcbAd> List<T> convertAcbAd(List<AcbAd> adList) {
        // Input order is kept and non-reward ads are dropped, and a list with no reward ads yields
        // an empty list. The unchecked cast returns a List of AcbRewardAd whatever T the caller
        // asked for.
        List<AcbRewardAd> acbRewardAdList = new ArrayList<>();
        for (AcbAd acbAd : adList) {
            if (acbAd instanceof AcbRewardAd) {
                acbRewardAdList.add((AcbRewardAd) acbAd);
            }
        }
        return (List<T>) acbRewardAdList;
    }

    // placement页面处理
    private static Class[] placementActivityClasses;
    public void setPlacementActivities(Class... placementActivityClasses) {
        // The array is stored statically, so each call replaces the whole set. A call with no
        // arguments stores an empty array.
        AcbRewardAdManager.placementActivityClasses = placementActivityClasses;
    }

    public boolean containsPlacementActivity(String className) {
        if (placementActivityClasses == null) {
            return false;
        }
        // Matching uses Class.getName, so a nested activity must be looked up by its binary name,
        // e.g. Outer$Inner.
        List<String> classNameList = new ArrayList<>();
        for (Class cls: placementActivityClasses) {
            classNameList.add(cls.getName());
        }
        return classNameList.contains(className);
    }

}
