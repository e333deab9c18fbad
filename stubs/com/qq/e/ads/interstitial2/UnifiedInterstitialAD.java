// Plain stand-in for GDT's (Tencent) ad SDK: an interstitial of a position, an image ad (loadAD,
// show) or a full-screen video (loadFullScreenAD, showFullScreenAD). Shown as a plain view over
// the activity's content: a click on it is reported, its close button closes it.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.view.View;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.managers.GdtSdk;
import com.qq.e.comm.util.AdError;

import standin.PlainAd;

public class UnifiedInterstitialAD {
    private final Activity activity;
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private boolean loaded;
    private boolean fullScreen;
    private boolean shown;
    private boolean destroyed;
    private View view;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * The option is ignored in this stub, unlike GDT's class, which applies it to how the
     * interstitial's video plays.
     */
    public void setVideoOption(VideoOption option) {
    }

    /**
     * The policy is ignored in this stub, unlike GDT's class, which uses it to decide when the
     * interstitial's video starts playing.
     */
    public void setVideoPlayPolicy(int policy) {
    }

    public void loadAD() {
        load(false);
    }

    public void loadFullScreenAD() {
        load(true);
    }

    private void load(final boolean video) {
        final AdError error = GdtSdk.check(posId);
        GdtSdk.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (error != null) {
                    listener.onNoAD(error);
                    return;
                }
                loaded = true;
                fullScreen = video;
                listener.onADReceive();
                if (video) {
                    listener.onVideoCached();
                }
            }
        }, 0);
    }

    public void show() {
        display(activity, false);
    }

    public void showFullScreenAD(Activity activity) {
        display(activity, true);
    }

    private void display(Activity on, boolean video) {
        if (!loaded || shown || destroyed || video != fullScreen || on == null) {
            return;
        }
        shown = true;
        view = GdtSdk.showOver(on, video ? "GDT full-screen video " + posId : "GDT interstitial " + posId,
                video ? 0xFF263238 : 0xFF3949AB, new Runnable() {
                    @Override
                    public void run() {
                        listener.onADClicked();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        PlainAd.remove(view);
                        listener.onADClosed();
                    }
                });
        GdtSdk.post(new Runnable() {
            @Override
            public void run() {
                listener.onADOpened();
                listener.onADExposure();
            }
        }, 0);
    }

    public void destroy() {
        destroyed = true;
        PlainAd.remove(view);
    }
}
