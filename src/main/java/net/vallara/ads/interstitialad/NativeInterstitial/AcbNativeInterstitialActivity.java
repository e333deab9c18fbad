/*
 * Full-screen host for one native interstitial. onCreate takes the ad out of the static hand-off
 * map by the intent's id, builds its view from the caller's layouts or the configured view type,
 * attaches the view and reports display. A failed build reports a display failure instead. finish
 * and onDestroy both report the close, and clearing the ad field ensures only the first of them
 * does.
 */
package net.vallara.ads.interstitialad.NativeInterstitial;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.NativeAdViewFactory;

/**
 * Shows an AcbNativeInterstitialAd full screen: the ad named by the intent's id, in the view
 * NativeAdViewFactory builds for it. Its close button (or back) finishes the activity, which
 * reports the close.
 */
public class AcbNativeInterstitialActivity extends Activity {
    private AcbNativeInterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // take removes the entry, so the same id cannot be taken twice. An intent without the
        // extra gives 0, which onShow never assigns because its ids start at 1.
        ad = AcbNativeInterstitialAd.take(getIntent().getIntExtra(AcbNativeInterstitialAd.EXTRA_AD_ID, 0));
        if (ad == null) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewGroup content = findViewById(android.R.id.content);
        View view;
        try {
            // Caller-supplied layouts take precedence over the vendor's view type and close-button
            // type.
            if (ad.getInterstitialLayout() != null) {
                view = NativeAdViewFactory.createNativeAdView(this, content, ad.getInterstitialLayout(), ad.getContentLayout(), ad);
            } else {
                NativeAdViewFactory.ViewType type = ad.getViewType();
                // EFFECT_LAND is the only view type that locks the screen to landscape, with the
                // sensor choosing which side.
                if (type == NativeAdViewFactory.ViewType.EFFECT_LAND) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                view = NativeAdViewFactory.createNativeAdView(this, content, type, ad.getCloseButtonType(), ad);
            }
        } catch (RuntimeException e) {
            // A RuntimeException while building is reported as a display failure. Clearing ad
            // before finish keeps finish from also reporting a close.
            ad.notifyDisplayFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + e));
            ad = null;
            finish();
            return;
        }
        content.addView(view);
        // Reported only after the view is in the content, so "displayed" means the ad is actually
        // on screen.
        ad.notifyDisplayed();
    }

    /** The close button and back both end here; the ad hears of its close once. */
    @Override
    public void finish() {
        super.finish();
        if (ad != null) {
            ad.notifyClosed();
            ad = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Covers ends that skip finish, such as the system destroying the activity; the null check
        // keeps the close from being reported twice.
        if (ad != null) {
            ad.notifyClosed();
            ad = null;
        }
        super.onDestroy();
    }
}
