/*
 * Wraps a single ImageView that fills this frame and fits the icon inside it without cropping.
 * Loading goes through AcbNativeAdPrimaryView.loadImage, so the same tag check against stale
 * results applies.
 */
package net.vallara.ads.base.ContainerView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Icon slot of a native-ad layout: an ImageView filling the view, loaded from the ad's icon URL.
 */
public class AcbNativeAdIconView extends FrameLayout {
    private final ImageView imageView;

    public AcbNativeAdIconView(Context context) {
        this(context, null);
    }

    public AcbNativeAdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Loads iconUrl into the image view in the background; an empty URL clears it.
     */
    public void fillIconImageView(Context context, String iconUrl) {
        // The context argument is not used; the download runs on the shared work handler.
        AcbNativeAdPrimaryView.loadImage(imageView, iconUrl);
    }

    public ImageView getImageView() {
        return imageView;
    }
}
