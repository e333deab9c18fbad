/*
 * Shows a splash ad in a full-screen FrameLayout added to the current splash activity, and adds
 * its own timeout in case the SDK never reports back. The outcome flags are static and volatile,
 * so a callback registered later through setSplashCallback still receives a displayed or failed
 * result that has already happened. The "SplashOver" boolean in the default SharedPreferences
 * records whether the splash has ended, while Unity's preferences get show and click markers. The
 * failure, timeout and dismissal paths each release the SDK splash, cancel the pending timeout and
 * remove the container.
 */
package com.gartatia.ads.test.ad;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mflib.base.BaseApplication;

import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.splash.AcbSplashAdListener;
import net.vallara.ads.splash.AcbSplashAdManager;

/**
 * 开屏广告展示。
 * mRunnable 超时后，若既未展示也未失败，则置 mFailed 并回调 adFailed。
 */
public class GESplashAd {
    // View Id to display ad
    private int mContainerId;
    /**
     * Written by the SDK callbacks and the timeout Runnable and read by setSplashCallback; being
     * static, they outlive an instance, so each new show resets them.
     */
    private static volatile boolean mDisplayed = false;
    private static volatile boolean mFailed = false;
    // Receives splash ad events.
    private static SplashCallback splashCallback = null;
    private static final String TAG = "splashactivity";
    /**
     * Both stay null until the first show; RemoveTimeSchedule uses them to cancel the pending
     * timeout.
     */
    private Handler mHandler;
    private Runnable mRunnable;

    public GESplashAd() {
        // A generated id keeps this instance's container findable by findViewById without clashing
        // with resource ids.
        mContainerId = View.generateViewId();
    }

    /**
     * Splash ad event callback.
     */
    public interface SplashCallback {
        public void adDisplayed();

        public void adFailed();

        public void adClick();

        public void adDismissed();
    }

    public static void setSplashCallback(SplashCallback callback) {
        splashCallback = callback;
        // Splash 结果可能早于 callback 设置，此处补发
        if (mDisplayed) {
            splashCallback.adDisplayed();
        }
        if (mFailed) {
            splashCallback.adFailed();
        }
    }

    /**
     * timeOut is in seconds. The work is posted to the UI thread because it touches views, so
     * MFUnitySplashAdActivity.currentActivity must already be set.
     */
    public void showSplashAd(int timeOut) {
        AcbLog.d(TAG, "showSplashAd timeout: " + timeOut);
        MFUnitySplashAdActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSplashAdInner(timeOut);
            }
        });
    }

    private void showSplashAdInner(int timoutSecond) {
        // Reuses this instance's container if a previous show already added it.
        FrameLayout frameLayout = MFUnitySplashAdActivity.currentActivity.findViewById(mContainerId);
        if (frameLayout == null) {
            frameLayout = new FrameLayout(MFUnitySplashAdActivity.currentActivity);
            frameLayout.setId(mContainerId);
            MFUnitySplashAdActivity.currentActivity.addContentView(frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // 前次调用加载后超时或者失败，如果 mDisplayed/mFailed 存储在内存，不应该是初次值，此处做兜底
        if (mDisplayed || mFailed) {
            AcbLog.d(TAG, "setFalse");
            // Cancels the earlier show's timeout so it cannot fire against this attempt.
            RemoveTimeSchedule();
            mDisplayed = false;
            mFailed = false;
        }
        // Marks the splash as not over, so IsSplashOver reads false until an outcome arrives.
        SetSplashStatus(false);

        // 自行添加超时兜底，防止广告不返回回调
        mHandler = new Handler(Looper.getMainLooper());
        // Acts only if no outcome arrived: with timeOut 10 it runs after 10 * 1000 = 10000 ms. If
        // onAdDisplayed already ran, it does nothing. Otherwise it marks failure, tears down
        // directly (it is already on the main looper) and reports adFailed.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                AcbLog.d(TAG, "Timeout，showed=" + mDisplayed + "，Failed=" + mFailed);
                if(!mDisplayed && !mFailed) {
                    mFailed = true;
                    destroyAdInner();
                    SetSplashStatus(true);
                    if(splashCallback !=null){
                        splashCallback.adFailed();
                    }
                }
            }
        };
        mHandler.postDelayed(mRunnable, timoutSecond*1000);

        // 重置展示/点击标记
        BaseApplication.GetUnitySp().edit().putInt("splash_show", 0).putInt("splash_click",0).apply();

        AcbSplashAdManager.show(MFUnitySplashAdActivity.currentActivity, frameLayout, "Splash", "Splash", new AcbSplashAdListener() {
            @Override
            public void onAdDisplayed(AcbSplashAd ad) {
                AcbLog.d(TAG, "onAdDisplayed  " + ad);
                // Unity reads this marker, which is reset to 0 before each show.
                BaseApplication.GetUnitySp().edit().putInt("splash_show", 1).apply();
                mDisplayed = true;
                if (splashCallback != null) {
                    splashCallback.adDisplayed();
                }
            }

            @Override
            public void onAdFailed(AcbError error) {
                AcbLog.d(TAG, "onAdFailed  " + error);
                // Sets the status before notifying, so the callback already sees IsSplashOver as
                // true.
                SetSplashStatus(true);
                mFailed = true;
                destroyAd();
                if (splashCallback != null) {
                    splashCallback.adFailed();
                }
            }

            @Override
            public void onAdClick(AcbSplashAd ad) {
                AcbLog.d(TAG, "onAdClick  " + ad);
                BaseApplication.GetUnitySp().edit().putInt("splash_click", 1).apply();
                if (splashCallback != null) {
                    splashCallback.adClick();
                }
            }

            @Override
            public void onAdDismissed(AcbSplashAd ad) {
                AcbLog.d(TAG, "onAdDismissed  " + ad);
                SetSplashStatus(true);
                // Clearing both flags means a callback registered after dismissal gets nothing
                // replayed.
                mDisplayed = false;
                mFailed = false;
                destroyAd();
                if (splashCallback != null) {
                    splashCallback.adDismissed();
                }
            }
        });
    }

    /**
     * Depends on currentActivity being set; this is a different store from
     * BaseApplication.GetUnitySp().
     */
    private static SharedPreferences GetSharedPreferences()
    {
        // 使用应用默认的 SharedPreferences
        return PreferenceManager.getDefaultSharedPreferences(MFUnitySplashAdActivity.currentActivity);
    }

    /**
     * 记录开屏广告是否已结束
     */
    private void SetSplashStatus(boolean over){
        AcbLog.d(TAG, "SetSplashStatus  " + over);
        SharedPreferences.Editor data = GetSharedPreferences().edit();
        data.putBoolean("SplashOver", over);
        data.apply();
    }
    /**
     * Returns false when the key was never written. The value persists, so it keeps its last state
     * until the next show writes false.
     */
    public static boolean IsSplashOver(){
        boolean bOver = GetSharedPreferences().getBoolean("SplashOver", false);
        AcbLog.d(TAG, "IsSplashOver " + bOver);
        return bOver;
    }

    /**
     * Posts the teardown to the UI thread so it can be called from SDK callback threads.
     */
    public void destroyAd() {
        AcbLog.d(TAG, "destroyAd");
        MFUnitySplashAdActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyAdInner();
            }
        });
    }

    /**
     * Releases the SDK splash, cancels the timeout, then detaches the container from its parent if
     * it is still in the view tree.
     */
    private void destroyAdInner() {
        AcbSplashAdManager.release();
        //移除倒数补偿
        RemoveTimeSchedule();
        View frameLayout = MFUnitySplashAdActivity.currentActivity.findViewById(mContainerId);
        if (frameLayout != null) {
            ((ViewGroup)frameLayout.getParent()).removeView(frameLayout);
        }
    }

    private void RemoveTimeSchedule(){
        // Both are null before the first show, so there is nothing to cancel.
        if (mHandler != null && mRunnable != null) {
            AcbLog.d(TAG,"removeCallbacks");
            mHandler.removeCallbacks(mRunnable);
        }
    }
}
