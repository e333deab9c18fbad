/*
 * Wraps a loaded UnifiedInterstitialAD and the Activity it was loaded from, so the ad framework
 * can show it, release it and receive its events. onShow calls showFullScreenAD for full-screen
 * video ads and show otherwise. doRelease destroys the SDK object and drops the Activity. The
 * three public event methods pass SDK callbacks on to the base class's impression, click and close
 * handling.
 */
package net.vallara.ads.adadapter.GdtInterstitialAdapter;

import android.app.Activity;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;

public class AcbGdtInterstitialAd extends AcbInterstitialAd
{
    private static final String TAG = "AcbGdtInterstitialAd";
    private UnifiedInterstitialAD unifiedInterstitialAD;
    private Activity activity;
    private boolean is2_0;
    private boolean isFullScreenAD; //是否是全屏视频


    public AcbGdtInterstitialAd(AcbVendorConfig vendorConfig, UnifiedInterstitialAD unifiedInterstitialAD, Activity activity, boolean fullAD)
    {
        super(vendorConfig);
        this.unifiedInterstitialAD = unifiedInterstitialAD;
        this.activity = activity;
        // is2_0 is set to true only here and nowhere else, so the is2_0 checks in onShow and
        // doRelease always pass for every instance.
        is2_0 = true;
        isFullScreenAD = fullAD;
    }

    @Override
    public void onShow(Activity activity)
    {
        if (is2_0)
        {
            if (this.unifiedInterstitialAD != null)
            {
                if (isFullScreenAD)
                {
                    unifiedInterstitialAD.showFullScreenAD(activity);
                }else
                {
                    unifiedInterstitialAD.show();
                }

            }

        }
    }

    @Override
    public Activity getLoadActivity()
    {
        return activity;
    }

    @Override
    protected void doRelease()
    {
        super.doRelease();
        if (is2_0)
        {
            if (unifiedInterstitialAD != null)
            {
                unifiedInterstitialAD.destroy();
                activity = null;
            }
        }
    }

    public void adImpression()
    {
        onAdImpression();
    }

    public void adClicked()
    {
        onAdClicked();
    }

    public void adClosed()
    {
        onAdClosed();
    }
}
