/*
 * Loads GDT native express banner ads and turns each returned view into an AcbGdtBannerAd. onLoad
 * checks the placement ids, the frequency cap and, for video material, that an activity exists. It
 * then builds and fires the SDK request on the main handler. The SDK listener passes the loaded
 * list to adsLoadFinished and reports no-fill through adsLoadFailed. It also routes exposure and
 * click events back to the matching wrapper through findActiveGdtBannerAd, which searches the ads
 * field holding the latest loaded batch.
 */
package net.vallara.ads.adadapter.GdtBannerAdapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbAds;
import net.vallara.ads.adadapter.GdtAdCommon;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class GdtBannerAdapter extends AcbAdAdapter {
    private final String TAG = "GdtBannerAdapter";

    /**
     * Replaced on every successful load, so exposures and clicks are matched only against the
     * latest batch; null until the first load returns.
     */
    private List<AcbAd> ads;

    public GdtBannerAdapter(Context context, AcbVendorConfig adapterConfig) {
        super(context, adapterConfig);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 1);
    }

    @Override
    public void onLoad() {
        // An empty placement-id array fails at once, since the request below uses the first id.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e(TAG, "onLoad() failed. plamentId is null");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }

        // The cap check and the recording of this load happen in one call; a denied load fails
        // without making a request.
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            adsLoadFailed(AcbAdError.createError(14));
            return;
        }

        // Material type falls back to image when the special config has none; only the exact value
        // video selects the video path, which needs the current activity.
        String materialType = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "image", "materialType");
        final boolean isVideo = "video".equals(materialType);
        final Activity activity = AcbAds.getInstance().getActivity();
        if (isVideo && null == activity) {
            AcbLog.d("Gdt banner Adapter video ad onLoad() must have activity");
            adsLoadFailed(AcbAdError.createError(23));
            return;
        }
        // SDK objects are built and the request is made on the main handler; any exception there
        // becomes a load failure instead of escaping the posted task.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    int width = vendorConfig.getAdSize().getWidth();
                    int height = vendorConfig.getAdSize().getHeight();
                    // For example, a configured size of 2 by 3 requests width 300, while any other
                    // size, such as 1 by 1, passes -1; height is always automatic.
                    if (width == 2 && height == 3) {
                        width = 300;
                    }else {
                        width = -1;
                    }
                    ADSize adSize = new ADSize(width, ADSize.AUTO_HEIGHT);//宽度 -1 充满 或者传递 广告源支持的尺寸
                    // Video ads use the activity as context and other material uses the adapter's
                    // context; only the first placement id is used.
                    NativeExpressAD nativeExpressAD = new NativeExpressAD(isVideo ? activity : context, adSize, vendorConfig.getPlamentId()[0], new NativeExpressAD.NativeExpressADListener() {

                        @Override
                        public void onADLoaded(final List<NativeExpressADView> list) {
                            // Wrapping happens on the main handler; each wrapper keeps the
                            // activity only for video ads, and other wrappers get null.
                            AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AcbLog.d(TAG, "NativeExpressAD onADLoaded： " + list.size());

                                    ads = new ArrayList<>();

                                    AcbLog.d(TAG, "返回几条广告？答：" + list.size());

                                    for (NativeExpressADView ad : list) {
                                        ads.add(new AcbGdtBannerAd(vendorConfig, ad, isVideo ? activity : null));
                                    }
                                    adsLoadFinished(ads);
                                }
                            });
                        }

                        @Override
                        public void onRenderFail(NativeExpressADView nativeExpressADView) {
                            // Render results, close and overlay events are only logged.
                            AcbLog.d(TAG, "NativeExpressAD onRenderFail");
                        }

                        @Override
                        public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                            AcbLog.d(TAG, "NativeExpressAD onRenderSuccess");
                        }

                        @Override
                        public void onADExposure(NativeExpressADView nativeExpressADView) {
                            AcbLog.d(TAG, "NativeExpressAD onADExposure");
                            // Exposure is forwarded only when the view belongs to the latest
                            // batch; views from an older batch or from a released ad are ignored.
                            if (nativeExpressADView != null && ads != null && ads.size() > 0) {
                                AcbGdtBannerAd ad = findActiveGdtBannerAd(nativeExpressADView);
                                if (ad != null) {
                                    ad.onAdDisplayed();
                                }
                            }
                        }

                        @Override
                        public void onADClicked(NativeExpressADView nativeExpressADView) {
                            AcbLog.d(TAG, "NativeExpressAD onADClicked");
                            // Click forwarding follows the same matching rule as exposure.
                            if (nativeExpressADView != null && ads != null && ads.size() > 0) {
                                AcbGdtBannerAd ad = findActiveGdtBannerAd(nativeExpressADView);
                                if (ad != null) {
                                    ad.onGdtBannerAdClicked();
                                }
                            }
                        }

                        @Override
                        public void onADClosed(NativeExpressADView nativeExpressADView) {
                            AcbLog.d(TAG, "NativeExpressAD onADClosed");
                        }

                        @Override
                        public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
                            AcbLog.d(TAG, "NativeExpressAD onADLeftApplication");
                        }

                        @Override
                        public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
                            AcbLog.d(TAG, "NativeExpressAD onADOpenOverlay");
                        }

                        @Override
                        public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
                            AcbLog.d(TAG, "NativeExpressAD onADCloseOverlay");
                        }

                        @Override
                        public void onNoAD(AdError adError) {
                            // A null error still yields a message, so the failure is reported
                            // either way.
                            String error = adError == null ? "Gdt Error null" : ("Gdt Error code " + adError.getErrorCode() + " Error msg " + adError.getErrorMsg());
                            adsLoadFailed(AcbAdError.create3rdSDKError("GdtBanner", error));
                        }
                    });
                    logRequestForTrident();
                    AcbLog.d(TAG, "去请求几条广告？答：" + vendorConfig.getCountPerLoad());
                    // Asks the SDK for getCountPerLoad ads in one request.
                    nativeExpressAD.loadAD(vendorConfig.getCountPerLoad());
                } catch (Exception e) {
                    e.printStackTrace();
                    adsLoadFailed(AcbAdError.createCustomMsgError(9, "Unexpected exception " + e));
                }
            }
        });
    }

    @Nullable
    private AcbGdtBannerAd findActiveGdtBannerAd(NativeExpressADView nativeExpressADView) {
        if (nativeExpressADView != null && ads != null && ads.size() > 0) {
            try {
                for (AcbAd ad : ads) {
                    if (nativeExpressADView.equals(((AcbGdtBannerAd) ad).nativeExpressADView)) {
                        return (AcbGdtBannerAd) ad;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Delegates to the shared GDT helper, passing the main handler along with the success
     * callback.
     */
    public static void initializeSDK(final Application application, Runnable successCallbackRunable) {
        GdtAdCommon.initializeSDK(application, successCallbackRunable, AcbHandlerManager.getInstance().getMainHandler());
    }

    /**
     * Always reports success without doing any work.
     */
    public static boolean initSDK(Context context) {
        return true;
    }
}
