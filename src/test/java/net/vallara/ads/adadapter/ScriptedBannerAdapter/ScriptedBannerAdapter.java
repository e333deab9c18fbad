/*
 * Test banner adapter that completes every load at once with one express ad. Each call to
 * internalGetExpressView builds a new plain view whose clicks report an express-ad click, and
 * posts the display report to the main looper so it arrives after the view has been returned to
 * its caller.
 */
package net.vallara.ads.adadapter.ScriptedBannerAdapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collections;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbVendorConfig;

/** Test vendor "SCRIPTEDBANNER": always fills; the ad is a plain view that reports its display and clicks. */
public class ScriptedBannerAdapter extends AcbAdAdapter {
    public ScriptedBannerAdapter(Context context, AcbVendorConfig config) {
        super(context, config);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 1);
    }

    @Override
    public void onLoad() {
        // Finishes synchronously inside onLoad with exactly one ad, so a load never fails or times
        // out.
        adsLoadFinished(Collections.singletonList(new AcbExpressAd(vendorConfig) {
            @Override
            public View internalGetExpressView(Context context) {
                View view = new View(context);
                view.setOnClickListener(v -> onExpressAdClicked());
                // Posted rather than called directly, so "displayed" follows the view being handed
                // back and comes once per view built.
                new Handler(Looper.getMainLooper()).post(this::onAdDisplayed);
                return view;
            }
        }));
    }
}
