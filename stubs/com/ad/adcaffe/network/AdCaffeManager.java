// Stand-in for the Adcaffe SDK's com.ad.adcaffe.network.AdCaffeManager: screen size in dp, and the
// SDK's init (an app id; the network preloads ads only once it has one).
package com.ad.adcaffe.network;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdCaffeManager {
    private static AdCaffeManager instance;
    private final Context context;
    private String appId;

    private AdCaffeManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AdCaffeManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdCaffeManager(context);
        }
        return instance;
    }

    /** False, and nothing changed, without an app id. */
    public synchronized boolean init(String appId) {
        if (appId == null || appId.isEmpty()) {
            return false;
        }
        this.appId = appId;
        return true;
    }

    public synchronized boolean isInitialized() {
        return appId != null;
    }

    public int getScreenWidth() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.widthPixels / dm.density);
    }

    public int getScreenHeight() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.heightPixels / dm.density);
    }
}
