/*
 * Wraps a GDT SDK splash ad as a framework splash ad and serves as that SDK ad's listener. The
 * no-ad and loaded outcomes go to a GDTLoadListener set by the adapter. Exposure, click and
 * dismissal map to the base class's displayed, clicked and closed notifications. The SDK ad is
 * held from setSplashAD, or from the two-argument constructor, until doRelease, and onShow draws
 * it into the given container.
 */
package net.vallara.ads.adadapter.GdtSplashAdapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

class AcbGdtSplashAd extends AcbSplashAd implements SplashADListener {

    public static final String TAG = "AcbGdtSplashAd";
    private SplashAD mSplashAD;
    /**
     * Null until it is set, and any load callback that arrives earlier is dropped.
     */
    private GDTLoadListener gdtLoadListener;

    public void setGdtLoadListener(GDTLoadListener gdtLoadListener) {
        this.gdtLoadListener = gdtLoadListener;
    }


    protected interface GDTLoadListener {
        void onNoAD(AdError adError);

        void onADLoaded(long l);
    }

    public AcbGdtSplashAd(AcbVendorConfig acbVendorConfig) {
        super(acbVendorConfig);
    }

    public AcbGdtSplashAd(AcbVendorConfig acbVendorConfig, SplashAD splashAD) {
        super(acbVendorConfig);
        mSplashAD = splashAD;
    }

    @Override
    public void onShow(Activity activity, ViewGroup viewGroup) {
        mSplashAD.showAd(viewGroup);
    }


    public void setSplashAD(SplashAD splashAD) {
        mSplashAD = splashAD;
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // Runs after the base release and drops this wrapper's reference to the SDK ad, which
        // holds this object as its listener.
        mSplashAD = null;
    }

    @Override
    public void onADDismissed() {
        AcbLog.d(TAG, "onADDismissed()");
        onAdClosed();

    }

    @Override
    public void onNoAD(AdError adError) {
        if (gdtLoadListener != null) {
            gdtLoadListener.onNoAD(adError);
        }
    }

    @Override
    public void onADPresent() {
    }

    @Override
    public void onADClicked() {
        AcbLog.d(TAG, "onADClicked()");
        onAdClicked();
    }

    @Override
    public void onADTick(long l) {
        AcbLog.d(TAG, "onADTick()");
    }

    /**
     * Displayed is reported on exposure, because onADPresent does nothing.
     */
    @Override
    public void onADExposure() {
        AcbLog.d(TAG, "onAdShow()");
        onAdDisplayed();
    }

    /**
     * The long argument is passed through unchanged, and the adapter's listener ignores it.
     */
    @Override
    public void onADLoaded(long l) {
        if (gdtLoadListener != null) {
            gdtLoadListener.onADLoaded(l);
        }
    }
}
