// Plain stand-in for Baidu's (Mobads) ad SDK: a loaded native ad. Nothing in this version loads
// one (AcbBaiducnNativeAd has no adapter), so the stand-in has no implementation.
package com.baidu.mobad.feeds;

import android.view.View;

public interface NativeResponse {
    String getTitle();

    String getDesc();

    String getImageUrl();

    String getIconUrl();

    String getBaiduLogoUrl();

    boolean isDownloadApp();

    String getAppPackage();

    void handleClick(View view);

    void registerViewForInteraction(View view, AdInteractionListener listener);

    interface AdInteractionListener {
        void onADExposed();

        void onADStatusChanged();

        void onAdUnionClick();

        void onAdClick();
    }
}
