// Stand-in for the Adcaffe SDK's com.ad.adcaffe.Model.AdServerStrategyResponse: the strategy answer (Gson).
package com.ad.adcaffe.Model;

public class AdServerStrategyResponse {
    private StrategyBean strategy;
    private AdResponse adResp;
    private long waterfall_ts;
    private int refresh_config;

    public AdServerStrategyResponse() {
    }

    /** As the ad server answers: adResp may be null. */
    public AdServerStrategyResponse(StrategyBean strategy, long waterfall_ts, int refresh_config, AdResponse adResp) {
        this.strategy = strategy;
        this.waterfall_ts = waterfall_ts;
        this.refresh_config = refresh_config;
        this.adResp = adResp;
    }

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

        public StrategyBean() {
        }

        public StrategyBean(int flag, int strategy_id, long strategy_ts, String waterfall) {
            this.flag = flag;
            this.strategy_id = strategy_id;
            this.strategy_ts = strategy_ts;
            this.waterfall = waterfall;
        }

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
