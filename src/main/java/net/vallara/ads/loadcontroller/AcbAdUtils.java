/*
 * Stateless static helpers. releaseAds hands ads no caller will take to the main handler, which
 * releases them. containDuplicateAd lets a caller skip an ad that is already in a list, either as
 * the same object or, for native ads, as a matching creative.
 */
package net.vallara.ads.loadcontroller;

import android.text.TextUtils;

import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.utils.AcbHandlerManager;

/**
 * Helpers shared by the loaders, the managers and the placement controller.
 */
public class AcbAdUtils {

    /**
     * Releases ads that no one will get, on the main thread.
     */
    public static void releaseAds(final List<AcbAd> ads) {
        // A null or empty list returns at once, so no empty task is queued on the main handler.
        if (ads == null || ads.isEmpty()) {
            return;
        }
        // The loop runs later on the main thread and reads the list only then, so the caller must
        // not change or reuse the list after passing it in.
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (AcbAd ad : ads) {
                    ad.release();
                }
            }
        });
    }

    /**
     * True when the list holds the same ad object, or a native ad showing the same creative: same
     * title, body and image, where at least the title or the image is known. Other formats carry
     * no readable creative, so only the same object counts for them.
     */
    public static boolean containDuplicateAd(List<AcbAd> ads, AcbAd ad) {
        if (ads == null || ad == null) {
            return false;
        }
        for (AcbAd item : ads) {
            if (item == ad || isSameCreative(item, ad)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSameCreative(AcbAd first, AcbAd second) {
        if (!(first instanceof AcbNativeAd) || !(second instanceof AcbNativeAd)) {
            return false;
        }
        AcbNativeAd a = (AcbNativeAd) first;
        AcbNativeAd b = (AcbNativeAd) second;
        // Only the first ad is tested for content: if it has neither a title nor an image, the
        // pair never matches, even when the second ad is identical.
        if (TextUtils.isEmpty(a.getTitle()) && TextUtils.isEmpty(a.getImageUrl())) {
            return false;
        }
        // TextUtils.equals treats two nulls as equal, so two ads that both lack a body can still
        // match on their title and image.
        return TextUtils.equals(a.getTitle(), b.getTitle())
                && TextUtils.equals(a.getBody(), b.getBody())
                && TextUtils.equals(a.getImageUrl(), b.getImageUrl());
    }
}
