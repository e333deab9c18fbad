/*
 * Frames a native ad's content view and swaps in whatever view the ad binds into it.
 * addContentView must come before fillNativeAd, which otherwise does nothing. The part setters
 * only store references, which the ad's fillContainer can read back through the getters. Both
 * methods keep the shown view at child index 0 with the corner label above it, and take a view off
 * any old parent before adding it. One ad is held at a time, and switching to another ad
 * unregisters the old one.
 */
package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.base.AcbNativeAd;

/**
 * Holds a native ad's content layout. The caller adds the content view and registers its parts
 * (title, subtitle, body, action, ad choice, icon, primary, dislike); fillNativeAd then binds an
 * ad into them. A small "AD" corner label sits on top unless hideAdCorner is called.
 */
public class AcbNativeAdContainerView extends FrameLayout {
    private View contentView;
    /**
     * The view actually attached: either the content view itself or the view that fillContainer
     * returned in its place.
     */
    private View shownView;
    private TextView titleView;
    private TextView subTitleView;
    private TextView bodyView;
    private View actionView;
    private ViewGroup choiceView;
    private AcbNativeAdIconView iconView;
    private AcbNativeAdPrimaryView primaryView;
    private final TextView adCorner;
    /**
     * The last ad filled in, kept so that it can be unregistered when a different ad arrives.
     */
    private AcbNativeAd nativeAd;

    public AcbNativeAdContainerView(Context context) {
        super(context);
        adCorner = new TextView(context);
        adCorner.setText("AD");
        adCorner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        adCorner.setTextColor(Color.WHITE);
        adCorner.setBackgroundColor(0x66000000);
        adCorner.setPadding(4, 1, 4, 1);
        // Added first, so content views later inserted at index 0 sit below it.
        addView(adCorner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void addContentView(View view) {
        if (contentView != null) {
            detach(contentView);
        }
        // After fillNativeAd the shown view may differ from contentView, so both are removed.
        if (shownView != null) {
            detach(shownView);
            shownView = null;
        }
        contentView = view;
        // addView fails on a view that already has a parent, so the view is taken off any old one
        // first.
        detach(view);
        addView(view, 0);
        shownView = view;
    }

    public void setAdTitleView(TextView view) {
        titleView = view;
    }

    public TextView getAdTitleView() {
        return titleView;
    }

    public void setAdSubTitleView(TextView view) {
        subTitleView = view;
    }

    public TextView getAdSubTitleView() {
        return subTitleView;
    }

    public void setAdBodyView(TextView view) {
        bodyView = view;
    }

    public TextView getAdBodyView() {
        return bodyView;
    }

    public void setAdActionView(View view) {
        actionView = view;
    }

    public View getAdActionView() {
        return actionView;
    }

    public void setAdChoiceView(ViewGroup view) {
        choiceView = view;
    }

    public ViewGroup getAdChoiceView() {
        return choiceView;
    }

    public void setAdIconView(AcbNativeAdIconView view) {
        iconView = view;
    }

    public AcbNativeAdIconView getAdIconView() {
        return iconView;
    }

    public void setAdPrimaryView(AcbNativeAdPrimaryView view) {
        primaryView = view;
    }

    public AcbNativeAdPrimaryView getAdPrimaryView() {
        return primaryView;
    }

    /**
     * The dislike button hides this container when clicked.
     */
    public void setAdDislikeView(ImageView view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            // The view itself is not stored; only its listener refers back to this container.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVisibility(View.GONE);
                }
            });
        }
    }

    public void hideAdCorner() {
        adCorner.setVisibility(View.GONE);
    }

    /**
     * Binds ad into the registered views and shows it; a previous ad is unregistered first.
     * adChance goes with the ad's events.
     */
    public void fillNativeAd(AcbNativeAd ad, String adChance) {
        if (ad == null || contentView == null) {
            return;
        }
        // Refilling with the same ad does not unregister it; only a switch to another ad does.
        if (nativeAd != null && nativeAd != ad) {
            nativeAd.unregister();
        }
        nativeAd = ad;
        if (shownView != null) {
            detach(shownView);
        }
        detach(contentView);
        View view = ad.fillContainer(this, contentView, adChance);
        // A null result falls back to showing the bare content view.
        if (view == null) {
            view = contentView;
        }
        detach(view);
        addView(view, 0);
        shownView = view;
        // fillContainer receives this container and could add children to it; bringToFront keeps
        // the label above all of them.
        adCorner.bringToFront();
    }

    /**
     * Removes the view from any ViewGroup parent; a view with no parent is left as it is.
     */
    private static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
