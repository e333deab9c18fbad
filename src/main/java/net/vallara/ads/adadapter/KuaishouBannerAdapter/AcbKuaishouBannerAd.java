/*
 * Wraps one Kuaishou draw ad as an express banner for the ad framework. The constructor registers
 * an interaction listener on the draw ad. That listener passes clicks to onExpressAdClicked and
 * shows to onAdDisplayed; video events are only logged. The express view is built from the draw ad
 * on request. Release posts a main-thread task that removes the listener and drops the draw ad,
 * after which no view can be built.
 */
package net.vallara.ads.adadapter.KuaishouBannerAdapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.kwad.sdk.api.KsDrawAd;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

class AcbKuaishouBannerAd extends AcbExpressAd {
    private static final String TAG = "AcbKuaishouBannerAd";
    /**
     * Set in the constructor and cleared only by the task that doRelease posts.
     */
    private KsDrawAd mKsDrawAd;

    @Override
    public View internalGetExpressView(Context context) {
        // Null once the release task has run, so a late request gets no view.
        if (mKsDrawAd != null) {
            return mKsDrawAd.getDrawView(context);
        }
        return null;
    }


    public AcbKuaishouBannerAd(AcbVendorConfig vendorConfig, KsDrawAd mKsDrawAd) {
        super(vendorConfig);
        this.mKsDrawAd = mKsDrawAd;
        // The listener is set in the constructor, so a show or click reported before the view is
        // requested still reaches the base class.
        mKsDrawAd.setAdInteractionListener(new KsDrawAd.AdInteractionListener() {
            @Override
            public void onAdClicked() {
                AcbLog.d("AcbKuaishouBannerAd" + "onAdClicked");
                onExpressAdClicked();
            }

            @Override
            public void onAdShow() {
                AcbLog.d("AcbKuaishouBannerAd" + "onAdShow");
                onAdDisplayed();
            }

            @Override
            public void onVideoPlayStart() {
                AcbLog.d("AcbKuaishouBannerAd" + "onVideoPlayStart");
            }

            @Override
            public void onVideoPlayPause() {
                AcbLog.d("AcbKuaishouBannerAd" + "onVideoPlayPause");
            }

            @Override
            public void onVideoPlayResume() {
                AcbLog.d("AcbKuaishouBannerAd" + "onVideoPlayResume");
            }

            @Override
            public void onVideoPlayEnd() {
                AcbLog.d("AcbKuaishouBannerAd" + "onVideoPlayEnd");
            }

            @Override
            public void onVideoPlayError() {
                AcbLog.d("AcbKuaishouBannerAd" + "onVideoPlayError");
            }
        });

    }

    /**
     * 释放
     */
    @Override
    protected void doRelease() {
        super.doRelease();
        // The clearing runs later on the main thread, so the draw ad and its listener stay set
        // until the posted task runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null != mKsDrawAd) {
                    mKsDrawAd.setAdInteractionListener(null);
                    mKsDrawAd = null;
                }
            }
        });
    }
}
