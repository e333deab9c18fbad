// A shared part of the plain stand-ins for the vendor ad SDKs (GDT, Kuaishou, Toutiao, Baidu,
// Adcaffe), not a stand-in itself: the plain ad view they show (a solid-colour body, content
// description "ad", and a "close" button at its top right), the main-thread handler they post on,
// and the checks they share.
package standin;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class PlainAd {
    /** The main-thread handler the stand-ins post their answers and ad events on. */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PlainAd() {
    }

    /** Whether an id is made of digits only (not empty): the ids the networks know. */
    public static boolean isDigits(String id) {
        return !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id);
    }

    /** White text with a content description. */
    public static TextView text(Context context, String text, String description) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setContentDescription(description);
        return view;
    }

    /** The ad's body ("ad"): centred text on the ad's colour; a click runs onClick, if any. */
    public static TextView body(Context context, String text, int colour, final Runnable onClick) {
        TextView body = text(context, text, "ad");
        body.setGravity(Gravity.CENTER);
        body.setBackgroundColor(colour);
        if (onClick != null) {
            body.setOnClickListener(v -> onClick.run());
        }
        return body;
    }

    /** The close (or skip) button ("close"); a click runs onClose. */
    public static TextView close(Context context, String text, final Runnable onClose) {
        TextView close = text(context, text, "close");
        close.setPadding(16, 8, 16, 8);
        close.setOnClickListener(v -> onClose.run());
        return close;
    }

    /**
     * Adds the plain ad to root: the body, full size, then (unless closeText is null) the close
     * button at the top right. Returns the close button, or null.
     */
    public static TextView fill(ViewGroup root, String text, int colour, String closeText,
                                Runnable onClick, Runnable onClose) {
        Context context = root.getContext();
        root.addView(body(context, text, colour, onClick), new FrameLayout.LayoutParams(-1, -1));
        if (closeText == null) {
            return null;
        }
        TextView close = close(context, closeText, onClose);
        root.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        return close;
    }

    /** Takes a view out of its parent, if it has one. */
    public static void remove(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
