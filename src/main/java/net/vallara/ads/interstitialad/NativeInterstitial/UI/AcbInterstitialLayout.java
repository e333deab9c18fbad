/*
 * Holds the resource ids that describe a caller-supplied interstitial frame: the layout to
 * inflate, the view group that receives the ad content, and the optional close, title and subtitle
 * views. The constructor takes the two required ids, and the optional ids are set through chained
 * setters. Any optional id that is never set stays 0.
 */
package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

public class AcbInterstitialLayout {
    @LayoutRes
    private int layoutId;
    @IdRes
    private int containerId;

    @IdRes
    private int interstitialCloseId;
    @IdRes
    private int interstitialTitleId;
    @IdRes
    private int interstitialSubtitleId;

    public AcbInterstitialLayout(@LayoutRes int layoutId, @IdRes int containerId) {
        this.layoutId = layoutId;
        this.containerId = containerId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getContainerId() {
        return containerId;
    }

    /**
     * Each setter returns the same instance, so calls can be chained, e.g. new
     * AcbInterstitialLayout(frame,
     * box).setInterstitialCloseId(close).setInterstitialTitleId(title).
     */
    public AcbInterstitialLayout setInterstitialCloseId(@IdRes int interstitialCloseId) {
        this.interstitialCloseId = interstitialCloseId;
        return this;
    }

    public AcbInterstitialLayout setInterstitialTitleId(@IdRes int interstitialTitleId) {
        this.interstitialTitleId = interstitialTitleId;
        return this;
    }

    public AcbInterstitialLayout setInterstitialSubtitleId(@IdRes int interstitialSubtitleId) {
        this.interstitialSubtitleId = interstitialSubtitleId;
        return this;
    }

    public int getInterstitialCloseId() {
        return interstitialCloseId;
    }

    public int getInterstitialTitleId() {
        return interstitialTitleId;
    }

    public int getInterstitialSubtitleId() {
        return interstitialSubtitleId;
    }
}
