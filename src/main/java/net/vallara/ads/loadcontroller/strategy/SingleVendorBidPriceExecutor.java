/*
 * Runs one vendor's real-time bid as a task. onStart calls doOnStart, either at once or after a
 * debug delay. doOnStart creates an adapter for the vendor config and asks it to bid. The bid
 * listener marks the bid finished, stores the price (or -1 on failure) on the vendor config, and
 * reports success or failure to the task base. If no adapter can be created, a timer logs an
 * analytics event and reports the failure asynchronously. cancel stops the adapter only while its
 * bid is still open, and drops any pending timer.
 */
package net.vallara.ads.loadcontroller.strategy;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdBidListener;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.Task.AcbTaskExecutor;
import net.vallara.ads.common.Task.AcbTaskOperationStatus;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

public class SingleVendorBidPriceExecutor extends AcbTaskExecutor {
    private final AcbVendorConfig vendorConfig;

    private Context context;
    private AcbAdAdapter adAdapter;

    /**
     * Set by either bid callback; cancel reads it so an adapter whose bid already ended is not
     * canceled again.
     */
    private boolean bidFinished;
    /**
     * Holds the price from a successful bid; a failed bid leaves it at its default of 0.0.
     */
    private double bidPrice;
    /**
     * Created only when adapter creation fails; it stays non-null while that failure report is
     * pending.
     */
    private AcbTaskTimer timer;
    private String waterfallId;

    private int strategyId;

    /**
     * Static, so one value applies to every instance of this executor.
     */
    private static int loadStretchInMs = -1;

    public SingleVendorBidPriceExecutor(Context context, AcbVendorConfig vendorConfig, String waterfallId, int strategyId) {
        this.vendorConfig = vendorConfig;
        this.context = context;
        this.waterfallId = waterfallId;
        this.strategyId = strategyId;
    }

    @Override
    protected void onStart() {
        AcbLog.logGEAd("[SingleBidTask:onStart]  " + vendorConfig.toShortString());
        // The delay applies only when debug logging is on and the stretch is positive. The delayed
        // run uses the Handler of the calling thread's Looper and skips the start if the task was
        // canceled meanwhile.
        if (AcbLog.isDebugging() && SingleVendorBidPriceExecutor.loadStretchInMs > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getStatus() != AcbTaskOperationStatus.CANCELED) {
                        doOnStart();
                    }
                }
            }, SingleVendorBidPriceExecutor.loadStretchInMs);
        } else {
            doOnStart();
        }
    }

    public AcbAdAdapter getAdAdapter() {
        return this.adAdapter;
    }

    protected void doOnStart() {
        // createAdapter may return null for a config it cannot serve; that case goes to the timer
        // branch below.
        adAdapter = AcbAdAdapter.createAdapter(context, vendorConfig);
        if (adAdapter != null) {
            adAdapter.setWaterfallId(waterfallId);
            adAdapter.setStrategyId(strategyId);
            adAdapter.setBidListener(new AcbAdBidListener() {
                @Override
                public void onBidSucceeded(double price) {
                    bidFinished = true;
                    bidPrice = price;
                    // The price is narrowed to float on the shared config, so a bid of 1.25 is
                    // stored as 1.25f; -1 is written instead on failure.
                    vendorConfig.setRealtimeBiddingPrice((float) bidPrice);
                    AcbLog.logGEAd("[SingleBidTask:onStop]  " + vendorConfig.toShortString() + ", bidPrice = " + bidPrice);
                    onSuccess();
                }

                @Override
                public void onBidFailed(AcbError error) {
                    bidFinished = true;
                    vendorConfig.setRealtimeBiddingPrice(-1f);
                    AcbLog.logGEAd("[SingleBidTask:onStop]  " + vendorConfig.toShortString() + ", failed:  " + error);
                    onFailed(error);
                }
            });

            // The listener is attached before bid() so that a result delivered during the call
            // still reaches it.
            adAdapter.bid();
        } else {
            // The null check keeps a repeated doOnStart from scheduling a second failure report
            // while one is still pending.
            if (timer == null) {
                timer = new AcbTaskTimer();
                timer.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        vendorConfig.setRealtimeBiddingPrice(-1F);
                        Map map = AcbAdsAnalyticsUtils.buildVendorEventInfo(vendorConfig);
                        map.put("reason","create_adapter_failed");
                        AcbAdsAnalyticsUtils.logEvent("adapter_failed",map,vendorConfig.getCountPerLoad());
                        // Code 11 is the same error the load executor reports when adapter
                        // creation fails.
                        AcbError error = AcbAdError.createError(11);
                        AcbLog.logGEAd("[SingleBidTask:onStop]  " + vendorConfig.toShortString() + ", failed:  " + error);
                        onFailed(error);
                    }
                });
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        // The adapter reference is kept after cancel, so getAdAdapter still returns it.
        if (!bidFinished && adAdapter != null) {
            adAdapter.cancel();
        }
        // Clearing the field lets a later doOnStart schedule a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
