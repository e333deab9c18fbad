/*
 * Sets up one ad SDK once per process. initializeSDK runs the callback at once if setup has
 * already succeeded; otherwise it posts initializeSDKSync to the given handler and has the
 * callback posted back to the caller's looper afterwards. Both methods lock the class, so setups
 * never overlap, and the flag is set only from the SDK's init result.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ad.adcaffe.network.AdCaffeManager;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Sets up the Adcaffe SDK at most once per process from the ad config's app id; callers arriving
 * after a successful setup get their callback run at once.
 */
public class AdcaffepandaAdCommon {

    private static final String TAG = "AdcaffepandaAdCommon";
    private static final String[] APP_ID_KEYS = {"adcaffeinterstitial", "adcafferewardedvideo", "adcaffebanner", "adcaffenative", "adcaffesplash"};

    /**
     * Set only from init's return value; a false or throwing init leaves it false, so the next
     * call tries again.
     */
    public static volatile boolean sdkAlreadyInit = false;

    public static synchronized boolean isAlreadyInit() {
        return sdkAlreadyInit;
    }

    /**
     * When already initialized, the runnable runs synchronously on the caller's thread. Otherwise
     * setup runs on the given handler and the runnable is posted back to the caller's looper.
     */
    public static synchronized void initializeSDK(Application application, final Runnable runnable, Handler handler) {
        if (sdkAlreadyInit) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        // Bound to the calling thread's looper, so that thread must have one; the callback is
        // returned there.
        final Handler callerHandler = new Handler();
        // The flag is checked again inside initializeSDKSync: when two calls post before setup
        // succeeds, the second skips setup but still posts its callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                initializeSDKSync(runnable, callerHandler);
            }
        });
    }

    /**
     * Sets up the SDK on the calling thread with the first non-empty "appid" of the adAdapter
     * entries adcaffeinterstitial, adcafferewardedvideo, adcaffebanner, adcaffenative,
     * adcaffesplash. Without one the flag stays false and a later call retries. The runnable is
     * posted to callerHandler in every case (when both are given; the splash adapter gives neither).
     */
    public static synchronized void initializeSDKSync(Runnable runnable, Handler callerHandler) {
        try {
            if (!sdkAlreadyInit) {
                String appId = "";
                // Stops at the first key with a non-empty appid; for example if only the native
                // entry has one, the first three keys are read and skipped.
                for (int i = 0; i < APP_ID_KEYS.length && TextUtils.isEmpty(appId); i++) {
                    appId = AdConfig.optString("", "adAdapter", APP_ID_KEYS[i], "appid");
                }
                AcbLog.i(TAG, "appID   " + appId);
                // init is called even when every key came back empty, and its result alone decides
                // the flag.
                sdkAlreadyInit = AdCaffeManager.getInstance(AcbApplicationHelper.getContext()).init(appId);
            }
        } catch (Throwable throwable) {
            // Any Throwable, including errors from missing SDK classes, is logged and not
            // rethrown, so the finally block still hands back the callback.
            AcbLog.i(TAG, "init exception:  " + Log.getStackTraceString(throwable));
        } finally {
            // The callback is posted in every case, so a caller counting it as "done" always gets
            // its signal, whether setup succeeded or not.
            if (runnable != null && callerHandler != null) {
                callerHandler.post(runnable);
            }
        }
    }
}
