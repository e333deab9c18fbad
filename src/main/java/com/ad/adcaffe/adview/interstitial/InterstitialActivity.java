/*
 * Hosts a preloaded interstitial ad view in a full-screen activity and manages its close control.
 * The view is handed over through the static interstitialView field, which must be set before this
 * activity starts. onCreate moves the view into the container, wires its close button and shows
 * the preloaded ad; onDestroy releases it and clears the field. showCloseBtn,
 * startCountDownCloseButton and onPlayEnd post their work to the UI thread, so they can be called
 * from other threads. Closing before onPlayEnd has run reports a break once through the view's
 * tracker.
 */
package com.ad.adcaffe.adview.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.network.Constant;

import net.vallara.ads.R;

public class InterstitialActivity extends Activity {

    /**
     * Static hand-off slot, read by this activity and by RedirectHandler and cleared in onDestroy;
     * only one interstitial can be hosted through it at a time.
     */
    public static InterstitialView interstitialView = null;
    public Context mContext;
    private CountDownTimer closeButtonTimer;
    /**
     * Set by onPlayEnd; once true, closing skips the break report.
     */
    boolean videoPlayEnd;
    /**
     * Guards finishActivity so trackVideoBreak fires at most once per activity instance.
     */
    boolean trackBreaked;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitial);
        try {
            mContext = this;
            if (interstitialView != null) {
                interstitialView.setActivity(this);
            } else {
                finish();
            }


            FrameLayout container = (FrameLayout) findViewById(R.id.container);
            // The close button starts hidden only when isadm and admtype both equal 1; any other
            // combination shows it at once.
            if (interstitialView.getAdDisplayed().isadm == 1 && interstitialView.getAdDisplayed().admtype == 1) {
                interstitialView.getCloseButton().setVisibility(View.INVISIBLE);
            } else {
                interstitialView.getCloseButton().setVisibility(View.VISIBLE);
            }

            if (interstitialView != null) {
                interstitialView.getCloseButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(interstitialView.getInterstitialAdListener() != null) {
                                interstitialView.getInterstitialAdListener().onDismiss(interstitialView);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        InterstitialActivity.this.finishActivity();
                    }
                });

                // A view can have only one parent, so it is detached from any earlier container
                // first; addView would otherwise throw IllegalStateException.
                if (interstitialView.getParent() != null) {
                    ((ViewGroup) interstitialView.getParent()).removeView(interstitialView);
                }
                container.addView(interstitialView);

                interstitialView.showPreloadedAd(interstitialView.getmPlacementID());
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Empty override, so the back key cannot dismiss the ad; it is left through the close button.
     */
    @Override
    public void onBackPressed() {
    }

    public void showCloseBtn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    interstitialView.getCloseButton().setVisibility(View.VISIBLE);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * time is in milliseconds and the label shows whole seconds, truncated: 5000 shows 5 at start,
     * ticks every 1000 ms, and a tick at 3998 ms shows 3; onFinish hides the label and shows the
     * close button.
     */
    public void startCountDownCloseButton(final long time) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    interstitialView.getCloseButton().setVisibility(View.GONE);
                    interstitialView.getTimer_image().setVisibility(View.VISIBLE);
                    interstitialView.getTimer_image().setText(time / 1000 + "");
                    Log.i("adcaffe", "on timer start " + time);
                    // Each call replaces the field, so only the latest timer can be cancelled by
                    // onPlayEnd or onDestroy.
                    closeButtonTimer = new CountDownTimer(time, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            interstitialView.getTimer_image().setText(millisUntilFinished / 1000 + "");
                        }

                        @Override
                        public void onFinish() {
                            Log.i("adcaffe", "on finish ");
                            interstitialView.getTimer_image().setVisibility(View.GONE);
                            interstitialView.getCloseButton().setVisibility(View.VISIBLE);

                        }
                    }.start();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Cancelling skips onFinish, so the close button appears only if showCloseBtn or the onResume
     * fallback makes it visible.
     */
    public void onPlayEnd(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoPlayEnd=true;
                if(closeButtonTimer!=null){
                    closeButtonTimer.cancel();
                }
            }
        });

    }

    @Override
    protected void onRestart() {

        try {
            // onStop pauses unconditionally, but playback resumes here only when isadm is 1.
            if (interstitialView.getAdDisplayed().isadm == 1){
                interstitialView.resumeVideo();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Fallback: 10 seconds after each resume the close button is forced visible, even over a
        // running countdown; every resume posts another such runnable.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (interstitialView != null && interstitialView.getCloseButton().getVisibility() != View.VISIBLE) {
                    interstitialView.getCloseButton().setVisibility(View.VISIBLE);
                }
            }
        }, 10000);

        super.onResume();
        Log.i(Constant.LOG_TAG, "Resume");
    }
    /**
     * Called from the close button: reports a break only if playback has not ended and none was
     * reported yet, then finishes in every case.
     */
    private void finishActivity(){
        try {
            if (interstitialView != null) {
                Ad ad = interstitialView.getAdDisplayed();
                if (!videoPlayEnd && !trackBreaked) {
                    trackBreaked = true;
                    interstitialView.getTracker().trackVideoBreak(ad);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finish();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Pausing here covers both leaving the app and finishing; onRestart resumes playback on
        // return.
        try {
            if (interstitialView != null)
                interstitialView.pauseVideo();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onStop();
        Log.i(Constant.LOG_TAG, "InterstitialActivity Stop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Cancel the countdown so no later tick touches the released view.
            if (closeButtonTimer != null) {
                closeButtonTimer.cancel();
            }
            if (interstitialView != null)
                interstitialView.release();
            Log.i(Constant.LOG_TAG, "InterstitialActivity Destroy");

            interstitialView.setActivity(null);
            // Clearing the static field drops this activity's hold on the view and leaves the slot
            // free for the next launch.
            interstitialView = null;

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Being a static nested class, the handler holds no reference to an activity and reaches the
     * view only through the static field.
     */
    public static class RedirectHandler extends Handler {
        public void handleMessage(Message msg) {

            // Only what == 0 is handled, which the log names a redirect time-out: the spinner is
            // hidden, a failure hint shown and the click count reset to 0.
            if (interstitialView != null && msg.what == 0) {
                interstitialView.hideProgressSpinner();
                interstitialView.setRedirectHint("Failed to Redirect");
                interstitialView.setClickCount(0);
                Log.i(Constant.LOG_TAG, "Redirect Time out");

            }
        }
    }
}
