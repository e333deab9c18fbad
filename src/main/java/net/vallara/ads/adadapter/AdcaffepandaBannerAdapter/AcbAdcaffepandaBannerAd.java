/*
 * Wraps one already-loaded banner view as an express ad. The constructor replaces the view's
 * listener, so show and click events reach this ad's display and click hooks. The view is returned
 * as the express view until doRelease, which releases it on the main thread and drops the
 * reference.
 */
package net.vallara.ads.adadapter.AdcaffepandaBannerAdapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ad.adcaffe.adview.banner.BannerView;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Express banner backed by one loaded BannerView. It takes over the view's listener, so the view's
 * show and click become display and click events of this ad; the view itself is the express view.
 */
public class AcbAdcaffepandaBannerAd extends AcbExpressAd {
    private static final String TAG = "AcbAdcaffepandaBannerAd";
    /**
     * Not final: doRelease sets it to null so the view can be collected and is released only once.
     */
    private BannerView bannerView;

    public AcbAdcaffepandaBannerAd(AcbVendorConfig vendorConfig, BannerView bannerView) {
        super(vendorConfig);
        this.bannerView = bannerView;
        // Setting this listener replaces any the loading code had on the view, which is why load
        // results go no further from here.
        bannerView.setBannerAdListener(new BannerView.BannerAdListener() {
            @Override
            public void onShow(BannerView view) {
                AcbLog.d(TAG, "onShow");
                // Reports a display each time the view signals a show; nothing here limits it to
                // one.
                onAdDisplayed();
            }

            @Override
            public void onClick(BannerView view) {
                AcbLog.d(TAG, "onClick");
                onExpressAdClicked();
            }

            // Load results went to the adapter before this ad existed.
            @Override
            public void onLoaded(BannerView view) {
            }

            @Override
            public void onNoAdAvailable(BannerView view) {
            }

            @Override
            public void onFail(Exception e) {
            }
        });
    }

    /**
     * The banner view, or null once released.
     */
    @Override
    public View internalGetExpressView(Context context) {
        // The context argument is ignored; the same view instance is returned on every call.
        return bannerView;
    }

    @Override
    protected void doRelease() {
        // The base release runs at once; only the view's release is deferred to the main thread.
        super.doRelease();
        // Released on the main thread, where the view lives; a repeat release does nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A second release, or a call after the view has gone, finds null and does
                // nothing.
                if (bannerView != null) {
                    bannerView.release();
                    bannerView = null;
                }
            }
        });
    }
}
