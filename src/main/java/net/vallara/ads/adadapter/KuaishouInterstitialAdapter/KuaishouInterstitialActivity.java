/*
 * Shows an interstitial draw ad full screen. The ad is handed over through the static
 * cacheKuaishouInterstitialAd field, so that field has to be set before the activity is created.
 * onCreate takes the cached ad and clears the field. It then inflates the layout and wires the
 * close button to finish. It registers an interaction listener that passes shows and clicks to the
 * ad, and places the ad's view in the container. onDestroy reports the close and releases the ad,
 * whichever way the activity ended.
 */
package net.vallara.ads.adadapter.KuaishouInterstitialAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.kwad.sdk.api.KsDrawAd;

import net.vallara.ads.adadapter.KuaishouAdapter.R;
import net.vallara.ads.common.utils.AcbLog;

public class KuaishouInterstitialActivity extends Activity {
    private static final String TAG = "KuaishouInterstitialActivity";
    /**
     * Null when the activity was created without a cached ad.
     */
    private AcbKuaishouInterstitialAd kuaishouInterstitialAd;
    private boolean isShowing;
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, because Android rejects window
        // feature requests after content has been added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clearing the static field right after reading it keeps a later activity from showing the
        // same ad again.
        if (cacheKuaishouInterstitialAd != null) {
            kuaishouInterstitialAd = cacheKuaishouInterstitialAd;
            cacheKuaishouInterstitialAd = null;
        }
        setContentView(R.layout.interstitial_draw_activity);
        FrameLayout interstitialContainer = findViewById(R.id.fl_interstitial_container);
        View closeView = findViewById(R.id.iv_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With no cached ad the container stays empty and only the close button is shown.
        interstitialContainer.removeAllViews();
        if (kuaishouInterstitialAd != null) {
            // Only onAdShow and onAdClicked reach the ad wrapper; the video callbacks are only
            // logged.
            kuaishouInterstitialAd.getDrawView().setAdInteractionListener(new KsDrawAd.AdInteractionListener() {
                @Override
                public void onAdShow() {
                    AcbLog.d(TAG + "onAdShow");
                    kuaishouInterstitialAd.onDrawAdDisplayed();
                }

                @Override
                public void onAdClicked() {
                    AcbLog.d(TAG + "onAdClicked");
                    kuaishouInterstitialAd.onDrawAdClicked();

                }

                @Override
                public void onVideoPlayStart() {
                    AcbLog.d(TAG + "onVideoPlayStart");
                }

                @Override
                public void onVideoPlayPause() {
                    AcbLog.d(TAG + "onVideoPlayPause");

                }

                @Override
                public void onVideoPlayResume() {
                    AcbLog.d(TAG + "onVideoPlayResume");

                }

                @Override
                public void onVideoPlayEnd() {
                    AcbLog.d(TAG + "onVideoPlayEnd");

                }

                @Override
                public void onVideoPlayError() {
                    AcbLog.d(TAG + "onVideoPlayError");

                }
            });
            if (kuaishouInterstitialAd.getDrawView() != null) {
                // The draw view is created with this activity as its context.
                interstitialContainer.addView(kuaishouInterstitialAd.getDrawView().getDrawView(this));
            }
        }
    }

    /**
     * Static handoff slot, read once and cleared in onCreate.
     */
    static AcbKuaishouInterstitialAd cacheKuaishouInterstitialAd;



    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        AcbLog.d(TAG + "onAdClosed");
        // Close reporting and release happen here, so they cover the close button, back navigation
        // and any other finish. They run only if onCreate took an ad.
        if (kuaishouInterstitialAd != null) {
            kuaishouInterstitialAd.onDrawAdClosed();
            kuaishouInterstitialAd.doRelease();
            kuaishouInterstitialAd = null;
        }

        super.onDestroy();
    }



}
