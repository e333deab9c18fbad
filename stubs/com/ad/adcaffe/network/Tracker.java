// Plain stand-in for Adcaffe's ad SDK: the video tracker of a placement; what it tracks goes to the
// network (AdPoolNew.reports).
package com.ad.adcaffe.network;

import com.ad.adcaffe.Model.Ad;

public class Tracker {
    private final String placementId;

    public Tracker(String placementId) {
        this.placementId = placementId;
    }

    public void trackVideoReward(Ad ad) {
        AdPoolNew.getInstance().report("reward " + placementId);
    }

    public void trackVideoBreak(Ad ad) {
        AdPoolNew.getInstance().report("break " + placementId);
    }
}
