// Stand-in for the Adcaffe SDK's com.ad.adcaffe.Model.AdResponse: an ad answer (Gson).
package com.ad.adcaffe.Model;

import java.util.List;

public class AdResponse {
    private String id;
    private List<ResponseImp> imp;

    public String getId() {
        return id;
    }

    public List<ResponseImp> getImp() {
        return imp;
    }
}
