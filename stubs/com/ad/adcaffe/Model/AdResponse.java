// Stand-in for the Adcaffe SDK's com.ad.adcaffe.Model.AdResponse: an ad answer (Gson).
package com.ad.adcaffe.Model;

import java.util.List;

public class AdResponse {
    private String id;
    private List<ResponseImp> imp;

    public AdResponse() {
    }

    public AdResponse(String id, List<ResponseImp> imp) {
        this.id = id;
        this.imp = imp;
    }

    public String getId() {
        return id;
    }

    public List<ResponseImp> getImp() {
        return imp;
    }
}
