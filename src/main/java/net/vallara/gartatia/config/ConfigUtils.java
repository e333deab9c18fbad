/*
 * Static helpers that each read one value on demand: the bucket from SharedPreferences, the
 * installer from the PackageManager, and the attribution fields from AttributionProvider. Nothing
 * is cached between calls; only the bucket is stored.
 */
package net.vallara.gartatia.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

import net.vallara.ads.adserver.attribution.Attribution;
import net.vallara.ads.adserver.attribution.AttributionProvider;
import net.vallara.ads.common.utils.AcbApplicationHelper;

/**
 * Values sent with each ad-server request: the device's test bucket, the install store and the
 * install attribution that AttributionProvider keeps.
 */
public class ConfigUtils {
    private static final String PREF_FILE = "acb_config_utils";
    private static final String PREF_KEY_TEST_PERCENTAGE = "test_percentage";

    /**
     * A/B bucket of this device, 0..99, drawn once and kept across runs.
     */
    public static synchronized int getTestPercentage(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        // -1 marks a bucket not drawn yet, since a stored value is always 0 or above.
        int percentage = sp.getInt(PREF_KEY_TEST_PERCENTAGE, -1);
        if (percentage < 0) {
            // nextInt(100) gives 0 to 99, for example 37, and that value is kept from then on.
            percentage = new Random().nextInt(100);
            // apply updates the in-memory preferences at once, so the next call reads the stored
            // value even before the disk write ends.
            sp.edit().putInt(PREF_KEY_TEST_PERCENTAGE, percentage).apply();
        }
        return percentage;
    }

    public static String getMedia() {
        return attribution().getMediaSource();
    }

    public static String getChannel() {
        return attribution().getChannel();
    }

    public static String getCompaignId() {
        return attribution().getCampaignId();
    }

    public static String getAdSetId() {
        return attribution().getAdsetId();
    }

    /**
     * Package name of the store that installed the app, or "" when unknown.
     */
    public static String getStore() {
        Context context = AcbApplicationHelper.getContext();
        // getInstallerPackageName returns null when no installer is recorded, for example for a
        // sideloaded install.
        String store = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return store != null ? store : "";
    }

    /**
     * The stored attribution; the defaults (media "unknown") when the provider cannot be reached.
     */
    private static Attribution attribution() {
        try {
            // Any exception from the provider falls back to Attribution.NIL, so the getters above
            // never throw from here.
            return AttributionProvider.fetchAttribution();
        } catch (Exception e) {
            return Attribution.NIL;
        }
    }
}
