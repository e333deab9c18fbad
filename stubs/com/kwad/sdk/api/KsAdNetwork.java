// Plain stand-in for Kuaishou's ad SDK: the network behind KsAdSDK.getLoadManager() and the ads
// it returns. An initialised SDK gets one ad for a position id above 0 and none for any other; an
// SDK not initialised gets an error. Answers and ad events are posted on the main thread. Ads are
// plain solid-colour views (child 0: the ad, clickable; child 1, when there is one: its close or
// skip button).
package com.kwad.sdk.api;

import static standin.PlainAd.MAIN;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import standin.PlainAd;

final class KsAdNetwork implements KsLoadManager {
    static final KsAdNetwork INSTANCE = new KsAdNetwork();
    static final int ERROR_NOT_INITIALIZED = 40001;
    static final int ERROR_NO_AD = 40004;
    static final int ERROR_SHOW = 40005;
    static final long SPLASH_MILLIS = 5000;
    static final long SPLASH_VALID_MILLIS = 10 * 60 * 1000;
    static final long VIDEO_MILLIS = 15000;

    interface Answer {
        void fill(boolean found);
    }

    interface Errors {
        void onError(int code, String msg);
    }

    /** Posts the network's answer: onError when not initialised, else whether it has an ad. */
    private static void request(final KsScene scene, final Errors errors, final Answer answer) {
        MAIN.post(() -> {
            if (!KsAdSDK.isInitialized()) {
                errors.onError(ERROR_NOT_INITIALIZED, "SDK not initialized");
            } else {
                // The answer depends only on whether the position id is above 0, with no request
                // sent anywhere, in this stub, unlike Kuaishou's SDK, which asks its ad server for
                // ads over the network.
                answer.fill(scene.posId > 0);
            }
        });
    }

    @Override
    public void loadDrawAd(KsScene scene, DrawAdListener listener) {
        request(scene, listener::onError, found -> {
            List<KsDrawAd> ads = new ArrayList<>();
            if (found) {
                ads.add(new DrawAd(scene.posId));
            }
            listener.onDrawAdLoad(ads);
        });
    }

    @Override
    public void loadFullScreenVideoAd(KsScene scene, FullScreenVideoAdListener listener) {
        request(scene, listener::onError, found -> {
            List<KsFullScreenVideoAd> ads = new ArrayList<>();
            if (found) {
                ads.add(new FullScreenVideoAd(scene.posId));
            }
            listener.onFullScreenVideoAdLoad(ads);
        });
    }

    @Override
    public void loadSplashScreenAd(KsScene scene, SplashScreenAdListener listener) {
        request(scene, listener::onError, found -> {
            listener.onRequestResult(found ? 1 : 0);
            if (found) {
                listener.onSplashScreenAdLoad(new SplashAd(scene.posId));
            } else {
                listener.onError(ERROR_NO_AD, "no ad for position " + scene.posId);
            }
        });
    }

    private static FrameLayout plainAd(Context context, String text, int colour, String closeText,
                                       Runnable onClick, Runnable onClose) {
        FrameLayout root = new FrameLayout(context);
        PlainAd.fill(root, text, colour, closeText, onClick, onClose);
        return root;
    }

    /** Shown (onAdShow, onVideoPlayStart) once its view is first on screen. */
    static final class DrawAd implements KsDrawAd {
        private final long posId;
        private AdInteractionListener listener;
        private View view;

        DrawAd(long posId) {
            this.posId = posId;
        }

        @Override
        public void setAdInteractionListener(AdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public View getDrawView(Context context) {
            if (view == null) {
                // The view is a solid-colour block with text, with nothing fetched or played, in
                // this stub, unlike Kuaishou's SDK, whose draw view shows the ad's video creative.
                view = plainAd(context, "Kuaishou draw ad " + posId, 0xFFFF5000, null, () -> {
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }, null);
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        v.removeOnAttachStateChangeListener(this);
                        MAIN.post(() -> {
                            if (listener != null) {
                                listener.onAdShow();
                                listener.onVideoPlayStart();
                            }
                        });
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
            }
            return view;
        }
    }

    /** Plays VIDEO_MILLIS over the activity's content; the close button skips and dismisses it. */
    static final class FullScreenVideoAd implements KsFullScreenVideoAd {
        private final long posId;
        private FullScreenVideoAdInteractionListener listener;
        private boolean shown;
        private boolean playing;
        private View page;
        private final Runnable playEnd = () -> {
            playing = false;
            if (listener != null) {
                listener.onVideoPlayEnd();
            }
        };

        FullScreenVideoAd(long posId) {
            this.posId = posId;
        }

        @Override
        public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public void showFullScreenVideoAd(Activity activity, KsVideoPlayConfig config) {
            if (shown || activity == null) {
                MAIN.post(() -> {
                    if (listener != null) {
                        listener.onVideoPlayError(ERROR_SHOW, 0);
                    }
                });
                return;
            }
            shown = true;
            playing = true;
            String sound = config != null && !config.soundEnable ? "muted" : "sound on";
            page = plainAd(activity, "Kuaishou full-screen video " + posId + " (" + sound + ")", 0xFFE0301E, "\u00d7", () -> {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }, this::close);
            activity.addContentView(page, new ViewGroup.LayoutParams(-1, -1));
            MAIN.post(() -> {
                if (listener != null && playing) {
                    listener.onVideoPlayStart();
                }
            });
            MAIN.postDelayed(playEnd, VIDEO_MILLIS);
        }

        private void close() {
            MAIN.removeCallbacks(playEnd);
            PlainAd.remove(page);
            page = null;
            if (listener != null) {
                if (playing) {
                    listener.onSkippedVideo();
                }
                listener.onPageDismiss();
            }
            playing = false;
        }
    }

    /** Enabled for SPLASH_VALID_MILLIS after the load until shown; shows SPLASH_MILLIS or until skipped. */
    static final class SplashAd implements KsSplashScreenAd {
        private final long posId;
        private final long loadedAt = SystemClock.uptimeMillis();
        private boolean shown;
        private boolean ended;
        private View view;
        private SplashScreenAdInteractionListener listener;
        private final Runnable timeUp = () -> end(false);

        SplashAd(long posId) {
            this.posId = posId;
        }

        @Override
        public boolean isAdEnable() {
            return !shown && SystemClock.uptimeMillis() - loadedAt < SPLASH_VALID_MILLIS;
        }

        @Override
        public View getView(Context context, SplashScreenAdInteractionListener listener) {
            if (!isAdEnable()) {
                MAIN.post(() -> listener.onAdShowError(ERROR_SHOW, "ad not enabled"));
                return null;
            }
            shown = true;
            this.listener = listener;
            view = plainAd(context, "Kuaishou splash " + posId, 0xFFFF7A00, "Skip", () -> {
                if (!ended) {
                    listener.onAdClicked();
                }
            }, () -> end(true));
            MAIN.post(() -> {
                if (!ended) {
                    listener.onAdShowStart();
                }
            });
            MAIN.postDelayed(timeUp, SPLASH_MILLIS);
            return view;
        }

        private void end(boolean skipped) {
            if (ended) {
                return;
            }
            ended = true;
            MAIN.removeCallbacks(timeUp);
            PlainAd.remove(view);
            if (skipped) {
                listener.onSkippedAd();
            } else {
                listener.onAdShowEnd();
            }
        }
    }
}
