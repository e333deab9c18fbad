// Plain stand-in for Kuaishou's ad SDK: a native ad (this stand-in never loads one).
package com.kwad.sdk.api;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public interface KsNativeAd {
    void setDownloadListener(KsAppDownloadListener listener);

    String getAppName();

    /** 1: video. */
    int getMaterialType();

    View getVideoView(Context context, KsAdVideoPlayConfig config);

    String getAdDescription();

    String getAdSource();

    List<KsImage> getImageList();

    String getAppIconUrl();

    String getActionDescription();

    void registerViewForInteraction(ViewGroup container, List<View> clickViews, AdInteractionListener listener);

    Bitmap getSdkLogo();

    interface AdInteractionListener {
        void onAdClicked(View view, KsNativeAd ad);

        void onAdShow(KsNativeAd ad);

        boolean handleDownloadDialog(DialogInterface.OnClickListener listener);
    }
}
