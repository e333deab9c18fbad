/*
 * Adapts a Gdt NativeUnifiedADData to the framework's native ad. The constructor attaches an event
 * listener that turns exposures and clicks into onAdShow and onAdClick. It also registers app-wide
 * activity callbacks that resume the SDK data when a placement Activity resumes and destroy it
 * when one is destroyed. The text, image and icon getters return empty strings once the data is
 * released. getAdContainerView wraps the ad view in a NativeAdContainer and binds the data to it.
 * It uses the clickable views stored by onRegister and, for video, the MediaView created by
 * handleAdMediaDisplay. doRelease unregisters the callbacks and destroys the data.
 */
package net.vallara.ads.adadapter.GdtNativeAdapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.List;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.nativead.AcbNativeAdManager;

public class AcbGdtNativeAd extends AcbNativeAd
{
    public static final String TAG = "AcbGdtNativeAd";
    /**
     * Values for getVideoOption's playNetwork, mapped to autoplay policy 0 and 1; any other value
     * leaves the policy unset.
     */
    public static final int PLAY_NETWORK_WIFI = 0;
    public static final int PLAY_NETWORK_ALWAYS = 1;

    /**
     * Set to null by doRelease; the getters and view methods check it for null before use.
     */
    private NativeUnifiedADData nativeUnifiedADData;
    /**
     * Stored by onRegister and passed to bindAdToView; it stays null if onRegister returned early
     * or was never called.
     */
    private List<View> clickableViews;
    /**
     * Read from the special config in the constructor, default true, and used only by
     * getVideoOption.
     */
    private boolean videoStartMuted = true;
    /**
     * Created only for video ads and bound in getAdContainerView; cleared on release or when a
     * placement Activity is destroyed.
     */
    private MediaView mediaView;

    /**
     * Registered on the Application, so it sees every Activity; doRelease unregisters it only
     * while nativeUnifiedADData is still non-null.
     */
    private Application.ActivityLifecycleCallbacks callbacks;
    
    public AcbGdtNativeAd(AcbVendorConfig vendorConfig, NativeUnifiedADData nuad)
    {
        super(vendorConfig);
        videoStartMuted = AcbMapUtils.optBoolean(vendorConfig.getSpecialConfig(), true, "videoStartMuted");
        nativeUnifiedADData = nuad;
        nativeUnifiedADData.setNativeAdEventListener(new NativeADEventListener()
        {
            @Override
            public void onADExposed()
            {
                AcbLog.d("testOnShow:", "onShow");
                onAdShow();
            }
            
            @Override
            public void onADClicked()
            {
                AcbLog.d(TAG, "AcbGdtNativeAd onADClicked");
                onAdClick();
            }
            
            @Override
            public void onADError(AdError error)
            {
            
            }
            
            @Override
            public void onADStatusChanged()
            {
            
            }
        });

        callbacks = new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {

            }

            @Override
            public void onActivityStarted(Activity activity)
            {

            }

            @Override
            public void onActivityResumed(Activity activity)
            {
                // Only Activities whose class name the native ad manager lists as placement
                // activities affect this ad; an exception from resume is logged, so it does not
                // escape the lifecycle callback.
                if (AcbNativeAdManager.getInstance().containsPlacementActivity(activity.getComponentName().getClassName()))
                {
                    try {
                        if (nativeUnifiedADData != null) { // nativeUnifiedADData may be released
                            nativeUnifiedADData.resume();
                        } else {
                            Log.d(TAG, "NativeUnifiedADData is already released.");
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Failed to resume nativeUnifiedADData.");
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity)
            {

            }

            @Override
            public void onActivityStopped(Activity activity)
            {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {

            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
                if (AcbNativeAdManager.getInstance().containsPlacementActivity(activity.getComponentName().getClassName()))
                {
                    // The field is not cleared here, so a later doRelease still unregisters the
                    // callbacks and calls destroy on the same object.
                    if (nativeUnifiedADData != null)
                    {
                        nativeUnifiedADData.destroy();
                    }
                    if (mediaView != null)
                    {
                        mediaView = null;
                    }
                }
            }
        };
        AcbApplicationHelper.getApplication().registerActivityLifecycleCallbacks(callbacks);
    }
    
    /**
     * Released data yields an empty string rather than null; getPackageName instead always returns
     * null.
     */
    public String getBody()
    {
        return nativeUnifiedADData == null ? "" : nativeUnifiedADData.getDesc();
    }
    
    public String getTitle()
    {
        return nativeUnifiedADData == null ? "" : nativeUnifiedADData.getTitle();
    }
    
    public String getImageUrl()
    {
        return nativeUnifiedADData == null ? "" : nativeUnifiedADData.getImgUrl();
    }
    
    public String getSubtitle()
    {
        return "";
    }
    
    public String getIconUrl()
    {
        return nativeUnifiedADData == null ? "" : nativeUnifiedADData.getIconUrl();
    }
    
    public String getPackageName()
    {
        return null;
    }

    public String getCallToAction() //value for a user call to action such as "Install" or "Read"
    {
        // The ellipsis is returned only once the data is released; non-app ads, and app statuses
        // outside the listed codes, get the "view details" label.
        String callToActon = "……";
        if (nativeUnifiedADData == null)
        {
            callToActon = "……";

        }else
        {
            if (nativeUnifiedADData.isAppAd())
            {
                int status = nativeUnifiedADData.getAppStatus(); // 0：下载；1: launch app；2：更新；4：下载中；8：下载完成；16：下载失败
                switch (status)
                {
                    case 0:
                        callToActon = "点击下载";
                        break;
                    case 1:
                        callToActon = "点击启动";
                        break;
                    case 2:
                        callToActon = "点击更新";
                        break;
                    case 4:
                        // Example: progress 50 gives "下载中50%"; a progress of 0 or below shows the
                        // label with no percentage.
                        callToActon = nativeUnifiedADData.getProgress() > 0 ? "下载中" + nativeUnifiedADData.getProgress() + "%" : "下载中";
                        break;//这个方法可以用来获取应用在下载状态下已完成的百分比，例如已完成 50% 则返回50
                    case 8:
                        callToActon = "下载完成";
                        break;
                    case 16:
                        callToActon = "下载失败,点击重试";
                        break;
                    default:
                        callToActon = "查看详情";

                }
            }else
            {
                callToActon = "查看详情";
            }
        }
        return callToActon;

    }
    
    protected void fillContent(AcbNativeAdContainerView containerView)
    {
        super.fillContent(containerView);
    }
    
    @Override
    protected boolean needShowFullAd(AcbNativeAdContainerView containerView)
    {
        // Always false here; getAdContainerView still asks indeedNeedShowFullAd, which the base
        // class decides.
        return false;
    }

    protected void handleAdMediaDisplay(final Context context, final AcbNativeAdPrimaryView mediaWrapper)
    {
        NativeUnifiedADData nuad =  nativeUnifiedADData;
        // 广告类型 2 为视频广告
        if (nuad == null || nuad.getAdPatternType() != 2)
        {
            // Non-video ads and released data use the base image handling, then the image is
            // stretched with FIT_XY to fill its view, ignoring the aspect ratio.
            super.handleAdMediaDisplay(context, mediaWrapper);
            ImageView imageView = mediaWrapper.getNormalImageView();
            if (imageView != null)
            {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
        else //video
        {
            // Each call replaces any earlier MediaView; getAdContainerView binds whichever one is
            // current.
            mediaView = new MediaView(context);
            mediaWrapper.fillCustomView(mediaView);
        }
    }

    @Nullable
    public VideoOption getVideoOption(final boolean enablePageVideo, final int playNetwork)
    {
        // Returns null when enablePageVideo is true. The call in getAdContainerView passes false
        // and PLAY_NETWORK_ALWAYS, which gives autoplay policy 1 plus the configured mute flag.
        VideoOption videoOption = null;
        if (!enablePageVideo) {
            VideoOption.Builder builder = new VideoOption.Builder();
            if (playNetwork == PLAY_NETWORK_WIFI) {
                builder.setAutoPlayPolicy(0);
            } else if (playNetwork == PLAY_NETWORK_ALWAYS) {
                builder.setAutoPlayPolicy(1);
            }
            builder.setAutoPlayMuted(videoStartMuted);
            videoOption = builder.build();
        }
        return videoOption;
    }
    
    @Override
    protected void onRegister(final View containerView, final List<View> clickableViewList)
    {
        // With released data nothing is stored, and any earlier clickable list is kept.
        if (nativeUnifiedADData == null)
        {
            return;
        }

        //保存可点击视图，在getAdContainerView中绑定
        clickableViews = clickableViewList;

    }

    @Override
    public View getAdContainerView(AcbNativeAdContainerView acbView, Context context, View adView)
    {
        // The base container is used when the base class decides a full ad is needed; otherwise a
        // NativeAdContainer wraps the ad view and is the view given to bindAdToView.
        if (indeedNeedShowFullAd(acbView))
        {
            return super.getAdContainerView(acbView, context, adView);
        }
        else
        {
            NativeAdContainer adContainer = new NativeAdContainer(context);

            // Missing layout params fall back to WRAP_CONTENT; otherwise the ad view keeps its own
            // width and height inside the container.
            ViewGroup.LayoutParams adViewParams = adView.getLayoutParams();
            int width = adViewParams != null ? adViewParams.width : ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = adViewParams != null ? adViewParams.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            adContainer.addView(adView, width, height);

            // 注册广告视图
            NativeUnifiedADData nuad =  nativeUnifiedADData;
            if (nuad != null)
            {
                nuad.bindAdToView(context, adContainer, null, clickableViews);
                AcbNativeAdPrimaryView primaryView = acbView.getAdPrimaryView();
                // A video ad is bound only when there is a primary view; mediaView comes from
                // handleAdMediaDisplay, so that method must have run for this ad first.
                if (primaryView != null && nuad.getAdPatternType() == 2)
                {
                    nuad.bindMediaView(mediaView, this.getVideoOption(false, PLAY_NETWORK_ALWAYS),  nativeADMediaListener);
                }
            }

            return adContainer;
        }
    }

    @Override
    protected void doRelease()
    {
        // Base release runs first; the lifecycle callbacks and the event listener are then
        // detached before the data is destroyed and nulled.
        super.doRelease();
        if (nativeUnifiedADData != null)
        {
            AcbApplicationHelper.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
            nativeUnifiedADData.setNativeAdEventListener(null);
            nativeUnifiedADData.destroy();
            nativeUnifiedADData = null;
        }
        if (mediaView != null) {
            mediaView = null;
        }
    }

    
    //视频播放回调，均不做处理
    private NativeADMediaListener nativeADMediaListener = new NativeADMediaListener()
    {
        @Override
        public void onVideoInit() {

        }

        @Override
        public void onVideoLoading()
        {
        
        }
        
        @Override
        public void onVideoReady()
        {
        
        }
        
        @Override
        public void onVideoClicked()
        {
            
        }
        
        @Override
        public void onVideoLoaded(int i)
        {
        
        }
        
        @Override
        public void onVideoError(AdError adError)
        {
        
        }
        
        @Override
        public void onVideoStart()
        {
        
        }
        
        @Override
        public void onVideoPause()
        {
        
        }
        
        @Override
        public void onVideoResume()
        {
        
        }
        
        @Override
        public void onVideoStop()
        {
        
        }
        
        @Override
        public void onVideoCompleted()
        {
        
        }
    };
    
    
    /**
     * Does nothing; teardown happens in doRelease.
     */
    public void unregister()
    {
    }
}
