/*
 * Drives one splash ad attempt from load or show to its outcome and reports it to one
 * AcbSplashAdListener. Both entry points store the listener, call the subclass hook and turn any
 * exception into a failure with code 9. The hooks and the vendor code report through the notify*
 * methods, which post to the main thread and keep the displayed, failed and dismissed flags there.
 * Those flags, plus the load start and result times, feed getETLVendor's record of the attempt.
 * The nested AdapterSplashAd wraps an adapter-loaded splash ad and forwards its events as its own.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.List;

import net.vallara.ads.base.LogEvent.AcbAdEventConstant;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.ETLModel;
import net.vallara.ads.splash.AcbSplashAdListener;

/**
 * Splash ad, in two models. Adapter model: a splash adapter loads the ad, then show(...) calls
 * onShow, and the subclass reports onAdDisplayed / onAdClicked / onAdClosed. Self-loading model
 * (SplashLoadStrategy): createAcbSplashAd, then loadAd(...) calls onLoad, which loads and shows in
 * one go and reports through the notify* methods. Both reach the AcbSplashAdListener on the main
 * thread: failure at most once and never after display, dismissal at most once.
 */
public class AcbSplashAd extends AcbAd {
    private static final String TAG = "AcbSplashAd";

    private AcbSplashAdListener listener;
    /**
     * Set only by loadAd, so an ad shown through show reports a duration of -1.
     */
    private long loadStartTime = -1;
    /**
     * The time of the first failure or display, whichever settled the attempt.
     */
    private long resultTime = -1;
    private boolean displayed;
    private boolean failed;
    private boolean dismissed;
    private int errorCode;
    /**
     * Off for an ad shown on behalf of another splash ad, which logs the events itself.
     */
    private boolean logEvents = true;

    protected AcbSplashAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    /**
     * A splash ad for SplashLoadStrategy: the vendor's self-loading ad
     * (net.vallara.ads.adadapter.XAd.XAd, e.g. GdtSplashAd) if there is one, else an ad that loads
     * through the vendor's splash adapter. null when the vendor has neither.
     */
    public static AcbSplashAd createAcbSplashAd(AcbVendorConfig vendorConfig) {
        // The self-loading class is built by reflection and must have a public constructor taking
        // AcbVendorConfig.
        if (vendorConfig == null) {
            return null;
        }
        String adClassName = vendorConfig.getSelfLoadingAdClassName();
        // A name with no format suffix maps to no class, so neither model is tried.
        if (adClassName == null) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(adClassName);
            return (AcbSplashAd) clazz.getConstructor(AcbVendorConfig.class).newInstance(vendorConfig);
        } catch (ClassNotFoundException e) {
            // No self-loading ad: use the adapter below.
        } catch (Throwable t) {
            // Any other failure (no such constructor, not an AcbSplashAd, or the constructor
            // threw) gives null without trying the adapter.
            AcbLog.e(TAG, "create " + adClassName + " failed: " + t);
            return null;
        }
        try {
            // The adapter class is only looked up here; AdapterSplashAd creates the adapter when
            // it loads.
            Class.forName(AcbVendorConfig.getAdapterClassName(vendorConfig.name()));
            return new AdapterSplashAd(vendorConfig);
        } catch (Throwable t) {
            return null;
        }
    }

    /** The splash's title and description; no splash in this version shows them, so they are not kept. */
    public void setAdTitle(String adTitle) {
    }

    public void setAdDesc(String adDesc) {
    }

    /**
     * Self-loading model: loads into container and shows there.
     */
    public void loadAd(Activity activity, ViewGroup container, AcbSplashAdListener listener) {
        // Set before onLoad, so callbacks the vendor makes during the call reach this listener.
        this.listener = listener;
        loadStartTime = System.currentTimeMillis();
        try {
            onLoad(activity, container);
        } catch (Throwable t) {
            notifyFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + t));
        }
    }

    /**
     * Adapter model: shows the loaded ad in container.
     */
    public void show(Activity activity, ViewGroup container, AcbSplashAdListener listener) {
        this.listener = listener;
        // A released ad fails with code -1, and onShow is not called.
        if (isReleased()) {
            notifyFailed(AcbAdError.createCustomMsgError(-1, "Ad already released"));
            return;
        }
        try {
            onShow(activity, container);
        } catch (Throwable t) {
            notifyFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + t));
        }
    }

    /**
     * Self-loading hook. An ad that is already loaded (adapter model) is simply shown.
     */
    public void onLoad(Activity activity, ViewGroup container) {
        // Matched and load finished are only logged; the outcome comes from onShow.
        notifyAdMatched();
        notifyAdLoadFinished();
        onShow(activity, container);
    }

    /**
     * Adapter-model hook. Self-loading ads show from onLoad and have nothing to show here.
     */
    public void onShow(Activity activity, ViewGroup container) {
        // Because show calls this hook, a self-loading ad passed to show fails with code 1.
        notifyFailed(AcbAdError.createCustomMsgError(1, getClass().getSimpleName() + " shows only through loadAd"));
    }

    protected void onAdDisplayed() {
        notifyAdDisplayed(this);
    }

    protected void onAdClicked() {
        notifyAdClicked(this);
    }

    protected void onAdClosed() {
        notifyAdDissmissed(this);
    }

    /**
     * The vendor has an ad for the request (not shown yet).
     */
    protected void notifyAdMatched() {
        AcbLog.d(TAG, config.toShortString() + " matched");
    }

    /**
     * The vendor finished loading (the splash is presented).
     */
    protected void notifyAdLoadFinished() {
        AcbLog.d(TAG, config.toShortString() + " load finished");
    }

    protected void notifyFailed(final AcbError error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A failure after display, or after an earlier failure, is dropped, so the
                // listener hears at most one result.
                if (failed || displayed) {
                    return;
                }
                failed = true;
                // A null error is recorded as -1 and passed to the listener as null.
                errorCode = error == null ? -1 : error.getCode();
                resultTime = System.currentTimeMillis();
                if (listener != null) {
                    listener.onAdFailed(error);
                }
            }
        });
    }

    protected void notifyAdDisplayed(final AcbSplashAd ad) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A display after a failure is dropped too. For example, a vendor that shows after
                // the attempt already failed never reaches the listener.
                if (failed || displayed) {
                    return;
                }
                displayed = true;
                resultTime = System.currentTimeMillis();
                if (logEvents) {
                    logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_SHOW_SUCCESS, null);
                }
                if (listener != null) {
                    listener.onAdDisplayed(ad);
                }
            }
        });
    }

    protected void notifyAdClicked(final AcbSplashAd ad) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Clicks are not deduplicated; each one is logged and forwarded.
                if (logEvents) {
                    logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_CLICK, null);
                }
                if (listener != null) {
                    listener.onAdClick(ad);
                }
            }
        });
    }

    protected void notifyAdDissmissed(final AcbSplashAd ad) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Dismissal is reported once, even when the ad never displayed.
                if (dismissed) {
                    return;
                }
                dismissed = true;
                if (logEvents) {
                    logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_CLOSE, null);
                }
                if (listener != null) {
                    listener.onAdDismissed(ad);
                }
            }
        });
    }

    /**
     * This attempt for the request log: vendor, first placement id, whether it displayed, the error
     * code of a failure and the time to the result (-1 while pending).
     */
    public ETLModel.Vendor getETLVendor() {
        String[] ids = config.getPlamentId();
        // Example: loadAd at 1000 ms and display at 1800 ms gives displayed true, code 0 and
        // duration 800. With no placement ids, the id is empty.
        long duration = loadStartTime < 0 || resultTime < 0 ? -1 : resultTime - loadStartTime;
        return new ETLModel.Vendor(config.name(), ids != null && ids.length > 0 ? ids[0] : "", displayed,
                failed ? errorCode : 0, duration);
    }

    /**
     * Loads a vendor's splash through its adapter (bidding first when the vendor bids) and shows the
     * loaded ad in the container, passing its events on as this ad's.
     */
    private static class AdapterSplashAd extends AcbSplashAd {
        /**
         * Null after release, which stops a late bid result from starting a load.
         */
        private AcbAdAdapter adapter;
        /**
         * The ad the adapter returned; it is released with this wrapper.
         */
        private AcbSplashAd loadedAd;

        AdapterSplashAd(AcbVendorConfig vendorConfig) {
            super(vendorConfig);
        }

        @Override
        public void onLoad(final Activity activity, final ViewGroup container) {
            // If no adapter exists for the vendor, the attempt fails with code 11 before any load.
            adapter = AcbAdAdapter.createAdapter(activity, config);
            if (adapter == null) {
                notifyFailed(AcbAdError.createError(11));
                return;
            }
            adapter.setWaterfallId(getWaterfallId());
            adapter.setStrategyId(getStrategyId());
            adapter.setAdsOnCompletion(new AcbAdAdapter.AcbAdOnCompletionListener() {
                @Override
                public void adOnCompletion(AcbAdAdapter completedAdapter, final List<AcbAd> ads, final AcbError error) {
                    // Posted to the main thread so the loaded ad is shown there, whatever thread
                    // reports completion.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoaded(activity, container, ads, error);
                        }
                    });
                }
            });
            // A bidding vendor loads only after its bid succeeds. A failed bid fails the whole
            // attempt with the bid's error.
            if (config.isBidding()) {
                adapter.setBidListener(new AcbAdBidListener() {
                    @Override
                    public void onBidSucceeded(double price) {
                        if (adapter != null) {
                            adapter.loadAd();
                        }
                    }

                    @Override
                    public void onBidFailed(AcbError error) {
                        notifyFailed(error);
                    }
                });
                adapter.bid();
            } else {
                adapter.loadAd();
            }
        }

        private void showLoaded(Activity activity, ViewGroup container, List<AcbAd> ads, AcbError error) {
            AcbSplashAd splashAd = null;
            if (ads != null) {
                for (AcbAd ad : ads) {
                    // Only the first splash ad is kept; every other ad, splash or not, is
                    // released.
                    if (splashAd == null && ad instanceof AcbSplashAd) {
                        splashAd = (AcbSplashAd) ad;
                    } else {
                        ad.release();
                    }
                }
            }
            // If the wrapper was released while loading, the loaded ad is released too and no
            // callback fires.
            if (isReleased()) {
                if (splashAd != null) {
                    splashAd.release();
                }
                return;
            }
            if (splashAd == null) {
                // With no usable ad, the attempt fails with the adapter's error, or with code 20
                // when the adapter reported none.
                notifyFailed(error != null ? error : AcbAdError.createError(20));
                return;
            }
            loadedAd = splashAd;
            notifyAdMatched();
            // The inner ad logs nothing. Its events reach this wrapper's notify* methods, which
            // log each one once under the wrapper.
            splashAd.logEvents = false;
            splashAd.show(activity, container, new AcbSplashAdListener() {
                @Override
                public void onAdDisplayed(AcbSplashAd ad) {
                    // Load finished is logged only once the inner ad displays. Every event is
                    // passed on with the wrapper as the ad.
                    notifyAdLoadFinished();
                    notifyAdDisplayed(AdapterSplashAd.this);
                }

                @Override
                public void onAdFailed(AcbError error) {
                    notifyFailed(error);
                }

                @Override
                public void onAdClick(AcbSplashAd ad) {
                    notifyAdClicked(AdapterSplashAd.this);
                }

                @Override
                public void onAdDismissed(AcbSplashAd ad) {
                    notifyAdDissmissed(AdapterSplashAd.this);
                }
            });
        }

        @Override
        protected void doRelease() {
            // Cancel stops a load that is still running, and the loaded inner ad is released with
            // its wrapper.
            if (adapter != null) {
                adapter.cancel();
                adapter = null;
            }
            if (loadedAd != null) {
                loadedAd.release();
                loadedAd = null;
            }
        }
    }
}
