/*
 * Loads Gdt interstitial ads for the framework. onLoad first checks the app id, the placement, the
 * frequency cap and that an Activity is available, all on the caller's thread. It then posts to
 * the main handler, where the SDK object is built and loading starts. The videoAdType special
 * config picks the mode: "image" uses the foreground Activity and loadAD, and any other value uses
 * the Activity held by AcbAds and loadFullScreenAD. Load success is reported from onADReceive for
 * image ads or from onVideoCached otherwise. It wraps the shared unifiedInterstitialAD in an
 * AcbGdtInterstitialAd, which later listener callbacks forward exposure, click and close to.
 */
package net.vallara.ads.adadapter.GdtInterstitialAdapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;

import net.vallara.AcbAds;
import net.vallara.ads.adadapter.GdtAdCommon;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;

public class GdtInterstitialAdapter extends AcbAdAdapter
{
    public static final String TAG = "GdtInterstitialAdapter";
    
    private UnifiedInterstitialAD unifiedInterstitialAD;
    private AcbGdtInterstitialAd acbGdtInterstitialAd;
    private String ECPM_INTERSTITIAL_API = "2_0";
    
    /**
     * Returns false only when the device is below API level 9, after logging an error; every newer
     * device passes, and neither the context nor the SDK is touched.
     */
    public static boolean initSDK(Context context)
    {
        if (Build.VERSION.SDK_INT < 9)
        {
            AcbLog.e("Failed to Create Ad, The Android version wasn't supported! Baidu support version is 9");
            return false;
        }
        return true;
    }
    
    /**
     * Start-up is delegated to GdtAdCommon with the shared main Handler; isAlreadyInit reads the
     * same state back from GdtAdCommon.
     */
    public static void initializeSDK(Application application, Runnable initDoneRunnable)
    {
        GdtAdCommon.initializeSDK(application, initDoneRunnable, AcbHandlerManager.getInstance().getMainHandler());
    }
    
    @Override
    protected boolean isAlreadyInit()
    {
        return GdtAdCommon.isAlreadyInit();
    }
    
    public GdtInterstitialAdapter(Context context, AcbVendorConfig vendorConfig)
    {
        super(context, vendorConfig);
    }
    
    @Override
    public void updateVender()
    {
        vendorConfig.updateAdapterConfig(3600, 100, 5);
    }
    
    @Override
    public void onLoad()
    {
        // The app id comes from the global AdConfig, not from vendorConfig; a missing or empty
        // value fails the load before any SDK work.
        final String appId = AdConfig.optString("", "adAdapter", "gdtinterstitial", "appid");
        //appId 不为空校验
        if (TextUtils.isEmpty(appId))
        {
            AcbLog.e("Gdt Interstitial Adapter onLoad() must have appId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }
        
        //必须包含插屏广告位
        if (vendorConfig.getPlamentId().length <= 0)
        {
            AcbLog.e("Gdt Interstitial Adapter onLoad() must have plamentId");
            adsLoadFailed(AcbAdError.createError(15));
            return;
        }
        
        //FrequencyCap 检查
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(context, vendorConfig.getVendor()))
        {
            adsLoadFailed(AcbAdError.createError(14));
            return;
        }
        
        // Defaults to "image" when the key is missing; only the exact string "image" selects the
        // image path, so "fullscreenvideo" or any other value, even a misspelling, takes the
        // full-screen video path.
        String videoAdType = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), "image", "videoAdType");
        // Assigned exactly once in each branch so that the posted Runnable and the SDK listener
        // can capture it.
        final Activity activity;
        if (videoAdType.equals("image"))
        {
            //图文广告，取前台Activity
            activity = AcbInterstitialAdManager.getInstance().getForegroundActivity();
            //前台Activity 不为空校验
            if (activity == null)
            {
                AcbLog.d("Gdt Interstitial Adapter onLoad() must have activity");
                adsLoadFailed(AcbAdError.createError(23));
                return;
            }
        }else
        {
            //全屏视频，从AcbAds中取Activity
            activity = AcbAds.getInstance().getActivity();
            //前台Activity 不为空校验
            if (activity == null)
            {
                AcbLog.d("Gdt Interstitial Adapter onLoad() must have activity");
                adsLoadFailed(AcbAdError.createError(23));
                return;
            }
        }
        
        //广告加载在主线程进行
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // A missing interstitialApi defaults to "2_0", so loading proceeds unless the
                // config names a different value, which fails the load.
                final String interstitialApi = AcbMapUtils.optString(vendorConfig.getSpecialConfig(), ECPM_INTERSTITIAL_API, "interstitialApi");
                AcbLog.d("Gdt Interstitial Adapter:" + interstitialApi + ", videoAdType:" + videoAdType);
                
                //仅处理2.0版本接口
                if (interstitialApi.equals(ECPM_INTERSTITIAL_API))
                {
                    // Only the first placement id is used, and the length check above guarantees
                    // that index 0 exists. The listener's callbacks read the unifiedInterstitialAD
                    // field, which holds this new object by the time loading is started below.
                    unifiedInterstitialAD = new UnifiedInterstitialAD(activity, vendorConfig.getPlamentId()[0], new UnifiedInterstitialADListener()
                    {
                        
                        @Override
                        public void onNoAD(final AdError error)
                        {
                            // A null error still fails the load, with a fixed message instead of
                            // the code and text.
                            final String errorMessage = error == null ? "Gdt Error null" : "Gdt Error code " + error.getErrorCode() + " Error msg " + error.getErrorMsg();
                            adsLoadFailed(AcbAdError.create3rdSDKError("GdtInterstitial", errorMessage));
                        }
                        
                        @Override
                        public void onADReceive()
                        {
                            AcbLog.d(TAG, "AcbGdtInterstitialAd onADReceive，是图文吗？答：" + (videoAdType.equals("image")));
                            // Image ads finish here; on the video path this callback does nothing,
                            // and success waits for onVideoCached.
                            if (videoAdType.equals("image"))
                            {
                                acbGdtInterstitialAd = new AcbGdtInterstitialAd(vendorConfig, unifiedInterstitialAD, activity, false);
                                ArrayList<AcbGdtInterstitialAd> ads = new ArrayList<AcbGdtInterstitialAd>();
                                ads.add(acbGdtInterstitialAd);
                                adsLoadFinished(ads);
                            }
                            
                        }
                        
                        @Override
                        public void onVideoCached()
                        {
                            AcbLog.d(TAG, "AcbGdtInterstitialAd onVideoCached，是视频吗？答：" + (videoAdType.equals("fullscreenvideo")));
                            // Tests "not image" rather than equals("fullscreenvideo"), so every
                            // non-image type finishes here, with fullAD true so onShow uses
                            // showFullScreenAD.
                            if (!videoAdType.equals("image"))
                            {
                                acbGdtInterstitialAd = new AcbGdtInterstitialAd(vendorConfig, unifiedInterstitialAD, activity, true);
                                ArrayList<AcbGdtInterstitialAd> ads = new ArrayList<AcbGdtInterstitialAd>();
                                ads.add(acbGdtInterstitialAd);
                                adsLoadFinished(ads);
                            }
                            
                        }
                        
                        @Override
                        public void onADExposure()
                        {
                            AcbLog.d(TAG, "AcbGdtInterstitialAd adImpression");
                            // acbGdtInterstitialAd is the wrapper last created by onADReceive or
                            // onVideoCached; the exposure is reported through onAdDisplayed.
                            acbGdtInterstitialAd.onAdDisplayed();
                        }
                        
                        @Override
                        public void onADClosed()
                        {
                            AcbLog.d(TAG, "AcbGdtInterstitialAd adClosed");
                            acbGdtInterstitialAd.adClosed();
                        }

                        @Override
                        public void onADOpened()
                        {
                            AcbLog.d(TAG, "AcbGdtInterstitialAd adDisplayed");
                        }

                        @Override
                        public void onADClicked()
                        {
                            AcbLog.d(TAG, "AcbGdtInterstitialAd adClicked");
                            acbGdtInterstitialAd.adClicked();
                        }
                        
                        @Override
                        public void onADLeftApplication()
                        {
                            //用户点击广告后应用进入后台，不做处理
                            
                        }
                    });
                    
                    //广告成功回调前调用
                    logRequestForTrident();
                    // The load call must match the mode, because success is only reported by the
                    // callback tied to that mode; video options are set before loadFullScreenAD is
                    // called.
                    if (videoAdType.equals("image"))
                    {
                        //加载图文广告
                        unifiedInterstitialAD.loadAD();
                    }else
                    {
                        //加载全屏视频
                        setVideoOption();
                        unifiedInterstitialAD.loadFullScreenAD();
                    }
                    
                }else
                {
                    // Any interstitialApi other than "2_0", for example "1_0", ends here with a
                    // custom error naming the value.
                    adsLoadFailed(AcbAdError.createCustomMsgError(1, "Gdt interstitialApi " + interstitialApi + " not supported"));
                }
            }
        });
    }
    

    /**
     * Reads videoStartMuted from the special config (default true, muted) and sets it with a fixed
     * autoplay policy and play policy. It dereferences unifiedInterstitialAD, so it must run after
     * the SDK object is built.
     */
    private void setVideoOption()
    {
        //VideoOption, 设置视频播放过程中的相关配置
        
        final VideoOption.Builder builder = new VideoOption.Builder();
        boolean videoStartMuted = AcbMapUtils.optBoolean(vendorConfig.getSpecialConfig(), true, "videoStartMuted");

        //是否静音播放
        builder.setAutoPlayMuted(videoStartMuted);
        
        //设置视频自动播放的网络条件，1 表示一直自动播放
        builder.setAutoPlayPolicy(1);
        
        unifiedInterstitialAD.setVideoOption(builder.build());
        
        //设置视频播放策略
        unifiedInterstitialAD.setVideoPlayPolicy(1);
        
    }

}
