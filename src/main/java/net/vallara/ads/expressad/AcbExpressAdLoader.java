/*
 * Adapts the generic AcbAdLoader to express ads. load() moves onto the main thread and wraps the
 * caller's listener, so that received AcbAd objects are registered with UnreleasedAdWatcher and
 * converted to AcbExpressAd before the caller sees them. It then calls internalLoad. The placement
 * controller and the fake ads both come from AcbExpressAdManager for this loader's placement.
 */
package net.vallara.ads.expressad;

import java.util.List;

import net.vallara.UnreleasedAdWatcher;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;

/**
 * Express-ad loader. It wraps the generic load listener so callers receive AcbExpressAd lists.
 */
public class AcbExpressAdLoader extends AcbAdLoader {

    public interface AcbExpressAdLoadListener {
        void onAdReceived(AcbExpressAdLoader loader, List<AcbExpressAd> ads);

        void onAdFinished(AcbExpressAdLoader loader, AcbError error);
    }

    AcbExpressAdLoader(String adPlacement) {
        super(adPlacement);
    }

    @MainThread
    public void load(final int adCount, final AcbExpressAdLoadListener listener) {
        // Called on the main thread, this runs before load() returns; from another thread the load
        // starts later on the main looper.
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AcbAdLoadListener internalListener = null;
                // With no caller listener, internalLoad receives null instead of a wrapper.
                if (listener != null) {
                    internalListener = new AcbAdLoadListener() {
                        @Override
                        public void onAdReceived(AcbAdLoader loader, List<AcbAd> ads) {
                            // The raw AcbAd list is registered with the watcher before conversion.
                            UnreleasedAdWatcher.getInstance().addWatchedAd(adPlacement, ads);
                            List<AcbExpressAd> expressAds = AcbExpressAdManager.getInstance().convertAcbAd(ads);
                            // Both callbacks cast the generic loader back to AcbExpressAdLoader
                            // before forwarding.
                            listener.onAdReceived((AcbExpressAdLoader) loader, expressAds);
                        }

                        @Override
                        public void onAdFinished(AcbAdLoader loader, AcbError error) {
                            listener.onAdFinished((AcbExpressAdLoader) loader, error);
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
            controller = AcbExpressAdManager.getInstance().dispatchController(context, adPlacement);
        }
        return controller;
    }

    @Override
    protected AcbAd createFakeAd() {
        return AcbExpressAdManager.getInstance().createFakeAd(adPlacement);
    }
}
