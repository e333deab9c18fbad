// Stand-in for the Adcaffe SDK's com.ad.adcaffe.network.AdCaffeManager: screen size in dp.
package com.ad.adcaffe.network;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdCaffeManager {
    private static AdCaffeManager instance;
    private final Context context;

    private AdCaffeManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AdCaffeManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdCaffeManager(context);
        }
        return instance;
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
