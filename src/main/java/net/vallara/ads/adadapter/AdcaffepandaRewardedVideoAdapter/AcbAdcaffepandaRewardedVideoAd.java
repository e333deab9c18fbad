/*
 * Wraps a loaded rewarded video view as a reward ad that the base class can show and release. The
 * constructor registers a listener that passes click, show, dismiss and reward events to the base
 * class's callbacks. onShow plays the video only when the view reports itself loaded, and
 * doRelease frees the view once and clears it.
 */
package net.vallara.ads.adadapter.AdcaffepandaRewardedVideoAdapter;

import android.app.Activity;

import com.ad.adcaffe.adview.rewardedvideo.RewardedVideoView;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AcbAdcaffepandaRewardedVideoAd extends AcbRewardAd {
    private static final String TAG = "AcbAdcaffepandaNativeAd";
    /**
     * Set in the constructor and cleared by doRelease. Once it is null, onShow returns without
     * showing anything or reporting a failure.
     */
    private RewardedVideoView rewardedVideoView;

    /**
     * Maps playback events to the base class: click to onAdClicked, show to onAdDisplay, dismiss
     * to onAdClosed and reward to onRewarded. Fail, loaded and no-ad events have empty bodies
     * here.
     */
    private RewardedVideoView.RewardedvideoAdListener rewardedVideoAdListener = new RewardedVideoView.RewardedvideoAdListener() {
        @Override
        public void onClick(RewardedVideoView view) {
            AcbLog.d(TAG, "onClick");
            onAdClicked();
        }

        @Override
        public void onShow(RewardedVideoView view) {
            AcbLog.d(TAG, "onShow");
            onAdDisplay();
        }

        @Override
        public void onDismiss(RewardedVideoView view) {
            AcbLog.d(TAG, "onDismiss");
            onAdClosed();
        }

        @Override
        public void onFail(Exception e) {

        }

        @Override
        public void onReward(RewardedVideoView view) {
            AcbLog.d(TAG, "onReward");
            onRewarded();
        }

        @Override
        public void onLoaded(RewardedVideoView view) {

        }

        @Override
        public void onNoAdAvailable(RewardedVideoView view) {

        }
    };




    public AcbAdcaffepandaRewardedVideoAd(AcbVendorConfig acbVendorConfig, RewardedVideoView rewardedVideoView) {
        super(acbVendorConfig);
        this.rewardedVideoView = rewardedVideoView;
        // The forwarding listener is registered as soon as the ad is wrapped, before any show.
        this.rewardedVideoView.setRewardedvideoAdListener(rewardedVideoAdListener);
    }

    @Override
    public void onShow(Activity activity) {
        AcbLog.i(TAG, "show(), rewardedVideoView = " + rewardedVideoView);
        if (rewardedVideoView == null) {
            return;
        }

        AcbLog.i(TAG, "showAd(), rewardedVideoAd.isLoaded() = " + rewardedVideoView.isAdLoaded());

        try {
            // If the view is not loaded, nothing is shown and no failure is reported.
            if(rewardedVideoView.isAdLoaded()) {
                rewardedVideoView.showAd();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Only a throwable from isAdLoaded or showAd reports a display failure, with code 9.
            onAdDisplayFailed(AcbAdError.createError(9));
        }

    }

    @Override
    public void doRelease() {
        super.doRelease();
        // The null check and the reset below keep a second release call from reaching the view
        // again.
        if(rewardedVideoView != null) {
            rewardedVideoView.release();
            rewardedVideoView = null;
        }
    }
}
