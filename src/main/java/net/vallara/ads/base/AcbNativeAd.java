/*
 * Native ads hand their texts and image URLs to a container view and then register that container
 * with the vendor. fillContainer is the entry point: it records the adChance and, unless the
 * vendor shows its own full ad, fills the title, subtitle, body, action, icon and media views. It
 * then builds the clickable list, filtered by the placement's policy when the subclass asks for
 * compliance, and passes it to onRegister before asking for the view to show. Show and click
 * callbacks from the SDK are moved to the main thread, logged and forwarded, the show only once.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.LogEvent.AcbAdEventConstant;

/**
 * Native ad: texts and image URLs that an AcbNativeAdContainerView lays out. The container's
 * fillNativeAd runs fillContent (texts, then handleAdIconDisplay and handleAdMediaDisplay), then
 * onRegister with the clickable views, then getAdContainerView. Impressions (onAdShow, once) and
 * clicks (onAdClick) are logged and reach the AcbNativeAdListener on the main thread.
 */
public abstract class AcbNativeAd extends AcbAd {

    public interface AcbNativeAdListener {
        void onAdShown(AcbNativeAd ad);

        void onAdClicked(AcbNativeAd ad);
    }

    private AcbNativeAdListener listener;
    /**
     * The flag is set only inside the main-thread runnable of onAdShow.
     */
    private boolean shown;

    protected AcbNativeAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract String getBody();

    public abstract String getImageUrl();

    public abstract String getIconUrl();

    public abstract String getCallToAction();

    public abstract String getPackageName();

    /**
     * Undoes onRegister; called when a container takes another ad.
     */
    public abstract void unregister();

    /**
     * Registers the filled container and its clickable views (an ArrayList) with the vendor.
     */
    protected abstract void onRegister(View container, List<View> clickableViews);

    /**
     * Whether the vendor shows its own full ad instead of the container's layout.
     */
    protected abstract boolean needShowFullAd(AcbNativeAdContainerView containerView);

    public void setNativeAdListener(AcbNativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Whether only the parts the placement's click policy allows may be clickable.
     */
    public boolean needComplyPolicy() {
        return false;
    }

    /**
     * fillContainer calls this hook, and subclasses may override it to decide differently from
     * needShowFullAd.
     */
    protected boolean indeedNeedShowFullAd(AcbNativeAdContainerView containerView) {
        return needShowFullAd(containerView);
    }

    /**
     * Binds the ad's texts, icon and media into the container's views. The ad-choice slot is hidden;
     * vendors with a logo fill it after this.
     */
    protected void fillContent(AcbNativeAdContainerView containerView) {
        Context context = containerView.getContext();
        setText(containerView.getAdTitleView(), getTitle());
        setText(containerView.getAdSubTitleView(), getSubtitle());
        setText(containerView.getAdBodyView(), getBody());
        // The action view is a plain View; it gets the call-to-action text only when it is a
        // TextView.
        View action = containerView.getAdActionView();
        if (action instanceof TextView) {
            ((TextView) action).setText(getCallToAction());
        }
        if (containerView.getAdChoiceView() != null) {
            // Old children are removed and the slot hidden, so a reused container shows no
            // ad-choice logo left from the ad it held before.
            containerView.getAdChoiceView().removeAllViews();
            containerView.getAdChoiceView().setVisibility(View.GONE);
        }
        AcbNativeAdIconView iconView = containerView.getAdIconView();
        // The icon and media slots are optional; a container without them skips the image loading.
        if (iconView != null) {
            handleAdIconDisplay(context, iconView);
        }
        AcbNativeAdPrimaryView primaryView = containerView.getAdPrimaryView();
        if (primaryView != null) {
            handleAdMediaDisplay(context, primaryView);
        }
    }

    protected void handleAdIconDisplay(Context context, AcbNativeAdIconView iconView) {
        iconView.fillIconImageView(context, getIconUrl());
    }

    protected void handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView primaryView) {
        // Subclasses override these two methods to show their own icon or media instead of loading
        // the URLs.
        primaryView.fillNormalImageView(context, getImageUrl());
    }

    /**
     * The view the container shows for this ad; vendors may wrap adView in their own container.
     */
    public View getAdContainerView(AcbNativeAdContainerView containerView, Context context, View adView) {
        // The default keeps the container's own layout by returning the content view passed in
        // unchanged.
        return adView;
    }

    /**
     * The vendor counted an impression; logged and reported once.
     */
    protected void onAdShow() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (shown) {
                    return;
                }
                shown = true;
                logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_SHOW_SUCCESS, null);
                if (listener != null) {
                    listener.onAdShown(AcbNativeAd.this);
                }
            }
        });
    }

    protected void onAdClick() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Every click is logged and reported; there is no once-only flag as there is for
                // shows.
                logAdEvent(AcbAdEventConstant.ACB_AD_EVENT_AD_CLICK, null);
                if (listener != null) {
                    listener.onAdClicked(AcbNativeAd.this);
                }
            }
        });
    }

    /**
     * Called by AcbNativeAdContainerView.fillNativeAd: fills the container (unless the vendor shows
     * its full ad), registers the clickable views (only those the placement's policy allows when
     * needComplyPolicy) and returns the view the container shows in place of contentView.
     */
    public View fillContainer(AcbNativeAdContainerView containerView, View contentView, String adChance) {
        this.adChance = adChance;
        // For a full vendor ad the slots are not filled, but the clickable views are still
        // collected and registered below.
        if (!indeedNeedShowFullAd(containerView)) {
            fillContent(containerView);
        }
        // policy stays null when the subclass does not comply or the vendor has no common config,
        // and then every present view is clickable. With a policy that allows only the action
        // view, the list holds just that one view.
        AcbPolicyConfig policy = needComplyPolicy() && config.getVendorCommonConfig() != null
                ? config.getVendorCommonConfig().getPolicyConfig() : null;
        ArrayList<View> clickableViews = new ArrayList<>();
        // Views are added in the order title, body, icon, image, action, and onRegister receives
        // them in that order.
        addClickable(clickableViews, policy, AcbPolicyConfig.VIEW_TITLE, containerView.getAdTitleView());
        addClickable(clickableViews, policy, AcbPolicyConfig.VIEW_BODY, containerView.getAdBodyView());
        addClickable(clickableViews, policy, AcbPolicyConfig.VIEW_ICON, containerView.getAdIconView());
        addClickable(clickableViews, policy, AcbPolicyConfig.VIEW_IMAGE, containerView.getAdPrimaryView());
        addClickable(clickableViews, policy, AcbPolicyConfig.VIEW_ACTION, containerView.getAdActionView());
        onRegister(containerView, clickableViews);
        // contentView, not the container, is passed as the adView argument.
        return getAdContainerView(containerView, containerView.getContext(), contentView);
    }

    private static void addClickable(List<View> views, AcbPolicyConfig policy, String name, View view) {
        // Missing views are skipped, so the list has between zero and five entries.
        if (view != null && (policy == null || policy.isClickable(name))) {
            views.add(view);
        }
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            // Null or empty text becomes an empty string, which also clears text left in a reused
            // view.
            view.setText(TextUtils.isEmpty(text) ? "" : text);
        }
    }
}
