package net.vallara.ads.interstitialad;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loadcontroller.AcbAdManager;
import net.vallara.ads.loadcontroller.AcbAdType;

/**
 * Manager of interstitial placements. An interstitial placement can also be filled by native ads;
 * those are handed out as native interstitial ads (AcbNativeInterstitialAd, shown full screen).
 */
public class AcbInterstitialAdManager extends AcbAdManager {
    private static final String TAG = "AcbInterstitialAdManager";
    private static AcbInterstitialAdManager interstitialMgr;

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
     * No fake interstitial exists yet: test-mode fakes of this type are the fake native ad wrapped
     * as a native interstitial, which comes with AcbNativeInterstitialAd. Until then null is
     * returned; GEInterstitial treats a null entry as an empty pool.
     */
    @Override
    protected AcbAd createFakeAd(String placement) {
        return null;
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
                AcbInterstitialAd wrapped = wrapNativeAd((AcbNativeAd) ad);
                if (wrapped != null) {
                    interstitialAds.add(wrapped);
                }
            }
        }
        return (List<T>) interstitialAds;
    }

    /**
     * Wraps a native ad loaded for an interstitial placement. The wrapper class
     * (NativeInterstitial.AcbNativeInterstitialAd) is not built yet, so the ad is released and
     * dropped for now; the wrapping goes here.
     */
    private AcbInterstitialAd wrapNativeAd(AcbNativeAd nativeAd) {
        AcbLog.d(TAG, "native ad in an interstitial placement dropped: no AcbNativeInterstitialAd yet");
        nativeAd.release();
        return null;
    }
}
