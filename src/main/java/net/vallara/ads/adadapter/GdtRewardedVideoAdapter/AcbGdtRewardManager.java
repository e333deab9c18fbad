/*
 * Singleton that loads and shows vendor rewarded-video ads for AcbSingleInstanceAdapterManager,
 * keyed by placement id. doLoadAdapter checks the current activity, the placement and the
 * frequency cap, then on the main handler builds a RewardVideoAD with a listener, stores it under
 * the key and calls loadAD. Listener events go back to the base manager by key: a cached video
 * counts as loaded, an error as a load failure, and show, reward, click and close go to the
 * matching callbacks. doShowAd looks up the stored ad to show it, and doReleaseAd removes it.
 */
package net.vallara.ads.adadapter.GdtRewardedVideoAdapter;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSingleInstanceAdapterManager;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class AcbGdtRewardManager extends AcbSingleInstanceAdapterManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile AcbGdtRewardManager manager;

    private static final String TAG = "AcbGdtRewardManager";
    /**
     * Set only by doLoadAdapter and replaced on each load; get returns null once the activity has
     * been collected.
     */
    private WeakReference<Activity> weakReference;


    private RewardVideoAD rewardVideoAD;
    /**
     * One SDK ad per key; a new load under the same key replaces the earlier entry.
     */
    private Map<String, RewardVideoAD> gdtRewardMap = new HashMap<>();

    static AcbGdtRewardManager getInstance() {
        if (manager == null) {
            synchronized (AcbGdtRewardManager.class) {
                if (manager == null) {
                    manager = new AcbGdtRewardManager();
                }
            }
        }
        return manager;
    }

    private AcbGdtRewardManager() {
    }

    public Activity getActivity() {
        return weakReference.get();
    }


    /**
     * Does nothing, because isSDKAlreadyInit always reports true.
     */
    @Override
    protected void doInitSDK(Application application, Handler mainHandler, Runnable runnable) {
    }


    @Override
    public boolean isSDKAlreadyInit() {
        return true;
    }

    @Override
    protected void doLoadAdapter(final String key, final IAcbSingleInstanceAdapter adapter) {
        // The cast expects a GdtRewardedVideoAdapter; any other adapter type throws
        // ClassCastException here.
        final AcbVendorConfig vendorConfig = ((GdtRewardedVideoAdapter) adapter).getVendorConfig();
        //传入Activity
        weakReference = new WeakReference<>(AcbAds.getInstance().getActivity());
        final Activity activity = weakReference.get();
        if (activity == null) {
            AcbLog.d("Gdt Interstitial Adapter onLoad() must have activity");
            loadAdapterFailed(key, AcbAdError.createError(23));
            return;
        }

        // Checks run in the order activity, placement, cap, so a load is recorded against the cap
        // only when it will really be sent.
        if (vendorConfig.getPlamentId().length <= 0) {
            AcbLog.e("Gdt Interstitial Adapter onLoad() must have plamentId");
            loadAdapterFailed(key, AcbAdError.createError(15));
            return;
        }
        //频次控制
        if (!FrequencyCapUtils.canLoadAdAndRecordLoadingAd(AcbApplicationHelper.getContext(), vendorConfig.getVendor())) {
            loadAdapterFailed(key, AcbAdError.createError(14));
            return;

        }

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Defaults to true when the special config has no videoStartMuted entry.
                boolean videoStartMuted = AcbMapUtils.optBoolean(vendorConfig.getSpecialConfig(), true, "videoStartMuted");

                RewardVideoADListener adListener = new RewardVideoADListener() {

                    @Override
                    public void onADLoad() {
                        AcbLog.d("AcbGdtRewardAd", "onADLoad");
                    }

                    @Override
                    public void onVideoCached() {
                        //激励视频广告素材缓存成功
                        AcbLog.d("AcbGdtRewardAd", "onVideoCached");
                        // Success is reported only once the video is cached; onADLoad above only
                        // logs.
                        loadAdapterSuccess(key);
                    }

                    @Override
                    public void onADShow() {//当广告展示时的回调方法。
                        AcbLog.d("AcbGdtRewardAd", "onAdDisplayed");
                        AcbGdtRewardManager.this.onAdDisplayed(key);
                    }

                    @Override
                    public void onADExpose() {
                    }

                    @Override
                    public void onReward( Map<String, Object> map ) {//激励视频奖励发放时的回调方法
                        AcbLog.d("AcbGdtRewardAd", "onAdRewarded");
                        AcbGdtRewardManager.this.onAdRewarded(key);
                    }

                    @Override
                    public void onADClick() {//点击事件
                        AcbLog.d("AcbGdtRewardAd", "onAdClicked");
                        AcbGdtRewardManager.this.onAdClicked(key);
                    }

                    @Override
                    public void onVideoComplete() {//完成播放

                    }


                    @Override
                    public void onADClose() {// 激励视频关闭时的回调方法
                        AcbLog.d("AcbGdtRewardAd", "onAdClosed");
                        AcbGdtRewardManager.this.onAdClosed(key);
                    }

                    @Override
                    public void onError( AdError adError ) {//激励视频广告错误的时候使用
                        String error = "Gdt Error ";
                        if (adError == null) {
                            error += "null";
                        } else {
                            error += "code " + adError.getErrorCode();
                            error += " Error msg " + adError.getErrorMsg();
                        }
                        // Every error event is reported through loadAdapterFailed for this key,
                        // whenever it arrives.
                        loadAdapterFailed(key, AcbAdError.create3rdSDKError("GdtRewardedVideo", error));
                    }
                };

                //按配置决定视频是否静音开始播放
                if (videoStartMuted) {

                    // The extra false argument is passed only when videoStartMuted is true, which
                    // is the default.
                    rewardVideoAD = new RewardVideoAD(activity, vendorConfig.getPlamentId()[0], adListener, false);
                } else {
                    rewardVideoAD = new RewardVideoAD(activity, vendorConfig.getPlamentId()[0], adListener);
                }
                ((AcbAdAdapter) adapter).logRequestForTrident();

                // The ad is stored before loadAD, so doShowAd can find it by the time
                // onVideoCached reports success.
                gdtRewardMap.put(key, rewardVideoAD);
                rewardVideoAD.loadAD();
            }
        });
    }

    /**
     * Does nothing, so the map entry stays until doReleaseAd removes it.
     */
    @Override
    protected void doCancelAdapter(String key, IAcbSingleInstanceAdapter adapter) {

    }

    @Override
    protected void doShowAd(String key, IAcbSingleInstanceAd ad) {

        // An unknown key or a null entry shows nothing and raises no callback.
        if (gdtRewardMap.containsKey(key)) {
            RewardVideoAD gdtReward = gdtRewardMap.get(key);
            if (gdtReward != null) {
                gdtReward.showAD();
            }

        }

    }

    @Override
    protected void doReleaseAd(String key, IAcbSingleInstanceAd ad) {
        // Only drops the map entry; the SDK ad is not otherwise disposed here.
        gdtRewardMap.remove(key);
    }
}
