/*
 * Singleton that binds the generic ad manager to the INTERSTITIAL type. It creates
 * AcbInterstitialAdLoader per placement and supplies a fake native interstitial in test mode. It
 * turns the mixed ad lists a placement loads into interstitial ads, wrapping native ones in
 * AcbNativeInterstitialAd. It also exposes the foreground activity, read from AcbAds, for showing
 * image interstitials.
 */
package net.vallara.ads.interstitialad;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.fake.AcbFakeNativeAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;
import net.vallara.ads.interstitialad.NativeInterstitial.AcbNativeInterstitialAd;
import net.vallara.ads.loadcontroller.AcbAdManager;
import net.vallara.ads.loadcontroller.AcbAdType;

/**
 * Manager of interstitial placements. An interstitial placement can also be filled by native ads;
 * those are handed out as native interstitial ads (AcbNativeInterstitialAd, shown full screen).
 */
public class AcbInterstitialAdManager extends AcbAdManager {
    private static AcbInterstitialAdManager interstitialMgr;

    /**
     * Lazy, synchronized creation keeps a single instance even when the first calls come from two
     * threads.
     */
    public static synchronized AcbInterstitialAdManager getInstance() {
        if (interstitialMgr == null) {
            interstitialMgr = new AcbInterstitialAdManager();
        }
        return interstitialMgr;
    }

    private AcbInterstitialAdManager() {
        super(AcbAdType.INTERSTITIAL);
    }

    /**
     * The activity the plug-in marked as foreground (AcbAds.setForegroundActivity); image
     * interstitials are shown on it. May be null.
     */
    public Activity getForegroundActivity() {
        return AcbAds.getInstance().getForegroundActivity();
    }

    @Override
    public AcbInterstitialAdLoader createLoaderWithPlacement(String placement) {
        return new AcbInterstitialAdLoader(placement);
    }

    /**
     * Test-mode fakes of this type are the fake native ad wrapped as a native interstitial.
     */
    @Override
    protected AcbAd createFakeAd(String placement) {
        // A new fake vendor config and a new fake native ad on every call, so no two fakes share
        // state.
        return new AcbNativeInterstitialAd(new AcbFakeNativeAd(AcbFakeVendorConfig.createVendorConfig(placement)));
    }

    /**
     * Keeps the interstitial ads in input order. Native ads are to be wrapped as native
     * interstitial ads (see wrapNativeAd); other entries are dropped.
     */
    @Override
    @MainThread
    protected <T extends AcbAd> List<T> convertAcbAd(List<AcbAd> ads) {
        List<AcbInterstitialAd> interstitialAds = new ArrayList<>();
        for (AcbAd ad : ads) {
            if (ad instanceof AcbInterstitialAd) {
                interstitialAds.add((AcbInterstitialAd) ad);
            } else if (ad instanceof AcbNativeAd) {
                // Each native ad gets a new wrapper. The wrapper's constructor sets the native
                // ad's listener, so from then on its shows and clicks are reported as the
                // interstitial's impression and click.
                interstitialAds.add(wrapNativeAd((AcbNativeAd) ad));
            }
        }
        // Unchecked cast: callers must ask for AcbInterstitialAd or a supertype.
        return (List<T>) interstitialAds;
    }

    /**
     * Wraps a native ad loaded for an interstitial placement; the wrapper shows it full screen.
     */
    private AcbInterstitialAd wrapNativeAd(AcbNativeAd nativeAd) {
        return new AcbNativeInterstitialAd(nativeAd);
    }
}
