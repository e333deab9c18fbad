// Stand-in for the Adcaffe SDK's com.ad.adcaffe.Model.Ad: one served ad (Gson).
package com.ad.adcaffe.Model;

public class Ad {
    /** 1 when the creative is HTML markup (adm) shown in a WebView. */
    public int isadm;
    public int admtype;
    private String adm;
    private double price;

    public Ad() {
    }

    /** An ad as the ad server sends it with a strategy. */
    public Ad(int isadm, int admtype, String adm, double price) {
        this.isadm = isadm;
        this.admtype = admtype;
        this.adm = adm;
        this.price = price;
    }

    public String getAdm() {
        return adm;
    }

    public double getPrice() {
        return price;
    }
}
