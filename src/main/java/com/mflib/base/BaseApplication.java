/*
 * Application subclass that registers itself with the ad SDK's application helper in onCreate. Its
 * static accessors read the context back from that helper, so they depend on onCreate having run
 * first.
 */
package com.mflib.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.ads.common.utils.AcbApplicationHelper;

/**
 * The host application. It hands itself to the ad SDK, which keeps it for static access.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Called after super.onCreate so the helper receives a fully created application.
        AcbApplicationHelper.init(this);
    }

    public static Context getContext() {
        return AcbApplicationHelper.getContext();
    }

    /**
     * The Unity player's PlayerPrefs store.
     */
    public static SharedPreferences GetUnitySp() {
        Context context = getContext();
        // The file name is the package name plus ".v2.playerprefs"; for a package "a.b" that gives
        // "a.b.v2.playerprefs", opened private to this app.
        return context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }
}
