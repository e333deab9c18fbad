// Stand-in for the Adcaffe SDK's com.ad.adcaffe.Model.StrategyWaterfall: one group of a concise waterfall (Gson).
package com.ad.adcaffe.Model;

import java.util.ArrayList;
import java.util.List;

public class StrategyWaterfall {
    private List<Object> vendorIds = new ArrayList<>();

    public List<Object> getVendorIds() {
        return vendorIds;
    }
}
