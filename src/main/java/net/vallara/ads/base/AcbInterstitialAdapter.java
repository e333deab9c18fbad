/*
 * Gives interstitial adapters their own type; it adds nothing to AcbAdAdapter beyond passing the
 * context and vendor config up.
 */
package net.vallara.ads.base;

import android.content.Context;

/**
 * Super class of the interstitial ad adapters.
 */
public abstract class AcbInterstitialAdapter extends AcbAdAdapter {
    protected AcbInterstitialAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }
}
