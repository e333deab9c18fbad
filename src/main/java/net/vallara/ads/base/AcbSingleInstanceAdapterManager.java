/*
 * Shares one vendor-side ad per key among the adapters that ask for it. loadAdapter queues
 * adapters per key and starts one SDK load, initializing the SDK first if needed. The subclass
 * reports back through loadAdapterSuccess or loadAdapterFailed, which settle every queued adapter
 * through finish. showAd and releaseAd check that the ad still owns its key before calling the
 * subclass, and the onAd* methods route SDK events to the ad owning the key. Both maps are guarded
 * by the lock on this, and every subclass hook and adapter callback runs outside that lock.
 */
package net.vallara.ads.base;

import android.app.Application;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;

/**
 * For vendors whose SDK keeps one ad object per placement: the subclass loads, shows and releases
 * that object under a key (the vendor placement id), and this base hands the result to the waiting
 * adapters and routes the SDK's show-side callbacks to the ad created for the key. A key holds one
 * ad until it is released.
 */
public abstract class AcbSingleInstanceAdapterManager {

    /**
     * The ad object handed out for a key; receives that key's callbacks.
     */
    public interface IAcbSingleInstanceAd {
        void onSingleInstanceAdDisplayed();

        void onSingleInstanceAdDisplayFailed(AcbError error);

        void onSingleInstanceAdClicked();

        void onSingleInstanceAdClosed();

        void onSingleInstanceAdRewarded();
    }

    /**
     * Implemented by an AcbAdAdapter that loads through a manager.
     */
    public interface IAcbSingleInstanceAdapter {
        IAcbSingleInstanceAd createAcbAd(AcbVendorConfig vendorConfig);
    }

    /**
     * A key's list exists only while its SDK load is running; later requests for the key join it
     * instead of starting another load.
     */
    private final Map<String, List<IAcbSingleInstanceAdapter>> loadingAdapters = new HashMap<>();
    /**
     * Holds at most one ad per key. While an entry is present, new loads for that key fail.
     */
    private final Map<String, IAcbSingleInstanceAd> keyAds = new HashMap<>();

    protected AcbSingleInstanceAdapterManager() {
    }

    public abstract boolean isSDKAlreadyInit();

    protected abstract void doInitSDK(Application application, Handler mainHandler, Runnable initFinished);

    protected abstract void doLoadAdapter(String key, IAcbSingleInstanceAdapter adapter);

    protected abstract void doCancelAdapter(String key, IAcbSingleInstanceAdapter adapter);

    protected abstract void doShowAd(String key, IAcbSingleInstanceAd ad);

    protected abstract void doReleaseAd(String key, IAcbSingleInstanceAd ad);

    /**
     * Loads for the adapter under key. A load already running for the key is joined; a key whose
     * ad is still held fails the adapter (code -1) until that ad is released.
     */
    public void loadAdapter(final String key, final IAcbSingleInstanceAdapter adapter) {
        // The check and the registration share one lock, so two threads loading the same key start
        // only one SDK load.
        synchronized (this) {
            if (keyAds.containsKey(key)) {
                finish(adapter, null, AcbAdError.createCustomMsgError(-1, "The ad of " + key + " is not released yet"));
                return;
            }
            List<IAcbSingleInstanceAdapter> waiting = loadingAdapters.get(key);
            if (waiting != null) {
                waiting.add(adapter);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(adapter);
            loadingAdapters.put(key, waiting);
        }
        // Only the adapter that created the key's list gets here; the SDK load it starts answers
        // for every adapter that joined.
        if (isSDKAlreadyInit()) {
            doLoadAdapter(key, adapter);
            return;
        }
        doInitSDK(AcbApplicationHelper.getApplication(), AcbHandlerManager.getInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                if (isSDKAlreadyInit()) {
                    doLoadAdapter(key, adapter);
                } else {
                    // If init finishes without the SDK being ready, every adapter queued on the
                    // key fails with CODE_INITIALIZE_FAILED.
                    loadAdapterFailed(key, AcbAdError.createCustomMsgError(AcbAdError.CODE_INITIALIZE_FAILED, "SDK is not initialized"));
                }
            }
        });
    }

    /**
     * The adapter no longer waits; the load itself goes on unless doCancelAdapter stops it.
     */
    public void cancelAdapter(String key, IAcbSingleInstanceAdapter adapter) {
        synchronized (this) {
            List<IAcbSingleInstanceAdapter> waiting = loadingAdapters.get(key);
            if (waiting != null) {
                waiting.remove(adapter);
            }
        }
        // Called even when the adapter was not queued, so the subclass sees every cancel.
        doCancelAdapter(key, adapter);
    }

    public void showAd(String key, IAcbSingleInstanceAd ad) {
        synchronized (this) {
            // An identity check: an ad whose key was released, or now maps to another ad, fails
            // through its own callback, and doShowAd is not called.
            if (keyAds.get(key) != ad) {
                ad.onSingleInstanceAdDisplayFailed(AcbAdError.createCustomMsgError(-1, "The ad of " + key + " was released"));
                return;
            }
        }
        doShowAd(key, ad);
    }

    public void releaseAd(String key, IAcbSingleInstanceAd ad) {
        synchronized (this) {
            // A stale ad does not free a key that now holds a newer ad; doReleaseAd runs in both
            // cases.
            if (keyAds.get(key) == ad) {
                keyAds.remove(key);
            }
        }
        doReleaseAd(key, ad);
    }

    /**
     * The SDK loaded the key's ad: the first adapter still waiting gets it; any other waiting
     * adapter fails, since the key holds one ad.
     */
    protected void loadAdapterSuccess(String key) {
        List<IAcbSingleInstanceAdapter> waiting;
        synchronized (this) {
            // The whole list is taken at once, so a repeated report for the key finds null and
            // returns. An adapter loading after this point starts a new load.
            waiting = loadingAdapters.remove(key);
        }
        if (waiting == null) {
            return;
        }
        for (IAcbSingleInstanceAdapter adapter : waiting) {
            IAcbSingleInstanceAd ad = null;
            synchronized (this) {
                // Example: three adapters are queued and the first was canceled. The first fails,
                // the second gets the ad and takes the key, and the third fails as another
                // request's. If createAcbAd returns null, that adapter fails and the key stays
                // free for the next one.
                if (!keyAds.containsKey(key) && !((AcbAdAdapter) adapter).isCanceled()) {
                    ad = adapter.createAcbAd(((AcbAdAdapter) adapter).getVendorConfig());
                    if (ad != null) {
                        keyAds.put(key, ad);
                    }
                }
            }
            if (ad != null) {
                finish(adapter, ad, null);
            } else {
                finish(adapter, null, AcbAdError.createCustomMsgError(-1, "The ad of " + key + " went to another request"));
            }
        }
    }

    protected void loadAdapterFailed(String key, AcbError error) {
        List<IAcbSingleInstanceAdapter> waiting;
        synchronized (this) {
            waiting = loadingAdapters.remove(key);
        }
        if (waiting != null) {
            for (IAcbSingleInstanceAdapter adapter : waiting) {
                finish(adapter, null, error);
            }
        }
    }

    /**
     * Events for a key with no held ad, whether released or never handed out, are dropped.
     */
    protected void onAdDisplayed(String key) {
        IAcbSingleInstanceAd ad = getAd(key);
        if (ad != null) {
            ad.onSingleInstanceAdDisplayed();
        }
    }

    protected void onAdClicked(String key) {
        IAcbSingleInstanceAd ad = getAd(key);
        if (ad != null) {
            ad.onSingleInstanceAdClicked();
        }
    }

    protected void onAdClosed(String key) {
        IAcbSingleInstanceAd ad = getAd(key);
        if (ad != null) {
            ad.onSingleInstanceAdClosed();
        }
    }

    protected void onAdRewarded(String key) {
        IAcbSingleInstanceAd ad = getAd(key);
        if (ad != null) {
            ad.onSingleInstanceAdRewarded();
        }
    }

    private synchronized IAcbSingleInstanceAd getAd(String key) {
        return keyAds.get(key);
    }

    /**
     * Every adapter must be an AcbAdAdapter. With no error, an ad that is not an AcbAd is reported
     * as a finished load with an empty list, not as a failure.
     */
    private static void finish(IAcbSingleInstanceAdapter adapter, IAcbSingleInstanceAd ad, AcbError error) {
        AcbAdAdapter acbAdAdapter = (AcbAdAdapter) adapter;
        if (error != null) {
            acbAdAdapter.adsLoadFailed(error);
            return;
        }
        List<AcbAd> ads = new ArrayList<>();
        if (ad instanceof AcbAd) {
            ads.add((AcbAd) ad);
        }
        acbAdAdapter.adsLoadFinished(ads);
    }
}
