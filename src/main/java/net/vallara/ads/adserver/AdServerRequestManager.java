/*
 * Turns a placement's config and strategy parameters into an ad-server request, maps placement
 * types to request ad-type codes, and passes served ads on to the SDK's pool.
 */
package net.vallara.ads.adserver;

import android.content.Context;
import android.os.Build;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.Model.AdRequest;
import com.ad.adcaffe.network.AdPoolNew;

import java.util.UUID;

import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdType;

/**
 * Builds the ad-server strategy request and hands on the ads the server returns with a strategy.
 */
public class AdServerRequestManager {
    /**
     * A new request with a fresh bid id for the params' placement (its tagid is the server's
     * placement).
     */
    public static AdRequest getAdServerRequest(Context context, AdServerRequestParams params) {
        AcbAdPlacementConfig.AcbVendorCommonConfig common = params.placementConfig.getVendorCommonConfig();
        AdRequest request = new AdRequest();
        // A fresh random id on every call, so each request, retries included, is distinct.
        request.bid = UUID.randomUUID().toString();
        request.placement = params.placementConfig.getTagid();
        // An unknown placement type falls back to the native code.
        request.adtype = getAdType(common.getPlacementType());
        request.pkg = context.getPackageName();
        request.os = "android";
        request.osv = Build.VERSION.RELEASE;
        // Width and height are set only when the config has a size; otherwise they keep the
        // request's defaults.
        AcbVendorConfig.AdSize size = common.getAdSize();
        if (size != null) {
            request.width = size.getWidth();
            request.height = size.getHeight();
        }
        // Strategy fields are copied unchanged from the params.
        request.strategy_id = params.strategyId;
        request.strategy_ts = params.strategyTs;
        request.waterfall_ts = params.detailedWaterfallTs;
        request.test_percentage = params.testPercentage;
        request.media = params.media;
        request.channel = params.channel;
        request.store = params.store;
        request.campaign_id = params.campaignId;
        request.adset_id = params.adSetId;
        return request;
    }

    /**
     * Hands an ad returned with a strategy response, under its vendor placement id, to
     * the Adcaffe SDK, which answers the Adcaffe adapter's bid for that placement with it.
     */
    public static synchronized void receiveAd(String placementId, Ad ad, String responseId) {
        // Stored under the vendor placement id so that a later request for that placement can be
        // answered with it; synchronized so concurrent responses store one at a time.
        AdPoolNew.getInstance().putServedAd(placementId, ad);
    }

    /**
     * The Adcaffe ad type (AdServerConstant.AD_TYPE_*) of a placement type (AcbAdType.getPlcType()).
     */
    public static int getAdType(String placementType) {
        // equals is called on the known type, so a null placementType falls through every branch
        // and maps to native.
        if (AcbAdType.INTERSTITIAL.getPlcType().equals(placementType)) {
            return AdServerConstant.AD_TYPE_INTERSTITIAL;
        } else if (AcbAdType.REWARDED_VIDEO.getPlcType().equals(placementType)) {
            return AdServerConstant.AD_TYPE_REWARDED_VIDEO;
        } else if (AcbAdType.SPLASH.getPlcType().equals(placementType)) {
            return AdServerConstant.AD_TYPE_SPLASH;
        } else if (AcbAdType.EXPRESS.getPlcType().equals(placementType)) {
            // Express placements are sent as banners.
            return AdServerConstant.AD_TYPE_BANNER;
        }
        // Native and every unrecognised type end up here.
        return AdServerConstant.AD_TYPE_NATIVE;
    }
}
