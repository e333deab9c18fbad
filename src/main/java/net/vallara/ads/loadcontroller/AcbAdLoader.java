/*
 * Runs one ad load request for a placement. internalLoad starts it once on a main-thread handler:
 * it first takes ads the controller already holds, then asks the controller to load the rest,
 * tracked in oweAdCount. The controller thread reports back through receiveControllerAd and
 * finishLoadAdInMainThread, which post their results to the main thread. adLoadFinished ends the
 * load: it may fill the shortfall from fake ads or a standby controller, tells the listener, then
 * cancels. Cancelling clears the listener, detaches from the controller and drops pending handler
 * messages.
 */
package net.vallara.ads.loadcontroller;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.annotation.ControllerThread;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.nativead.AcbNativeAdManager;

public abstract class AcbAdLoader {

    public interface AcbAdLoadListener {
        void onAdReceived(AcbAdLoader loader, List<AcbAd> ads);

        void onAdFinished(AcbAdLoader loader, AcbError error);
    }

    protected AcbAdPlacementController controller;
    /**
     * Ads the controller recorded for this loader, used by isDuplicate when de-duplication is on.
     */
    private CopyOnWriteArrayList<AcbAd> loadAds = new CopyOnWriteArrayList<>();
    /**
     * Zero or less means no load timeout is scheduled.
     */
    private int loadTimeoutMillis = 0;
    /**
     * -1 means no timing is running. It is reset after the first success or failure, so later
     * success events log "invalid_time".
     */
    private long loadStartTime = -1;

    protected Context context;
    private Handler mainHandler;

    private volatile boolean isCancelled;
    private boolean started;
    /**
     * Count of ads still owed to the listener; changed only on the main thread.
     */
    private int oweAdCount;
    /**
     * Controller-thread copy of the owed count, seeded from oweAdCount just before
     * controller.loadAd.
     */
    private volatile int controllerOweAdCount;
    protected AcbAdLoadListener listener;

    protected String adPlacement;

    public String getAdPlacement() {
        return adPlacement;
    }

    public AcbAdLoader(String adPlacement) {
        context = AcbApplicationHelper.getContext();
        this.adPlacement = adPlacement;
    }

    @MainThread
    public void setLoadTimeout(int loadTimeout) {
        this.loadTimeoutMillis = loadTimeout;
    }

    @MainThread
    public void cancel() {
        // The cancel event is logged only if the load has not already ended or been cancelled, but
        // doCancel runs either way.
        if(!isCancelled) {
            logLoadCancel();
        }
        doCancel();
        AcbAds.getInstance().removeCancelLoader(this);
    }

    @MainThread
    public void internalLoad(final int count, final AcbAdLoadListener listener) {
        // A started loader ignores further calls.
        if (started) return;
        if (mainHandler == null) {
            // The no-argument Handler binds to the calling thread's looper, so this must first run
            // on the main thread.
            mainHandler = new Handler();
        }
        // When AcbAds reports false, the method returns before setting started, so a later call
        // can still start this loader.
        if(!AcbAds.getInstance().deferIfNotInitializedForLoad(this, count, listener)
                ){
            return;
        }
        started = true;
        oweAdCount = count;
        this.listener = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                logLoadStart(count);
                loadStartTime = System.currentTimeMillis();
                // Schedules error 4 as the finish. hasRealError treats 4 as not real, so a timeout
                // never triggers replenishment.
                if (loadTimeoutMillis > 0) {
                    delayFinishLoadAdInMainThread(AcbAdError.createError(4), loadTimeoutMillis);
                }
                if (AcbAdLoader.this.listener != null && count > 0) {
                    // Error 2 when the subclass has no controller.
                    if (getController() == null) {
                        adLoadFinished(AcbAdError.createError(2));
                        return;
                    }

                    // Test modes end the load at once: no fill with error 26, and all fake with
                    // error 27, which replenishAd turns into fake ads.
                    if (AcbAds.getInstance().isTestMode("all_no_fill")) {
                        adLoadFinished(AcbAdError.createError(26));
                        return;
                    } else if (AcbAds.getInstance().isTestMode("all_fake")) {
                        adLoadFinished(AcbAdError.createError(27));
                        return;
                    }

                    //1，检查controller中是否能读到ad，如果能读到，直接给UI
                    List<AcbAd> readAds = getController().fetchAd(count, AcbAdLoader.this, adPlacement);
                    // Example: count 3 with 1 cached ad; receiveAd leaves oweAdCount at 2, so
                    // controllerOweAdCount becomes 2 and the controller is asked to load.
                    receiveAd(readAds);
                    if (oweAdCount <= 0) {
                        adLoadFinished(null);
                    } else {
                        controllerOweAdCount = oweAdCount;
                        getController().loadAd(context, AcbAdLoader.this);
                        if (isStandbyEnabledAndActivated()) {
                            // The standby wait ends the load with error 25; replenishAd then draws
                            // from the standby controller and clears that error.
                            delayFinishLoadAdInMainThread(AcbAdError.createError(25), getController().getAdPlacementConfig().getStandbyConfig().getLoadWaitTimeInMillisecond());
                        }
                    }
                } else {
                    // In debug builds, a missing listener or count ≤ 0 throws. Otherwise the load
                    // finishes with error 1.
                    if (AcbLog.isDebugging()) {
                        String s = AcbAdLoader.this.listener == null ? "listener is null" : "count <= 0";
                        AcbLog.d("AcdAd-Test", s);
                        throw new AssertionError(s);
                    }
                    adLoadFinished(AcbAdError.createError(1));
                }
            }
        });
    }

    @ControllerThread
    boolean isDuplicate(AcbAd ad) {
        // Checks the ad against the ads already recorded for this loader.
        return AcbAdUtils.containDuplicateAd(loadAds, ad);
    }

    @ControllerThread
    void recordLoadedAd(AcbAd ad) {
        loadAds.add(ad);
    }

    @ControllerThread
    boolean needDeDuplicate() {
        if (getController() != null) {
            return getController().getAdPlacementConfig().isLoaderDeDuplicate();
        }
        return false;
    }

    @ControllerThread
    int receiveControllerAd() {
        //1，检查controller中是否能读到ad，如果能读到，直接给UI
        List<AcbAd> readAds = getController().fetchAd(controllerOweAdCount, this, adPlacement);
        controllerOweAdCount -= readAds.size();

        if (readAds.size() == 0) {
            return controllerOweAdCount;
        }
        notifyMainThreadReceiveAd(readAds);
        return controllerOweAdCount;
    }

    @ControllerThread
    void finishLoadAdInMainThread(AcbError error) {
        // Even with zero delay the finish is posted, so it runs after earlier posted receipts.
        delayFinishLoadAdInMainThread(error, 0);
    }

    @ControllerThread
    private void notifyMainThreadReceiveAd(final List<AcbAd> ads) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                receiveAd(ads);
                if (oweAdCount <= 0) {
                    adLoadFinished(null);
                }
            }
        });
    }

    @MainThread
    private void receiveAd(List<AcbAd> ads) {
        if (ads == null || ads.isEmpty()) {
            return;
        }
        if (listener == null || isCancelled) {
            getController().addAd2Source(ads);
            return;
        }
        logLoadSuccess(ads);
        loadStartTime = -1;
        oweAdCount -= ads.size();
        listener.onAdReceived(this, ads);
    }

    @MainThread
    protected abstract AcbAd createFakeAd();

    private void delayFinishLoadAdInMainThread(final AcbError error, long delayMillis) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adLoadFinished(error);
            }
        }, delayMillis);
    }

    @MainThread
    private void adLoadFinished(AcbError error) {
        if (isCancelled) {
            return;
        }
        if (listener != null) {
            AcbError resultError = replenishAd(error);
            listener.onAdFinished(this, resultError);
            if (resultError != null) {
                logLoadFailure(resultError);
                loadStartTime = -1;
            }
        }
        doCancel();
    }

    @MainThread
    private AcbError replenishAd(AcbError error) {
        if (hasRealError(error) && oweAdCount > 0) {
            List<AcbAd> replenishAds = new ArrayList<>();
            if (error.getCode() == 27) {
                for (int i = 0; i < oweAdCount; i++) {
                    replenishAds.add(createFakeAd());
                }
                receiveAd(replenishAds);
                error = null;
            }
            if (getController() != null && isStandbyEnabledAndActivated()) {
                replenishAds = new ArrayList<>();
                replenishAds.addAll(AcbNativeAdManager.getInstance().dispatchStandbyController().fetchAd(oweAdCount, this, adPlacement));
                receiveAd(replenishAds);
                if ((error != null) && (error.getCode() == 25)) {
                    error = null;
                }
            }
            if (AcbAds.getInstance().isTestMode("fake_when_no_fill")) {
                replenishAds = new ArrayList<>();
                for (int i = 0; i < oweAdCount; i++) {
                    replenishAds.add(createFakeAd());
                }
                receiveAd(replenishAds);
                error = null;
            }
        }
        return error;
    }

    private boolean hasRealError(AcbError error) {
        // Excludes the codes this class raises for bad arguments (1), a missing controller (2) and
        // the load timeout (4).
        return error != null && error.getCode() != 2 && error.getCode() != 4
                && error.getCode() != 1;
    }

    private boolean isStandbyEnabledAndActivated() {
        // Calls getController() without a null check, so callers make sure a controller exists.
        return getController().getAdPlacementConfig().getStandbyConfig().isEnabled()
                && AcbNativeAdManager.getInstance().dispatchStandbyController() != null;
    }

    protected abstract AcbAdPlacementController getController();

    @MainThread
    private void doCancel() {
        listener = null;
        isCancelled = true;
        if (controller != null) {
            controller.cancelLoadAd(this);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    private void logLoadStart(int count) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("placement_name", adPlacement);
        // The requested count is passed as the event's numeric value.
        AcbAdsAnalyticsUtils.logEvent("ad_load", attributes, count);
    }

    private void logLoadSuccess(List<AcbAd> readAds) {
        String loadTimeStr;
        if (loadStartTime == -1) {
            loadTimeStr = "invalid_time";
        } else {
            loadTimeStr = AcbAdsAnalyticsUtils.getLoadTimeString(System.currentTimeMillis() - loadStartTime);
        }
        Map<String, String> attributeMap = new HashMap<>();
        attributeMap.put("placement_name", adPlacement);
        attributeMap.put("elapsed_time", loadTimeStr);
        AcbAdsAnalyticsUtils.logEvent("ad_load_success", attributeMap, readAds.size());
    }

    private void logLoadFailure(AcbError error) {
        String loadTimeStr;
        if (loadStartTime == -1) {
            loadTimeStr = "invalid_time";
        } else {
            loadTimeStr = AcbAdsAnalyticsUtils.getLoadTimeString(System.currentTimeMillis() - loadStartTime);
        }
        Map<String, String> attributeMap = new HashMap<>();
        attributeMap.put("placement_name", adPlacement);
        attributeMap.put("reason", AcbAdError.getReasonString(error));
        attributeMap.put("elapsed_time", loadTimeStr);
        // Logs the number of ads still owed as the event count.
        AcbAdsAnalyticsUtils.logEvent("ad_load_failed", attributeMap, oweAdCount);
    }

    private void logLoadCancel() {
        Map<String, String> attributeMap = new HashMap<>();
        attributeMap.put("placement_name", adPlacement);
        AcbAdsAnalyticsUtils.logEvent("ad_load_cancel", attributeMap, oweAdCount);
    }
}
