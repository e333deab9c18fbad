/*
 * Thin wrapper over one named, app-private SharedPreferences file, built through create() and
 * offering string and long reads with defaults and single-key writes.
 */
package net.vallara.ads.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A private SharedPreferences file. Writes are applied at once in memory and saved to disk in the
 * background.
 */
public class AcbPreferenceHelper {
    private final SharedPreferences prefs;

    private AcbPreferenceHelper(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static AcbPreferenceHelper create(Context context, String fileName) {
        return new AcbPreferenceHelper(context.getSharedPreferences(fileName, Context.MODE_PRIVATE));
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply() returns before the disk write, so a read right after sees the new value, but the
        // write can be lost if the process dies before it completes.
        prefs.edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
