// Plain stand-in for GDT's (Tencent) ad SDK: events of a native ad's video.
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

public interface NativeADMediaListener {
    void onVideoInit();

    void onVideoLoading();

    void onVideoReady();

    void onVideoClicked();

    void onVideoLoaded(int durationMillis);

    void onVideoError(AdError error);

    void onVideoStart();

    void onVideoPause();

    void onVideoResume();

    void onVideoStop();

    void onVideoCompleted();
}
