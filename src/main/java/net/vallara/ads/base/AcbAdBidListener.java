/*
 * AcbAdAdapter hands over the outcome of a bid through this callback, either as a price or as an
 * error.
 */
package net.vallara.ads.base;

import net.vallara.ads.common.utils.AcbError;

/**
 * Result of one AcbAdAdapter.bid(); exactly one method is called, on the controller thread.
 */
public interface AcbAdBidListener {
    void onBidSucceeded(double price);

    void onBidFailed(AcbError error);
}
