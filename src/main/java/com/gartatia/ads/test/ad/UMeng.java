/*
 * Wraps UMeng analytics: pre-initialisation with the app key and channel, a one-time Init that
 * Unity can route through the UI thread, and event logging with optional string attributes. A
 * static flag turns repeated Init calls into no-ops.
 */
package com.gartatia.ads.test.ad;

import android.util.Log;

import androidx.annotation.NonNull;

import com.mflib.base.BaseApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;

public class UMeng {
    private static String TAG = "UMengLog";
    private static boolean InitFlag = false;
    private static final String UM_KEY = "YOUR_UMENG_APP_KEY";
    private static final String UM_CHANNEL = "umeng";

    public static void PreInit(){
        UMConfigure.preInit(BaseApplication.getContext(), UM_KEY, UM_CHANNEL);
        Log.d(TAG, "PreInit " + UM_CHANNEL );
    }
    public static void InitFromUnity() {
        // Requires currentActivity to have been set by the splash activity's onCreate.
        MFUnitySplashAdActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Init();
            }
        });
    }

    public static void Init()
    {
        if (InitFlag) {
            return ;
        }
        Log.d(TAG, "Init "+ UM_CHANNEL );
        InitFlag = true;

        // Turns SDK logging off, then initialises for the phone device type with null as the final
        // secret argument.
        UMConfigure.setLogEnabled(false);
        UMConfigure.init(BaseApplication.getContext(), UM_KEY, UM_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null);

        // Enables process events and automatic page collection.
        UMConfigure.setProcessEvent(true);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    public static void LogEvent(@NonNull String eventId, HashMap<String, String> map) {
        // Rejects empty ids with an error log; a null map sends the event without attributes.
        if(eventId.equals("")){
            Log.e(TAG, "eventId is empty");
            return;
        }

        if(map == null) {
            MobclickAgent.onEvent(BaseApplication.getContext(), eventId);
        }else{
            MobclickAgent.onEvent(BaseApplication.getContext(), eventId, map);
        }
    }
}
