/*
 * Keeps the parsed ad config in one static map, which every reader reaches through getConfig. The
 * first read loads the asset through init, using the application context. updateConfig later swaps
 * the whole map and then calls each registered listener on the caller's thread. Readers pass a
 * path of keys to AcbMapUtils. Parsing turns JSONObject and JSONArray trees into LinkedHashMap and
 * ArrayList trees, so those helpers only see plain Java collections.
 */
package net.vallara.ads.base.config;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.gartatia.config.AcbConfigChangeListener;

/**
 * The ad config: the shipped asset {@link #ASSET_NAME}, read lazily on first use (so a splash shown
 * before AcbAds init still finds its placement), or a config set later through updateConfig.
 * Values are read by a path of keys; JSON objects become maps, arrays lists.
 */
public class AdConfig {
    private static final String TAG = "AdConfig";
    public static final String ASSET_NAME = "acb_ads_config.json";
    private static final String KEY_VENDOR_TYPE = "vendorType";

    /**
     * Volatile, so a map swapped in by updateConfig is seen by readers on other threads without
     * locking; null means nothing is loaded yet.
     */
    private static volatile Map<String, Object> config;
    /**
     * Copy-on-write lets updateConfig iterate the listeners while another thread adds one.
     */
    private static final List<AcbConfigChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Loads the shipped config if nothing is loaded yet. Without a context the config stays empty
     * and the next read tries again.
     */
    public static synchronized void init(Context context) {
        if (config != null || context == null) {
            return;
        }
        try {
            config = parse(readAsset(context, ASSET_NAME));
        } catch (Exception e) {
            // A missing or malformed asset leaves an empty map. That map is non-null, so init does
            // not try again, and only updateConfig can replace it.
            AcbLog.e(TAG, "cannot read " + ASSET_NAME + ": " + e);
            config = Collections.emptyMap();
        }
    }

    /**
     * Replaces the whole config by the given JSON text and tells every change listener.
     */
    public static void updateConfig(String json) throws JSONException {
        // Parsed before the lock is taken, so malformed text throws here and the current config
        // stays in place.
        Map<String, Object> newConfig = parse(json);
        synchronized (AdConfig.class) {
            config = newConfig;
        }
        for (AcbConfigChangeListener listener : listeners) {
            listener.onChanged();
        }
    }

    public static void addAcbAdConfigChangeListener(AcbConfigChangeListener listener) {
        // Duplicates are found by equals and skipped, so each listener is called once per update.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The map at the path, or null when missing.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(String... path) {
        return (Map<String, Object>) AcbMapUtils.getMap(getConfig(), path);
    }

    public static String optString(String defaultValue, String... path) {
        return AcbMapUtils.optString(getConfig(), defaultValue, path);
    }

    public static int optInteger(int defaultValue, String... path) {
        return AcbMapUtils.optInteger(getConfig(), defaultValue, path);
    }

    public static boolean optBoolean(boolean defaultValue, String... path) {
        return AcbMapUtils.optBoolean(getConfig(), defaultValue, path);
    }

    /**
     * Lower-case vendor name to the short code used in analytics events; it has an "other" entry.
     * Null when the config has no vendor type map.
     */
    public static Map<String, String> getVendorTypeMap() {
        Map<String, ?> map = AcbMapUtils.getMap(getConfig(), KEY_VENDOR_TYPE);
        if (map == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            result.put(entry.getKey().toLowerCase(Locale.ENGLISH), String.valueOf(entry.getValue()));
        }
        return result;
    }

    /**
     * Values the SDK records next to the config, e.g. "CONFIG_PLACEMENTS" (the activated
     * placements). Nothing in this version reads them, so none is kept.
     */
    public static void putExtraData(String key, Object value) {
    }

    private static Map<String, Object> getConfig() {
        if (config == null) {
            // This check is made outside the lock; init checks again under its lock, so concurrent
            // first reads load the asset only once.
            init(AcbApplicationHelper.getContext());
        }
        return config;
    }

    private static String readAsset(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; the 4096-byte buffer
            // is reused on every pass.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The asset is decoded as UTF-8, whatever the platform default is.
            return out.toString("UTF-8");
        }
    }

    private static Map<String, Object> parse(String json) throws JSONException {
        // The text must be a JSON object; a top-level array or bad syntax throws JSONException.
        return toMap(new JSONObject(json));
    }

    /**
     * A JSON object as nested maps and lists (JSON null becomes null).
     */
    public static Map<String, Object> toMap(JSONObject object) {
        // LinkedHashMap keeps the keys in the order JSONObject.keys returns them.
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.opt(i)));
        }
        return list;
    }

    /**
     * Recurses into nested objects and arrays; strings, numbers and booleans pass through as
     * JSONObject returns them.
     */
    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
