/*
 * Builds the full-screen view for a native interstitial ad. One createNativeAdView overload picks
 * a built-in frame and content layout from ViewType and then adjusts placement per type. The other
 * takes ids from an AcbInterstitialLayout and an AcbContentLayout. Both inflate an outer frame and
 * inflate the ad content, then pass the content to createNativeAdContainerView, which binds the
 * sub-views by id and fills them from the ad. The finished container goes into the frame, and the
 * close button is wired to finish the hosting activity. The static test fields are read only while
 * AcbLog reports debugging.
 */
package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.interstitialad.NativeInterstitial.AcbNativeInterstitialAd;

public class NativeAdViewFactory {

    /**
     * Read only in the EFFECT_LAND branch while debugging, where true hides the icon and skips the
     * icon-URL check.
     */
    private static boolean testNoIcon;
    /**
     * While debugging and non-empty, replaces the ad title text in the ViewType overload of
     * createNativeAdView.
     */
    public static String testAdTitle;
    public static String testAdBody;

    public enum ViewType {
        EFFECT_4(R.layout.acb_native_interstitial_effect_4, R.layout.acb_native_interstitial_effect_4_content),
        EFFECT_5(R.layout.acb_native_interstitial_effect_5, R.layout.acb_native_interstitial_effect_5_content),
        EFFECT_6(R.layout.acb_native_interstitial_effect_6, R.layout.acb_native_interstitial_effect_6_content),
        EFFECT_7(R.layout.acb_native_interstitial_effect_7, R.layout.acb_native_interstitial_effect_7_content),
        EFFECT_388_690_C(R.layout.acb_native_interstitial_effect_388_690_c, R.layout.acb_native_interstitial_effect_388_690_c_content),
        EFFECT_LAND(R.layout.acb_native_interstitial_effect_land, R.layout.acb_native_interstitial_effect_land_content);

        /**
         * Keys are the constant names in lower case, filled once by the static block, so lookups
         * through get ignore case.
         */
        private static final HashMap<String, ViewType> stringMap = new HashMap<String, ViewType>();
        private int resID;
        private int contentResID;

        static {
            for (ViewType t : ViewType.values()) {
                stringMap.put(t.toString().toLowerCase(Locale.ENGLISH), t);
            }
        }

        ViewType(int layoutId, int contentLayoutId) {
            resID = layoutId;
            contentResID = contentLayoutId;
        }

        public int getResID() {
            return resID;
        }

        public int getContentResID() {
            return contentResID;
        }

        /**
         * Matching ignores case, e.g. "Effect_6" becomes "effect_6" and finds EFFECT_6; any
         * unknown name falls back to EFFECT_4. A null name throws, since toLowerCase is called on
         * it.
         */
        public static ViewType get(String name) {
            ViewType t = stringMap.get(name.toLowerCase(Locale.ENGLISH));
            if (t == null) {
                t = EFFECT_4;
            }
            return t;
        }
    }

    public enum CloseButtonType {
        /**
         * TYPE_0 carries image id 0, which createNativeAdView treats as a signal to make the close
         * button invisible instead of setting an image.
         */
        TYPE_0(0), TYPE_1(R.mipmap.acb_native_interstitial_closebutton_translucent), TYPE_2(R.mipmap.acb_native_interstitial_closebutton), TYPE_3(R.mipmap.acb_native_interstitial_closebutton_gray);

        private static final HashMap<String, CloseButtonType> stringMap = new HashMap<String, CloseButtonType>();
        private int imgResId;

        static {
            for (CloseButtonType t : CloseButtonType.values()) {
                stringMap.put(t.toString().toLowerCase(Locale.ENGLISH), t);
            }
        }

        CloseButtonType(int imgResId) {
            this.imgResId = imgResId;
        }

        /**
         * Unknown names become TYPE_1 for a "FacebookNative" vendorName, matched without case,
         * and TYPE_0 otherwise. vendorName must be non-null.
         */
        public static CloseButtonType get(String name, String vendorName) {
            CloseButtonType t = stringMap.get(name.toLowerCase(Locale.ENGLISH));
            if (t == null) {
                if (vendorName.equalsIgnoreCase("FacebookNative")){
                    t = TYPE_1;
                }else {
                    t = TYPE_0;
                }
            }
            return t;
        }
    }

    /**
     * The frame and content layouts come from viewType, and child ids are the fixed R.id values
     * that every built-in content layout shares. After binding and filling, the method wires the
     * close and dislike views and then applies per-type layout tweaks. It returns the frame
     * without attaching it to container.
     */
    public static View createNativeAdView(final Activity activity, ViewGroup container, ViewType viewType, CloseButtonType closeButtonType, final AcbNativeInterstitialAd ad) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Passing container with attachToRoot false gives the frame layout params generated by
        // container while leaving the attaching to the caller.
        ViewGroup view = (ViewGroup) inflater.inflate(viewType.getResID(), container, false);

        // Inflated against the frame so the content gets layout params of the frame's type, but it
        // is added later inside the ad container view.
        ViewGroup nativeAdDetailView = (ViewGroup) inflater.inflate(viewType.getContentResID(), view, false);

        // The ids set here are the only ones createNativeAdContainerView looks up inside the
        // content, so a content layout must use these R.id names for each slot to be bound.
        AcbContentLayout layout = new AcbContentLayout(viewType.getResID());
        layout.setTitleId(R.id.title).setDescriptionId(R.id.subtitle).setActionId(R.id.action).setChoiceId(R.id.choice)
                .setIconId(R.id.icon).setPrimaryId(R.id.primary_view).setDislikeId(R.id.ad_dislike);

        AcbNativeAdContainerView nativeAdContainer = createNativeAdContainerView(activity, nativeAdDetailView, layout, ad);

        // Added before the lookups below so the close and dislike views inside the content can be
        // found from the frame.
        view.addView(nativeAdContainer);

        AppCompatImageView closeButton = null;
        final ImageView dislikeView = view.findViewById(R.id.ad_dislike);
        // In the 388_690 layouts the close button is part of the ad content
        if (viewType.name().equals("EFFECT_388_690_B") || viewType.name().equals("EFFECT_388_690_C")) {
            closeButton = nativeAdContainer.findViewById(R.id.close_btn);
        } else {
            closeButton = view.findViewById(R.id.close_btn);
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishing the hosting activity is how the interstitial is dismissed.
                    activity.finish();
                }
            });
            // This runs after fillNativeAd has already written the real title during container
            // creation, so the test text overrides it.
            if (AcbLog.isDebugging() && !TextUtils.isEmpty(testAdTitle)) {
                ((TextView) nativeAdContainer.findViewById(R.id.title)).setText(testAdTitle);
            }
            // Moves the close button above the ad container in the frame's drawing order, since
            // the container was added last and could otherwise cover it.
            view.bringChildToFront(closeButton);
        }

        // closeButtonType controls the look: TYPE_0 hides the button while keeping its space, and
        // the other types swap in their image.
        if (closeButtonType.imgResId == 0) {
            closeButton.setVisibility(View.INVISIBLE);
        } else {
            closeButton.setImageResource(closeButtonType.imgResId);
        }

        // Matches the vendor check in createNativeAdContainerView, so the dislike control is shown
        // only when it has also been registered with the container.
        if (ad.getVendor().name().startsWith("TOUTIAOMD") || ad.getVendor().name().startsWith("TOUTIAO")) {
            dislikeView.setVisibility(View.VISIBLE);
        } else {
            dislikeView.setVisibility(View.GONE);
        }

        // For the percentage-based effects, the top margin and the height always add up to 1, e.g.
        // EFFECT_4 uses 0.2 + 0.8, so the ad container runs from that margin to the bottom of the
        // frame. These casts assume the frame is a PercentRelativeLayout, because the container's
        // params were generated by the frame in addView.
        switch (viewType) {
            case EFFECT_4:
                final TextView customTitle = view.findViewById(R.id.custom_title);
                final TextView customSubtitle = view.findViewById(R.id.custom_subtitle);
                customTitle.setText(ad.getCustomTitle());
                customSubtitle.setText(ad.getCustomSubtitle());

                PercentRelativeLayout.LayoutParams effect4Params = (PercentRelativeLayout.LayoutParams) nativeAdContainer.getLayoutParams();
                effect4Params.getPercentLayoutInfo().topMarginPercent = 0.2f;
                effect4Params.getPercentLayoutInfo().heightPercent = 0.8f;
                nativeAdContainer.setLayoutParams(effect4Params);
                break;

            case EFFECT_5:
                TextView customTitle5 = view.findViewById(R.id.custom_title);
                customTitle5.setText(ad.getCustomTitle());

                PercentRelativeLayout.LayoutParams effect5Params = (PercentRelativeLayout.LayoutParams) nativeAdContainer.getLayoutParams();
                effect5Params.getPercentLayoutInfo().topMarginPercent = 0.211f;
                effect5Params.getPercentLayoutInfo().heightPercent = 0.789f;
                nativeAdContainer.setLayoutParams(effect5Params);
                break;

            case EFFECT_6:
                TextView customTitle6 = view.findViewById(R.id.custom_title);
                customTitle6.setText(ad.getCustomTitle());

                PercentRelativeLayout.LayoutParams effect6Params = (PercentRelativeLayout.LayoutParams) nativeAdContainer.getLayoutParams();
                effect6Params.getPercentLayoutInfo().topMarginPercent = 0.280f;
                effect6Params.getPercentLayoutInfo().heightPercent = 0.720f;
                nativeAdContainer.setLayoutParams(effect6Params);
                break;

            case EFFECT_7:
                PercentRelativeLayout.LayoutParams effect7Params = (PercentRelativeLayout.LayoutParams) nativeAdContainer.getLayoutParams();
                effect7Params.getPercentLayoutInfo().topMarginPercent = 0.11f;
                effect7Params.getPercentLayoutInfo().heightPercent = 0.89f;
                nativeAdContainer.setLayoutParams(effect7Params);
                break;

            // The landscape frame drops the percentage placement and makes the container fill the
            // whole frame.
            case EFFECT_LAND:
                nativeAdContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                // nextInt(1000) yields 0 to 999, so the count is 4000 to 4999; e.g. 437 gives
                // "4437 Reviews".
                int reviewCount = new Random().nextInt(1000) + 4000;

                View reviews = view.findViewById(R.id.reviews);
                if (reviews != null && reviews instanceof TextView) {
                    ((TextView) reviews).setText(reviewCount + " Reviews");
                }

                View landIcon = nativeAdContainer.findViewById(layout.getIconId());
                if (AcbLog.isDebugging()) {
                    // This break leaves the switch early, so the icon-URL check below is skipped
                    // in this test case.
                    if (testNoIcon) {
                        landIcon.setVisibility(View.GONE);
                        break;
                    }
                }

                // Hides the icon slot when the ad has no icon URL, so the landscape layout leaves
                // no empty icon area.
                if (TextUtils.isEmpty(ad.getNativeAd().getIconUrl())) {
                    if (landIcon != null) {
                        landIcon.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                break;
        }

        return view;
    }

    /**
     * Same flow as the other overload, but every id comes from the two layout objects, so callers
     * can supply their own frame. The content is placed inside the frame's container view rather
     * than directly in the frame, and no per-type placement is applied.
     */
    public static View createNativeAdView(Activity activity, ViewGroup container, AcbInterstitialLayout interstitialLayout, AcbContentLayout contentLayout, AcbNativeInterstitialAd ad) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup view = (ViewGroup) inflater.inflate(interstitialLayout.getLayoutId(), container, false);

        // The container id must name a ViewGroup inside the frame, since content is inflated
        // against it and added to it.
        ViewGroup nativeAdContainer = view.findViewById(interstitialLayout.getContainerId());
        ViewGroup contentView = (ViewGroup) inflater.inflate(contentLayout.getLayoutId(), nativeAdContainer, false);
        AcbNativeAdContainerView adContainerView = createNativeAdContainerView(activity, contentView, contentLayout, ad);
        // contentView was inflated with nativeAdContainer as its parent, so its layout params
        // match that container's type.
        nativeAdContainer.addView(adContainerView);

        View closeButton = view.findViewById(interstitialLayout.getInterstitialCloseId());
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });
        }
        view.bringChildToFront(closeButton);

        // Title and subtitle are set only when the id resolves to a TextView, so ids left unset on
        // the layout object simply leave those views untouched.
        View title = view.findViewById(interstitialLayout.getInterstitialTitleId());
        if (title != null && title instanceof TextView) {
            ((TextView) title).setText(ad.getCustomTitle());
        }

        View subtitle = view.findViewById(interstitialLayout.getInterstitialSubtitleId());
        if (subtitle != null && subtitle instanceof TextView) {
            ((TextView) subtitle).setText(ad.getCustomSubtitle());
        }

        return view;
    }

    /**
     * Wraps contentView in a new AcbNativeAdContainerView and registers each slot the content
     * provides: title, subtitle or body, action, ad choice, icon, primary media and dislike. Slots
     * whose view is missing or of the wrong type are left unregistered. The method then sets the
     * media scale type and optional flashing, and fills the ad. fillNativeAd is called last, once
     * every slot has been registered.
     */
    public static AcbNativeAdContainerView createNativeAdContainerView(Activity activity, View contentView, AcbContentLayout contentLayout, AcbNativeInterstitialAd ad) {
        AcbNativeAdContainerView container = new AcbNativeAdContainerView(activity);

        container.addContentView(contentView);

        View title = contentView.findViewById(contentLayout.getTitleId());
        if (title != null && title instanceof TextView) {
            container.setAdTitleView((TextView) title);
        }

        View subtitle = contentView.findViewById(contentLayout.getDescriptionId());
        if (subtitle != null && subtitle instanceof TextView) {
            container.setAdSubTitleView((TextView) subtitle);
        }

        final AcbNativeAd nativeAd = ad.getNativeAd();
        // When the ad has no subtitle, or only whitespace, the description view is registered as
        // the body view and the subtitle slot is cleared. This lets one TextView show whichever
        // text the ad has; e.g. a subtitle of "  " trims to empty and takes this branch.
        if (TextUtils.isEmpty(nativeAd.getSubtitle()) || TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
            container.setAdBodyView((TextView) subtitle);
            container.setAdSubTitleView(null);
        }

        View action = contentView.findViewById(contentLayout.getActionId());
        if (action != null) {
            container.setAdActionView(action);
        }

        View choice = contentView.findViewById(contentLayout.getChoiceId());
        if (choice != null && choice instanceof ViewGroup) {
            container.setAdChoiceView((ViewGroup) choice);
        }

        View icon = contentView.findViewById(contentLayout.getIconId());
        if (icon != null && icon instanceof AcbNativeAdIconView) {
            container.setAdIconView((AcbNativeAdIconView) icon);
        }

        View primary = contentView.findViewById(contentLayout.getPrimaryId());
        if (primary != null && primary instanceof AcbNativeAdPrimaryView) {
            container.setAdPrimaryView((AcbNativeAdPrimaryView) primary);
        }

        View dislike = contentView.findViewById(contentLayout.getDislikeId());
        if (dislike != null && dislike instanceof ImageView) {
            // The dislike control is registered only for vendor names starting with TOUTIAO, which
            // also covers TOUTIAOMD.
            if (ad.getVendor().name().startsWith("TOUTIAOMD") ||
                    ad.getVendor().name().startsWith("TOUTIAO")) {
                container.setAdDislikeView((ImageView) dislike);
            }
        }

        if (primary != null && primary instanceof AcbNativeAdPrimaryView) {
            // Ads whose vendor config is named facebooknative, matched without case, are fitted
            // whole with FIT_CENTER; every other vendor crops to fill with CENTER_CROP.
            if (nativeAd.getVendorConfig().name().equalsIgnoreCase("facebooknative")) {
                ((AcbNativeAdPrimaryView) primary).setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                ((AcbNativeAdPrimaryView) primary).setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        // Flashing starts only when the vendor config enables it and the action view is one of the
        // two flash button types. The call waits for the first global layout so the button has
        // been measured.
        if (ad.getVendorConfig().isFlashEnable()) {
            if (action instanceof FlashButton) {
                final FlashButton flashButton = (FlashButton) action;
                container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so the flash starts once
                        // per container and not on every later layout pass.
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        flashButton.startFlash(ad.getVendorConfig().getFlashCount(), ad.getVendorConfig().getFlashInterval());
                    }
                });
            } else if (action instanceof FlashButtonForEffect7) {
                final FlashButtonForEffect7 flashButtonForEffect7 = (FlashButtonForEffect7) action;
                container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        flashButtonForEffect7.startFlash();
                    }
                });
            }
        }

        // Called before fillNativeAd, so the ad corner is hidden before the views are populated.
        container.hideAdCorner();

        // getAdChance comes from the interstitial ad and is passed along together with the native
        // ad.
        container.fillNativeAd(nativeAd, ad.getAdChance());

        return container;
    }
}
