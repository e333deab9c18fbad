/*
 * Public entry points post to the controller handler. There, checkLoad compares getNeedCount with
 * what is running and either starts a strategy directly or, for a tagid, sets requestingServer and
 * hands the server request to the main thread, whose listener posts the result back. Strategy
 * results flow through receiveAds into addToPool and then serveLoaders, where each waiting loader
 * takes its share. Any change that can alter the need (a fetch, expiry, a config update, a
 * cancellation) posts checkLoadRunnable again. The strategy field doubles as the identity check
 * that drops callbacks from a cancelled load.
 */
package net.vallara.ads.loadcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.annotation.ControllerThread;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loadcontroller.adserver.AcbAdServerStrategy;
import net.vallara.ads.loadcontroller.strategy.AcbAdPreemptionStrategy;
import net.vallara.ads.loadcontroller.strategy.AcbAdStrategy;
import net.vallara.ads.nativead.AcbNativeAdManager;

/**
 * The ad pool of one active placement and the loads that fill it.
 * <p>
 * The pool holds ready ads, highest eCPM first; expired ads are dropped (and released) whenever the
 * pool is read. Ads leave it through fetchAd, for a loader or a direct fetch. A load runs while the
 * attached loaders are still owed ads or the pool is short of its preload target: the "session" and
 * "app" strategies keep preload.inventory ads in the pool (refilled after each fetch), and
 * startInitiativePreload asks once for a number of ads. A placement with a tagid first asks the ad
 * server (AcbAdServerStrategy) for its waterfall; the waterfall is then loaded by AcbAdStrategy, or
 * by AcbAdPreemptionStrategy when preemption is enabled. A plain load is cancelled once nothing is
 * owed any more; a preemption load runs its rounds to the end. A placement with standby enabled
 * activates the native standby placement (AcbNativeAdManager.STANDBY_PLACEMENT_NAME) and asks it to
 * preload what a loader is owed; the loader takes standby ads when its wait time passes.
 * <p>
 * Loads, loaders and strategies live on the controller handler; the public calls come from the main
 * thread and post there. The pool itself is locked, because fetchAd is called from both threads.
 */
public class AcbAdPlacementController {
    private static final String TAG = "AcbAdPlacementController";

    /**
     * The application context when there is one, so the controller does not hold an activity.
     */
    private final Context context;
    private final AcbAdControllerDispatcher dispatcher;
    private final Handler controllerHandler;
    private final Handler mainHandler;
    /**
     * Volatile because it is replaced by updateConfig and read on both threads. Methods copy it
     * into a local, so one pass works with one config.
     */
    private volatile AcbAdPlacementConfig config;
    /**
     * Volatile because destroy sets it on the caller's thread while the controller and main
     * threads read it.
     */
    private volatile boolean destroyed;

    /**
     * Ready ads, highest eCPM first. Guarded by itself.
     */
    private final List<AcbAd> adPool = new ArrayList<>();

    // Controller-thread state.
    /**
     * Attached loaders and how many ads each is still owed, in arrival order.
     */
    private final Map<AcbAdLoader, Integer> waitingLoaders = new LinkedHashMap<>();
    /**
     * Pool size asked for by startInitiativePreload; 0 once reached or once a load ends.
     */
    private int initiativePreloadCount;
    /**
     * The running load, null when there is none. Callbacks from any other strategy are ignored,
     * which is how a cancelled load is dropped.
     */
    private AcbAdStrategy strategy;
    /**
     * True from posting a server request until its result is handled. It blocks a second request
     * and lets a late result be discarded.
     */
    private boolean requestingServer;
    /**
     * Created, used and destroyed on the main thread, like SplashLoadStrategy does.
     */
    private AcbAdServerStrategy serverStrategy;

    /**
     * One shared runnable, posted wherever the need may have changed; each run performs a full
     * checkLoad.
     */
    private final Runnable checkLoadRunnable = new Runnable() {
        @Override
        public void run() {
            checkLoad();
        }
    };

    private final AcbAdStrategy.AcbAdStrategyListener strategyListener = new AcbAdStrategy.AcbAdStrategyListener() {
        @Override
        public void onAdLoaded(AcbAdStrategy loadStrategy, List<AcbAd> ads) {
            receiveAds(ads);
            // A plain load stops as soon as nothing is owed; preemption keeps looking for a
            // higher CPM.
            if (loadStrategy == strategy && !(loadStrategy instanceof AcbAdPreemptionStrategy) && getNeedCount() <= 0) {
                // Nulling strategy makes a later onLoadFinished from the cancelled strategy fail
                // the identity check, so waiting loaders are not failed by it.
                strategy.cancel();
                strategy = null;
            }
        }

        @Override
        public void onLoadFinished(AcbAdStrategy loadStrategy, AcbError error) {
            // Only the current strategy ends the load; the finish of a cancelled or replaced one
            // is ignored.
            if (loadStrategy == strategy) {
                strategy = null;
                onLoadEnded(error);
            }
        }
    };

    private final AcbAdServerStrategy.AdServerStrategyListener serverListener = new AcbAdServerStrategy.AdServerStrategyListener() {
        @Override
        public void onAdServerRequestFinished(boolean didServerStrategyPoolChange, final AcbError acbError, final List<AcbAd> returnedAds) {
            // serverStrategy and its results are read here, before posting, so the controller
            // thread never touches the server strategy. A null field means destroy has already
            // dropped it.
            final AcbAdServerStrategy server = serverStrategy;
            if (server == null) {
                return;
            }
            final boolean serverBidding = server.isServerBidding();
            final AcbAdPlacementConfig.AcbAdPoolConfig poolConfig = server.getServerStrategyPoolConfig();
            final String bid = server.getBid();
            final int strategyId = server.getStrategyId();
            controllerHandler.post(new Runnable() {
                @Override
                public void run() {
                    onServerRequestFinished(acbError, returnedAds, serverBidding, poolConfig, bid, strategyId);
                }
            });
        }
    };

    AcbAdPlacementController(Context context, AcbAdPlacementConfig config, AcbAdControllerDispatcher dispatcher) {
        // Falls back to the given context when it has no application context; a null context stays
        // null.
        this.context = context != null && context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.config = config;
        this.dispatcher = dispatcher;
        this.controllerHandler = AcbHandlerManager.getInstance().getControllerHandler();
        this.mainHandler = AcbHandlerManager.getInstance().getMainHandler();
        // "session" and "app" placements start filling their inventory right away.
        controllerHandler.post(checkLoadRunnable);
        activateStandbyIfEnabled(config);
    }

    public AcbAdPlacementConfig getAdPlacementConfig() {
        return config;
    }

    /**
     * Takes a refreshed config. A running load keeps its waterfall, except that a preemption load
     * of the placement's own waterfall takes the new one; the next load uses the new config.
     */
    void updateConfig(final AcbAdPlacementConfig newConfig) {
        if (newConfig == null) {
            return;
        }
        // Written before the posts, so the queued checkLoad and the main-thread update both read
        // the new config.
        config = newConfig;
        controllerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (strategy instanceof AcbAdPreemptionStrategy && TextUtils.isEmpty(newConfig.getTagid())) {
                    ((AcbAdPreemptionStrategy) strategy).reloadConfig(newConfig.getPoolConfig(), newConfig.getPreemptionConfig());
                }
                checkLoad();
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The server strategy is created lazily in checkLoad, so there may be none yet; it
                // then starts from the config current at that time.
                if (serverStrategy != null) {
                    serverStrategy.setPlacementConfig(newConfig);
                }
            }
        });
        // Runs on every update, so a placement whose standby is switched on later still activates
        // the standby placement.
        activateStandbyIfEnabled(newConfig);
    }

    /**
     * Number of ready ads; expired ones are dropped first.
     */
    int getAdsSize() {
        synchronized (adPool) {
            removeExpiredAds();
            return adPool.size();
        }
    }

    public List<AcbAd> fetchAd(int count, AcbAdLoader loader, String placement) {
        // The short form always shuffles ads of equal eCPM.
        return fetchAd(count, loader, placement, true);
    }

    /**
     * Takes up to count ready ads out of the pool, highest eCPM first; with randomTopEcpm, ads of
     * equal eCPM come in random order. A loader that de-duplicates gets no ad it already has, and
     * every ad handed to a loader is recorded on it. Returns a new, mutable list, never null.
     * Taking ads may start a load that refills the preload inventory.
     */
    public List<AcbAd> fetchAd(int count, AcbAdLoader loader, String placement, boolean randomTopEcpm) {
        List<AcbAd> result = new ArrayList<>();
        // A count of 0 or less, or a destroyed controller, returns an empty list without touching
        // the pool.
        if (count <= 0 || destroyed) {
            return result;
        }
        synchronized (adPool) {
            removeExpiredAds();
            // A copy is iterated because ads are removed from adPool inside the loop.
            List<AcbAd> candidates = new ArrayList<>(adPool);
            if (randomTopEcpm) {
                shuffleEqualEcpm(candidates);
            }
            boolean deDuplicate = loader != null && loader.needDeDuplicate();
            for (AcbAd ad : candidates) {
                if (result.size() >= count) {
                    break;
                }
                // A skipped duplicate stays in the pool for other callers.
                if (deDuplicate && loader.isDuplicate(ad)) {
                    continue;
                }
                adPool.remove(ad);
                result.add(ad);
                if (loader != null) {
                    loader.recordLoadedAd(ad);
                }
            }
        }
        if (!result.isEmpty()) {
            AcbLog.d(TAG, config.getPlacementName() + ": fetched " + result.size() + " for " + placement);
            // Posted after the lock is released; the check runs later on the controller thread and
            // may start a refill.
            controllerHandler.post(checkLoadRunnable);
        }
        return result;
    }

    /**
     * Attaches the loader: it first takes what the pool has, and a load starts for what it is
     * still owed. With standby enabled, the standby placement is asked to preload as well.
     */
    void loadAd(Context context, final AcbAdLoader loader) {
        controllerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    // A loader attached after destroy is failed at once with the same error
                    // destroy gives, instead of being left waiting.
                    loader.finishLoadAdInMainThread(AcbAdError.createError(2));
                    return;
                }
                // receiveControllerAd serves the loader from the pool and returns how many it is
                // still owed. A loader wanting 3 with one ad pooled gets that ad and is registered
                // as owed 2.
                int owed = loader.receiveControllerAd();
                if (owed <= 0) {
                    return;
                }
                // put replaces the count of a loader that is already waiting, so attaching twice
                // does not double what it is owed.
                waitingLoaders.put(loader, owed);
                preloadStandby(owed);
                checkLoad();
            }
        });
    }

    void cancelLoadAd(final AcbAdLoader loader) {
        controllerHandler.post(new Runnable() {
            @Override
            public void run() {
                // checkLoad runs only if the loader was actually waiting; it may then cancel a
                // plain load that nobody needs any more.
                if (waitingLoaders.remove(loader) != null) {
                    checkLoad();
                }
            }
        });
    }

    /**
     * Puts ads back into the pool (expired ones are released, and with deDuplicate so are copies
     * of pooled ads); waiting loaders are served from them.
     */
    public void addAd2Source(List<AcbAd> ads) {
        if (ads == null || ads.isEmpty()) {
            return;
        }
        // Pooled synchronously on the caller's thread, so a fetch right after this call already
        // sees the ads.
        addToPool(ads);
        controllerHandler.post(new Runnable() {
            @Override
            public void run() {
                serveLoaders();
            }
        });
    }

    /**
     * Loads until the pool holds count ads (a larger standing inventory still applies).
     */
    void startInitiativePreload(Context context, final int count) {
        controllerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The larger of overlapping requests wins: asking for 2 while 5 is pending leaves
                // 5.
                initiativePreloadCount = Math.max(initiativePreloadCount, count);
                checkLoad();
            }
        });
    }

    /**
     * Highest configured CPM among the ready ads, 0 when there is none.
     */
    float getHighestCpmInfo() {
        float highest = 0;
        synchronized (adPool) {
            removeExpiredAds();
            for (AcbAd ad : adPool) {
                // Uses the configured CPM (getCpmInfo), not the eCPM that orders the pool.
                highest = Math.max(highest, ad.getCpmInfo());
            }
        }
        return highest;
    }

    /**
     * Highest valid (positive) eCPM among the ready ads, -1 when there is none.
     */
    float getHighestEcpm() {
        float highest = -1;
        synchronized (adPool) {
            removeExpiredAds();
            for (AcbAd ad : adPool) {
                // Non-positive eCPMs are skipped, so -1 is returned only when no ad has a valid
                // price.
                if (ad.getEcpm() > 0) {
                    highest = Math.max(highest, ad.getEcpm());
                }
            }
        }
        return highest;
    }

    /**
     * Releases the pooled ads that were loaded for this activity.
     */
    void cleanActivityAds(Activity activity) {
        List<AcbAd> removed = new ArrayList<>();
        synchronized (adPool) {
            Iterator<AcbAd> it = adPool.iterator();
            while (it.hasNext()) {
                AcbAd ad = it.next();
                // A null activity matches nothing, so nothing is released.
                if (activity != null && ad.getLoadActivity() == activity) {
                    it.remove();
                    removed.add(ad);
                }
            }
        }
        // Released outside the lock; a refill check is posted only when something was removed.
        AcbAdUtils.releaseAds(removed);
        if (!removed.isEmpty()) {
            controllerHandler.post(checkLoadRunnable);
        }
    }

    /**
     * Deactivation: drops the dispatcher's mapping, stops loading, fails the attached loaders with
     * code 2 and releases the pooled ads.
     */
    void destroy() {
        destroyed = true;
        // destroyed is set first so that already queued work sees it, and the dispatcher mapping
        // is dropped at once, before the queued cleanup runs.
        dispatcher.removeController(this);
        controllerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (strategy != null) {
                    strategy.cancel();
                    strategy = null;
                }
                requestingServer = false;
                initiativePreloadCount = 0;
                // Every waiting loader is failed before the pool is emptied.
                for (AcbAdLoader loader : waitingLoaders.keySet()) {
                    loader.finishLoadAdInMainThread(AcbAdError.createError(2));
                }
                waitingLoaders.clear();
                List<AcbAd> ads;
                synchronized (adPool) {
                    // Copied and cleared under the lock, then released outside it.
                    ads = new ArrayList<>(adPool);
                    adPool.clear();
                }
                AcbAdUtils.releaseAds(ads);
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The server strategy lives on the main thread, so it is torn down there.
                if (serverStrategy != null) {
                    serverStrategy.destroy();
                    serverStrategy = null;
                }
            }
        });
    }

    /**
     * Ads still wanted: what the loaders are owed plus the pool's shortfall against the preload
     * target. The preload part counts only on Wi-Fi when preloadOnlyInWifi is set.
     */
    @ControllerThread
    private int getNeedCount() {
        // Two loaders owed 1 and 2, a pool of 1 ad and an inventory of 3 give 3 + (3 − 1) = 5.
        int need = 0;
        for (int owed : waitingLoaders.values()) {
            need += owed;
        }
        // getAdsSize also drops expired ads, which can post another check.
        int poolSize = getAdsSize();
        // The initiative target is one-off: it is cleared once the pool reaches it.
        if (initiativePreloadCount > 0 && poolSize >= initiativePreloadCount) {
            initiativePreloadCount = 0;
        }
        int target = initiativePreloadCount;
        AcbAdPlacementConfig placementConfig = config;
        if (placementConfig.isSessionStrategy() || placementConfig.isAppStrategy()) {
            target = Math.max(target, placementConfig.getPreloadConfig().getInventory());
        }
        // Owed loaders always count; only the preload shortfall waits for Wi-Fi.
        if (target > poolSize && (!placementConfig.isPreloadOnlyInWifi() || isWifiConnected())) {
            need += target - poolSize;
        }
        return need;
    }

    /**
     * Starts a load when ads are wanted and none is running; stops a plain load nobody needs.
     */
    @ControllerThread
    private void checkLoad() {
        if (destroyed) {
            return;
        }
        if (getNeedCount() <= 0) {
            if (strategy != null && !(strategy instanceof AcbAdPreemptionStrategy)) {
                strategy.cancel();
                strategy = null;
            }
            return;
        }
        // One load at a time: a running strategy or a pending server request already covers the
        // need.
        if (requestingServer || strategy != null) {
            return;
        }
        final AcbAdPlacementConfig placementConfig = config;
        if (TextUtils.isEmpty(placementConfig.getTagid())) {
            // Without a tagid, the placement's own waterfall loads at once, with a fresh random
            // waterfall id and strategy id 0.
            startStrategy(placementConfig.getPoolConfig(), UUID.randomUUID().toString(), 0);
            return;
        }
        // Set before posting, so checks that run before the main thread handles the request do not
        // post a second one.
        requestingServer = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // destroy may have run between the post and now.
                if (destroyed) {
                    return;
                }
                // Created once and reused for every later server request of this controller.
                if (serverStrategy == null) {
                    serverStrategy = new AcbAdServerStrategy(context, placementConfig);
                    serverStrategy.setListener(serverListener);
                }
                // Built before the request: finishUpdate adds the server's ad to this pool.
                serverStrategy.getServerStrategyPoolConfig();
                serverStrategy.startRequest();
            }
        });
    }

    /**
     * Ads returned with the response go to the pool. Under server bidding they are the whole
     * load; otherwise the server's waterfall (with its ad vendor placed by price) is loaded.
     */
    @ControllerThread
    private void onServerRequestFinished(AcbError error, List<AcbAd> returnedAds, boolean serverBidding,
                                         AcbAdPlacementConfig.AcbAdPoolConfig poolConfig, String bid, int strategyId) {
        // A result that comes when no request is pending, or after destroy, is released instead of
        // pooled.
        if (!requestingServer || destroyed) {
            AcbAdUtils.releaseAds(returnedAds);
            return;
        }
        requestingServer = false;
        if (returnedAds != null && !returnedAds.isEmpty()) {
            receiveAds(returnedAds);
        }
        // With server bidding, or with no waterfall to load, the load ends here. Waiting loaders
        // get the server's error, or the same error a load that ends without one gives.
        if (serverBidding || poolConfig == null) {
            onLoadEnded(error != null ? error : AcbAdError.createError(20));
            return;
        }
        // When the returned ads already cover the need, the waterfall is not loaded; nothing is
        // then running, and the next check decides again.
        if (getNeedCount() > 0) {
            startStrategy(poolConfig, bid, strategyId);
        }
    }

    @ControllerThread
    private void startStrategy(AcbAdPlacementConfig.AcbAdPoolConfig poolConfig, String waterfallId, int strategyId) {
        AcbAdPlacementConfig placementConfig = config;
        // The strategy type is chosen from the config at start; a running strategy keeps its type
        // until it ends.
        if (placementConfig.getPreemptionConfig().isEnabled()) {
            strategy = new AcbAdPreemptionStrategy(poolConfig, placementConfig.getPreemptionConfig());
        } else {
            strategy = new AcbAdStrategy(poolConfig, TAG);
            strategy.setLoadStrategyConfig(placementConfig.getLoadStrategyConfig());
        }
        // waterfallId is the server's bid or a random UUID; strategyId is 0 for the placement's
        // own waterfall.
        strategy.setRequestInfo(waterfallId, strategyId);
        strategy.startLoad(strategyListener);
    }

    /**
     * A load is over: loaders still waiting get the error (code 20 when the load ended without
     * one), and a one-off preload target is dropped. Nothing restarts until the next request.
     */
    @ControllerThread
    private void onLoadEnded(AcbError error) {
        initiativePreloadCount = 0;
        if (waitingLoaders.isEmpty()) {
            return;
        }
        AcbError loaderError = error != null ? error : AcbAdError.createError(20);
        for (AcbAdLoader loader : waitingLoaders.keySet()) {
            loader.finishLoadAdInMainThread(loaderError);
        }
        // Cleared after the loop: all waiting loaders fail together and must attach again to wait
        // for a new load.
        waitingLoaders.clear();
    }

    /**
     * Loaded ads enter the pool, then the waiting loaders are served in arrival order.
     */
    @ControllerThread
    private void receiveAds(List<AcbAd> ads) {
        addToPool(ads);
        // Ads are pooled first, so each loader's receiveControllerAd can take from them.
        serveLoaders();
    }

    @ControllerThread
    private void serveLoaders() {
        // The LinkedHashMap keeps arrival order, so earlier loaders take the best ads first.
        Iterator<Map.Entry<AcbAdLoader, Integer>> it = waitingLoaders.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<AcbAdLoader, Integer> entry = it.next();
            int owed = entry.getKey().receiveControllerAd();
            // A satisfied loader leaves the map; the others keep their new, lower owed count,
            // which lowers the need.
            if (owed <= 0) {
                it.remove();
            } else {
                entry.setValue(owed);
            }
        }
    }

    /**
     * Expired ads, ads of installed apps (packageFilter) and, with deDuplicate, copies of ads
     * already pooled are released instead of pooled.
     */
    private void addToPool(List<AcbAd> ads) {
        AcbAdPlacementConfig placementConfig = config;
        List<AcbAd> rejected = new ArrayList<>();
        synchronized (adPool) {
            for (AcbAd ad : ads) {
                // Null entries and ads already pooled are skipped, being neither pooled nor
                // released.
                if (ad == null || adPool.contains(ad)) {
                    continue;
                }
                // Installed packages are checked only with packageFilter, and duplicates only with
                // deDup.
                if (ad.isExpired()
                        || (placementConfig.isPackageFilter() && isPackageInstalled(ad))
                        || (placementConfig.isDeDup() && AcbAdUtils.containDuplicateAd(adPool, ad))) {
                    rejected.add(ad);
                } else {
                    adPool.add(ad);
                }
            }
            // Stable sort: equal eCPMs keep their arrival order.
            Collections.sort(adPool, new Comparator<AcbAd>() {
                @Override
                public int compare(AcbAd o1, AcbAd o2) {
                    // The arguments are swapped for descending order: eCPMs 2.0, 0.5 and 1.0
                    // become 2.0, 1.0, 0.5.
                    return Float.compare(o2.getEcpm(), o1.getEcpm());
                }
            });
        }
        // Released outside the pool lock.
        AcbAdUtils.releaseAds(rejected);
    }

    /**
     * Caller holds the pool lock. Removed ads are released, and a refill is checked.
     */
    private void removeExpiredAds() {
        List<AcbAd> expired = new ArrayList<>();
        Iterator<AcbAd> it = adPool.iterator();
        while (it.hasNext()) {
            AcbAd ad = it.next();
            if (ad.isExpired()) {
                it.remove();
                expired.add(ad);
            }
        }
        if (!expired.isEmpty()) {
            AcbAdUtils.releaseAds(expired);
            // Expiry shrinks the pool, so a refill may be due.
            controllerHandler.post(checkLoadRunnable);
        }
    }

    /**
     * Shuffles each run of equal eCPM in a list sorted by eCPM, so the top ads come in random
     * order while a higher eCPM still comes first.
     */
    private static void shuffleEqualEcpm(List<AcbAd> ads) {
        int start = 0;
        while (start < ads.size()) {
            int end = start + 1;
            // Exact float equality groups the runs: eCPMs 3, 2, 2, 2, 1 shuffle only the three ads
            // at 2.
            while (end < ads.size() && ads.get(end).getEcpm() == ads.get(start).getEcpm()) {
                end++;
            }
            if (end - start > 1) {
                // Shuffling the subList view reorders that run inside the list itself.
                Collections.shuffle(ads.subList(start, end));
            }
            start = end;
        }
    }

    /**
     * A placement with standby enabled activates the native standby placement, whose own preload
     * config then keeps standby ads ready. Posted to the main thread, outside the dispatcher locks.
     */
    private void activateStandbyIfEnabled(AcbAdPlacementConfig placementConfig) {
        // The standby placement itself is excluded, so it never tries to activate itself.
        if (!placementConfig.getStandbyConfig().isEnabled()
                || AcbNativeAdManager.STANDBY_PLACEMENT_NAME.equals(placementConfig.getPlacementName())) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    AcbNativeAdManager.getInstance().getDispatcher().activePlacement(AcbNativeAdManager.STANDBY_PLACEMENT_NAME);
                }
            }
        });
    }

    private void preloadStandby(int count) {
        AcbAdPlacementConfig placementConfig = config;
        if (!placementConfig.getStandbyConfig().isEnabled()
                || AcbNativeAdManager.STANDBY_PLACEMENT_NAME.equals(placementConfig.getPlacementName())) {
            return;
        }
        // The standby controller may be null, and then nothing is preloaded; the check against
        // this also keeps a controller from preloading into itself.
        AcbAdPlacementController standby = AcbNativeAdManager.getInstance().dispatchStandbyController();
        if (standby != null && standby != this) {
            standby.startInitiativePreload(context, count);
        }
    }

    private boolean isPackageInstalled(AcbAd ad) {
        // Only native ads with a package name can be filtered; all other ads pass.
        if (!(ad instanceof AcbNativeAd) || TextUtils.isEmpty(((AcbNativeAd) ad).getPackageName())) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for an app that is not installed, which
            // maps to false.
            context.getPackageManager().getPackageInfo(((AcbNativeAd) ad).getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean isWifiConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // Only a connected, active Wi-Fi network counts. Any exception, or a missing service,
            // reads as not on Wi-Fi.
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            return false;
        }
    }
}
