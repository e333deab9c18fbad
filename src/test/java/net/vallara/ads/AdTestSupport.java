/*
 * Gives the Robolectric tests their shared steps: putting the packaged config back, advancing the
 * controller and main loopers together, capturing the SDK's logged events, and loading a single
 * ad. load builds on idle, so every wait in the tests is counted in 100 ms passes of main-looper
 * time.
 */
package net.vallara.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdManager;

/** Helpers the tests share: the shipped config, looper idling, the SDK's events, loading one ad. */
public final class AdTestSupport {
    private AdTestSupport() {
    }

    /** Serves the shipped config (the asset AdConfig.ASSET_NAME) again; others rely on it. */
    public static void reloadShippedConfig() throws Exception {
        // Reads the whole asset as UTF-8 and replaces the current config with it, undoing whatever
        // a test passed to updateConfig.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(AdConfig.ASSET_NAME)) {
            AdConfig.updateConfig(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the controller and main loopers for millis of looper time, in steps of 100 ms, letting worker threads run too. */
    public static void idle(long millis) {
        // The bound is inclusive, so idle(0) still runs one pass, and idle(250) runs three (t = 0,
        // 100, 200), advancing the main looper 300 ms.
        for (long t = 0; t <= millis; t += 100) {
            // Parks the test thread 5 ms of real time so background threads can post their results
            // before the loopers are drained.
            LockSupport.parkNanos(5000000);
            // Each pass first runs what is queued on the controller looper, then moves the main
            // looper forward 100 ms.
            shadowOf(AcbHandlerManager.getInstance().getControllerHandler().getLooper()).idle();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The SDK's events from now on, one "name key=value" per parameter. */
    public static List<String> sdkEvents() {
        final List<String> sdkEvents = new ArrayList<>();
        // Replaces the SDK's single static listener, so a later call stops filling a list returned
        // earlier; Bundle.getString yields null for a value that is not a String.
        AcbAds.logEventListener = (String name, Bundle params) -> {
            for (String key : params.keySet()) {
                sdkEvents.add(name + " " + key + "=" + params.getString(key));
            }
        };
        return sdkEvents;
    }

    /** Loads one ad of the placement through the manager's loader. */
    public static <T extends AcbAd> T load(AcbAdManager manager, String placement) {
        manager.activePlacementInProcess(placement);
        idle(100);
        final List<AcbAd> ads = new ArrayList<>();
        manager.createLoaderWithPlacement(placement).internalLoad(1, new AcbAdLoader.AcbAdLoadListener() {
            public void onAdReceived(AcbAdLoader loader, List<AcbAd> received) { ads.addAll(received); }
            public void onAdFinished(AcbAdLoader loader, AcbError error) { }
        });
        // Polls at most 100 times, and each idle(100) is two passes, so it gives up after about 20
        // s of main-looper time.
        for (int i = 0; i < 100 && ads.isEmpty(); i++) {
            idle(100);
        }
        // If no ad arrived, get(0) throws IndexOutOfBoundsException; the cast to T is unchecked,
        // so a wrong type fails only where the caller uses the result.
        return (T) ads.get(0);
    }
}
