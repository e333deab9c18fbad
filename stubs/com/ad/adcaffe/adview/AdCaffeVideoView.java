// Plain stand-in for Adcaffe's ad SDK: what its two full-screen video ads (InterstitialView,
// RewardedVideoView) share. The ad is a solid-colour view (the ad, clickable; a timer text, always
// an integer; a close button). showAd hands the view to the SDK's screen through its static slot and
// starts it; the screen then calls showPreloadedAd: onShow is posted, the screen counts down
// SKIP_MILLIS before it shows the close button, and the video ends VIDEO_MILLIS after it started
// (time paused by the screen does not count). A click reports onClick and opens the landing page.
package com.ad.adcaffe.adview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.network.AdPoolNew;
import com.ad.adcaffe.network.Tracker;

import standin.PlainAd;

public abstract class AdCaffeVideoView extends FrameLayout implements AdCaffeAd {
    public static final long VIDEO_MILLIS = 15000, SKIP_MILLIS = 5000;
    public boolean isAdClicked;
    protected Activity activity;
    private Ad ad;
    private String placementId;
    private boolean loaded, started, playing;
    private long left = VIDEO_MILLIS, since;
    private final TextView body, timer, close;
    private final Runnable end = () -> {
        playing = false;
        left = 0;
        if (activity != null) {
            ended();
        }
    };

    protected AdCaffeVideoView(Context context, int colour) {
        super(context);
        body = text(context, "", colour, "ad");
        body.setOnClickListener(v -> {
            isAdClicked = true;
            clicked();
            AdPoolNew.openLanding(activity != null ? activity : getContext(), placementId);
        });
        timer = text(context, "0", Color.DKGRAY, null);
        timer.setVisibility(GONE);
        close = text(context, "\u00d7", Color.DKGRAY, "close");
        addView(body, new LayoutParams(-1, -1));
        addView(timer, new LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        addView(close, new LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
    }

    private static TextView text(Context context, String text, int colour, String description) {
        TextView view = PlainAd.text(context, text, description);
        view.setBackgroundColor(colour);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 12, 24, 12);
        return view;
    }

    protected abstract void loaded();

    protected abstract void failed(Exception e);

    protected abstract void shown();

    protected abstract void clicked();

    /** Asks the screen to count down before it shows the close button. */
    protected abstract void countDown(long millis);

    /** The video played to its end. */
    protected abstract void ended();

    /** Puts this view in the screen's static slot and returns the screen. */
    protected abstract Class<? extends Activity> handOver();

    public void requestBid(String placementId, BidRequestListener listener) {
        this.placementId = placementId;
        ad = AdPoolNew.getInstance().bid(placementId, AdPoolNew.KIND_VIDEO);
        body.setText("Adcaffe video ad " + placementId);
        AdPoolNew.answer(this, ad, placementId, listener);
    }

    public double getPrice() {
        return ad == null ? 0 : ad.getPrice();
    }

    public void notifyLoss(String placementName, String winnerPlacementId, double winnerEcpm, String extra) {
        AdPoolNew.getInstance().report("loss " + placementId);
    }

    public void preload() {
        AdPoolNew.post(() -> {
            Exception error = AdPoolNew.preloadError(getContext(), ad);
            loaded = error == null;
            if (loaded) {
                loaded();
            } else {
                failed(error);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void showAd() {
        loaded = false;
        Intent intent = new Intent(getContext(), handOver());
        if (!(getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(intent);
    }

    /** Called by the screen once the view is in it. */
    public void showPreloadedAd(String placementId) {
        if (started) {
            return;
        }
        started = true;
        AdPoolNew.post(this::shown);
        countDown(SKIP_MILLIS);
        resumeVideo();
    }

    public void resumeVideo() {
        if (started && !playing && left > 0) {
            playing = true;
            since = SystemClock.uptimeMillis();
            AdPoolNew.postDelayed(end, left);
        }
    }

    protected void pause() {
        if (playing) {
            playing = false;
            AdPoolNew.cancel(end);
            left -= SystemClock.uptimeMillis() - since;
        }
    }

    public void release() {
        pause();
        loaded = false;
        left = 0;
    }

    public Ad getAdDisplayed() {
        return ad;
    }

    public TextView getCloseButton() {
        return close;
    }

    public TextView getTimer_image() {
        return timer;
    }

    public String getmPlacementID() {
        return placementId;
    }

    public Tracker getTracker() {
        return new Tracker(placementId);
    }

    /** The stand-in opens a click's landing page at once, so it shows no spinner. */
    public void hideProgressSpinner() {
    }

    public void setRedirectHint(String hint) {
        body.setText(hint);
    }

    public void setClickCount(int count) {
    }
}
