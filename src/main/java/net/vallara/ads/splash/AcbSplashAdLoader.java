package net.vallara.ads.splash;

import java.util.List;

import net.vallara.UnreleasedAdWatcher;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;

/**
 * An {@code AcbSplashAdLoader} is used to load {@code AcbSplashAd}s according to a pre-defined placement name.
 */
public class AcbSplashAdLoader extends AcbAdLoader {

    /**
     * Constructor.
     *
     * @param placement ad placement name.
     */
    AcbSplashAdLoader(String placement) {
        super(placement);
    }

    /**
     * Loads ads with the ad placement name configuration on the main thread.
     *
     * @param numAds                  the number of ads requested.
     * @param acbSplashAdLoadListener Callback when ads are received or loading finishes; may be null.
     */
    @MainThread
    public void load(final int numAds, final AcbSplashAdLoadListener acbSplashAdLoadListener) {
        // The load is posted to the main thread, so listener wrapping and internalLoad always run
        // there, whatever thread calls load.
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AcbAdLoadListener internalListener = null;
                // With a null listener, internalLoad receives null, and received ads are not
                // registered with UnreleasedAdWatcher here.
                if (acbSplashAdLoadListener != null) {
                    internalListener = new AcbAdLoadListener() {

                        @Override
                        public void onAdReceived(AcbAdLoader acbAdLoader, List<AcbAd> ads) {
                            // Ads are registered with the watcher under this placement before they
                            // are converted and handed to the caller.
                            UnreleasedAdWatcher.getInstance().addWatchedAd(adPlacement, ads);
                            // The cast assumes the callback reports an AcbSplashAdLoader; any
                            // other loader type would throw ClassCastException.
                            acbSplashAdLoadListener.onAdReceived((AcbSplashAdLoader) acbAdLoader, AcbSplashAdManager.getInstance().convertAcbAd(ads));
                        }

                        @Override
                        public void onAdFinished(AcbAdLoader acbAdLoader, AcbError error) {
                            acbSplashAdLoadListener.onAdFinished((AcbSplashAdLoader) acbAdLoader, error);
                        }
                    };
                }
                internalLoad(numAds, internalListener);
            }
        });
    }


    @Override
    protected synchronized AcbAdPlacementController getController() {
        if (controller == null) {
            controller = AcbSplashAdManager.getInstance().dispatchController(context, adPlacement);
        }
        return controller;
    }
    @Override
    protected AcbAd createFakeAd(){
        return null;
    }
    /**
     * Callback when ads are received or loading finishes.
     *
     * @see #load(int, AcbSplashAdLoadListener)
     */
    public interface AcbSplashAdLoadListener {
        /**
         * Callback when ads are received.
         *
         * @param acbSplashAdLoader The ad loader.
         * @param acbSplashAds      The ad data objects.
         */
        void onAdReceived(AcbSplashAdLoader acbSplashAdLoader, List<AcbSplashAd> acbSplashAds);

        /**
         * Callback when the loader finishes loading ad data.
         *
         * @param acbSplashAdLoader The ad loader.
         * @param acbError          The error.
         */
        void onAdFinished(AcbSplashAdLoader acbSplashAdLoader, AcbError acbError);
    }
}
