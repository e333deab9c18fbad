// Plain stand-in for GDT's (Tencent) ad SDK: events of an interstitial ad.
package com.qq.e.ads.interstitial2;

import com.qq.e.comm.util.AdError;

public interface UnifiedInterstitialADListener {
    void onNoAD(AdError error);

    void onADReceive();

    void onVideoCached();

    void onADExposure();

    void onADClosed();

    void onADOpened();

    void onADClicked();

    void onADLeftApplication();
}
