/*
 * Rewarded ad that hands show and release to the AcbGdtRewardManager singleton under its first
 * placement id, and turns the manager's single-instance callbacks into the matching AcbRewardAd
 * events.
 */
package net.vallara.ads.adadapter.GdtRewardedVideoAdapter;

import android.app.Activity;

import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbSingleInstanceAdapterManager;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbError;

public class AcbGdtRewardedVideoAd extends AcbRewardAd implements AcbSingleInstanceAdapterManager.IAcbSingleInstanceAd {


    private static final String TAG = "AcbGdtRewardedVideoAd";


    public AcbGdtRewardedVideoAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }


    @Override
    public void onShow(Activity activity) {
        // The key has to match the one GdtRewardedVideoAdapter used to load, its first placement
        // id, or the manager finds no ad to show.
        AcbGdtRewardManager.getInstance().showAd(config.getPlamentId()[0], this);
    }


    @Override
    public Activity getLoadActivity() {
        return AcbGdtRewardManager.getInstance().getActivity();
    }


    //销毁
    @Override
    protected void doRelease() {

        // The manager entry is removed before the base release runs.
        AcbGdtRewardManager.getInstance().releaseAd(config.getPlamentId()[0], this);

        super.doRelease();
    }

    @Override
    public void onSingleInstanceAdDisplayed() {
        onAdDisplay();
    }

    @Override
    public void onSingleInstanceAdDisplayFailed(AcbError error) {
        onAdDisplayFailed(error);
    }

    @Override
    public void onSingleInstanceAdClicked() {
        onAdClicked();
    }

    @Override
    public void onSingleInstanceAdClosed() {
        onAdClosed();
    }

    @Override
    public void onSingleInstanceAdRewarded() {
        onRewarded();
    }


}
