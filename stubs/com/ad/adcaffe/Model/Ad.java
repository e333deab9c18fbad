// Stand-in for the Adcaffe SDK's com.ad.adcaffe.Model.Ad: one served ad (Gson).
package com.ad.adcaffe.Model;

public class Ad {
    /** 1 when the creative is HTML markup (adm) shown in a WebView. */
    public int isadm;
    public int admtype;
    private String adm;
    private double price;

    public String getAdm() {
        return adm;
    }

    public double getPrice() {
        return price;
    }
}
