/*
 * Loads reward-video ads for one placement. load moves the work onto the main thread through
 * AcbHandlerManager and wraps the caller's listener. Each received batch is registered with
 * UnreleasedAdWatcher and narrowed to AcbRewardAd instances by AcbRewardAdManager before it is
 * passed on. The inherited internalLoad then does the loading. The placement controller is
 * dispatched by the manager on first use and cached in the inherited controller field, and
 * createFakeAd builds an AcbFakeRewardedVideoAd from this placement's fake vendor config.
 */
package net.vallara.ads.rewardad;

import java.util.List;

import net.vallara.UnreleasedAdWatcher;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.fake.AcbFakeRewardedVideoAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;

/**
 * 激励视频广告加载器
 */
public class AcbRewardAdLoader extends AcbAdLoader {
    public static final String configPath = "rewardedAds";

    /**
     * Package-private, so loaders are created through
     * AcbRewardAdManager.createLoaderWithPlacement.
     */
    AcbRewardAdLoader(String adPlacement) {
        super(adPlacement);
    }

    /**
     * 加载广告
     *
     * @param adRequestNumber 广告请求数量
     * @param acbRewardAdLoadListener 广告加载回调
     */
    @MainThread
    public void load(final int adRequestNumber, final AcbRewardAdLoadListener acbRewardAdLoadListener) {
        // The wrapper is built and internalLoad is called inside the Runnable given to
        // runOnMainThread, in line with the @MainThread marking on load.
        AcbHandlerManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A null caller listener is passed on as null rather than wrapped, so the watcher
                // registration and the conversion below are skipped.
                AcbAdLoadListener listener = acbRewardAdLoadListener == null ? null : new AcbAdLoadListener() {
                    @Override
                    public void onAdReceived(AcbAdLoader acbAdLoader, List<AcbAd> adList) {
                        // The watcher gets the unfiltered list, including any ads that
                        // convertAcbAd would drop.
                        UnreleasedAdWatcher.getInstance().addWatchedAd(adPlacement, adList);
                        acbRewardAdLoadListener.onAdReceived((AcbRewardAdLoader) acbAdLoader, AcbRewardAdManager.getInstance().convertAcbAd(adList));
                    }

                    @Override
                    public void onAdFinished(AcbAdLoader acbAdLoader, AcbError acbError) {
                        acbRewardAdLoadListener.onAdFinished((AcbRewardAdLoader) acbAdLoader, acbError);
                    }
                };
                AcbRewardAdLoader.this.internalLoad(adRequestNumber, listener);
            }
        });
    }

    /**
     * 广告加载回调
     */
    public interface AcbRewardAdLoadListener {
        /**
         * 收到广告
         * @param acbRewardAdLoader 广告加载器
         * @param acbRewardAds 广告列表
         */
        void onAdReceived(AcbRewardAdLoader acbRewardAdLoader, List<AcbRewardAd> acbRewardAds);

        /**
         * 加载结束
         *
         * @param acbRewardAdLoader 广告加载器
         * @param acbError 错误信息
         */
        void onAdFinished(AcbRewardAdLoader acbRewardAdLoader, AcbError acbError);
    }

    @Override
    protected synchronized AcbAdPlacementController getController() {
        // synchronized keeps two first calls from both dispatching a controller for this
        // placement.
        if (controller == null) {
            controller = AcbRewardAdManager.getInstance().dispatchController(context, adPlacement);
        }
        return controller;
    }

    @Override
    protected AcbAd createFakeAd() {
        return new AcbFakeRewardedVideoAd(AcbFakeVendorConfig.createVendorConfig(adPlacement));
    }
}
