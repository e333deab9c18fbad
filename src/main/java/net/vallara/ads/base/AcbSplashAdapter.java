package net.vallara.ads.base;

import android.content.Context;

/**
 * Super class of all splash ad adapters.
 */
public abstract class AcbSplashAdapter extends AcbAdAdapter {
    /**
     * Subclasses pass the context and vendor config unchanged to the base adapter.
     */
    protected AcbSplashAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);
    }
}
