/*
 * Keeps each placement's ad-server strategy in a ConcurrentHashMap backed by one preference file
 * keyed by placement name. The same file also holds the device id under its own key. readStrategy
 * fills the cache lazily from the stored JSON, while writeStrategy only persists, so callers use
 * addInfoToCache to update memory. createServerStrategyPoolConfig turns a strategy into a pool
 * config, or falls back to the ad config.
 */
package net.vallara.ads.loadcontroller.adserver;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.preference.AcbPreferenceHelper;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdType;

/**
 * Keeps the ad-server strategies per placement name (in memory and in a preference file, so they
 * survive restarts) and turns a strategy into the pool config the placement loads from.
 */
class AcbAdServerStrategyUtils {
    private static final String TAG = "AdServerStrategyUtils";
    private static final String PREF_FILE = "acb_ad_server_strategy";
    private static final String PREF_KEY_GARTATIA_ID = "gartatia_id";

    /**
     * Keyed by placement name and never cleared. Once a placement is read or added, later reads
     * return that same object and do not look at the preference file again.
     */
    private static final Map<String, AdServerStrategyInfo> cache = new ConcurrentHashMap<>();

    /**
     * The device id sent to the ad server as "goldeneyeid": a random id made once and kept.
     */
    static synchronized String getGartatiaId() {
        AcbPreferenceHelper sp = prefs(AcbApplicationHelper.getContext());
        String id = sp.getString(PREF_KEY_GARTATIA_ID, null);
        // Because the method is synchronized, the check and the write happen as one step, so two
        // threads calling it together cannot each create and store a different id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.putString(PREF_KEY_GARTATIA_ID, id);
        }
        return id;
    }

    static void addInfoToCache(String placementName, AdServerStrategyInfo info) {
        cache.put(placementName, info);
    }

    static void writeStrategy(Context context, String placementName, AdServerStrategyInfo info) {
        try {
            // Only the file is written; the cache is left alone, so readStrategy keeps returning
            // any cached entry until addInfoToCache replaces it. If toJson fails, the error is
            // logged and nothing is stored.
            prefs(context).putString(placementName, info.toJson().toString());
        } catch (Exception e) {
            AcbLog.e(TAG, "cannot store the strategy of " + placementName + ": " + e);
        }
    }

    /**
     * The strategy kept for the placement (the cached one first), or null.
     */
    static AdServerStrategyInfo readStrategy(Context context, String placementName) {
        AdServerStrategyInfo info = cache.get(placementName);
        if (info != null) {
            return info;
        }
        // On a cache miss, the stored JSON is parsed and the result cached. Unreadable JSON is
        // logged and returns null without being cached, so every later read tries to parse it
        // again.
        String stored = prefs(context).getString(placementName, null);
        if (stored == null) {
            return null;
        }
        try {
            info = AdServerStrategyInfo.fromJson(new JSONObject(stored));
        } catch (Exception e) {
            AcbLog.e(TAG, "bad stored strategy of " + placementName + ": " + e);
            return null;
        }
        cache.put(placementName, info);
        return info;
    }

    /**
     * A new pool config: from the strategy's detailed waterfall when it has one (marked
     * isDataFromStrategy), otherwise from the placement's own waterfall in the ad config. Never
     * null; it is a fresh object, so the server ad added to it leaves the placement's pool alone.
     */
    static AcbAdPlacementConfig.AcbAdPoolConfig createServerStrategyPoolConfig(Context context, AcbAdPlacementConfig placementConfig,
                                                                               AdServerStrategyInfo info) {
        AcbAdPlacementConfig.AcbVendorCommonConfig common = placementConfig.getVendorCommonConfig();
        // A null strategy, or one with no detailed waterfall or an empty one, skips to the
        // ad-config lookup below.
        JSONArray detailed = info != null ? info.getDetailedWaterfall() : null;
        if (detailed != null && detailed.length() > 0) {
            Map<String, Object> pool = new HashMap<>();
            // The detailed waterfall becomes the pool's whole waterfall list. For example, a
            // strategy with two vendor groups yields a pool with two waterfall entries, and all of
            // them share the placement's vendor common config.
            pool.put("waterfall", AdConfig.toList(detailed));
            AcbAdPlacementConfig.AcbAdPoolConfig poolConfig =
                    new AcbAdPlacementConfig.AcbAdPoolConfig(pool, placementConfig.getPlacementName(), common);
            poolConfig.isDataFromStrategy = true;
            return poolConfig;
        }
        // Finds the format whose placement-type string equals the placement's type, then reads
        // that format's section for this placement name. The first match that has a config wins.
        for (AcbAdType type : AcbAdType.values()) {
            if (type.getPlcType().equals(common.getPlacementType())) {
                Map<String, Object> config = AdConfig.getMap(type.getConfigPath(), placementConfig.getPlacementName());
                if (config != null) {
                    return new AcbAdPlacementConfig.AcbAdPoolConfig(config, placementConfig.getPlacementName(), common);
                }
            }
        }
        // With no matching format or section, the placement's own pool config is returned rather
        // than a newly built one.
        return placementConfig.getPoolConfig();
    }

    private static AcbPreferenceHelper prefs(Context context) {
        return AcbPreferenceHelper.create(context, PREF_FILE);
    }
}
