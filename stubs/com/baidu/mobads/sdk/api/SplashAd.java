// Plain stand-in for Baidu's (Mobads) ad SDK: the splash ad of an ad place. load() asks the ad
// network, which answers FILL_MILLIS later on the main thread: onADLoaded for an ad place id of
// digits only (a place it knows) once BDAdConfig.init() has run, else onAdFailed. show(container)
// fills the container with a plain solid-colour view and a skip button, nothing fetched: once
// attached it reports onAdPresent; a click reports onAdClick (with the extra "region_click" "true",
// only on the view's button); skip, or SHOW_MILLIS after the show, ends it with onAdDismissed.
package com.baidu.mobads.sdk.api;

import static standin.PlainAd.MAIN;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import standin.PlainAd;

public class SplashAd {
    public static final int FILL_MILLIS = 200;
    public static final long SHOW_MILLIS = 5000;
    private final Context context;
    private final String adPlaceId;
    private final SplashInteractionListener listener;
    private final boolean regionClick;
    private boolean loading;
    private boolean loaded;
    private boolean shown;
    private boolean over;
    private FrameLayout view;
    private final Runnable timeOver = new Runnable() {
        @Override
        public void run() {
            end();
        }
    };

    public SplashAd(Context context, String adPlaceId, RequestParameters params, SplashInteractionListener listener) {
        this.context = context;
        this.adPlaceId = adPlaceId;
        this.listener = listener;
        regionClick = params != null && "true".equals(params.getExtra("region_click"));
    }

    public void load() {
        if (loading || loaded) {
            return;
        }
        loading = true;
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (BDAdConfig.appsid == null) {
                    listener.onAdFailed("SDK not initialized: no appsid");
                } else if (!PlainAd.isDigits(adPlaceId)) {
                    listener.onAdFailed("no ad for ad place " + adPlaceId);
                } else {
                    loaded = true;
                    listener.onADLoaded();
                }
            }
        }, FILL_MILLIS);
    }

    public void show(ViewGroup container) {
        if (!loaded || view != null || container == null) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailed(view != null ? "already shown" : "no ad to show");
                }
            });
            return;
        }
        view = new FrameLayout(container.getContext());
        Runnable click = () -> {
            if (shown && !over) {
                listener.onAdClick();
            }
        };
        TextView body = PlainAd.body(context, "Baidu splash " + adPlaceId, 0xFFC62828, regionClick ? null : click);
        body.setPadding(16, 8, 16, 8);
        view.addView(body, new FrameLayout.LayoutParams(-1, -1));
        if (regionClick) {
            TextView button = PlainAd.text(context, "\u70b9\u51fb\u67e5\u770b\u8be6\u60c5", "button");
            button.setPadding(16, 8, 16, 8);
            button.setBackgroundColor(0xFF8E0000);
            button.setOnClickListener(v -> click.run());
            view.addView(button, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        view.addView(PlainAd.close(context, "\u8df3\u8fc7", this::end), new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!shown && view.isAttachedToWindow()) {
                            shown = true;
                            listener.onAdPresent();
                            MAIN.postDelayed(timeOver, SHOW_MILLIS);
                        }
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                MAIN.removeCallbacks(timeOver);
            }
        });
        container.addView(view, new ViewGroup.LayoutParams(-1, -1));
    }

    private void end() {
        if (!shown || over) {
            return;
        }
        over = true;
        MAIN.removeCallbacks(timeOver);
        PlainAd.remove(view);
        listener.onAdDismissed();
    }
}
