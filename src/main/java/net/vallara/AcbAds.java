/*
 * Runs SDK start-up and gates every ad load on it. initializeFromGartaTia reads the config, calls
 * each configured adapter's static initializer by reflection, and counts the callbacks down on the
 * main thread. Until the count reaches zero, loads and preloads are parked in deferredLoads and
 * deferredPreloads; the finishing step notifies listeners and then replays them. The same
 * singleton also holds the test mode and weak references to the current activities.
 */
package net.vallara;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.expressad.AcbExpressAdManager;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdManager;
import net.vallara.ads.loadcontroller.AcbAdType;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.ads.rewardad.AcbRewardAdManager;
import net.vallara.ads.splash.AcbSplashAdManager;

/**
 * SDK entry point: initialisation (ad config + vendor SDKs), loads and preloads deferred until it
 * ends, test modes, the current activities and the ad limits. Public calls run on the main thread.
 */
public class AcbAds {
    private static final String TAG = "AcbAds";

    /**
     * Values accepted by setTestMode and compared by isTestMode.
     */
    public static final String TEST_MODE_ALL_NO_FILL = "all_no_fill";
    public static final String TEST_MODE_ALL_FAKE = "all_fake";
    public static final String TEST_MODE_FAKE_WHEN_NO_FILL = "fake_when_no_fill";

    public interface GartaTiaInitListener {
        void onInitialized();
    }

    public interface LogEventListener {
        void logFirebaseEvent(String eventName, Bundle params);
    }

    /**
     * Receives the SDK's analytics events (see AcbFirebaseLogEventManager); null sends nothing.
     */
    public static LogEventListener logEventListener;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile AcbAds instance;

    private enum State {NONE, INITIALIZING, INITIALIZED}

    /**
     * Moves only forward, from NONE to INITIALIZING to INITIALIZED; nothing resets it, so init
     * runs once per process.
     */
    private State state = State.NONE;
    private final List<GartaTiaInitListener> initListeners = new ArrayList<>();
    /**
     * Keyed by loader, so deferring the same loader twice keeps one entry with the latest count
     * and listener, replayed in first-insertion order.
     */
    private final Map<AcbAdLoader, Object[]> deferredLoads = new LinkedHashMap<>();
    private final List<Object[]> deferredPreloads = new ArrayList<>();
    /**
     * Callbacks still awaited: one per adapter initializer plus one for the init call itself.
     */
    private int pendingSdkInits;

    private volatile String testMode;
    /**
     * Weak references, so a held activity can still be collected once destroyed; the getters then
     * return null.
     */
    private WeakReference<Activity> activity;
    private WeakReference<Activity> foregroundActivity;

    public static AcbAds getInstance() {
        if (instance == null) {
            synchronized (AcbAds.class) {
                if (instance == null) {
                    instance = new AcbAds();
                }
            }
        }
        return instance;
    }

    private AcbAds() {
    }

    /**
     * Loads the shipped ad config, then initialises the SDK of every adapter named in the config's
     * "adAdapter" section (adapters missing from the build are skipped). The listener is told on the
     * main thread once every SDK has reported back; then the deferred loads and preloads run.
     * Later calls only add their listener (told at once when init has already ended).
     */
    public void initializeFromGartaTia(Application application, GartaTiaInitListener listener) {
        // Registers the application only if nothing did so earlier, for example the host
        // application's onCreate.
        if (AcbApplicationHelper.getApplication() == null) {
            AcbApplicationHelper.init(application);
        }
        if (listener != null) {
            initListeners.add(listener);
        }
        // After init has ended, postFinish is not counted, because the state is no longer
        // INITIALIZING; it only tells the new listener and replays anything deferred.
        if (state == State.INITIALIZED) {
            postFinish();
            return;
        }
        // A second call during init just waits; its listener is told together with the first
        // one's.
        if (state == State.INITIALIZING) {
            return;
        }
        state = State.INITIALIZING;
        AdConfig.init(application);

        List<Method> initializers = new ArrayList<>();
        Map<String, Object> adapters = AdConfig.getMap("adAdapter");
        if (adapters != null) {
            // Vendors whose adapter class or initializeSDK method is missing drop out here, so
            // they are never waited for.
            for (String vendor : adapters.keySet()) {
                Method initializer = findInitializer(application, vendor);
                if (initializer != null) {
                    initializers.add(initializer);
                }
            }
        }
        // Example: two adapters give 3; each adapter's callback and the final postFinish below
        // take one each, and the third one ends init.
        pendingSdkInits = initializers.size() + 1;
        for (Method initializer : initializers) {
            // One flag per adapter, so an SDK that calls back twice, or throws after calling back,
            // still counts only once.
            final AtomicBoolean reported = new AtomicBoolean();
            try {
                initializer.invoke(null, application, new Runnable() {
                    @Override
                    public void run() {
                        if (!reported.getAndSet(true)) {
                            postFinish();
                        }
                    }
                });
            } catch (Exception e) {
                AcbLog.e(TAG, "initializeSDK failed: " + initializer.getDeclaringClass().getName() + " " + e);
                // A failing initializer is counted as done, so one broken SDK cannot hold init
                // open forever.
                if (!reported.getAndSet(true)) {
                    postFinish();
                }
            }
        }
        // The init call's own share of the count. Because it is posted, init cannot end before
        // this method returns, even when every SDK has already called back.
        postFinish();
    }

    /**
     * The adapter's static initializeSDK(Application, Runnable), or null when the adapter class is
     * not in the build or its initSDK(Context) refuses this device.
     */
    private Method findInitializer(Context context, String vendor) {
        Class<?> cls = AcbAdAdapter.findAdapterClass(context, vendor);
        try {
            return cls == null ? null : cls.getMethod("initializeSDK", Application.class, Runnable.class);
        } catch (NoSuchMethodException e) {
            AcbLog.e(TAG, "cannot init adapter " + cls.getName() + ": " + e);
            return null;
        }
    }

    /**
     * Counts one SDK (or the init call itself) as done, on the main thread; the last one ends init.
     */
    private void postFinish() {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Each post takes one from the count; every post but the last returns here.
                if (state == State.INITIALIZING && --pendingSdkInits > 0) {
                    return;
                }
                state = State.INITIALIZED;
                // Listeners are copied and cleared first, so a listener that calls
                // initializeFromGartaTia again while being notified cannot change the list being
                // walked.
                List<GartaTiaInitListener> listeners = new ArrayList<>(initListeners);
                initListeners.clear();
                for (GartaTiaInitListener l : listeners) {
                    l.onInitialized();
                }
                // Deferred work runs only after the listeners have been told.
                runDeferred();
            }
        });
    }

    private void runDeferred() {
        // Both collections are copied and cleared before replay, so calls made during replay never
        // touch the collection being iterated.
        List<Map.Entry<AcbAdLoader, Object[]>> loads = new ArrayList<>(deferredLoads.entrySet());
        deferredLoads.clear();
        for (Map.Entry<AcbAdLoader, Object[]> load : loads) {
            // Replays the load with the count and listener saved when it was deferred.
            load.getKey().internalLoad((Integer) load.getValue()[0], (AcbAdLoader.AcbAdLoadListener) load.getValue()[1]);
        }
        List<Object[]> preloads = new ArrayList<>(deferredPreloads);
        deferredPreloads.clear();
        for (Object[] preload : preloads) {
            AcbAdManager manager = getManager((AcbAdType) preload[0]);
            if (manager != null) {
                manager.preload((Integer) preload[1], (String) preload[2]);
            }
        }
    }

    private static AcbAdManager getManager(AcbAdType type) {
        switch (type) {
            case NATIVE:
                return AcbNativeAdManager.getInstance();
            case INTERSTITIAL:
                return AcbInterstitialAdManager.getInstance();
            case REWARDED_VIDEO:
                return AcbRewardAdManager.getInstance();
            case EXPRESS:
                return AcbExpressAdManager.getInstance();
            case SPLASH:
                return AcbSplashAdManager.getInstance();
            // Types without a manager return null, and their deferred preloads are dropped.
            default:
                return null;
        }
    }

    public boolean isInitialized() {
        return state == State.INITIALIZED;
    }

    /**
     * True: init has ended, go on loading. False: the load is kept and started again with the same
     * count and listener when init ends (unless the loader is cancelled before).
     */
    public boolean deferIfNotInitializedForLoad(AcbAdLoader loader, int count, AcbAdLoader.AcbAdLoadListener listener) {
        if (state == State.INITIALIZED) {
            return true;
        }
        // Returns false so the caller stops; the load starts later from runDeferred.
        deferredLoads.put(loader, new Object[]{count, listener});
        return false;
    }

    /**
     * True: init has ended, go on preloading. False: the preload is asked again of the type's
     * manager when init ends.
     */
    public boolean deferIfNotInitializedForPreload(AcbAdType type, int count, String placement) {
        if (state == State.INITIALIZED) {
            return true;
        }
        deferredPreloads.add(new Object[]{type, count, placement});
        return false;
    }

    /**
     * Drops a cancelled loader's deferred load.
     */
    public void removeCancelLoader(AcbAdLoader loader) {
        // Only a load that is still deferred is affected; once replayed, the entry is already
        // gone.
        deferredLoads.remove(loader);
    }

    /**
     * Sets the test mode: "all_no_fill", "all_fake", "fake_when_no_fill", or null for none.
     */
    public void setTestMode(String mode) {
        testMode = mode;
    }

    public boolean isTestMode(String mode) {
        // A null mode always gives false, even when no test mode is set.
        return mode != null && mode.equals(testMode);
    }

    public void setActivity(Activity activity) {
        // Null clears the reference rather than wrapping null.
        this.activity = activity == null ? null : new WeakReference<>(activity);
    }

    /**
     * The activity the plug-in set last, or null (then adapters that need one fail with code 23).
     */
    public Activity getActivity() {
        return activity == null ? null : activity.get();
    }

    public void setForegroundActivity(Activity activity) {
        foregroundActivity = activity == null ? null : new WeakReference<>(activity);
    }

    public Activity getForegroundActivity() {
        return foregroundActivity == null ? null : foregroundActivity.get();
    }

    /**
     * Frequency cap of every vendor: at most maxLoadsPerDay load attempts a day and maxLoadsPerHour
     * an hour (0 or less: no cap). Loads over the cap fail with code 14.
     */
    public void setAdLimit(int maxLoadsPerDay, int maxLoadsPerHour) {
        FrequencyCapUtils.setAdLimit(maxLoadsPerDay, maxLoadsPerHour);
    }
}
