/*
 * Turns a loaded native ad into an interstitial and carries it across to the activity that
 * displays it. The constructor copies the native ad's waterfall and strategy ids and sets its
 * listener, so native shows and clicks become this ad's impression and click. onShow parks the ad
 * in a static map under a fresh id and starts AcbNativeInterstitialActivity with that id. The
 * activity takes the ad out and calls the package-private notify methods. doRelease drops any
 * parked entry before releasing the native ad.
 */
package net.vallara.ads.interstitialad.NativeInterstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.AcbInterstitialLayout;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.NativeAdViewFactory;

/**
 * An interstitial made of a native ad that an interstitial placement loaded (the interstitial
 * manager hands it out in place of the native ad). show starts AcbNativeInterstitialActivity, whose
 * content is NativeAdViewFactory's view, built from the vendor's specialConfig: "viewType"
 * (ViewType name, default EFFECT_4), "closeButtonType" (CloseButtonType name, default TYPE_2),
 * "customTitle" / "customSubtitle" (the frame's header texts) — or from the caller's layouts given
 * to setInterstitialLayout. Displayed once the activity shows it, clicked when the native ad is,
 * closed when the activity finishes; releasing it releases the native ad.
 */
public class AcbNativeInterstitialAd extends AcbInterstitialAd {
    static final String EXTRA_AD_ID = "acb_native_interstitial_ad_id";
    /** Ads handed to the activity, by the id in its intent. */
    private static final Map<Integer, AcbNativeInterstitialAd> SHOWING = new HashMap<>();
    /**
     * The last id handed out. It is incremented under the SHOWING lock, so the first id is 1 and
     * each show gets a new one.
     */
    private static int lastId;

    private final AcbNativeAd nativeAd;
    private AcbInterstitialLayout interstitialLayout;
    private AcbContentLayout contentLayout;

    public AcbNativeInterstitialAd(AcbNativeAd nativeAd) {
        super(nativeAd.getVendorConfig());
        this.nativeAd = nativeAd;
        setWaterfallId(nativeAd.getWaterfallId());
        setStrategyId(nativeAd.getStrategyId());
        // Setting the listener here routes all of the native ad's show and click reports through
        // this interstitial.
        nativeAd.setNativeAdListener(new AcbNativeAd.AcbNativeAdListener() {
            @Override
            public void onAdShown(AcbNativeAd ad) {
                onAdImpression();
            }

            @Override
            public void onAdClicked(AcbNativeAd ad) {
                AcbNativeInterstitialAd.this.onAdClicked();
            }
        });
    }

    public AcbNativeAd getNativeAd() {
        return nativeAd;
    }

    public String getCustomTitle() {
        // Returns "Sponsored" when the vendor's specialConfig has no customTitle;
        // getCustomSubtitle falls back to "Recommended for you" the same way.
        return AcbMapUtils.optString(getVendorConfig().getSpecialConfig(), "Sponsored", "customTitle");
    }

    public String getCustomSubtitle() {
        return AcbMapUtils.optString(getVendorConfig().getSpecialConfig(), "Recommended for you", "customSubtitle");
    }

    NativeAdViewFactory.ViewType getViewType() {
        // The name read from specialConfig is mapped to a ViewType by ViewType.get; without a
        // viewType key, EFFECT_4 is used.
        return NativeAdViewFactory.ViewType.get(AcbMapUtils.optString(getVendorConfig().getSpecialConfig(), "EFFECT_4", "viewType"));
    }

    NativeAdViewFactory.CloseButtonType getCloseButtonType() {
        // The vendor's name is passed to CloseButtonType.get together with the configured name.
        return NativeAdViewFactory.CloseButtonType.get(
                AcbMapUtils.optString(getVendorConfig().getSpecialConfig(), "TYPE_2", "closeButtonType"), getVendorConfig().name());
    }

    /** The caller's frame and content layouts, used instead of the vendor's view type. */
    public void setInterstitialLayout(AcbInterstitialLayout interstitialLayout, AcbContentLayout contentLayout) {
        this.interstitialLayout = interstitialLayout;
        this.contentLayout = contentLayout;
    }

    AcbInterstitialLayout getInterstitialLayout() {
        return interstitialLayout;
    }

    AcbContentLayout getContentLayout() {
        return contentLayout;
    }

    /** The native ad's expiry counts, not the time it was wrapped. */
    @Override
    public long getExpiredTime() {
        return nativeAd.getExpiredTime();
    }

    @Override
    public float getEcpm() {
        // The eCPM is the wrapped native ad's, so the wrapper is priced like the ad it carries.
        return nativeAd.getEcpm();
    }

    @Override
    public void onShow(Activity activity) {
        // Without an activity, the application context starts the activity. A non-activity context
        // needs FLAG_ACTIVITY_NEW_TASK, which is added below.
        Context context = activity != null ? activity : AcbApplicationHelper.getContext();
        int id;
        // The map is shared by all ads and read by the activity through take, so the id is
        // allocated and the ad inserted under one lock.
        synchronized (SHOWING) {
            id = ++lastId;
            SHOWING.put(id, this);
        }
        Intent intent = new Intent(context, AcbNativeInterstitialActivity.class).putExtra(EXTRA_AD_ID, id);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Removes as well as returns, so each parked ad is handed out at most once; an unknown id
     * gives null.
     */
    static AcbNativeInterstitialAd take(int id) {
        synchronized (SHOWING) {
            return SHOWING.remove(id);
        }
    }

    void notifyDisplayed() {
        onAdDisplayed();
    }

    void notifyDisplayFailed(AcbError error) {
        onAdDisplayFailed(error);
    }

    void notifyClosed() {
        onAdClosed();
    }

    @Override
    protected void doRelease() {
        synchronized (SHOWING) {
            // Drops an entry still parked for this ad, so an ad released after onShow but before
            // the activity took it does not stay in the map.
            SHOWING.values().remove(this);
        }
        // The wrapper owns the native ad, so releasing the wrapper releases the native ad too.
        nativeAd.release();
    }
}
