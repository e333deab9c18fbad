// Plain stand-in for Baidu's (Mobads) ad SDK: the splash ad of an ad place. load() asks the ad
// network, which answers FILL_MILLIS later on the main thread: onADLoaded for an ad place id of
// digits only (a place it knows) once BDAdConfig.init() has run, else onAdFailed. show(container)
// fills the container with a plain solid-colour view and a skip button, nothing fetched: once
// attached it reports onAdPresent; a click reports onAdClick (with the extra "region_click" "true",
// only on the view's button); skip, or SHOW_MILLIS after the show, ends it with onAdDismissed.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SplashAd {
    public static final int FILL_MILLIS = 200;
    public static final long SHOW_MILLIS = 5000;
    private final Handler main = new Handler(Looper.getMainLooper());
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
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (BDAdConfig.appsid == null) {
                    listener.onAdFailed("SDK not initialized: no appsid");
                } else if (TextUtils.isEmpty(adPlaceId) || !TextUtils.isDigitsOnly(adPlaceId)) {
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
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailed(view != null ? "already shown" : "no ad to show");
                }
            });
            return;
        }
        view = new FrameLayout(container.getContext());
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shown && !over) {
                    listener.onAdClick();
                }
            }
        };
        TextView body = text("Baidu splash " + adPlaceId, "ad");
        body.setGravity(Gravity.CENTER);
        body.setBackgroundColor(0xFFC62828);
        view.addView(body, new FrameLayout.LayoutParams(-1, -1));
        if (regionClick) {
            TextView button = text("\u70b9\u51fb\u67e5\u770b\u8be6\u60c5", "button");
            button.setBackgroundColor(0xFF8E0000);
            button.setOnClickListener(click);
            view.addView(button, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        } else {
            body.setOnClickListener(click);
        }
        TextView skip = text("\u8df3\u8fc7", "close");
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end();
            }
        });
        view.addView(skip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!shown && view.isAttachedToWindow()) {
                            shown = true;
                            listener.onAdPresent();
                            main.postDelayed(timeOver, SHOW_MILLIS);
                        }
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                main.removeCallbacks(timeOver);
            }
        });
        container.addView(view, new ViewGroup.LayoutParams(-1, -1));
    }

    private TextView text(String text, String description) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(16, 8, 16, 8);
        view.setContentDescription(description);
        return view;
    }

    private void end() {
        if (!shown || over) {
            return;
        }
        over = true;
        main.removeCallbacks(timeOver);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        listener.onAdDismissed();
    }
}
