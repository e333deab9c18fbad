/*
 * Native ad for test mode that needs no vendor SDK. Its text getters return fixed strings and its
 * URL and package getters return empty strings. onRegister first undoes any earlier registration,
 * puts one shared click listener on each clickable view and posts the show report to the main
 * handler. unregister and doRelease clear exactly those listeners.
 */
package net.vallara.ads.fake;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.common.utils.AcbHandlerManager;

/**
 * Test-mode native ad with fixed texts and no images. It counts as shown once registered in a
 * container, and its clickable views report clicks.
 */
public class AcbFakeNativeAd extends AcbNativeAd {
    /**
     * The views whose click listener this ad set, so unregister clears those and no others.
     */
    private final List<View> registeredViews = new ArrayList<>();

    public AcbFakeNativeAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    @Override
    public String getTitle() {
        return "Test Ad";
    }

    @Override
    public String getSubtitle() {
        return "Test mode";
    }

    @Override
    public String getBody() {
        return "This is a test ad shown in test mode.";
    }

    @Override
    public String getImageUrl() {
        return "";
    }

    @Override
    public String getIconUrl() {
        return "";
    }

    @Override
    public String getCallToAction() {
        return "Open";
    }

    @Override
    public String getPackageName() {
        return "";
    }

    @Override
    protected boolean needShowFullAd(AcbNativeAdContainerView containerView) {
        return false;
    }

    @Override
    protected void onRegister(View container, List<View> clickableViews) {
        // Registering twice must not leave the views of the first registration reporting clicks to
        // this ad.
        unregister();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClick();
            }
        };
        for (View view : clickableViews) {
            view.setOnClickListener(clickListener);
            registeredViews.add(view);
        }
        // Posted rather than called directly, so the show report arrives after registration
        // returns. The isReleased check drops the report if the ad was released in between.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isReleased()) {
                    onAdShow();
                }
            }
        });
    }

    @Override
    public void unregister() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    @Override
    protected void doRelease() {
        unregister();
    }
}
