/*
 * Holds the values of one strategy request in final fields that the constructor sets once; because
 * the fields are package-private, only classes of net.vallara.ads.adserver can read them.
 */
package net.vallara.ads.adserver;

import android.content.Context;

import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

/**
 * What one strategy request says: the stored strategy (0 when none), the device's test bucket, the
 * install attribution and the placement asked for.
 */
public class AdServerRequestParams {
    final long detailedWaterfallTs;
    final int strategyId;
    final long strategyTs;
    final int testPercentage;
    final String media;
    final String channel;
    final String store;
    final String campaignId;
    final String adSetId;
    /**
     * The constructor stores the caller's own placement object here, with no copy made.
     */
    final AcbAdPlacementConfig placementConfig;

    /**
     * Each argument goes into its field unchanged; no argument is checked, so strings and
     * placementConfig may be null.
     */
    public AdServerRequestParams(Context context, long detailedWaterfallTs, int strategyId, long strategyTs, int testPercentage,
                                 String media, String channel, String store, String campaignId, String adSetId,
                                 AcbAdPlacementConfig placementConfig) {
        this.detailedWaterfallTs = detailedWaterfallTs;
        this.strategyId = strategyId;
        this.strategyTs = strategyTs;
        this.testPercentage = testPercentage;
        this.media = media;
        this.channel = channel;
        this.store = store;
        this.campaignId = campaignId;
        this.adSetId = adSetId;
        this.placementConfig = placementConfig;
    }
}
