/*
 * Initializes the Baidu mobile ads SDK once per process from an app id in the ad config, and runs
 * a caller's callback afterwards. If the SDK is already initialized, initializeSDK runs the
 * callback inline and returns. Otherwise it posts initializeSDKSync to the given handler and sends
 * the callback back to the caller's looper. initializeSDKSync tries the app ids of the
 * interstitial, rewarded video and native adapters in that order, and sets the flag only after
 * init succeeds.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.MobadsPermissionSettings;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;

public class BaiducnAdCommon {

    private static final String TAG = "BaiducnAdCommon";

    /**
     * Volatile because initializeSDKSync is not synchronized and may write the flag on the
     * handler's thread while other threads read it.
     */
    public static volatile boolean sdkAlreadyInit = false;

    public static synchronized boolean isAlreadyInit() {
        return sdkAlreadyInit;
    }
    
    public static synchronized void initializeSDK(final Application context, final Runnable runnable, Handler handler) {
        if (sdkAlreadyInit) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }
        // The callback is delivered on the calling thread's looper
        final Handler callerHandler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                initializeSDKSync(runnable, callerHandler);
            }
        });
    }

    public static void initializeSDKSync(final Runnable runnable, Handler callerHandler) {
        try {
            if (!sdkAlreadyInit) {
                AcbLog.d(TAG, "initialize");
                String appId = AdConfig.optString("", "adAdapter", "baiducninterstitial", "appid");
                if (TextUtils.isEmpty(appId)){
                    appId = AdConfig.optString("", "adAdapter", "baiducnrewardedvideo", "appid");
                }
                if (TextUtils.isEmpty(appId)){
                    appId = AdConfig.optString("", "adAdapter", "baiducnnative", "appid");
                }
                AcbLog.i(TAG, "appID   " +appId);
                // With no app id the flag stays false, so a later call tries again; the callback
                // still runs.
                if (!TextUtils.isEmpty(appId)) {
                    BDAdConfig adConfig = new BDAdConfig.Builder()
                            .setAppsid(appId)
                            .build(AcbApplicationHelper.getContext());
                    adConfig.init();
                    // Set only after adConfig.init() returns; if init throws, the flag stays
                    // false.
                    sdkAlreadyInit = true;
                    MobadsPermissionSettings.setPermissionReadDeviceID(true);
                    MobadsPermissionSettings.setPermissionAppList(true);
                    AcbLog.i(TAG, "sdkAlreadyInit   " + sdkAlreadyInit);
                }
            }
        } catch (Throwable throwable) {
            AcbLog.i(TAG, "init exception:  " + Log.getStackTraceString(throwable));
        } finally {
            // Placed in finally so the callback is posted on success, failure or skip alike; a
            // null handler, as when initializeSDKSync is called directly, means nothing is posted.
            if (runnable != null && callerHandler != null) {
                callerHandler.post(runnable);
            }
        }
    }
}
