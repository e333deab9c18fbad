// Plain stand-in for Toutiao's (Pangle) ad SDK: its init, and the ad network behind it. The
// network answers a splash request FILL_MILLIS after it is made, on the main thread: an initialised
// SDK gets an ad for a code id of digits only (a slot it knows), any other request onError; a
// request whose timeout is shorter than FILL_MILLIS gets onTimeout when that timeout ends instead.
// The splash is a plain solid-colour view with a skip button, nothing fetched: once it is attached
// and has a listener it reports onAdShow; a click on it reports onAdClicked; the skip button ends
// it with onAdSkip, and SHOW_MILLIS after the show it ends itself with onAdTimeOver.
package com.bytedance.sdk.openadsdk;

import static standin.PlainAd.MAIN;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import standin.PlainAd;

public final class TTAdSdk {
    public static final int ERROR_NOT_INITIALIZED = 4000;
    public static final int ERROR_NO_FILL = 20001;
    public static final int FILL_MILLIS = 200;
    public static final long SHOW_MILLIS = 5000;
    /** Timeout used when a request gives none. */
    public static final int DEFAULT_TIMEOUT_MILLIS = 3000;
    private static volatile String appId;

    private TTAdSdk() {
    }

    /** Sets the SDK up for an app; false, and nothing changed, without an app id and name. */
    public static synchronized boolean init(Context context, String appId, String appName) {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appName)) {
            return false;
        }
        TTAdSdk.appId = appId;
        return true;
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager() {
            @Override
            public TTAdNative createAdNative(final Context context) {
                return new TTAdNative() {
                    @Override
                    public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeoutMillis) {
                        load(context, slot, listener, timeoutMillis > 0 ? timeoutMillis : DEFAULT_TIMEOUT_MILLIS);
                    }
                };
            }
        };
    }

    private static void load(final Context context, final AdSlot slot, final TTAdNative.SplashAdListener listener, int timeout) {
        if (timeout < FILL_MILLIS) {
            MAIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onTimeout();
                }
            }, timeout);
            return;
        }
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (appId == null) {
                    listener.onError(ERROR_NOT_INITIALIZED, "SDK not initialized");
                } else if (!PlainAd.isDigits(slot.codeId)) {
                    listener.onError(ERROR_NO_FILL, "no ad for code id " + slot.codeId);
                } else {
                    listener.onSplashAdLoad(new PlainSplashAd(context, slot));
                }
            }
        }, FILL_MILLIS);
    }

    private static final class PlainSplashAd implements TTSplashAd {
        private final FrameLayout view;
        private AdInteractionListener listener;
        private boolean shown;
        private boolean over;
        private final Runnable timeOver = new Runnable() {
            @Override
            public void run() {
                end(false);
            }
        };

        PlainSplashAd(Context context, AdSlot slot) {
            float density = context.getResources().getDisplayMetrics().density;
            int width = slot.expressWidth > 0 ? Math.round(slot.expressWidth * density) : slot.imageWidth;
            int height = slot.expressHeight > 0 ? Math.round(slot.expressHeight * density) : slot.imageHeight;
            view = new FrameLayout(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(width > 0 ? width : -1, height > 0 ? height : -1));
            PlainAd.fill(view, "Toutiao splash " + slot.codeId, 0xFF1565C0, "\u8df3\u8fc7", () -> {
                if (shown && !over) {
                    listener.onAdClicked(view, 0);
                }
            }, () -> end(true));
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    showLater();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    MAIN.removeCallbacks(timeOver);
                }
            });
        }

        @Override
        public View getSplashView() {
            return view;
        }

        @Override
        public void setSplashInteractionListener(AdInteractionListener listener) {
            this.listener = listener;
            showLater();
        }

        /** Posted: the app sets the listener only after it has added the view. */
        private void showLater() {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    if (shown || listener == null || !view.isAttachedToWindow()) {
                        return;
                    }
                    shown = true;
                    listener.onAdShow(view, 0);
                    MAIN.postDelayed(timeOver, SHOW_MILLIS);
                }
            });
        }

        private void end(boolean skipped) {
            if (!shown || over) {
                return;
            }
            over = true;
            MAIN.removeCallbacks(timeOver);
            PlainAd.remove(view);
            if (skipped) {
                listener.onAdSkip();
            } else {
                listener.onAdTimeOver();
            }
        }
    }
}
