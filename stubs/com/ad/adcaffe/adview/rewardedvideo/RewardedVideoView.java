// Plain stand-in for Adcaffe's ad SDK: the rewarded video ad, shown in RewardedVideoActivity (see
// AdCaffeVideoView). At the video's end the screen hears onPlayEnd and onReward (which rewards);
// closing it earlier gives no reward.
package com.ad.adcaffe.adview.rewardedvideo;

import android.app.Activity;
import android.content.Context;

import com.ad.adcaffe.adview.AdCaffeVideoView;

public class RewardedVideoView extends AdCaffeVideoView {
    public boolean isRewarded;
    private RewardedvideoAdListener listener;

    public RewardedVideoView(Context context) {
        super(context, 0xFF2E7D32);
    }

    public interface RewardedvideoAdListener {
        void onLoaded(RewardedVideoView view);

        void onNoAdAvailable(RewardedVideoView view);

        void onFail(Exception e);

        void onShow(RewardedVideoView view);

        void onClick(RewardedVideoView view);

        void onReward(RewardedVideoView view);

        void onDismiss(RewardedVideoView view);
    }

    public void setRewardedvideoAdListener(RewardedvideoAdListener listener) {
        this.listener = listener;
    }

    public RewardedvideoAdListener getRewardedvideoAdListener() {
        return listener;
    }

    public void setActivity(RewardedVideoActivity activity) {
        this.activity = activity;
    }

    private RewardedVideoActivity screen() {
        return (RewardedVideoActivity) activity;
    }

    public void pasueVideo() {
        pause();
    }

    @Override
    protected void loaded() {
        listener.onLoaded(this);
    }

    @Override
    protected void failed(Exception e) {
        listener.onFail(e);
    }

    @Override
    protected void shown() {
        listener.onShow(this);
    }

    @Override
    protected void clicked() {
        listener.onClick(this);
    }

    @Override
    protected void countDown(long millis) {
        screen().startCountDownCloseButton(millis);
    }

    @Override
    protected void ended() {
        screen().onPlayEnd();
        if (!isRewarded) {
            screen().onReward();
        }
    }

    @Override
    protected Class<? extends Activity> handOver() {
        RewardedVideoActivity.rewardedVideoView = this;
        return RewardedVideoActivity.class;
    }
}
