/*
 * Keeps one AcbAdPlacementController per activated placement of a single ad type, building each
 * lazily from a placement config that is parsed from AdConfig under the type's config path and
 * then cached. A placement must be activated before any controller is handed out. Activation
 * creates a controller at once when the placement's preload strategy is "session" or "app", and
 * deactivation destroys it. refreshPlacementConfig re-parses the cached configs and pushes them
 * into live controllers.
 */
package net.vallara.ads.loadcontroller;

import android.app.Activity;
import android.content.Context;

import androidx.core.os.TraceCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;

public class AcbAdControllerDispatcher {
    private HashMap<String, AcbAdPlacementController> controllerMap;
    private HashMap<String, AcbAdPlacementConfig> configMap;
    private CopyOnWriteArrayList<String> activePlacements;
    private String configPath;
    private String adType;

    public AcbAdControllerDispatcher(AcbAdType type) {
        controllerMap = new HashMap<>();
        configMap = new HashMap<>();
        activePlacements = new CopyOnWriteArrayList<>();
        configPath = type.getConfigPath();
        adType = type.getPlcType();
    }

    //synchronized include get
    private synchronized AcbAdPlacementController dispatchController(Context context, AcbAdPlacementConfig config) {
        // Returns null for a missing config or a placement that is not active, so callers cannot
        // get a controller for an inactive placement. Otherwise it reuses the registered
        // controller or creates one, passing itself so the controller can call back into
        // removeController.
        if (config == null) {
            return null;
        }
        if (!activePlacements.contains(config.getPlacementName())) {
            return null;
        }
        AcbAdPlacementController controller = controllerMap.get(config.getPlacementName());
        if (controller != null) {
            return controller;
        }
        controller = new AcbAdPlacementController(context, config, this);
        controllerMap.put(config.getPlacementName(), controller);
        return controller;
    }

    /**
     * Only the map entry is dropped; if the placement is still active, the next dispatchController
     * call builds a fresh controller.
     */
    synchronized void removeController(AcbAdPlacementController controller){
        String placementName = controller.getAdPlacementConfig().getPlacementName();
        controllerMap.remove(placementName);
    }

    /**
     * Existing controllers receive the current cached config. Active placements without a
     * controller get one only if their preload strategy asks for eager creation.
     */
    private synchronized void refreshControllerMapWithADConfig() {
        for (String item : activePlacements) {
            if (controllerMap.containsKey(item)) {
                AcbAdPlacementConfig config = getAcbAdPlacementConfig(item);
                AcbAdPlacementController controller = controllerMap.get(item);
                if (controller != null) {
                    controller.updateConfig(config);
                }
            } else if (needCreatedAfterActive(item)) {
                AcbAdPlacementConfig config = getAcbAdPlacementConfig(item);
                dispatchController(AcbApplicationHelper.getContext(), config);
            }
        }
    }

    /**
     * Returns a snapshot array, so later activation changes do not alter what the caller holds.
     */
    public synchronized String[] getActivePlacements() {
        List<String> placements = new ArrayList<>(activePlacements);
        return placements.toArray(new String[placements.size()]);
    }

    public synchronized void activePlacement(String... placements) {
        try {
            TraceCompat.beginSection("Trace#3" + this.getClass().getSimpleName());
            try {
                // A null or empty argument list does nothing. Names already active are skipped, so
                // each name appears in the list once.
                if (placements != null && placements.length > 0) {
                    for (String item : placements) {
                        if (!activePlacements.contains(item)) {
                            activePlacements.add(item);
                            if (!controllerMap.containsKey(item) && needCreatedAfterActive(item)) {
                                AcbAdPlacementConfig config = getAcbAdPlacementConfig(item);
                                dispatchController(AcbApplicationHelper.getContext(), config);
                            }
                        }
                    }
                }
            } finally {
                // The trace section is closed in finally even if creation throws; the outer catch
                // then discards the exception.
                TraceCompat.endSection();
            }
        } catch (Exception e) {
            // No-op.
        }
    }

    public synchronized void deactivePlacement(String... placements) {
        if (placements != null && placements.length > 0) {
            for (String item : placements) {
                if (activePlacements.contains(item)) {
                    // Removing the name first makes dispatchController return null for it from now
                    // on. This method calls destroy(), and in this class the map entry is dropped
                    // only through removeController.
                    activePlacements.remove(item);
                    if (controllerMap.containsKey(item)) {
                        AcbAdPlacementController controller = controllerMap.get(item);
                        controller.destroy();
                    }
                }
            }
        }
    }

    public synchronized void cleanActivityAds(Activity activity) {
        Collection<AcbAdPlacementController> controllers = controllerMap.values();
        for (AcbAdPlacementController controller : controllers) {
            controller.cleanActivityAds(activity);
        }
    }

    /**
     * Reads preload.strategy with an empty default. "session" or "app", compared
     * case-insensitively, mean the controller is created on activation; any other value, including
     * a missing one, waits for the first dispatch.
     */
    private boolean needCreatedAfterActive(String placement) {
        String preloadStrategy = AdConfig.optString("", configPath, placement, "preload", "strategy");
        return "session".equalsIgnoreCase(preloadStrategy) || "app".equalsIgnoreCase(preloadStrategy);
    }

    /**
     * Config lookup is cache-first. A config that fails to parse (null) is not cached, so the next
     * call tries parsing again.
     */
    private synchronized AcbAdPlacementConfig getAcbAdPlacementConfig(String placement) {
        if (placement == null) {
            return null;
        }
        if (configMap.get(placement) != null) {
            return configMap.get(placement);
        }
        Map<String, Object> cfg = AdConfig.getMap(configPath, placement);
        AcbAdPlacementConfig config = AcbAdPlacementConfig.createPlacementConfig(adType, placement, cfg);
        if (config != null) {
            configMap.put(placement, config);
        }
        return config;
    }

    public synchronized void refreshPlacementConfig() {
        // Putting an existing key during iteration leaves the map's structure unchanged, and
        // dropped placements are removed through the iterator, so the loop can rewrite the map as
        // it walks it.
        Iterator<Map.Entry<String, AcbAdPlacementConfig>> it = configMap.entrySet().iterator();
        while (it.hasNext()) {
            String placement = it.next().getKey();
            Map<String, Object> cfg = AdConfig.getMap(configPath, placement);
            AcbAdPlacementConfig config = AcbAdPlacementConfig.createPlacementConfig(adType, placement, cfg);
            if (config != null) {
                configMap.put(placement, config);
            } else {
                it.remove();
            }
        }
        // Controllers are updated only after the whole cache has been rebuilt.
        refreshControllerMapWithADConfig();
    }

    /**
     * Not synchronized itself, but both helpers it calls are synchronized on the dispatcher.
     */
    public AcbAdPlacementController dispatchController(Context context, String placement) {
        AcbAdPlacementConfig config = getAcbAdPlacementConfig(placement);
        return dispatchController(context, config);
    }
}
