// Stand-in for the Adcaffe SDK's com.ad.adcaffe.Model.ResponseImp: one impression of an ad answer (Gson).
package com.ad.adcaffe.Model;

import java.util.List;

public class ResponseImp {
    private String placementid;
    private List<Ad> ads;

    public ResponseImp() {
    }

    public ResponseImp(String placementid, List<Ad> ads) {
        this.placementid = placementid;
        this.ads = ads;
    }

    public String getPlacementid() {
        return placementid;
    }

    public List<Ad> getAds() {
        return ads;
    }
}
