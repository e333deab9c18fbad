/*
 * Marks rewarded video adapters; adds nothing to AcbAdAdapter beyond passing context and vendor
 * config through.
 */
package net.vallara.ads.base;

import android.content.Context;

/**
 * Super class of the rewarded video ad adapters.
 */
public abstract class AcbRewardAdapter extends AcbAdAdapter {
    protected AcbRewardAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }
}
