// Plain stand-in for Toutiao's (Pangle) ad SDK: the loader of splash ads.
package com.bytedance.sdk.openadsdk;

public interface TTAdNative {
    /** Answers on the main thread with exactly one of the listener's callbacks. */
    void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeoutMillis);

    interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }
}
