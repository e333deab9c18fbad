/*
 * Hosts a full-screen rewarded video ad whose view arrives through the static rewardedVideoView
 * field, which must be set before the activity starts. onCreate moves that view into the layout
 * container, wires its close button and asks it to show the preloaded ad. showCloseBtn,
 * startCountDownCloseButton, onPlayEnd and onReward are public, and each posts its UI work to the
 * main thread. A CountDownTimer updates the timer text and reveals the close button when it ends.
 * Its remaining milliseconds are kept in timeRemaining, so onStop can cancel the timer and
 * onRestart can resume it, while onDestroy releases the view and clears the static field.
 */
package com.ad.adcaffe.adview.rewardedvideo;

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

import com.ad.adcaffe.network.Constant;

import net.vallara.ads.R;

public class RewardedVideoActivity extends Activity {
    /**
     * Created with the activity, so it runs closeButtonRunnable on the main thread; onStart
     * schedules that run and onStop removes it.
     */
    Handler closeHandler = new Handler();
    /**
     * Milliseconds left in the close-button countdown, written on every tick and reset to 0 when
     * the timer finishes or playback ends; 0 means there is nothing to resume.
     */
    private long timeRemaining = 0;
    /**
     * Timer text as an integer, captured in onStop and compared with the text by
     * closeButtonRunnable after a restart; it starts at 0.
     */
    private int currentCountDownTimeCursor = 0;
    private CountDownTimer closeButtonTimer;
    /**
     * Blocks a second overlapping timer; it is cleared whenever the timer finishes or is
     * cancelled, so a stopped countdown can be started again.
     */
    private boolean isTimerStarted = false;
    boolean videoPlayEnd = false;
    /**
     * Ensures trackVideoBreak is sent at most once per activity.
     */
    boolean trackBreaked = false;
    public Context mContext;

    /**
     * Static, so the view outlives a single activity instance; onDestroy sets it to null.
     */
    public static RewardedVideoView rewardedVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewardedvideo);

        try {
            mContext = this;
            rewardedVideoView.setActivity(this);
            FrameLayout container = (FrameLayout)findViewById(R.id.container);
            // When both isadm and admtype are 1, the close button starts hidden.
            if (rewardedVideoView.getAdDisplayed().isadm == 1 && rewardedVideoView.getAdDisplayed().admtype==1){
                rewardedVideoView.getCloseButton().setVisibility(View.GONE);
            }

            if (rewardedVideoView != null) {
                // A click notifies the listener's onDismiss, then finishActivity may record a
                // break; a listener exception is only printed, so the activity still closes.
                rewardedVideoView.getCloseButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (rewardedVideoView != null && rewardedVideoView.getRewardedvideoAdListener() != null) {
                                rewardedVideoView.getRewardedvideoAdListener().onDismiss(rewardedVideoView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finishActivity();
                    }
                });

                // A view can have only one parent, and addView throws IllegalStateException
                // otherwise, so the view is detached from any earlier container first.
                if (rewardedVideoView
                        .getParent() != null) {
                    ((ViewGroup) rewardedVideoView
                            .getParent())
                            .removeView(rewardedVideoView);
                }

                container.addView(rewardedVideoView);
                rewardedVideoView.showPreloadedAd(rewardedVideoView.getmPlacementID());
            }
            else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(Constant.LOG_TAG, "Failed when create RewardedVideoActivity");
            finish();
        }

    }


    public void showCloseBtn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rewardedVideoView.getCloseButton().setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Marks playback as ended, so finishActivity no longer records a break. Cancelling the timer
     * and zeroing timeRemaining stop onRestart from resuming the video.
     */
    public void onPlayEnd(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoPlayEnd = true;
                if (closeButtonTimer != null) {
                    closeButtonTimer.cancel();
                    isTimerStarted = false;
                    timeRemaining = 0;
                }
            }
        });
    }

    public void onReward(){
        if (rewardedVideoView != null) {
            // Set at once on the caller's thread, not in the posted runnable, so the isAdClicked
            // && !isRewarded check in onFinish cannot grant the reward twice.
            rewardedVideoView.isRewarded = true;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Steps run in order: tracking, listener, then close button shown and timer
                // hidden; if tracking throws, the listener is not called and the button stays as
                // it was.
                try {
                    rewardedVideoView.getTracker().trackVideoReward(rewardedVideoView.getAdDisplayed());
                    rewardedVideoView.getRewardedvideoAdListener().onReward(rewardedVideoView);
                    rewardedVideoView.getCloseButton().setVisibility(View.VISIBLE);
                    rewardedVideoView.getTimer_image().setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(Constant.LOG_TAG, "Failed to get Reward. Ad error");
                }
            }
        });
    }
    /**
     * With timeRemain 15000 and timeRemaining 0, a fresh 15-second timer starts with one-second
     * ticks, and the text counts down from 15. When timeRemaining is nonzero, the timeRemain
     * argument only sets the first text, and the timer length comes from timeRemaining.
     */
    public void startCountDownCloseButton(final long timeRemain) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A call while a timer runs is ignored, even if it asks for a different
                    // length.
                    if (isTimerStarted)
                        return;
                    isTimerStarted = true;
                    rewardedVideoView.getCloseButton()
                            .setVisibility(View.GONE);
                    rewardedVideoView.getTimer_image()
                            .setVisibility(View.VISIBLE);
                    rewardedVideoView.getTimer_image()
                            .setText(timeRemain / 1000 + "");
                    Log.i("adcaffe","on timer start "+timeRemain);
                    // Zero means no countdown is under way (none has ticked, or the last one
                    // finished or ended with the video), so this is a fresh countdown of the full
                    // length. onTick keeps timeRemaining up to date for a later resume.
                    if (timeRemaining == 0) {
                        closeButtonTimer = new CountDownTimer(timeRemain, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                                try {
                                    rewardedVideoView.getTimer_image()
                                            .setText(millisUntilFinished / 1000 + "");
                                    timeRemaining = millisUntilFinished;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFinish() {

                                try {
                                    Log.i("adcaffe","on finish ");
                                    rewardedVideoView
                                            .getTimer_image().setVisibility(
                                            View.GONE);
                                    rewardedVideoView
                                            .getCloseButton().setVisibility(
                                            View.VISIBLE);
                                    isTimerStarted = false;
                                    timeRemaining = 0;
                                    // When the countdown ends after the ad was clicked and no
                                    // reward has been given, the reward is granted here.
                                    if(rewardedVideoView.isAdClicked&&!rewardedVideoView.isRewarded){
                                        onReward();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        };
                        closeButtonTimer.start();
                    } else {
                        // Resume the countdown from where it was stopped
                        closeButtonTimer = new CountDownTimer(
                                timeRemaining + 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                                try {
                                    rewardedVideoView.getTimer_image()
                                            .setText(millisUntilFinished / 1000 + "");
                                    timeRemaining = millisUntilFinished;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFinish() {

                                try {
                                    Log.i("adcaffe","on finish ");
                                    rewardedVideoView
                                            .getTimer_image().setVisibility(
                                            View.GONE);
                                    rewardedVideoView
                                            .getCloseButton().setVisibility(
                                            View.VISIBLE);
                                    isTimerStarted = false;
                                    timeRemaining = 0;
                                    if(rewardedVideoView.isAdClicked&&!rewardedVideoView.isRewarded){
                                        onReward();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        };
                        // The resumed timer runs timeRemaining + 1000 ms: with 7400 ms left at the
                        // stop, it runs 8400 ms, one second longer than remained.
                        closeButtonTimer.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(Constant.LOG_TAG, "Resume");

    }

    @Override
    protected void onStart() {

        // Each start schedules a check ten seconds later; because onStop removes it, the check
        // fires only if the activity stays started that long.
        closeHandler.postDelayed(closeButtonRunnable, 10 * 1000);

        super.onStart();

    }

    /**
     * Doing nothing and skipping super means the back key never closes the ad; only the close
     * button does.
     */
    @Override
    public void onBackPressed() {

    }

    private void finishActivity() {

        // A break is recorded only when the video has not ended and no break was sent yet.
        if (!videoPlayEnd&&!trackBreaked) {
            trackBreaked = true;
            if(rewardedVideoView != null){
                rewardedVideoView.getTracker().trackVideoBreak(rewardedVideoView.getAdDisplayed());
            }
        }
        finish();

    }

    // Shows the close button if the countdown has not moved since the activity was stopped
    Runnable closeButtonRunnable = new Runnable() {
        @Override
        public void run() {

            // Example: onStop saved 5, and ten seconds after the restart the text still reads "5",
            // so the button is shown. Before any stop the cursor is 0, so on first launch the
            // button appears only if the text reads "0".
            if (rewardedVideoView != null
                    && rewardedVideoView
                    .getCloseButton().getVisibility() != View.VISIBLE) {
                if (Integer
                        .parseInt(rewardedVideoView
                                .getTimer_image().getText()
                                .toString()) == currentCountDownTimeCursor) {
                    rewardedVideoView
                            .getCloseButton()
                            .setVisibility(View.VISIBLE);
                }
            }

        }

    };

    /**
     * Static, so it holds no reference to an activity and reaches the view through the static
     * field. A message with what 0 hides the spinner, shows a failure hint and resets the click
     * count. Other codes are ignored, as are all messages once the view is cleared.
     */
    public static class RedirectHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (rewardedVideoView != null) {
                if (msg.what == 0) {
                    rewardedVideoView.hideProgressSpinner();
                    rewardedVideoView.setRedirectHint("Failed to Redirect");
                    rewardedVideoView.setClickCount(0);
                    Log.i(Constant.LOG_TAG, "Redirect Time out");
                }
            }

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        try {
            // The video is resumed only when a countdown was cut short by onStop and the close
            // button is still hidden.
            if (timeRemaining != 0
                    && rewardedVideoView.getCloseButton()
                    .getVisibility() != View.VISIBLE) {
                rewardedVideoView.resumeVideo();
            }

            // onStop cleared isTimerStarted, so this call is not blocked. A nonzero timeRemaining
            // makes it take the resume branch, and zero gives a fresh countdown of timeRemaining's
            // value.
            if (rewardedVideoView.isAdClicked
                    && rewardedVideoView.getCloseButton()
                    .getVisibility() != View.VISIBLE) {

                startCountDownCloseButton(timeRemaining);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onRestart();
    }

    @Override
    protected void onStop() {
        try {
            if (rewardedVideoView != null) {
                rewardedVideoView.pasueVideo();
            }
            if (closeHandler != null)
                closeHandler.removeCallbacks(closeButtonRunnable);

            try {
                // If the text is not a number, the cursor keeps its previous value.
                currentCountDownTimeCursor = Integer.parseInt(rewardedVideoView
                        .getTimer_image().getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Adcaffe",
                        "RewardVidewActivity currentCountDownTimerCursor error");
            }

            // The timer is cancelled, but timeRemaining keeps its last tick value so that
            // onRestart can resume from there.
            if (closeButtonTimer != null) {
                closeButtonTimer.cancel();
                isTimerStarted = false;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();

        Log.i(Constant.LOG_TAG, "RewardedVideoActivity Stop");

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        try {
            if (closeButtonTimer != null) {
                closeButtonTimer.cancel();
                isTimerStarted = false;
            }
            // Releases the view and then drops both the view's link to this activity and the
            // static field, so the next launch needs a newly set view.
            if(rewardedVideoView != null){
                rewardedVideoView.release();
            }

            Log.i(Constant.LOG_TAG, "RewardedVideoActivity Destroy");

            rewardedVideoView.setActivity(null);
            rewardedVideoView=null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
