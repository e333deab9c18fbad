/*
 * Wraps one loaded Kuaishou ad as an interstitial, built either from a full-screen video ad or
 * from a draw ad. For a video ad, the constructor installs a listener that forwards click,
 * dismiss, play error and play start to the base class. onShow then plays the ad with sound set
 * from videoStartMuted. For a draw ad, showing and events are left to whoever calls getDrawView
 * and the package-private onDrawAd methods. doRelease detaches both SDK listeners and drops both
 * references, after which onShow does nothing.
 */
package net.vallara.ads.adadapter.KuaishouInterstitialAdapter;

import android.app.Activity;

import com.kwad.sdk.api.KsDrawAd;
import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsVideoPlayConfig;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class AcbKuaishouInterstitialAd extends AcbInterstitialAd {

    private static final String TAG = "AcbKuaishouInterstitialAd";
    private KsFullScreenVideoAd mInteractionAd;
    /**
     * Stays true for a draw ad, because only the video constructor reads it from config.
     */
    boolean videoStartMuted = true;
    private KsDrawAd mDrawAd;

    /**
     * A draw-ad interstitial, shown by KuaishouInterstitialActivity (a screen from another version
     * of the code; nothing in this version creates one). onShow does nothing for it.
     */
    public AcbKuaishouInterstitialAd(AcbVendorConfig config, KsDrawAd drawAd) {
        super(config);
        this.mDrawAd = drawAd;
    }

    /** The draw ad of a draw-ad interstitial; null for a full-screen video ad or once released. */
    KsDrawAd getDrawView() {
        return mDrawAd;
    }

    void onDrawAdDisplayed() {
        onAdDisplayed();
    }

    void onDrawAdClicked() {
        onAdClicked();
    }

    void onDrawAdClosed() {
        onAdClosed();
    }

    public AcbKuaishouInterstitialAd(AcbVendorConfig config, KsFullScreenVideoAd mInteractionAd) {
        super(config);

        // Read from the vendor's special config under videoStartMuted, falling back to true, so a
        // missing key starts the video muted.
        videoStartMuted = AcbMapUtils.optBoolean(config.getSpecialConfig(), true, "videoStartMuted");

        this.mInteractionAd = mInteractionAd;

        this.mInteractionAd.setFullScreenVideoAdInteractionListener(new KsFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdClicked() {
                AcbLog.i(TAG, "onAdClicked");
                AcbKuaishouInterstitialAd.this.onAdClicked();
            }

            @Override
            public void onPageDismiss() {
                AcbLog.i(TAG, "onAdDismiss");
                AcbKuaishouInterstitialAd.this.onAdClosed();
            }

            // A play error is reported as a display failure whose message is the error code plus a
            // suffix, e.g. code 7 gives 7#onVideoPlayError; the extra code is dropped.
            @Override
            public void onVideoPlayError(int errorCode, int extraCode) {
                AcbLog.i(TAG, "onRenderFail");
                AcbKuaishouInterstitialAd.this.onAdDisplayFailed(AcbAdError.create3rdSDKError("AcbKuaishouInterstitialAd", errorCode + "#onVideoPlayError"));
            }

            // Display is counted when video playback starts, not when the page opens.
            @Override
            public void onVideoPlayStart() {
                AcbLog.i(TAG, "onAdShow");
                AcbKuaishouInterstitialAd.this.onAdDisplayed();
            }

            // End and skip are ignored; the ad is reported closed only through onPageDismiss.
            @Override
            public void onVideoPlayEnd() {
            }

            @Override
            public void onSkippedVideo() {
            }
        });
    }

    @Override
    public void onShow(Activity activity) {
        if (mInteractionAd != null) {

            KsVideoPlayConfig kwaiVideoPlayConfig;
            // The muted flag only chooses whether the play config enables sound; both branches
            // build the config the same way.
            if (videoStartMuted) {
                kwaiVideoPlayConfig = new KsVideoPlayConfig.Builder().videoSoundEnable(false).build();
            } else {
                kwaiVideoPlayConfig = new KsVideoPlayConfig.Builder().videoSoundEnable(true).build();
            }

            mInteractionAd.showFullScreenVideoAd(activity, kwaiVideoPlayConfig);
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();

        if (mInteractionAd != null) {
            mInteractionAd.setFullScreenVideoAdInteractionListener(null);
            mInteractionAd = null;
        }
        if (mDrawAd != null) {
            mDrawAd.setAdInteractionListener(null);
            mDrawAd = null;
        }
    }
}
