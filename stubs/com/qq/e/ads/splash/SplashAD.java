// Plain stand-in for GDT's (Tencent) ad SDK: a splash ad of a position, fetched (fetchAdOnly,
// then showAd) or fetched and shown in one go (fetchAndShowIn). Shown as a plain view filling the
// container with a skip button; it counts down SHOW_MILLIS in ticks of a second and then
// dismisses itself. A click on it is reported; skip dismisses it at once.
package com.qq.e.ads.splash;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.managers.GdtSdk;
import com.qq.e.comm.util.AdError;

import standin.PlainAd;

public class SplashAD {
    public static final long SHOW_MILLIS = 5000;
    private final String posId;
    private final SplashADListener listener;
    private boolean loaded;
    private boolean shown;
    private boolean dismissed;
    private long left = SHOW_MILLIS;
    private FrameLayout view;
    private TextView skip;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (dismissed) {
                return;
            }
            listener.onADTick(left);
            skip.setText("\u8df3\u8fc7 " + (left + 999) / 1000);
            if (left <= 0) {
                dismiss();
                return;
            }
            left -= 1000;
            GdtSdk.post(this, 1000);
        }
    };

    /**
     * context and fetchDelay are ignored. In the SDK, fetchDelay caps how long fetching may take;
     * here the answer is always posted without delay.
     */
    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAdOnly() {
        fetch(null);
    }

    public void fetchAndShowIn(ViewGroup container) {
        fetch(container);
    }

    private void fetch(final ViewGroup container) {
        final AdError error = GdtSdk.check(posId);
        GdtSdk.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onNoAD(error);
                    return;
                }
                loaded = true;
                // The SDK passes the time the ad expires; this stub always passes 0.
                listener.onADLoaded(0);
                if (container != null) {
                    showAd(container);
                }
            }
        }, 0);
    }

    public void showAd(ViewGroup container) {
        if (!loaded || shown || container == null) {
            final AdError error = new AdError(GdtSdk.ERROR_NO_FILL, shown ? "already shown" : "no splash to show");
            GdtSdk.post(new Runnable() {
                @Override
                public void run() {
                    listener.onNoAD(error);
                }
            }, 0);
            return;
        }
        shown = true;
        view = new FrameLayout(container.getContext());
        skip = GdtSdk.addPlainAd(view, "GDT splash " + posId, 0xFFF4511E, "", new Runnable() {
            @Override
            public void run() {
                if (!dismissed) {
                    listener.onADClicked();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
        container.addView(view, new ViewGroup.LayoutParams(-1, -1));
        GdtSdk.post(new Runnable() {
            @Override
            public void run() {
                listener.onADPresent();
                listener.onADExposure();
                tick.run();
            }
        }, 0);
    }

    private void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        GdtSdk.cancel(tick);
        PlainAd.remove(view);
        listener.onADDismissed();
    }
}
