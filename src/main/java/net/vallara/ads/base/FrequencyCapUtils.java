/*
 * Checks and bumps per-vendor load counters stored in SharedPreferences under keys built from the
 * vendor name. Each count is stored together with the period it belongs to. If the stored period
 * differs from the current one, the count starts over at 0. The method is synchronized, so two
 * callers cannot both read the same count and both slip under a cap.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Load-attempt caps per vendor (AcbVendorConfig.getVendor()), counted per calendar day and per
 * hour and kept across runs. Limits come from setAdLimit; a limit of 0 or less means no cap.
 */
public class FrequencyCapUtils {
    private static final String PREFS = "acb_frequency_cap";
    /**
     * Stays -1 until setAdLimit runs, so no cap applies before then.
     */
    private static volatile int maxPerDay = -1;
    private static volatile int maxPerHour = -1;

    public static void setAdLimit(int maxLoadsPerDay, int maxLoadsPerHour) {
        maxPerDay = maxLoadsPerDay;
        maxPerHour = maxLoadsPerHour;
    }

    /**
     * True when the vendor is under its caps; the attempt is then counted. False (nothing counted)
     * when a cap is reached.
     */
    public static synchronized boolean canLoadAdAndRecordLoadingAd(Context context, String vendor) {
        if (context == null || vendor == null) {
            return true;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Whole hours since the epoch in UTC, e.g. 7,200,000 ms gives hour 2; the day below
        // follows the device's local calendar instead.
        long hour = System.currentTimeMillis() / 3600000L;
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Year times 1000 plus day of year, e.g. day 45 of year Y gives Y*1000+45. This stays
        // unique because a year has at most 366 days.
        long day = calendar.get(java.util.Calendar.YEAR) * 1000L + calendar.get(java.util.Calendar.DAY_OF_YEAR);
        int dayCount = prefs.getLong(vendor + "_day", -1) == day ? prefs.getInt(vendor + "_day_count", 0) : 0;
        int hourCount = prefs.getLong(vendor + "_hour", -1) == hour ? prefs.getInt(vendor + "_hour_count", 0) : 0;
        if ((maxPerDay > 0 && dayCount >= maxPerDay) || (maxPerHour > 0 && hourCount >= maxPerHour)) {
            return false;
        }
        prefs.edit().putLong(vendor + "_day", day).putInt(vendor + "_day_count", dayCount + 1)
                .putLong(vendor + "_hour", hour).putInt(vendor + "_hour_count", hourCount + 1).apply();
        return true;
    }
}
