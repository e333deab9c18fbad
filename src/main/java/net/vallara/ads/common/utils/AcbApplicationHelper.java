/*
 * Static holder for the Application instance; getApplication and getContext return the same
 * object, and both return null until init() has been called.
 */
package net.vallara.ads.common.utils;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application for code that has no context of its own. The host application sets it in
 * its onCreate (see com.mflib.base.BaseApplication).
 */
public class AcbApplicationHelper {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }
}
