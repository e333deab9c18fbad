// Plain stand-in for Adcaffe's ad SDK: the network's ad pool. A bid for a placement id is answered
// with the ad the ad server sold for it (handed over by the app through putServedAd), else with an
// ad priced from the id's digits (their number / 10; "acf_25" bids 2.5); an id without digits gets
// no bid. Answers are posted on the main thread. The pool has an item for an id it would bid for;
// an id last bid for as a native ad holds a native item, any other a banner. What the network is
// told (loss notices, video reward and break tracking) is kept in order in `reports`.
package com.ad.adcaffe.network;

import static standin.PlainAd.MAIN;

import android.content.Context;
import android.content.Intent;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.AdCaffeAd;
import com.ad.adcaffe.adview.BidRequestListener;
import com.ad.adcaffe.adview.customtabs.WebviewActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdPoolNew {
    public static final String KIND_BANNER = "banner", KIND_NATIVE = "native", KIND_VIDEO = "video", KIND_SPLASH = "splash";
    public static final String LANDING_URL = "https://adcaffe.example/landing/";
    private static final AdPoolNew INSTANCE = new AdPoolNew();
    private final Map<String, Ad> served = new HashMap<>();
    private final Set<String> nativeIds = new HashSet<>();
    /** "loss <id>", "reward <id>", "break <id>", in the order the network got them. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public static AdPoolNew getInstance() {
        return INSTANCE;
    }

    /** An ad the ad server sold for a placement id; bids for that id answer with it from now on. */
    public synchronized void putServedAd(String placementId, Ad ad) {
        served.put(placementId, ad);
    }

    public synchronized boolean isBannerHaveItem(String placementId) {
        return item(placementId, KIND_BANNER) != null && !nativeIds.contains(placementId);
    }

    public synchronized boolean isNativeHaveItem(String placementId) {
        return item(placementId, KIND_NATIVE) != null;
    }

    private Ad item(String placementId, String kind) {
        Ad ad = placementId == null ? null : served.get(placementId);
        if (ad != null || placementId == null) {
            return ad;
        }
        long number = -1;
        for (char c : placementId.toCharArray()) {
            if (c >= '0' && c <= '9') {
                number = (Math.max(number, 0) * 10 + c - '0') % 100000;
            }
        }
        boolean video = KIND_VIDEO.equals(kind);
        return number < 0 ? null : new Ad(video ? 1 : 0, video ? 1 : 0, video ? "<p>Adcaffe video " + placementId + "</p>" : null, number / 10.0);
    }

    /** The ad the network bids for the id as the given kind, or null (no bid). */
    public synchronized Ad bid(String placementId, String kind) {
        Ad ad = item(placementId, kind);
        if (ad != null && KIND_NATIVE.equals(kind)) {
            nativeIds.add(placementId);
        } else if (ad != null) {
            nativeIds.remove(placementId);
        }
        return ad;
    }

    /** Posts the answer to a bid: onResponse(bidder) when the network bid, else onFail. */
    public static void answer(final AdCaffeAd bidder, final Ad ad, final String placementId, final BidRequestListener listener) {
        post(() -> {
            if (ad != null) {
                listener.onResponse(bidder);
            } else {
                listener.onFail(new Exception("Adcaffe: no bid for placement " + placementId));
            }
        });
    }

    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long millis) {
        MAIN.postDelayed(runnable, millis);
    }

    public static void cancel(Runnable runnable) {
        MAIN.removeCallbacks(runnable);
    }

    public void report(String what) {
        reports.add(what);
    }

    /** The preload's answer for an ad that won its bid: null when it can be shown, else why not. */
    public static Exception preloadError(Context context, Ad ad) {
        if (!AdCaffeManager.getInstance(context).isInitialized()) {
            return new Exception("Adcaffe SDK not initialized");
        }
        return ad == null ? new Exception("Adcaffe: preload without a bid") : null;
    }

    /** A click opens the ad's landing page in the SDK's browser screen. */
    public static void openLanding(Context context, String placementId) {
        Intent intent = new Intent(context, WebviewActivity.class).putExtra(WebviewActivity.EXTRA_URL, LANDING_URL + placementId);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
