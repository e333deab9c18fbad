/*
 * Loads and shows a GDT splash ad in one step, inside the container passed to onLoad. onLoad first
 * asks GdtAdCommon to initialize the SDK. If the SDK still reports not initialized, it stops with
 * an initialize-failed error. Otherwise it reads the first placement id and builds a SplashAD
 * whose listener turns each SDK callback into the matching notify call of the base class. Every
 * failure path, whether before the request or from the SDK's no-ad callback, ends in notifyFailed.
 */
package net.vallara.ads.adadapter.GdtSplashAd;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import net.vallara.ads.adadapter.GdtAdCommon;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class GdtSplashAd extends AcbSplashAd {


    public GdtSplashAd(AcbVendorConfig config) {
        super(config);
    }

    @Override
    public void onLoad(Activity activity, ViewGroup adContainer) {
        GdtAdCommon.initializeSDKSync(null, null);
        AcbLog.e("GdtAdCommon.isAlreadyInit()   " + GdtAdCommon.isAlreadyInit());
        if (!GdtAdCommon.isAlreadyInit()) {
            notifyFailed(AcbAdError.createInitializeFailed(config.name()));
            return;
        }

        // Only the first placement id is used; a null or empty one fails with error 15 before any
        // SDK request is made.
        String plamentId = getVendorConfig().getPlamentId()[0];

        if (TextUtils.isEmpty(plamentId)) {
            notifyFailed(AcbAdError.createError(15));
            return;
        }

        new SplashAD(activity, plamentId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                AcbLog.d("AcbGdtSplash", "onADDismissed()");
                notifyAdDissmissed(GdtSplashAd.this);
            }

            @Override
            public void onNoAD(AdError error) {
                AcbLog.d("AcbGdtSplash", "onNoAD()");
                // A null SDK error still produces a failure, with a fixed description in place of
                // the code and message.
                String errorDes = error == null ? "Gdt Error null" : "Gdt Error code " + error.getErrorCode() + " Error msg " + error.getErrorMsg();
                notifyFailed(AcbAdError.create3rdSDKError("GdtSplash", errorDes));
            }

            @Override
            public void onADPresent() {
                AcbLog.d("AcbGdtSplash", "onADPresent()");
                notifyAdLoadFinished();
            }

            @Override
            public void onADClicked() {
                AcbLog.d("AcbGdtSplash", "onADClicked()");
                notifyAdClicked(GdtSplashAd.this);
            }

            @Override
            public void onADTick(long l) {
                AcbLog.d("AcbGdtSplash", "onADTick()");
            }

            @Override
            public void onADExposure() {
                AcbLog.d("AcbGdtSplash", "onAdShow()");
                notifyAdDisplayed(GdtSplashAd.this);
            }

            // The SDK's loaded callback maps to notifyAdMatched and its present callback to
            // notifyAdLoadFinished, so loading counts as finished only once the ad is on screen.
            @Override
            public void onADLoaded(long l) {
                AcbLog.d("AcbGdtSplash", "onADLoaded()");
                notifyAdMatched();
            }
        }, 5000).fetchAndShowIn(adContainer);
    }
}
