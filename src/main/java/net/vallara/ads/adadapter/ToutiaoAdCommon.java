/*
 * Sets up one ad SDK once per process. initializeSDK runs the callback at once after a successful
 * setup; otherwise it posts initializeSDKSync to the given handler and the callback comes back on
 * the caller's looper. Unlike the other vendor helpers, both values come from a single config
 * entry.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Sets the Toutiao SDK up at most once per process, from the app id and app name of the
 * "adAdapter/toutiaosplash" config; callers arriving after a successful setup get their callback
 * run at once.
 */
public class ToutiaoAdCommon {

    private static final String TAG = "ToutiaoAdCommon";

    /**
     * Stays false until init succeeds, so an incomplete config is retried on the next call.
     */
    public static volatile boolean sdkAlreadyInit = false;

    public static synchronized boolean isAlreadyInit() {
        return sdkAlreadyInit;
    }

    /**
     * When already initialized, the runnable runs synchronously on the caller's thread. Otherwise
     * setup runs on the given handler and the runnable is posted back to the caller's looper.
     */
    public static synchronized void initializeSDK(final Application context, final Runnable runnable, Handler handler) {
        if (sdkAlreadyInit) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        // Captures the calling thread's looper, so that thread needs one; the callback is posted
        // back there.
        final Handler callerHandler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                initializeSDKSync(runnable, callerHandler);
            }
        });
    }

    /**
     * Without an app id or app name the flag stays false and a later call retries. The runnable is
     * posted even when setup throws or is skipped.
     */
    public static void initializeSDKSync(final Runnable runnable, Handler callerHandler) {
        // Unlike initializeSDK, this method takes no class lock; the flag check below is its only
        // guard against a repeated setup.
        try {
            if (!sdkAlreadyInit) {
                String appId = AdConfig.optString("", "adAdapter", "toutiaosplash", "appid");
                String appName = AdConfig.optString("", "adAdapter", "toutiaosplash", "appname");
                AcbLog.i(TAG, "appID " + appId + ", appName " + appName);
                // Both the id and the name must be non-empty; either one missing skips init.
                if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appName)) {
                    sdkAlreadyInit = TTAdSdk.init(AcbApplicationHelper.getContext(), appId, appName);
                }
            }
        } catch (Throwable throwable) {
            AcbLog.i(TAG, "init exception: " + Log.getStackTraceString(throwable));
        } finally {
            // The callback is posted whatever the outcome, so its receiver is always told.
            if (runnable != null && callerHandler != null) {
                callerHandler.post(runnable);
            }
        }
    }
}
