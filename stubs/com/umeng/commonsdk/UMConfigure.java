// Stand-in for the UMeng analytics SDK (com.umeng.commonsdk.UMConfigure). It logs what it is given
// through android.util.Log and keeps only whether it was pre-initialised, initialised and told to
// process events; nothing is sent anywhere.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static final String TAG = "UMConfigure";
    public static final int DEVICE_TYPE_PHONE = 1;

    public static boolean preInitialized;
    public static boolean initialized;
    public static boolean processEvent;

    public static void preInit(Context context, String appKey, String channel) {
        preInitialized = true;
        Log.d(TAG, "preInit appKey=" + appKey + " channel=" + channel);
    }

    /**
     * The flag is ignored. Unlike the real call, SDK logging is not switched on or off; the value
     * is only logged.
     */
    public static void setLogEnabled(boolean enabled) {
        Log.d(TAG, "setLogEnabled " + enabled);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        initialized = true;
        Log.d(TAG, "init appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType);
    }

    public static void setProcessEvent(boolean enabled) {
        processEvent = enabled;
        Log.d(TAG, "setProcessEvent " + enabled);
    }
}
