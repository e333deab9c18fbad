/*
 * Loads native ads through the vendor SDK and wraps each returned item in an AcbGdtNativeAd.
 * onLoad checks the placement id and the frequency cap, then on the main handler builds a
 * NativeUnifiedAD with a listener, sets video options and asks for getCountPerLoad ads. The
 * listener either fails the load through adsLoadFailed or counts adsNotReady down, handing the
 * whole wrapper list to adsLoadFinished once when it reaches zero. cancel clears the SDK object,
 * the response list and the wrappers on the main handler, and releases the wrappers only while the
 * count is still above zero.
 */
package net.vallara.ads.adadapter.GdtNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.VideoPreloadListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.GdtAdCommon;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class GdtNativeAdapter extends AcbAdAdapter {

    public static final String TAG = "GdtNativeAdapter";
    /**
     * Created anew inside the posted load runnable on every onLoad and cleared by cancel.
     */
    private NativeUnifiedAD mAdManager;
    /**
     * The last response list from the SDK, kept so cancel can drop it.
     */
    private List<NativeUnifiedADData> adList;
    /**
     * Holds the wrappers in the same order as adList; this same list instance is what
     * adsLoadFinished receives.
     */
    private ArrayList<AcbAd> nativeAds;
    // Ads of the response not ready yet (video still caching, or its caching failed); at 0 the
    // wrappers are handed out.
    private int adsNotReady;

    public GdtNativeAdapter(Context context, AcbVendorConfig vendorConfig) {
        super(context, vendorConfig);

    }

    /**
     * Returns false only below API level 9; the context argument is not used.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < 9) {
            AcbLog.e("Failed to Create Ad, The Android version wasn't supported! Baidu support version is 9");
            return false;
        }
        return true;
    }

    /**
     * Initialization is handed to GdtAdCommon together with the shared main handler;
     * initFinishCallback is passed through unchanged.
     */
    public static void initializeSDK(Application application, Runnable initFinishCallback) {
        GdtAdCommon.initializeSDK(application, initFinishCallback, AcbHandlerManager.getInstance().getMainHandler());
    }

    @Override
    protected boolean isAlreadyInit() {
        return GdtAdCommon.isAlreadyInit();
    }

    @Override
    public void updateVender() {
        // Fixed values are written into the adapter config on every update, whatever the vendor
        // config held before.
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }

    @Override
    public void onLoad() {

        // Only the first placement id is used later. This check runs before the frequency cap, so
        // a config with no ids never records a load against the cap.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Gdt Native Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }
        //频次控制
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor())) {
            // The cap call has already recorded this load when it returns true, so the request
            // counts even if the SDK later fails.
            adsLoadFailed(AcbAdError.createError(14));
            return;
        }

        // The SDK object is built and loadData is called on the main handler, so onLoad returns at
        // once and every result arrives through the listener.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                //创建NativeUnifiedAD对象，参数依次是Context，广告位id，listener
                mAdManager = new NativeUnifiedAD(context, vendorConfig.getPlamentId()[0], new NativeADUnifiedListener() {
                    @Override
                    //广告加载错误的时候使用
                    public void onNoAD( AdError adError ) {
                        // The message reads, for example, "Gdt Error code 7 Error msg x" for an
                        // error with code 7 and message x, or "Gdt Error null" when no error
                        // object is given.
                        String error = "Gdt Error ";
                        if (adError == null) {
                            error += "null";
                        } else {
                            error += "code " + adError.getErrorCode();
                            error += " Error msg " + adError.getErrorMsg();
                        }
                        adsLoadFailed(AcbAdError.create3rdSDKError("GdtNative", error));
                    }

                    @Override
                    public void onADLoaded( List<NativeUnifiedADData> adList ) {
                        //发送广告数据,回调此方法时代表广告加载成功
                        if (adList == null || adList.isEmpty()) {
                            adsLoadFailed(AcbAdError.create3rdSDKError("GdtNative", "Null or empty ad list"));
                        } else {
                            //加载的多条广告
                            AcbLog.d(TAG, "请求到几条广告？答：" + adList.size());
                            // The parameter shadows the field, hence the qualified name.
                            GdtNativeAdapter.this.adList = adList;
                            // The count starts at the full size before the loop. With two
                            // non-video ads it goes 2 → 1 → 0 and reports on the second pass. With
                            // one video and one plain ad the loop leaves it at 1, and the video's
                            // onVideoCached brings it to 0.
                            adsNotReady = adList.size();
                            //将多条广告都装入AcbGdtNativeAd中
                            if (GdtNativeAdapter.this.adList.size() > 0) {
                                // A fresh list for each response, so wrappers from an earlier load
                                // are not mixed in.
                                nativeAds = new ArrayList<>();
                                for (NativeUnifiedADData gdtAd : GdtNativeAdapter.this.adList) {
                                    AcbLog.d(TAG, "gdtAd:" + gdtAd);
                                    // The wrapper is added before any decrement, so the list is
                                    // complete whenever the count reaches zero.
                                    nativeAds.add(new AcbGdtNativeAd(vendorConfig, gdtAd));
                                    AcbLog.d(TAG, "是不是视频广告？答：" + (gdtAd.getAdPatternType() == 2));
                                    // Pattern type 2 is treated as video; those ads are ready only
                                    // once cached, other ads straight away.
                                    if (gdtAd.getAdPatternType() == 2) {
                                        //如果是视频广告要预热
                                        gdtAd.preloadVideo(new VideoPreloadListener() {
                                            @Override
                                            public void onVideoCached() {
                                                AcbLog.d(TAG, "onVideoCached");
                                                // A throwable from adsLoadFinished is caught here
                                                // and reported as a load failure whose message is
                                                // the text "onVideoCacheFailed" followed by the
                                                // throwable.
                                                try {
                                                    // Reports once, with every ad, when the last one
                                                    // of the response is ready.
                                                    if (--adsNotReady == 0) {
                                                        AcbLog.d(TAG, "adsLoadFinished:" + nativeAds.size());
                                                        adsLoadFinished(nativeAds);
                                                    }
                                                } catch (Throwable throwable) {
                                                    adsLoadFailed(AcbAdError.create3rdSDKError("GdtNative", "onVideoCacheFailed" + throwable));
                                                }
                                            }

                                            @Override
                                            public void onVideoCacheFailed( int errorCode, String msg ) {
                                                AcbLog.d(TAG, "onVideoCacheFailed");
                                                // One video failing to cache fails the whole load
                                                // through adsLoadFailed, whatever happened to the
                                                // other ads.
                                                adsLoadFailed(AcbAdError.create3rdSDKError("GdtNative", "onVideoCacheFailed"));
                                            }
                                        });
                                    } else {
                                        AcbLog.d(TAG, "onADLoaded");
                                        if (--adsNotReady == 0) {
                                            adsLoadFinished(nativeAds);
                                        }
                                    }
                                }
                            } else {
                                adsLoadFailed(AcbAdError.create3rdSDKError("GdtNative", "Null ad"));
                            }
                        }
                    }

                });

                logRequestForTrident();

                // Options are applied to the freshly built manager before loadData is called.
                setVideoOption();
                //开始加载 ，加载多少条广告
                AcbLog.d(TAG, "去请求几条广告？答：" + vendorConfig.getCountPerLoad());
                // The number of ads asked for comes from the vendor config; the response may hold
                // a different number, and adsNotReady follows the actual size.
                mAdManager.loadData(vendorConfig.getCountPerLoad());
            }
        });

    }


    /**
     * Requires mAdManager to be set; it is called only from the load runnable right after the
     * manager is created.
     */
    private void setVideoOption() {

        //设置视频播放相关交互元素的渲染方式
        mAdManager.setVideoADContainerRender(1);

        //设置视频下载或者播放的网络条件
        mAdManager.setVideoPlayPolicy(1);
    }


    @Override
    public void cancel() {
        super.cancel();
        // Clearing is posted to the main handler, so a load runnable posted earlier runs before
        // this cleanup.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adList != null) {

                    adList = null;
                }
                if (nativeAds != null) {
                    // Wrappers not handed out yet are released; handed-out ones are the caller's.
                    if (adsNotReady > 0) {
                        for (AcbAd ad : nativeAds) {
                            ad.release();
                        }
                    }
                    nativeAds = null;
                }
                if (mAdManager != null) {

                    mAdManager = null;
                }
            }
        });
    }

}
