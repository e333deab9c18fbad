/*
 * Drives one vendor request per adapter instance. A factory finds and gates the adapter class by
 * reflection; the controller then calls bid and/or loadAd, and the subclass answers from any
 * thread through notifyBidSuccessed / notifyBidFailed and adsLoadFinished / adsLoadFailed. Every
 * result is posted to the controller handler, where the bidFinished and loadFinished flags let the
 * first result through and drop the rest, so a real answer racing the timeout produces one
 * outcome. One timer field serves both phases, each start replacing the previous timer, and cancel
 * sets a volatile flag that every posted step checks first.
 */
package net.vallara.ads.base;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.LogEvent.AcbAdEventConstant;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Base of the vendor adapters. An adapter bids (bidding vendors) and loads once; the subclass
 * reports through notifyBid* and adsLoadFinished / adsLoadFailed from any thread, and the result
 * reaches the listeners once, on the controller thread. After cancel nothing is reported.
 */
public abstract class AcbAdAdapter {
    private static final String TAG = "AcbAdAdapter";

    public interface AcbAdOnCompletionListener {
        void adOnCompletion(AcbAdAdapter adapter, List<AcbAd> ads, AcbError error);
    }

    protected Context context;
    protected AcbVendorConfig vendorConfig;
    /**
     * Vendor that won the auction this adapter took part in, for loss notices.
     */
    protected AcbVendorConfig winVendorConfig;
    /**
     * Fails a pending bid or load with code 4 when the vendor's load timeout passes.
     */
    protected AcbTaskTimer loadTimeoutTimer;

    private AcbAdOnCompletionListener completionListener;
    private AcbAdBidListener bidListener;
    private String waterfallId;
    private int strategyId;
    private long loadStartTime;
    /**
     * The field is volatile because cancel and loadAd may run on threads other than the
     * controller's. The posted steps read it when they run, so a result queued before cancel is
     * still dropped.
     */
    private volatile boolean canceled;
    private volatile boolean loadStarted;
    /**
     * Both flags are written only inside runnables posted to the controller handler, which keeps
     * each once-only check and set on one thread.
     */
    private boolean loadFinished;
    private boolean bidFinished;

    protected AcbAdAdapter(Context context, AcbVendorConfig vendorConfig) {
        this.context = context;
        this.vendorConfig = vendorConfig;
        // This runs inside the base constructor, before the subclass's own field initialisers and
        // constructor body, so an override must not depend on subclass fields.
        updateVender();
    }

    /**
     * Creates the vendor's adapter by reflection (class from AcbVendorConfig.getAdapterClassName).
     * Returns null when there is no such adapter, its static initSDK(Context) refuses, or the
     * constructor fails.
     */
    public static AcbAdAdapter createAdapter(Context context, AcbVendorConfig vendorConfig) {
        // A null vendorConfig yields null without any lookup.
        Class<?> clazz = vendorConfig == null ? null : findAdapterClass(context, vendorConfig.name());
        if (clazz == null) {
            return null;
        }
        try {
            // getConstructor finds only a public constructor taking exactly (Context,
            // AcbVendorConfig); any other shape ends in the catch below.
            Constructor<?> constructor = clazz.getConstructor(Context.class, AcbVendorConfig.class);
            return (AcbAdAdapter) constructor.newInstance(context, vendorConfig);
        } catch (Throwable t) {
            AcbLog.e(TAG, "create adapter " + clazz.getName() + " failed: " + t);
            return null;
        }
    }

    /**
     * The vendor's adapter class (AcbVendorConfig.getAdapterClassName), or null when it is not in
     * the build or its static initSDK(Context), where it has one, refuses this device.
     */
    public static Class<?> findAdapterClass(Context context, String vendorName) {
        String className = AcbVendorConfig.getAdapterClassName(vendorName);
        if (className == null) {
            AcbLog.e(TAG, "no adapter for vendor " + vendorName);
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className);
            try {
                // getMethod finds only a public initSDK, own or inherited. It is invoked as a
                // static method with a null target and its result is unboxed, so a null or
                // non-Boolean return ends in the outer catch.
                Method initSDK = clazz.getMethod("initSDK", Context.class);
                if (!(Boolean) initSDK.invoke(null, context)) {
                    AcbLog.e(TAG, className + ".initSDK refused");
                    return null;
                }
            } catch (NoSuchMethodException ignored) {
                // No gate: the adapter can always be created.
            }
            return clazz;
        } catch (Throwable t) {
            AcbLog.e(TAG, "adapter " + className + " unavailable: " + t);
            return null;
        }
    }

    public Context getContext() {
        return context;
    }

    public AcbVendorConfig getVendorConfig() {
        return vendorConfig;
    }

    public void setWinVendorConfig(AcbVendorConfig winVendorConfig) {
        this.winVendorConfig = winVendorConfig;
    }

    public void setWaterfallId(String waterfallId) {
        this.waterfallId = waterfallId;
    }

    public String getWaterfallId() {
        return waterfallId;
    }

    public void setStrategyId(int strategyId) {
        this.strategyId = strategyId;
    }

    public int getStrategyId() {
        return strategyId;
    }

    public void setAdsOnCompletion(AcbAdOnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setBidListener(AcbAdBidListener listener) {
        this.bidListener = listener;
    }

    /**
     * Hands the adapter's fixed values to the vendor config (vendorConfig.updateAdapterConfig).
     */
    public abstract void updateVender();

    /**
     * Starts the SDK request; the result comes through adsLoadFinished or adsLoadFailed.
     */
    public abstract void onLoad();

    /**
     * Whether the vendor SDK is initialised. Adapters without a check are always ready.
     */
    protected boolean isAlreadyInit() {
        return true;
    }

    /**
     * Bids; the result reaches the bid listener once. Vendors that do not bid fail at once, and a
     * vendor without a placement id fails with error 15, as its load would.
     */
    public void bid() {
        // A canceled adapter bids nothing and logs nothing.
        if (canceled) {
            return;
        }
        AcbAdsAnalyticsUtils.logEvent(AcbAdEventConstant.ACB_AD_EVENT_ADAPTER_BID, AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig), 1);
        // The timer starts before the placement check and the SDK call, so even an immediate
        // failure goes through notifyBidFailed, which stops the timer.
        startTimeout(new Runnable() {
            @Override
            public void run() {
                notifyBidFailed(AcbAdError.createError(4));
            }
        });
        // getPlamentId returns an array, and an empty one means there is no placement id.
        if (vendorConfig.getPlamentId().length <= 0) {
            notifyBidFailed(AcbAdError.createError(15));
            return;
        }
        try {
            bidInternal();
        } catch (Throwable t) {
            // A throwing bidInternal becomes code 9; the bidFinished flag keeps it from doubling a
            // result that was already posted.
            notifyBidFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + t));
        }
    }

    /**
     * This is the default for vendors that do not bid: it fails at once with code 90 and names the
     * vendor.
     */
    protected void bidInternal() {
        notifyBidFailed(AcbAdError.createCustomMsgError(90, vendorConfig.name() + " does not bid"));
    }

    protected void notifyBidSuccessed(final double price) {
        // The work is posted so that the bidFinished check and the listener call happen on the
        // controller thread, whatever thread the SDK called back on.
        postToController(new Runnable() {
            @Override
            public void run() {
                // The first result wins: the timeout firing after a success, or a second SDK
                // callback, finds bidFinished set and is dropped.
                if (canceled || bidFinished) {
                    return;
                }
                bidFinished = true;
                cancelTimeout();
                AcbAdsAnalyticsUtils.logEvent(AcbAdEventConstant.ACB_AD_EVENT_ADAPTER_BID_SUCCESS, AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig), 1);
                if (bidListener != null) {
                    bidListener.onBidSucceeded(price);
                }
            }
        });
    }

    protected void notifyBidFailed(final AcbError error) {
        postToController(new Runnable() {
            @Override
            public void run() {
                if (canceled || bidFinished) {
                    return;
                }
                bidFinished = true;
                cancelTimeout();
                Map<String, String> map = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
                map.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_REASON, AcbAdError.getReasonString(error));
                AcbAdsAnalyticsUtils.logEvent(AcbAdEventConstant.ACB_AD_EVENT_ADAPTER_BID_FAILED, map, 1);
                if (bidListener != null) {
                    bidListener.onBidFailed(error);
                }
            }
        });
    }

    /**
     * Loads once. A vendor SDK that is not initialised yet is initialised first through the
     * adapter's static initializeSDK(Application, Runnable); the load timeout covers both.
     */
    public void loadAd() {
        // loadStarted is read and then set, so a second call, or a call after cancel, does
        // nothing.
        if (canceled || loadStarted) {
            return;
        }
        loadStarted = true;
        // This is the start time for the elapsed attribute of the success and failure events.
        loadStartTime = System.currentTimeMillis();
        // This replaces any bid timer still running. The load gets its own full timeout, counted
        // from here, and it covers SDK initialisation too.
        startTimeout(new Runnable() {
            @Override
            public void run() {
                adsLoadFailed(AcbAdError.createError(4));
            }
        });
        if (isAlreadyInit()) {
            startLoad();
            return;
        }
        try {
            // The method is looked up on the runtime subclass. A missing public static
            // initializeSDK(Application, Runnable) throws NoSuchMethodException, and the load then
            // fails with code 5 naming the vendor.
            Method initializeSDK = getClass().getMethod("initializeSDK", Application.class, Runnable.class);
            initializeSDK.invoke(null, (Application) context.getApplicationContext(), new Runnable() {
                @Override
                public void run() {
                    // The init callback may come on any thread, so the start of the load is moved
                    // to the main thread.
                    AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Init can finish after cancel or after the timeout has already failed
                            // the load; in either case onLoad is not started.
                            if (!canceled && !loadFinished) {
                                startLoad();
                            }
                        }
                    });
                }
            });
        } catch (Throwable t) {
            adsLoadFailed(AcbAdError.createInitializeFailed(vendorConfig.name()));
        }
    }

    private void startLoad() {
        try {
            // Exceptions from onLoad become code 9 instead of escaping to the caller or to the
            // init callback.
            onLoad();
        } catch (Throwable t) {
            adsLoadFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + t));
        }
    }

    protected void adsLoadFinished(final List<? extends AcbAd> ads) {
        // The list is copied before posting, so later changes to the SDK's list cannot reach the
        // listener. A null list becomes an empty one and is reported as a success with zero ads.
        final List<AcbAd> result = ads == null ? new ArrayList<AcbAd>() : new ArrayList<AcbAd>(ads);
        postToController(new Runnable() {
            @Override
            public void run() {
                // Ads that arrive after cancel, after the timeout, or after an earlier result are
                // released here, because no listener will receive them.
                if (canceled || loadFinished) {
                    // Nobody takes these ads any more.
                    for (AcbAd ad : result) {
                        ad.release();
                    }
                    return;
                }
                loadFinished = true;
                cancelTimeout();
                for (AcbAd ad : result) {
                    // Each ad gets the waterfall and strategy ids that are set on the adapter when
                    // the result is handled, not those set when loading began.
                    ad.setWaterfallId(waterfallId);
                    ad.setStrategyId(strategyId);
                }
                Map<String, String> map = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
                map.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_ELAPSED_TIME, elapsedTime());
                // The event count is the number of ads delivered, while the failure, cancel and
                // request events count getCountPerLoad.
                AcbAdsAnalyticsUtils.logEvent(AcbAdEventConstant.ACB_AD_EVENT_ADAPTER_SUCCESS, map, result.size());
                if (completionListener != null) {
                    completionListener.adOnCompletion(AcbAdAdapter.this, result, null);
                }
            }
        });
    }

    protected void adsLoadFailed(final AcbError error) {
        postToController(new Runnable() {
            @Override
            public void run() {
                if (canceled || loadFinished) {
                    return;
                }
                loadFinished = true;
                cancelTimeout();
                Map<String, String> map = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
                map.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_REASON, AcbAdError.getReasonString(error));
                map.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_ELAPSED_TIME, elapsedTime());
                AcbAdsAnalyticsUtils.logEvent(AcbAdEventConstant.ACB_AD_EVENT_ADAPTER_FAILED, map, vendorConfig.getCountPerLoad());
                if (completionListener != null) {
                    // A failure reaches the listener as a null list together with the error.
                    completionListener.adOnCompletion(AcbAdAdapter.this, null, error);
                }
            }
        });
    }

    /**
     * Stops the adapter: pending results are dropped and no listener is called any more.
     */
    public void cancel() {
        if (canceled) {
            return;
        }
        // The flag is set before anything else so that results already queued on the controller
        // see it and are dropped.
        canceled = true;
        cancelTimeout();
        // A cancel event is logged only when a load began. It runs on the controller and sets
        // loadFinished; if a result was handled first, nothing is logged.
        if (loadStarted) {
            postToController(new Runnable() {
                @Override
                public void run() {
                    if (!loadFinished) {
                        loadFinished = true;
                        AcbAdsAnalyticsUtils.logEvent(AcbAdEventConstant.ACB_AD_EVENT_ADAPTER_CANCEL,
                                AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig), vendorConfig.getCountPerLoad());
                    }
                }
            });
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Logs the SDK request ("adapter_request"); adapters call it right before asking the SDK.
     */
    public void logRequestForTrident() {
        AcbAdsAnalyticsUtils.logEvent(AcbAdEventConstant.ACB_AD_EVENT_ADAPTER_REQUEST,
                AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig), vendorConfig.getCountPerLoad());
    }

    private String elapsedTime() {
        // Without a prior loadAd, loadStartTime is 0 and the attribute reads invalid_time.
        return loadStartTime > 0 ? AcbAdsAnalyticsUtils.getLoadTimeString(System.currentTimeMillis() - loadStartTime) : "invalid_time";
    }

    private void startTimeout(Runnable onTimeout) {
        // The previous phase's timer is stopped so that only one timeout is ever pending.
        cancelTimeout();
        // A timeout of 0 or less starts no timer, so the phase waits for the SDK alone; 5 seconds
        // is passed to the timer as 5000 ms.
        int timeoutSeconds = vendorConfig.getLoadTimeoutInSecond();
        if (timeoutSeconds > 0) {
            AcbTaskTimer timer = new AcbTaskTimer();
            loadTimeoutTimer = timer;
            timer.runAsync(onTimeout, timeoutSeconds * 1000);
        }
    }

    private void cancelTimeout() {
        AcbTaskTimer timer = loadTimeoutTimer;
        if (timer != null) {
            timer.cancel();
            loadTimeoutTimer = null;
        }
    }

    private static void postToController(Runnable runnable) {
        // All result handling goes through this one handler, which orders the posted steps and
        // keeps the flag checks on a single thread.
        AcbHandlerManager.getInstance().getControllerHandler().post(runnable);
    }
}
