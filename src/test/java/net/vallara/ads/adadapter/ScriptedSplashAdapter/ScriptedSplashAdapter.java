/*
 * Test splash adapter controlled by three statics: answer false leaves a load without any
 * callback, fill false fails it with a third-party "no fill" error, and displayDelay sets how long
 * after show the display is reported. Showing adds a plain view to the container immediately, so
 * the view is present before the splash counts as displayed. A click on it reports a click and
 * then closes the splash. The statics persist across tests and must be set back by tests that
 * change them.
 */
package net.vallara.ads.adadapter.ScriptedSplashAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AcbSplashAdapter;
import net.vallara.ads.base.AcbVendorConfig;

/**
 * Test vendor "SCRIPTEDSPLASH": fills while {@link #fill}, never answers when {@link #answer} is
 * false. The shown ad is a plain view, displayed {@link #displayDelay} ms after it is shown; a click
 * on it is reported and dismisses the splash.
 */
public class ScriptedSplashAdapter extends AcbSplashAdapter {
    public static boolean fill = true;
    public static boolean answer = true;
    /**
     * Zero by default, which still posts the display to the next main-looper pass rather than
     * reporting it inside onShow.
     */
    public static long displayDelay;

    public ScriptedSplashAdapter(Context context, AcbVendorConfig config) {
        super(context, config);
    }

    @Override
    public void updateVender() {
        vendorConfig.updateAdapterConfig(3600, 100, 1);
    }

    @Override
    public void onLoad() {
        // Checked before fill, so answer false wins even when fill is false.
        if (!answer) {
            return;
        }
        if (!fill) {
            adsLoadFailed(AcbAdError.create3rdSDKError("Scripted", "no fill"));
            return;
        }
        adsLoadFinished(Collections.singletonList(new AcbSplashAd(vendorConfig) {
            @Override
            public void onShow(Activity activity, ViewGroup container) {
                View view = new View(activity);
                view.setOnClickListener(v -> {
                    // The click is reported before the close, giving listeners click then dismiss.
                    onAdClicked();
                    onAdClosed();
                });
                container.addView(view);
                // The delay is main-looper time; tests must advance the looper by at least
                // displayDelay to see the display.
                new Handler(Looper.getMainLooper()).postDelayed(this::onAdDisplayed, displayDelay);
            }
        }));
    }
}
