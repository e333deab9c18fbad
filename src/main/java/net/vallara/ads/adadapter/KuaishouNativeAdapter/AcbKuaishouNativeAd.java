/*
 * Adapts one Kuaishou native ad to the AcbNativeAd interface used by the container views. The text
 * and URL getters map SDK fields, with empty-string or default fallbacks. handleAdMediaDisplay
 * shows either the SDK's video view or the base image, and onRegister makes the root view
 * clickable and forwards clicks and shows. fillContent puts the SDK logo into the ad-choice slot.
 * doRelease clears nativeAd, and most methods check it for null, so after release the getters
 * return their fallbacks and SDK callbacks are no longer forwarded. The constructor also attaches
 * a download listener.
 */
package net.vallara.ads.adadapter.KuaishouNativeAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.Toast;

import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsAppDownloadListener;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsNativeAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class AcbKuaishouNativeAd extends AcbNativeAd {
    private static final String TAG = "AcbKuaishouNativeAd";

    /**
     * Call-to-action label used when the ad is released or gives an empty action description.
     */
    private static final String CALL_TO_ACTION_DEFAULT = "开始下载";

    private KsNativeAd nativeAd;
    private Context mContext;

    /**
     * Video view built on the first video display and reused on later ones.
     */
    private View videoView;

    public AcbKuaishouNativeAd(AcbVendorConfig vendorConfig, KsNativeAd ksNativeAd, Context context) {
        super(vendorConfig);
        nativeAd = ksNativeAd;
        mContext = context;

        // The download-start event shows a toast with the app name, unless the ad was released. The
        // other download events are only logged.
        nativeAd.setDownloadListener(new KsAppDownloadListener() {

            @Override
            public void onIdle() {
                AcbLog.i(TAG, "onIdle");
            }

            @Override
            public void onDownloadStarted() {
                //下载开始的回调
                if (nativeAd != null) {
                    // Uses the context given to the constructor, not one supplied by the caller at
                    // display time.
                    Toast.makeText(mContext, "正在下载 " + nativeAd.getAppName(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgressUpdate(int progress) {
                AcbLog.i(TAG, "onProgressUpdate" + progress);
            }

            @Override
            public void onDownloadFinished() {
                AcbLog.i(TAG, "onDownloadFinished");
            }

            @Override
            public void onInstalled() {
                AcbLog.i(TAG, "onInstalled");
            }

            @Override
            public void onDownloadFailed() {
                AcbLog.i(TAG, "onDownloadFailed");
            }
        });
    }

    @Override
    protected void handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView mediaView) {
        // material type 1 is a video ad
        if (nativeAd != null && nativeAd.getMaterialType() == 1) {
            if (videoView == null) {
                // Sound is the inverse of videoStartMuted, which defaults to true: with no config
                // key, soundEnable is false and the video starts muted.
                boolean soundEnable = !AcbMapUtils.optBoolean(config.getSpecialConfig(), true, "videoStartMuted");
                KsAdVideoPlayConfig videoPlayConfig = new KsAdVideoPlayConfig.Builder()
                        .videoSoundEnable(soundEnable)
                        .dataFlowAutoStart(true).build();
                videoView = nativeAd.getVideoView(mContext, videoPlayConfig);
            }

            // The SDK can return no view. The media view is then left unfilled, and the next call
            // tries again because videoView is still null.
            if (videoView == null) {
                return;
            }

            // A view can have only one parent, so a reused video view is first detached from its
            // old parent; adding it otherwise would throw.
            ViewParent viewParent = videoView.getParent();
            if (viewParent != null && viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(videoView);
            }
            mediaView.fillCustomView(videoView);
        } else {
            // Image ads use the base display, then stretch the image to fill the view.
            super.handleAdMediaDisplay(context, mediaView);
            
            ImageView imageView = mediaView.getNormalImageView();
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
    }

    @Override
    public String getBody() {
        return nativeAd == null ? "" : nativeAd.getAdDescription();
    }

    @Override
    public String getPackageName() {
        return "";
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getTitle() {
        // The title is the ad source name from the SDK.
        return nativeAd == null ? "" : nativeAd.getAdSource();
    }

    @Override
    public String getImageUrl() {
        if (nativeAd == null) {
            return "";
        }
        List<KsImage> imageList = nativeAd.getImageList();
        if (imageList == null || imageList.isEmpty()) {
            return "";
        }
        // Only the first image is used; a null URL becomes an empty string.
        String url = imageList.get(0).getImageUrl();
        return url == null ? "" : url;
    }

    @Override
    public String getIconUrl() {
        if (nativeAd == null) {
            return "";
        }
        String url = nativeAd.getAppIconUrl();
        return url == null ? "" : url;
    }

    @Override
    public String getCallToAction() {
        if (nativeAd == null) {
            return CALL_TO_ACTION_DEFAULT;
        }
        String callToAction = nativeAd.getActionDescription();
        return TextUtils.isEmpty(callToAction) ? CALL_TO_ACTION_DEFAULT : callToAction;
    }

    @Override
    public void unregister() {

    }

    @Override
    protected boolean needShowFullAd(AcbNativeAdContainerView containerView) {
        return false;
    }

    @Override
    protected void onRegister(View view, List<View> list) {
        if (nativeAd == null) {
            return;
        }

        // Only the registered view itself is clickable and the list from the base class is not
        // used. The view must be a ViewGroup for the cast.
        List<View> clickViewList = new ArrayList<>();
        clickViewList.add(view);
        nativeAd.registerViewForInteraction((ViewGroup) view, clickViewList, new KsNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, KsNativeAd ksNativeAd) {
                AcbLog.i(TAG, "onAdClicked");
                // Clicks that arrive after release are dropped, because nativeAd is then null.
                if (nativeAd != null) {
                    onAdClick();
                }
            }

            @Override
            public void onAdShow(KsNativeAd ksNativeAd) {
                if (nativeAd != null) {
                    AcbLog.d(TAG, "onAdShow");
                    AcbKuaishouNativeAd.this.onAdShow();
                }
            }

            @Override
            public boolean handleDownloadDialog(DialogInterface.OnClickListener onClickListener) {
                return false;
            }
        });
    }

    @Override
    protected void fillContent(AcbNativeAdContainerView containerView) {
        super.fillContent(containerView);
        
        // The ad-choice slot is used only when it is a ViewGroup: its children are cleared, it is
        // made visible and the SDK logo is added at its natural size.
        View adChoiceView = containerView.getAdChoiceView();
        if (adChoiceView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) adChoiceView;
            viewGroup.removeAllViews();
            viewGroup.setVisibility(View.VISIBLE);
            ImageView imageView = new ImageView(containerView.getContext());
            imageView.setImageBitmap(nativeAd.getSdkLogo());
            viewGroup.addView(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();

        if (nativeAd != null) {
            nativeAd = null;
        }
    }
}
