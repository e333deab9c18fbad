/*
 * Test native adapter driven by static per-id tables: FILL decides how many ads a load returns,
 * BID decides the bid outcome, and LOG records bids, loads and cancels in call order for
 * assertions. The tables are concurrent collections, so the adapter can write from whatever thread
 * it runs on while a test reads them. reset() must be called between tests, since the tables are
 * static.
 */
package net.vallara.ads.adadapter.ScriptedNativeAdapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.fake.AcbFakeNativeAd;

/**
 * Test vendor "SCRIPTEDNATIVE", scripted per placement id: FILL = ads per load (0: no fill, absent:
 * never answers), BID = bid price (absent: the bid fails). Ads are titled "id#n", so two loads of
 * one id give the same creatives. LOG records "bid id", "load id" and "cancel id" in call order.
 */
public class ScriptedNativeAdapter extends AcbAdAdapter {
    public static final Map<String, Integer> FILL = new ConcurrentHashMap<>();
    public static final Map<String, Double> BID = new ConcurrentHashMap<>();
    public static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());

    public static void reset() {
        FILL.clear();
        BID.clear();
        LOG.clear();
    }

    public ScriptedNativeAdapter(Context context, AcbVendorConfig config) {
        super(context, config);
    }

    /**
     * Only the first configured placement id is used as the key into FILL and BID and in LOG
     * entries.
     */
    private String id() {
        return vendorConfig.getPlamentId()[0];
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    @Override
    protected void bidInternal() {
        // Logged before the price lookup, so failing bids appear in LOG too.
        LOG.add("bid " + id());
        Double price = BID.get(id());
        if (price == null) {
            // No BID entry for the id fails the bid with error code 90.
            notifyBidFailed(AcbAdError.createError(90));
        } else {
            notifyBidSuccessed(price);
        }
    }

    @Override
    public void onLoad() {
        // Logged before the FILL lookup, so loads that never answer are still recorded.
        LOG.add("load " + id());
        Integer n = FILL.get(id());
        if (n == null) {
            // Returns without finishing or failing, leaving the load pending.
            return;
        }
        if (n == 0) {
            adsLoadFailed(AcbAdError.create3rdSDKError("Scripted", "no fill"));
            return;
        }
        List<AcbAd> ads = new ArrayList<>();
        // For FILL "a" = 2 the titles are "a#0" and "a#1"; a negative count skips the loop and
        // finishes with an empty list.
        for (int i = 0; i < n; i++) {
            final String title = id() + "#" + i;
            ads.add(new AcbFakeNativeAd(vendorConfig) {
                @Override
                public String getTitle() {
                    return title;
                }
            });
        }
        adsLoadFinished(ads);
    }

    @Override
    public void cancel() {
        // Checked before super.cancel so repeated cancels log only once.
        if (!isCanceled()) {
            LOG.add("cancel " + id());
        }
        super.cancel();
    }
}
