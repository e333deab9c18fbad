// Stand-in for the Adcaffe SDK's com.ad.adcaffe.Model.AdRequest: the strategy request body (Gson).
package com.ad.adcaffe.Model;

public class AdRequest {
    /** Request id, also used as the waterfall id of the strategy answer. */
    public String bid;
    public String placement;
    public int adtype;
    public String pkg;
    public String os;
    public String osv;
    public int width;
    public int height;
    public int strategy_id;
    public long strategy_ts;
    public long waterfall_ts;
    public int test_percentage;
    public String media;
    public String channel;
    public String store;
    public String campaign_id;
    public String adset_id;
}
