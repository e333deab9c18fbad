/*
 * Wraps a Baidu feed NativeResponse as an AcbNativeAd. The text, image and package getters read
 * straight from the response, which is set once in the constructor and shared by every method.
 * onRegister wires the given views so that clicks reach onAdClick through a listener set by this
 * class, while exposure reaches onAdShow through the SDK's interaction callback. fillContent adds
 * the network's logo to the ad-choice slot after the base content is filled.
 */
package net.vallara.ads.adadapter.BaiducnNativeAdapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.baidu.mobad.feeds.NativeResponse;

import java.util.List;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.common.utils.AcbLog;

public class AcbBaiducnNativeAd extends AcbNativeAd {
    private NativeResponse nativeResponse;
    /**
     * Labels returned by getCallToAction; the second is chosen only when the response reports a
     * downloadable app.
     */
    private static final String OTHER_AD_CALL_TO_ACTION = "查看";
    private static final String DOWNLOAD_APP_AD_CALL_TO_ACTION = "下载";

    public AcbBaiducnNativeAd(AcbVendorConfig vendorConfig, @NonNull NativeResponse nativeAdDataRef) {
        super(vendorConfig);
        nativeResponse = nativeAdDataRef;
    }

    @Override
    public void unregister() {
    }

    @Override
    public String getBody() {
        return nativeResponse.getDesc();
    }

    @Override
    public String getTitle() {
        return nativeResponse.getTitle();
    }

    @Override
    public String getSubtitle() {
        // The response offers no subtitle, so callers always get null.
        return null;
    }

    @Override
    public String getImageUrl() {
        return nativeResponse.getImageUrl();
    }

    @Override
    public String getIconUrl() {
        return nativeResponse.getIconUrl();
    }


    @Override
    public String getCallToAction() {
        // Starts from the general label; for example, an app-download ad replaces it with the
        // download label, and any other ad keeps the general one.
        String action = OTHER_AD_CALL_TO_ACTION;
        if (nativeResponse.isDownloadApp()) {
            action = DOWNLOAD_APP_AD_CALL_TO_ACTION;
        }
        return action;
    }


    @Override
    public String getPackageName() {
        return nativeResponse.getAppPackage();
    }

    @Override
    protected void onRegister(View container, List<View> clickContainViews) {
        // One listener is shared by all click views; it lets the SDK handle the click first, then
        // reports it through onNativeAdClick.
        View.OnClickListener imageViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nativeResponse.handleClick(view);
                onNativeAdClick();
            }
        };

        for (View clickView : clickContainViews) {
            clickView.setOnClickListener(imageViewOnClickListener);
            // Exposure is reported only through onADExposed; the SDK's own click callbacks are
            // empty, so clicks are counted only by the listener above.
            nativeResponse.registerViewForInteraction(clickView,
                    new NativeResponse.AdInteractionListener() {
                        @Override
                        public void onADExposed() {
                            onNativeAdShow();
                        }

                        @Override
                        public void onADStatusChanged() {
                            //Do nothing
                        }

                        @Override
                        public void onAdUnionClick() {

                        }

                        @Override
                        public void onAdClick() {
                        }
                    }
            );
        }
    }

    /**
     * Logs, then forwards to the base class click hook.
     */
    protected void onNativeAdClick() {
        AcbLog.d("testOnShow:","onAdClick");
        onAdClick();
    }

    /**
     * Logs, then forwards to the base class show hook.
     */
    protected void onNativeAdShow() {
        AcbLog.d("testOnShow:","onShow");
        onAdShow();
    }



    @Override
    protected boolean needShowFullAd(AcbNativeAdContainerView adView) {
        return false;
    }

    @Override
    protected void fillContent(AcbNativeAdContainerView adView) {
        super.fillContent(adView);
        // Only when the container has an ad-choice slot: its old children are removed, it is made
        // visible and it gets a new icon view loaded from the response's logo URL.
        ViewGroup adChoiceView = adView.getAdChoiceView();
        if (adChoiceView != null) {
            adChoiceView.removeAllViews();
            adChoiceView.setVisibility(View.VISIBLE);
            AcbNativeAdIconView iconView = new AcbNativeAdIconView(adView.getContext());
            iconView.fillIconImageView(adView.getContext(),nativeResponse.getBaiduLogoUrl());
            adChoiceView.addView(iconView);
        }
    }
}
