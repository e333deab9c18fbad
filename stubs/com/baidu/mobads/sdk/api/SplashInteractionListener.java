// Plain stand-in for Baidu's (Mobads) ad SDK: the events of one splash ad.
package com.baidu.mobads.sdk.api;

public interface SplashInteractionListener {
    void onADLoaded();

    void onAdFailed(String message);

    void onAdPresent();

    void onAdClick();

    void onAdDismissed();

    /** The landing page opened by a click was closed. */
    void onLpClosed();
}
