// Plain stand-in for GDT's (Tencent) ad SDK: its init call and the network the stand-in's ad
// classes share. The network fills every request of an initialised SDK whose position id is all
// digits (a position it knows); any other id gets no fill. Results arrive posted on the main
// thread, like a network's. Ads are plain solid-colour views, nothing fetched: a body (content
// description "ad", click = ad click) and a close button ("close").
package com.qq.e.comm.managers;

import static standin.PlainAd.MAIN;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

import standin.PlainAd;

public final class GdtSdk {
    public static final int ERROR_NOT_INITIALIZED = 2001;
    public static final int ERROR_NO_FILL = 5001;
    private static volatile String appId;

    private GdtSdk() {
    }

    /** Initialises the SDK for an app; false, and nothing changed, for an empty app id. */
    public static synchronized boolean init(Context context, String appId) {
        if (context == null || TextUtils.isEmpty(appId)) {
            return false;
        }
        GdtSdk.appId = appId;
        return true;
    }

    /** Null when the network fills a request for the position; else the error it answers. */
    public static AdError check(String posId) {
        if (appId == null) {
            return new AdError(ERROR_NOT_INITIALIZED, "SDK not initialized");
        }
        if (!PlainAd.isDigits(posId)) {
            return new AdError(ERROR_NO_FILL, "no ad for position " + posId);
        }
        return null;
    }

    public static void post(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static void cancel(Runnable runnable) {
        MAIN.removeCallbacks(runnable);
    }

    /**
     * Fills root (empty) with the plain ad: a full-size body at least 50 dp high (child 0, reports
     * onClick) and a close button at the top right (child 1, reports onClose). Returns the close button.
     */
    public static TextView addPlainAd(ViewGroup root, String text, int colour, String closeText,
                                      Runnable onClick, Runnable onClose) {
        TextView close = PlainAd.fill(root, text, colour, closeText, onClick, onClose);
        ((TextView) root.getChildAt(0)).setMinHeight((int) (50 * root.getResources().getDisplayMetrics().density));
        return close;
    }

    /** A full-screen plain ad over the activity's content; remove it with PlainAd.remove. */
    public static FrameLayout showOver(android.app.Activity activity, String text, int colour,
                                       Runnable onClick, Runnable onClose) {
        FrameLayout root = new FrameLayout(activity);
        addPlainAd(root, text, colour, "\u00d7", onClick, onClose);
        activity.addContentView(root, new ViewGroup.LayoutParams(-1, -1));
        return root;
    }
}
