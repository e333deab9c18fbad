/*
 * Loads native ads for one placement. load moves to the main thread and wraps the caller's
 * listener in a generic one. That listener registers every received ad with the unreleased-ad
 * watcher, converts the list to native ads and passes it on. The work is then handed to
 * internalLoad. The controller is obtained lazily from the native manager, and fake ads are fake
 * native ads built for this placement.
 */
package net.vallara.ads.nativead;

import java.util.List;

import net.vallara.UnreleasedAdWatcher;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.fake.AcbFakeNativeAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;

public class AcbNativeAdLoader extends AcbAdLoader {

    public interface AcbNativeAdLoadListener {
        void onAdReceived(AcbNativeAdLoader loader, List<AcbNativeAd> ads);

        void onAdFinished(AcbNativeAdLoader loader, AcbError info);
    }

    /**
     * Package-private; AcbNativeAdManager.createLoaderWithPlacement builds instances.
     */
    AcbNativeAdLoader(String adPlacement) {
        super(adPlacement);
    }

    @MainThread
    public void load(final int adCount, final AcbNativeAdLoadListener listener) {
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {

                // With a null listener, internalLoad receives null and the load still runs without
                // callbacks.
                AcbAdLoadListener internalListener = null;
                if (listener != null) {
                    internalListener = new AcbAdLoadListener() {
                        @Override
                        public void onAdReceived(AcbAdLoader loader, List<AcbAd> ads) {
                            // Registration happens before conversion, so ads that convertAcbAd
                            // later drops as non-native are still watched.
                            UnreleasedAdWatcher.getInstance().addWatchedAd(adPlacement, ads);
                            List<AcbNativeAd> nativeAds = AcbNativeAdManager.getInstance().convertAcbAd(ads);
                            listener.onAdReceived((AcbNativeAdLoader) loader, nativeAds);
                        }

                        @Override
                        public void onAdFinished(AcbAdLoader loader, AcbError info) {
                            // The finish callback is forwarded unchanged, with only the loader
                            // narrowed to the native type.
                            listener.onAdFinished((AcbNativeAdLoader) loader, info);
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
            controller = AcbNativeAdManager.getInstance().dispatchController(context, adPlacement);
        }
        return controller;
    }

    @Override
    protected AcbAd createFakeAd() {
        return new AcbFakeNativeAd(AcbFakeVendorConfig.createVendorConfig(adPlacement));
    }
}
