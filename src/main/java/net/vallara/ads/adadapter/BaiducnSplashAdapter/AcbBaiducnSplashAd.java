/*
 * Wraps a Baidu SDK splash ad as a framework splash ad and also serves as that SDK ad's
 * interaction listener. Load success and failure go to a load listener that the adapter sets
 * before loading. Present, dismiss and click events become the base class's displayed, closed and
 * clicked notifications. onShow draws into the given container only while an SDK ad is set.
 */
package net.vallara.ads.adadapter.BaiducnSplashAdapter;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.SplashAd;
import com.baidu.mobads.sdk.api.SplashInteractionListener;

import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;

public class AcbBaiducnSplashAd extends AcbSplashAd implements SplashInteractionListener {
    /**
     * Receives only the load outcome, because display, close and click events go through the base
     * class instead.
     */
    protected interface AcbBaiducnSplashAdLoadListener {
        void onAdLoaded();

        void onAdFailed(String message);
    }

    private SplashAd ad;
    /**
     * Null until setListener is called, and any load callback that arrives before then is dropped.
     */
    private AcbBaiducnSplashAdLoadListener listener;
    private static final String TAG = "AcbBaiducnSplashAd";

    public AcbBaiducnSplashAd(AcbVendorConfig acbVendorConfig) {
        super(acbVendorConfig);
    }

    public void setAd(SplashAd ad) {
        this.ad = ad;
    }

    @Override
    public void onShow(Activity activity, ViewGroup viewGroup) {
        // Does nothing if no SDK ad was set or if doRelease has already cleared it.
        if (ad != null) {
            ad.show(viewGroup);
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // Drops the SDK ad, which holds the activity and this ad as its listener.
        ad = null;
    }


    public void setListener(AcbBaiducnSplashAdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdPresent() {
        Log.i("BaiducnSplashAd", "onAdPresent");
        onAdDisplayed();
    }
    @Override
    public void onAdDismissed() {
        Log.i("BaiducnSplashAd", "onAdDismissed");
        onAdClosed();
    }

    /**
     * Only the load result is forwarded from here, and no base-class event fires.
     */
    @Override
    public void onADLoaded() {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    public void onLpClosed() {

    }

    @Override
    public void onAdFailed(String s) {
        if (listener != null) {
            listener.onAdFailed(s);
        }

    }

    @Override
    public void onAdClick() {
        Log.i("BaiducnSplashAd", "onAdClicked");
        onAdClicked();

    }

}
