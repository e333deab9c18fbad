/*
 * Holds one GDT express view as an AcbExpressAd. The view is rendered each time it is requested,
 * clicks are relayed from the adapter into the base class, and release destroys the view on the
 * main thread. The public view field is what the adapter matches when SDK callbacks arrive.
 */
package net.vallara.ads.adadapter.GdtBannerAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.qq.e.ads.nativ.NativeExpressADView;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

public class AcbGdtBannerAd extends AcbExpressAd {

    public NativeExpressADView nativeExpressADView;
    private Activity activity;

    public AcbGdtBannerAd(AcbVendorConfig vendorConfig, NativeExpressADView ad, Activity activity) {
        super(vendorConfig);
        nativeExpressADView = ad;
        this.activity = activity;
    }

    @Override
    public View internalGetExpressView(Context context) {
        AcbLog.d("GdtBanner" ,"onAdShow()");
        if (nativeExpressADView != null){
            nativeExpressADView.render();
        }
        return nativeExpressADView;
    }

    @Override
    public Activity getLoadActivity() {
        return activity;
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // Destroy runs on the UI thread; clearing the field afterwards makes later requests return
        // null and stops the adapter matching this ad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (nativeExpressADView != null) {
                    nativeExpressADView.destroy();
                    nativeExpressADView = null;
                }
            }
        });
    }


    public void onGdtBannerAdClicked() {
        onExpressAdClicked();
    }
}
