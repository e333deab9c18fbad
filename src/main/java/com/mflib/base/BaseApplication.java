package com.mflib.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.ads.common.utils.AcbApplicationHelper;

/**
 * The host application. It keeps the application context for static access and hands it to the
 * ad SDK.
 */
public class BaseApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        AcbApplicationHelper.init(this);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The Unity player's PlayerPrefs store.
     */
    public static SharedPreferences GetUnitySp() {
        return context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }
}
