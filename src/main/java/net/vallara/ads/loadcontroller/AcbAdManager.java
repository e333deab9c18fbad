/*
 * Base for per-type ad managers: wraps one AcbAdControllerDispatcher for its AcbAdType and offers
 * queries, activation, preload and synchronous fetch on top of it. The constructor listens for
 * config changes and reruns refreshPlacementConfig on the default work handler. fetch pulls ads
 * from the placement controller and tops them up from the standby controller when enabled. It then
 * converts them to the subclass's ad type; test modes can replace the result with fake ads.
 * Subclasses supply loaders, conversion and fake ads.
 */
package net.vallara.ads.loadcontroller;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAds;
import net.vallara.UnreleasedAdWatcher;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.gartatia.config.AcbConfigChangeListener;

public abstract class AcbAdManager {
    protected AcbAdType acbAdType;
    protected AcbAdControllerDispatcher dispatcher;

    protected AcbAdManager(AcbAdType type) {
        acbAdType = type;
        dispatcher = new AcbAdControllerDispatcher(acbAdType);
        AdConfig.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
            @Override
            public void onChanged() {
                // The refresh runs on the work handler; the dispatcher's synchronized methods let
                // it run alongside main-thread calls.
                AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dispatcher.refreshPlacementConfig();
                    }
                });
            }
        });
    }

    public int getAdSize(Context context, String placement) {
        if (dispatcher == null) {
            return 0;
        }
        // This may create the controller as a side effect. 0 means an inactive placement or an
        // unparsed config as well as an empty pool.
        AcbAdPlacementController controller = dispatcher.dispatchController(context, placement);
        if (controller == null) {
            return 0;
        } else {
            return controller.getAdsSize();
        }
    }

    public AcbAdControllerDispatcher getDispatcher() {
        return dispatcher;
    }

    public String[] getActivePlacements() {
        return dispatcher.getActivePlacements();
    }
    public void cleanActivityAds(Activity activity){
        dispatcher.cleanActivityAds(activity);
    }

    /**
     * @param context  任意上下文
     * @param placement  中介
     * @return 中介管理类
     */
    public AcbAdPlacementController dispatchController(Context context, String placement) {
        return dispatcher.dispatchController(context, placement);
    }

    /**
     * 该方法为SDK内部跨进程使用，外部请不要使用！外部请不要使用！外部请不要使用！
     *
     * @param placements 中介
     */
    @MainThread
    public void deactivePlacementInProcess(final String... placements) {
        // Posted to the main thread so activation changes are ordered with other main-thread work.
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (placements != null && placements.length > 0) {
                    dispatcher.deactivePlacement(placements);
                }
            }
        });
    }

    /**
     * 该方法为SDK内部跨进程使用，外部请不要使用！外部请不要使用！外部请不要使用！
     *
     * @param placements 中介
     */
    @MainThread
    public void activePlacementInProcess(final String... placements) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (placements != null && placements.length > 0) {
                    dispatcher.activePlacement(placements);
                    // Stores this call's placements in AdConfig extra data after activation.
                    AdConfig.putExtraData("CONFIG_PLACEMENTS", placements);
                }
            }
        });
    }

    @MainThread
    public void logAdChance(String placement) {
        AcbAdsAnalyticsUtils.logAdChance(placement, acbAdType.getPlcType());
    }

    @MainThread
    public void logAdChanceStart(String placement) {
        AcbAdsAnalyticsUtils.logAdChanceStart(placement, acbAdType.getPlcType());
    }

    @MainThread
    public void logAdChanceEnd(String placement) {
        AcbAdsAnalyticsUtils.logAdChanceEnd(placement);
    }

    /**
     * 返回最高CPM
     *
     * @param placement 中介
     * @return 返回CPM，0表示没有CPM, 其他为真实CPM
     */
    public float getHighestCpmInfoInPlacement(String placement) {
        // Returns 0 when no controller is available, which matches the documented "no CPM" value.
        AcbAdPlacementController controller = dispatchController(AcbApplicationHelper.getContext(), placement);
        if (controller == null) {
            return 0;
        }
        return controller.getHighestCpmInfo();
    }

    /**
     * 返回最高有效ECPM
     *
     * @param placement 中介
     * @return 返回ECPM，-1 表示没有有效ECPM，其他为真实ECPM
     */
    public float getHighestEcpmInPlacement(String placement) {
        // -1 when no controller is available, the same value used for "no valid ECPM".
        AcbAdPlacementController controller = dispatchController(AcbApplicationHelper.getContext(), placement);
        if (controller == null) {
            return -1;
        }
        return controller.getHighestEcpm();
    }

    public int getAdsCountInPlacement(String placement) {
        AcbAdPlacementController controller = dispatchController(AcbApplicationHelper.getContext(), placement);
        return controller == null ? 0 : controller.getAdsSize();
    }

    public <T extends AcbAd> List<T> fetchByEcpm(String placement, int adCount) {
        // Passes false for randomTopEcpm; fetch passes true.
        return fetch(placement, adCount, false);
    }

    public <T extends AcbAd> List<T> fetch(String placement, int adCount) {
        return fetch(placement, adCount, true);
    }

    @SuppressWarnings("unchecked")
    public <T extends AcbAd> List<T> fetch(String placement, int adCount, boolean randomTopEcpm) {
        // Must run on the main thread. all_fake takes priority and yields adCount fakes without
        // touching a controller; all_no_fill yields an empty list.
        AcbHandlerManager.getInstance().checkMainThread("fetch 方法只能在主线程中调用");
        List<T> acbAdList = new ArrayList<>();
        int fakeNoFillAdCount = 0;
        if (AcbAds.getInstance().isTestMode("all_fake")) {
            fakeNoFillAdCount = adCount;
        } else if (!AcbAds.getInstance().isTestMode("all_no_fill")) {
            AcbAdPlacementController controller = dispatchController(AcbApplicationHelper.getContext(), placement);
            if (controller != null) {
                List<AcbAd> fetchedAds = controller.fetchAd(adCount, null, placement, randomTopEcpm);
                // Example: asking for 3 and getting 1 leaves a shortfall of 2 to request from the
                // standby controller.
                int needAdCount = adCount - fetchedAds.size();
                if (needAdCount > 0 && controller.getAdPlacementConfig().getStandbyConfig().isEnabled()
                        && AcbNativeAdManager.getInstance().dispatchStandbyController() != null) {
                    List<AcbAd> standbyAds = AcbNativeAdManager.getInstance().dispatchStandbyController().fetchAd(needAdCount, null, placement, randomTopEcpm);
                    // Accepted standby ads are appended to fetchedAds, so later standby ads are
                    // checked against them too. Duplicates go back to the standby pool instead of
                    // being dropped.
                    if (controller.getAdPlacementConfig().isLoaderDeDuplicate()) {
                        List<AcbAd> duplicateAds = new ArrayList<>();
                        for (AcbAd ad : standbyAds) {
                            if (AcbAdUtils.containDuplicateAd(fetchedAds, ad)) {
                                duplicateAds.add(ad);
                            } else {
                                fetchedAds.add(ad);
                            }
                        }
                        AcbNativeAdManager.getInstance().dispatchStandbyController().addAd2Source(duplicateAds);
                    } else {
                        fetchedAds.addAll(standbyAds);
                    }
                }
                // Only real ads are registered with the watcher; fake ads added below are not.
                UnreleasedAdWatcher.getInstance().addWatchedAd(placement, fetchedAds);
                acbAdList.addAll(this.<T>convertAcbAd(fetchedAds));
            }
            if (AcbAds.getInstance().isTestMode("fake_when_no_fill")) {
                // Fills the gap with fakes. Example: asking for 3 with 1 real ad adds 2.
                fakeNoFillAdCount = adCount - acbAdList.size();
            }
        }

        if (fakeNoFillAdCount > 0) {
            for (int i = 0; i < fakeNoFillAdCount; i++) {
                // This unchecked cast relies on the subclass's createFakeAd returning an ad
                // compatible with T.
                acbAdList.add((T) createFakeAd(placement));
            }
        }
        return acbAdList;
    }

    @MainThread
    public void preload(final int count, final String placement) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Bad arguments are only logged; the call does nothing.
                if (count <= 0 || TextUtils.isEmpty(placement)) {
                    AcbLog.d("Parameter is not legal");
                    return;
                }

                // When AcbAds reports false, the preload stops here.
                if(!AcbAds.getInstance().deferIfNotInitializedForPreload(acbAdType, count, placement)){
                    return;
                }

                Context context = AcbApplicationHelper.getContext();
                AcbAdPlacementController controller = dispatchController(context, placement);
                // An inactive placement has no controller, so the preload is skipped.
                if (controller == null) {
                    return;
                }
                controller.startInitiativePreload(context, count);
            }
        });
    }

    @MainThread
    public abstract <T extends AcbAdLoader> T createLoaderWithPlacement(String placement);

    @MainThread
    protected abstract <T extends AcbAd> List<T> convertAcbAd(List<AcbAd> results);

    @MainThread
    protected abstract AcbAd createFakeAd(String placementName);
}
