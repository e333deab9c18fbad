// Plain stand-in for Adcaffe's ad SDK: any ad that bids.
package com.ad.adcaffe.adview;

public interface AdCaffeAd {
}
