/*
 * A FrameLayout that keeps one express ad of a placement on screen and swaps it on demand or on a
 * timer. switchAd reports an ad chance, then takes a pooled ad from AcbExpressAdManager or starts
 * a single AcbExpressAdLoader. showAd builds the ad's view, replaces the old ad and re-arms the
 * timer. The loader field doubles as the in-flight flag, and destroy sets a flag that makes every
 * later callback a no-op.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.common.annotation.MainThread;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Shows the express ads of one placement, one at a time. switchAd takes the next ad from the
 * placement's pool, or loads one when the pool is empty, and replaces the ad on show. Ads also
 * switch by themselves every setAutoSwitchAd seconds. All calls are on the main thread.
 */
public class AcbExpressAdView extends FrameLayout {
    private static final String TAG = "AcbExpressAdView";

    public interface AcbExpressAdViewListener {
        void onAdShown(AcbExpressAdView view);

        void onAdClicked(AcbExpressAdView view);

        void onAdDislike(AcbExpressAdView view);
    }

    /** Told each time an ad chance arrives, i.e. on every switch, manual or automatic. */
    public interface AdChanceListener {
        void onAdChanceArrived();
    }

    private final String placement;
    private final String adChance;
    /**
     * Bound to the main looper, so the auto-switch runnable always calls switchAd on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int gravity = Gravity.CENTER;
    /**
     * Zero means no timer; setAutoSwitchAd clamps negative values to 0.
     */
    private int autoSwitchSeconds;
    private AcbExpressAdViewListener expressAdViewListener;
    private AdChanceListener adChanceListener;
    private AcbExpressAd currentAd;
    private View currentAdView;
    /**
     * Non-null exactly while a load is in flight. switchAd returns early while it is set, and load
     * callbacks compare against it to ignore a superseded or cancelled loader.
     */
    private AcbExpressAdLoader loader;
    /**
     * Set once by destroy and never cleared.
     */
    private boolean destroyed;

    private final Runnable autoSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            switchAd();
        }
    };

    public AcbExpressAdView(Context context, String placement, String adChance) {
        super(context);
        this.placement = placement;
        this.adChance = adChance;
    }

    /**
     * @param seconds interval of the automatic switch; 0 (the default) turns it off.
     */
    public void setAutoSwitchAd(int seconds) {
        autoSwitchSeconds = Math.max(0, seconds);
        // Dropping the pending run before rescheduling restarts the interval from now:
        // setAutoSwitchAd(30) posts the next switch 30 000 ms later, while 0 only removes the
        // pending one.
        handler.removeCallbacks(autoSwitchRunnable);
        scheduleAutoSwitch();
    }

    /** Where the ads shown from now on sit inside this view (Gravity flags). */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setAdChanceListener(AdChanceListener listener) {
        adChanceListener = listener;
    }

    public void setExpressAdViewListener(AcbExpressAdViewListener listener) {
        expressAdViewListener = listener;
    }

    /**
     * Shows the next ad of the placement: a pooled one at once, otherwise one loaded now. A switch
     * while a load runs waits for that load. The shown ad stays until a new one is ready.
     */
    @MainThread
    public void switchAd() {
        if (destroyed) {
            return;
        }
        // The pending automatic switch is cancelled first. It is re-armed only by showAd or by a
        // failed load, not by this method.
        handler.removeCallbacks(autoSwitchRunnable);
        if (adChanceListener != null) {
            adChanceListener.onAdChanceArrived();
        }
        // The chance is logged even when the call then waits on a running load or ends up showing
        // nothing.
        AcbExpressAdManager.getInstance().logAdChance(adChance);
        if (loader != null) {
            return;
        }
        List<AcbExpressAd> ads = AcbExpressAdManager.getInstance().fetch(placement, 1);
        // fetch asks for at most one ad; an empty list means the pool has nothing ready, and a
        // load starts instead.
        AcbExpressAd ad = ads.isEmpty() ? null : ads.get(0);
        if (ad != null) {
            showAd(ad);
            return;
        }
        // Stored before load is called, so the callbacks, which compare adLoader with loader,
        // recognise this load as the current one.
        loader = AcbExpressAdManager.getInstance().createLoaderWithPlacement(placement);
        loader.load(1, new AcbExpressAdLoader.AcbExpressAdLoadListener() {
            @Override
            public void onAdReceived(AcbExpressAdLoader adLoader, List<AcbExpressAd> received) {
                for (AcbExpressAd receivedAd : received) {
                    // A delivery that arrives after destroy, or from a loader that is no longer
                    // current, is released rather than shown. When several ads arrive, each showAd
                    // replaces the previous one, so only the last stays on screen.
                    if (destroyed || adLoader != loader) {
                        receivedAd.release();
                    } else {
                        showAd(receivedAd);
                    }
                }
            }

            @Override
            public void onAdFinished(AcbExpressAdLoader adLoader, AcbError error) {
                if (adLoader != loader) {
                    return;
                }
                // Clearing loader lets the next switchAd fetch or load again.
                loader = null;
                if (error != null) {
                    AcbLog.d(TAG, "load failed " + placement + ": " + error.getCode() + " " + error.getMessage());
                    // Try again at the next automatic switch.
                    scheduleAutoSwitch();
                }
            }
        });
    }

    /** Releases the shown ad, stops loading and switching; the view is not usable afterwards. */
    @MainThread
    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(autoSwitchRunnable);
        if (loader != null) {
            AcbExpressAdLoader pending = loader;
            loader = null;
            pending.cancel();
        }
        removeCurrentAd();
        expressAdViewListener = null;
        adChanceListener = null;
    }

    private void showAd(final AcbExpressAd ad) {
        ad.setAdChance(adChance);
        // Attached before the view is built, so a display reported while building is not lost;
        // removeCurrentAd detaches it from an ad that is replaced.
        ad.setExpressAdListener(new AcbExpressAd.AcbExpressAdListener() {
            @Override
            public void onAdShown(AcbExpressAd shownAd) {
                if (expressAdViewListener != null) {
                    expressAdViewListener.onAdShown(AcbExpressAdView.this);
                }
            }

            @Override
            public void onAdClicked(AcbExpressAd clickedAd) {
                if (expressAdViewListener != null) {
                    expressAdViewListener.onAdClicked(AcbExpressAdView.this);
                }
            }
        });
        // Building the view can yield null. The new ad is then detached and released and the timer
        // re-armed so a later switch tries again, while the ad already on screen stays.
        View adView = ad.internalGetExpressView(getContext());
        if (adView == null) {
            AcbLog.d(TAG, "express ad has no view " + placement);
            ad.setExpressAdListener(null);
            ad.release();
            scheduleAutoSwitch();
            return;
        }
        // The old ad is removed only after the new view exists, so a failed build never blanks the
        // view.
        removeCurrentAd();
        currentAd = ad;
        currentAdView = adView;
        // addView throws IllegalStateException for a child that still has a parent, so the view is
        // detached from any earlier parent first.
        if (adView.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) adView.getParent()).removeView(adView);
        }
        addView(adView, createAdLayoutParams());
        scheduleAutoSwitch();
    }

    /**
     * The listener is detached before release, so the released ad can no longer reach this view's
     * listeners.
     */
    private void removeCurrentAd() {
        if (currentAdView != null) {
            removeView(currentAdView);
            currentAdView = null;
        }
        if (currentAd != null) {
            currentAd.setExpressAdListener(null);
            currentAd.release();
            currentAd = null;
        }
    }

    private LayoutParams createAdLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
    }

    private void scheduleAutoSwitch() {
        // Keeps a late load failure or view failure from re-arming the timer after destroy.
        if (destroyed) {
            return;
        }
        if (autoSwitchSeconds > 0) {
            handler.removeCallbacks(autoSwitchRunnable);
            // The multiplication is done in long so large second counts cannot overflow int; for
            // example, 30 seconds posts the switch 30 000 ms later.
            handler.postDelayed(autoSwitchRunnable, autoSwitchSeconds * 1000L);
        }
    }
}
