// Plain stand-in for Adcaffe's ad SDK: the answer to requestBid, posted on the main thread.
package com.ad.adcaffe.adview;

public interface BidRequestListener {
    /** The network bid; the argument is the ad that asked, now holding the bid. */
    void onResponse(AdCaffeAd ad);

    void onFail(Exception e);
}
