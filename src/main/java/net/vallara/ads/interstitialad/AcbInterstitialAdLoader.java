/*
 * Loader for an interstitial placement, created by AcbInterstitialAdManager. load moves to the
 * main thread, adapts the caller's typed listener to the generic AcbAdLoadListener, and calls
 * internalLoad. Received ads are registered with UnreleasedAdWatcher and converted by the manager
 * before the caller sees them. The placement controller is fetched lazily from the manager and
 * cached.
 */
package net.vallara.ads.interstitialad;

import java.util.List;

import net.vallara.UnreleasedAdWatcher;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;

/**
 * Interstitial-ad loader. It wraps the generic load listener so callers receive AcbInterstitialAd
 * lists (native ads of an interstitial placement are converted by the manager).
 */
public class AcbInterstitialAdLoader extends AcbAdLoader {

    public interface AcbInterstitialAdLoadListener {
        void onAdReceived(AcbInterstitialAdLoader loader, List<AcbInterstitialAd> ads);

        void onAdFinished(AcbInterstitialAdLoader loader, AcbError error);
    }

    /**
     * Package-private: instances are made only by
     * AcbInterstitialAdManager.createLoaderWithPlacement.
     */
    AcbInterstitialAdLoader(String adPlacement) {
        super(adPlacement);
    }

    @MainThread
    public void load(final int adCount, final AcbInterstitialAdLoadListener listener) {
        // Posted to the main thread, so wrapping the listener and internalLoad run there.
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AcbAdLoadListener internalListener = null;
                // With a null listener, internalLoad receives null and the load still runs.
                if (listener != null) {
                    internalListener = new AcbAdLoadListener() {
                        @Override
                        public void onAdReceived(AcbAdLoader loader, List<AcbAd> ads) {
                            // Registered before conversion, so dropped entries are watched too.
                            UnreleasedAdWatcher.getInstance().addWatchedAd(adPlacement, ads);
                            // The converted list can be shorter than ads, because the manager
                            // keeps only interstitial ads and wrapped native ads.
                            List<AcbInterstitialAd> interstitialAds = AcbInterstitialAdManager.getInstance().convertAcbAd(ads);
                            listener.onAdReceived((AcbInterstitialAdLoader) loader, interstitialAds);
                        }

                        @Override
                        public void onAdFinished(AcbAdLoader loader, AcbError error) {
                            listener.onAdFinished((AcbInterstitialAdLoader) loader, error);
                        }
                    };
                }
                internalLoad(adCount, internalListener);
            }
        });
    }

    @Override
    protected synchronized AcbAdPlacementController getController() {
        if (controller == null) {
            controller = AcbInterstitialAdManager.getInstance().dispatchController(context, adPlacement);
        }
        return controller;
    }

    @Override
    protected AcbAd createFakeAd() {
        // Delegates so this loader's fakes match the manager's: a native interstitial wrapping
        // AcbFakeNativeAd.
        return AcbInterstitialAdManager.getInstance().createFakeAd(adPlacement);
    }
}
