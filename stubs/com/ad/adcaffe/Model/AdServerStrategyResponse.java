// Stand-in for the Adcaffe SDK's com.ad.adcaffe.Model.AdServerStrategyResponse: the strategy answer (Gson).
package com.ad.adcaffe.Model;

public class AdServerStrategyResponse {
    private StrategyBean strategy;
    private AdResponse adResp;
    private long waterfall_ts;
    private int refresh_config;

    public StrategyBean getStrategy() {
        return strategy;
    }

    /** The ad returned with the strategy, or null. */
    public AdResponse getAdResp() {
        return adResp;
    }

    public long getWaterfall_ts() {
        return waterfall_ts;
    }

    public int getRefresh_config() {
        return refresh_config;
    }

    public static class StrategyBean {
        /** 0: use the returned ad, 1: keep the cached strategy, 2: new strategy. */
        private int flag;
        private int strategy_id;
        private long strategy_ts;
        /** The concise waterfall: a JSON array held as a string. */
        private String waterfall;

        public int getFlag() {
            return flag;
        }

        public int getStrategy_id() {
            return strategy_id;
        }

        public long getStrategy_ts() {
            return strategy_ts;
        }

        public String getWaterfall() {
            return waterfall;
        }
    }
}
