// Plain stand-in for Adcaffe's ad SDK: its constants.
package com.ad.adcaffe.network;

public class Constant {
    public static final String LOG_TAG = "AdCaffe";
}
