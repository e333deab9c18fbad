// Plain stand-in for GDT's (Tencent) ad SDK: a rewarded video of a position, shown once as a
// plain view over the activity's content. The "video" plays for VIDEO_MILLIS, then rewards; a
// click on it is reported, its close button closes it (before the end: without reward).
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.qq.e.comm.managers.GdtSdk;
import com.qq.e.comm.util.AdError;

import java.util.Collections;

import standin.PlainAd;

public class RewardVideoAD {
    public static final long VIDEO_MILLIS = 1000;
    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private boolean loaded;
    private boolean shown;
    private View view;

    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            listener.onVideoComplete();
            listener.onReward(Collections.<String, Object>emptyMap());
        }
    };

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this(context, posId, listener, true);
    }

    /**
     * volumeOn is ignored here. In the SDK it chooses whether the video plays with sound.
     */
    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        final AdError error = GdtSdk.check(posId);
        GdtSdk.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(error);
                    return;
                }
                listener.onADLoad();
                GdtSdk.post(new Runnable() {
                    @Override
                    public void run() {
                        loaded = true;
                        listener.onVideoCached();
                    }
                }, 0);
            }
        }, 0);
    }

    public void showAD() {
        if (!loaded || shown || !(context instanceof Activity)) {
            final AdError error = new AdError(GdtSdk.ERROR_NO_FILL, shown ? "already shown" : "no video to show");
            GdtSdk.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            }, 0);
            return;
        }
        shown = true;
        view = GdtSdk.showOver((Activity) context, "GDT rewarded video " + posId, 0xFF00897B, new Runnable() {
            @Override
            public void run() {
                listener.onADClick();
            }
        }, new Runnable() {
            @Override
            public void run() {
                GdtSdk.cancel(complete);
                PlainAd.remove(view);
                listener.onADClose();
            }
        });
        GdtSdk.post(new Runnable() {
            @Override
            public void run() {
                listener.onADShow();
                listener.onADExpose();
            }
        }, 0);
        GdtSdk.post(complete, VIDEO_MILLIS);
    }
}
