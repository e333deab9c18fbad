/*
 * Unity player activity that publishes itself as the static currentActivity used by GESplashAd and
 * UMeng. It then shows a 10-second splash ad only when Unity's stored "splash_enabled" (default 1)
 * and "CN_GDPR_SHOWED_AND_OK" (default 0) both equal 1.
 */
package com.gartatia.ads.test.ad;

import android.os.Bundle;

import com.mflib.base.BaseApplication;
import com.unity3d.player.UnityPlayerActivity;

// app点开时，先盖这个界面，同时执行展示spalshAd
public class MFUnitySplashAdActivity extends UnityPlayerActivity {
    public static MFUnitySplashAdActivity currentActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // splash_enabled, CN_GDPR_SHOWED_AND_OK 从Unity端的存储中读取
        boolean bSplashEnabled = BaseApplication.GetUnitySp().getInt("splash_enabled", 1) == 1;
        boolean bAdShowStatus = BaseApplication.GetUnitySp().getInt("CN_GDPR_SHOWED_AND_OK", 0) ==1;
        currentActivity = MFUnitySplashAdActivity.this;
        if(bSplashEnabled && bAdShowStatus) {
            GESplashAd geAd = new GESplashAd();
            geAd.showSplashAd(10);
        }
    }
}
