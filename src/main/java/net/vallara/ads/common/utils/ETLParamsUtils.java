/*
 * Collects a request's placement name, waterfall id, strategy and vendor attempts into an ETLModel
 * and writes it to the debug log.
 */
package net.vallara.ads.common.utils;

import java.util.List;

import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

/**
 * Builds the ETL record of a splash request and writes it to the SDK log.
 */
public class ETLParamsUtils {
    private static final String TAG = "ETLParamsUtils";

    /**
     * @param vendors the attempts made so far; may be null when the request ended before the first
     *                attempt (e.g. the overall timer fired first)
     */
    public static void logRequest(AcbAdPlacementConfig placementConfig, String bid, List<ETLModel.Vendor> vendors, int strategyId) {
        ETLModel model = new ETLModel();
        // A null config gives an empty placement name instead of failing.
        model.placementName = placementConfig == null ? "" : placementConfig.getPlacementName();
        model.bid = bid;
        model.strategyId = strategyId;
        model.time = System.currentTimeMillis();
        if (vendors != null) {
            // Copies the element references, so later changes to the caller's list do not change
            // this record; a null list leaves it empty.
            model.vendors.addAll(vendors);
        }
        AcbLog.d(TAG, "splash request " + model);
    }
}
