/*
 * Holds one placement's strategy as plain fields, written by toJson and rebuilt by fromJson with
 * the same keys. There are two separate bidding answers. isServerBidding returns a flag that only
 * setServerBidding and setNoneServerBidding change, while isStrategyServerBidding derives its
 * answer from the concise waterfall each time it is called. isInfoEnough checks that the id, the
 * strategy timestamp and the detailed waterfall are all present.
 */
package net.vallara.ads.loadcontroller.adserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A placement's ad-server strategy: its id and timestamp, the concise waterfall (groups of vendor
 * ids), the detailed waterfall (groups of full vendor configs, the placement-config shape) with its
 * timestamp, and whether the ad server bids for the placement. Stored as JSON across runs.
 */
class AdServerStrategyInfo {
    private int strategyId;
    private long strategyts;
    private JSONArray conciseWaterfall;
    private long detailedWaterfallts;
    private JSONArray detailedWaterfall;
    /**
     * The constructor does not set this flag, so a new strategy starts as false; fromJson restores
     * it separately.
     */
    private boolean serverBidding;

    /** bid, the id of the request that brought the strategy, is not kept: nothing reads it. */
    AdServerStrategyInfo(int strategyId, long strategyts, JSONArray conciseWaterfall, long detailedWaterfallts,
                         JSONArray detailedWaterfall, String bid) {
        this.strategyId = strategyId;
        this.strategyts = strategyts;
        this.conciseWaterfall = conciseWaterfall;
        this.detailedWaterfallts = detailedWaterfallts;
        this.detailedWaterfall = detailedWaterfall;
    }

    int getStrategyId() {
        return strategyId;
    }

    void setStrategyId(int strategyId) {
        this.strategyId = strategyId;
    }

    long getStrategyts() {
        return strategyts;
    }

    long getDetailedWaterfallts() {
        return detailedWaterfallts;
    }

    void setDetailedWaterfallts(long detailedWaterfallts) {
        this.detailedWaterfallts = detailedWaterfallts;
    }

    void setConciseWaterfall(JSONArray conciseWaterfall) {
        this.conciseWaterfall = conciseWaterfall;
    }

    JSONArray getDetailedWaterfall() {
        return detailedWaterfall;
    }

    void setDetailedWaterfall(JSONArray detailedWaterfall) {
        this.detailedWaterfall = detailedWaterfall;
    }

    void setServerBidding() {
        serverBidding = true;
    }

    void setNoneServerBidding() {
        serverBidding = false;
    }

    /**
     * The current mode: the ad server bids for the placement (set for this strategy's requests).
     */
    boolean isServerBidding() {
        return serverBidding;
    }

    /**
     * The strategy itself is server bidding: its concise waterfall names no vendor.
     */
    boolean isStrategyServerBidding() {
        // A null or empty concise waterfall, or one whose groups all lack vendor ids, counts as
        // server bidding. For example, [{vendorIds:[]},{}] gives true, but a single group with one
        // id gives false.
        if (conciseWaterfall != null) {
            for (int i = 0; i < conciseWaterfall.length(); i++) {
                // Entries that are not objects become null and are skipped instead of throwing.
                JSONObject group = conciseWaterfall.optJSONObject(i);
                JSONArray vendorIds = group != null ? group.optJSONArray("vendorIds") : null;
                if (vendorIds != null && vendorIds.length() > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Complete enough to replace the stored strategy: an id, a timestamp and a non-empty detailed
     * waterfall.
     */
    boolean isInfoEnough() {
        // All four checks must pass. A strategy with an id and a timestamp but an empty detailed
        // waterfall returns false.
        return strategyId != 0 && strategyts != 0 && detailedWaterfall != null && detailedWaterfall.length() > 0;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("strategyId", strategyId);
        json.put("strategyts", strategyts);
        // putOpt leaves out null arrays, so fromJson's optJSONArray reads them back as null.
        json.putOpt("conciseWaterfall", conciseWaterfall);
        json.put("detailedWaterfallts", detailedWaterfallts);
        json.putOpt("detailedWaterfall", detailedWaterfall);
        json.put("serverBidding", serverBidding);
        return json;
    }

    static AdServerStrategyInfo fromJson(JSONObject json) {
        // Missing keys come back as 0, null or false through the opt getters, so a partial record
        // still loads, and isInfoEnough then rejects it when the id or strategyts is 0.
        AdServerStrategyInfo info = new AdServerStrategyInfo(json.optInt("strategyId"), json.optLong("strategyts"),
                json.optJSONArray("conciseWaterfall"), json.optLong("detailedWaterfallts"),
                json.optJSONArray("detailedWaterfall"), null);
        // Assigned directly because the constructor does not take the bidding flag.
        info.serverBidding = json.optBoolean("serverBidding");
        return info;
    }
}
