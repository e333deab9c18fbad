/*
 * Runs one vendor's ad load as a task. It can take an existing adapter and copy its config,
 * context, waterfall id and strategy id. It can also start from a config and create the adapter
 * lazily in doOnStart. The completion listener stores the loaded ads and reports success, or
 * reports failure whenever an error is passed. An exception thrown by loadAd also fails the task.
 * onStart adds the same optional debug delay as the bid executor. cancel cancels and drops the
 * adapter and any pending failure timer, so a later start begins with a fresh adapter.
 */
package net.vallara.ads.loadcontroller.strategy;

import android.content.Context;
import android.os.Handler;

import androidx.core.os.TraceCompat;

import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.Task.AcbTaskOperationStatus;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class SingleVendorLoadExecutor extends AcbTaskExecutor {
    private final AcbVendorConfig vendorConfig;

    /**
     * Assigned only on error-free completion, so it stays null after a failure. It can also be
     * null or empty if the adapter reports no ads together with no error.
     */
    protected List<AcbAd> loadedAds;

    private Context context;
    private AcbAdAdapter adAdapter;
    private AcbTaskTimer timer;
    private String waterfallId;
    private int strategyId;

    private static int loadStretchInMs = -1;

    /**
     * The adapter must be non-null, since its getters are called here; doOnStart will then reuse
     * it instead of creating one.
     */
    public SingleVendorLoadExecutor(AcbAdAdapter adapter) {
        this.adAdapter = adapter;
        this.vendorConfig = adapter.getVendorConfig();
        this.context = adapter.getContext();
        this.waterfallId = adapter.getWaterfallId();
        this.strategyId = adapter.getStrategyId();
    }

    public SingleVendorLoadExecutor(Context context, AcbVendorConfig vendorConfig, String waterfallId, int strategyId) {
        this.vendorConfig = vendorConfig;
        this.context = context;
        this.waterfallId = waterfallId;
        this.strategyId = strategyId;
    }

    public List<AcbAd> getLoadedAds() {
        return loadedAds;
    }

    @Override
    protected void onStart() {
        AcbLog.logGEAd("[SingleLoadTask:onStart]  " + vendorConfig.toShortString());
        if (AcbLog.isDebugging() && SingleVendorLoadExecutor.loadStretchInMs > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getStatus() != AcbTaskOperationStatus.CANCELED) {
                        doOnStart();
                    }
                }
            }, SingleVendorLoadExecutor.loadStretchInMs);
        } else {
            doOnStart();
        }
    }

    public AcbAdAdapter getAdAdapter() {
        return this.adAdapter;
    }

    protected void setAdAdapter(AcbAdAdapter adAdapter) {
        this.adAdapter = adAdapter;
    }

    protected void doOnStart() {
        // An adapter supplied by the first constructor or by setAdAdapter is reused; only a
        // missing one is created from the config.
        if (adAdapter == null) {
            adAdapter = AcbAdAdapter.createAdapter(context, vendorConfig);
        }

        if (adAdapter != null) {
            // The ids are set again even on a supplied adapter; with the first constructor these
            // are the values read from that same adapter.
            adAdapter.setWaterfallId(waterfallId);
            adAdapter.setStrategyId(strategyId);
            adAdapter.setAdsOnCompletion(new AcbAdAdapter.AcbAdOnCompletionListener() {
                @Override
                public void adOnCompletion(AcbAdAdapter adapter, List<AcbAd> ads, AcbError error) {
                    // The log line depends on whether ads arrived, but the outcome depends only on
                    // error. Ads with an error still fail, and no ads with no error still succeed.
                    if (ads != null && ads.size() > 0) {
                        AcbLog.logGEAd("[SingleLoadTask:onStop]  " + vendorConfig.toShortString() + ") loaded " + ads.size() + " ads");
                    } else {
                        AcbLog.logGEAd("[SingleLoadTask:onStop]  " + vendorConfig.toShortString() + ", failed:  " + error);
                    }
                    if (error != null) {
                        onFailed(error);
                    } else {
                        loadedAds = ads;
                        onSuccess();
                    }
                }
            });

            // endSection runs in finally so the trace begin and end stay paired even if loadAd
            // throws. A thrown exception fails the task, as one thrown by the adapter's onLoad
            // fails its load.
            TraceCompat.beginSection("Trace#2" + getClass().getSimpleName());
            try {
                adAdapter.loadAd();
            } catch (Exception e) {
                // Any exception from loadAd becomes a task failure with code 9 whose message
                // includes the exception text.
                onFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + e));
            } finally {
                TraceCompat.endSection();
            }
        } else {
            // This mirrors the bid executor: a single timer reports failure asynchronously with
            // code 11 after logging the analytics event.
            if (timer == null) {
                timer = new AcbTaskTimer();
                timer.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        Map map = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
                        map.put("reason","create_adapter_failed");
                        AcbAdsAnalyticsUtils.logEvent("adapter_failed",map,vendorConfig.getCountPerLoad());
                        AcbError error = AcbAdError.createError(11);
                        AcbLog.logGEAd("[SingleLoadTask:onStop]  " + vendorConfig.toShortString() + ", failed:  " + error);
                        onFailed(AcbAdError.createError(11));
                    }
                });
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // Unlike the bid executor, the adapter is always canceled and cleared here, so
        // getAdAdapter returns null after cancel.
        if (adAdapter != null) {
            adAdapter.cancel();
            adAdapter = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
