/*
 * Base class for native placement tests. It builds placement configs as text, serves them through
 * AdConfig, activates them in AcbNativeAdManager and loads them with its loaders, recording what
 * the loaders report. Loading crosses the main, controller and default work loopers, so every step
 * ends in pump, and time only moves through advance. Names passed to activate are remembered in
 * active, so restore can deactivate them before the shipped config returns.
 */
package net.vallara.ads.loadcontroller;

import static org.robolectric.Shadows.shadowOf;
import static net.vallara.ads.AdTestSupport.reloadShippedConfig;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.vallara.AcbAds;
import net.vallara.ads.adadapter.ScriptedNativeAdapter.ScriptedNativeAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.nativead.AcbNativeAdLoader;
import net.vallara.ads.nativead.AcbNativeAdManager;

/**
 * Native placements of SCRIPTEDNATIVE vendors served through AdConfig, loaded through
 * AcbNativeAdManager and its loaders. Placement names are unique per test; they are deactivated
 * and the shipped config restored afterwards.
 */
public abstract class NativePlacementFixture {
    /**
     * A shared singleton, so placements left active would reach other tests; restore deactivates
     * them.
     */
    protected static final AcbNativeAdManager MANAGER = AcbNativeAdManager.getInstance();
    /** What the loaders of a test were told: "got [titles]" and "end <error code>". */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every name passed to activate during the test.
     */
    private final List<String> active = new ArrayList<>();

    @Before
    public void initSdk() throws Exception {
        // Each test starts from the adapter's reset state.
        ScriptedNativeAdapter.reset();
        // An empty config before initialization, so no shipped placement is set up during the
        // test.
        AdConfig.updateConfig("{}");
        AcbAds.getInstance().initializeFromGartaTia(RuntimeEnvironment.getApplication(), null);
        pump();
    }

    @After
    public void restore() throws Exception {
        // Deactivates before the config reload, so no active placement reacts to the shipped
        // config.
        MANAGER.deactivePlacementInProcess(active.toArray(new String[0]));
        AcbAds.getInstance().setTestMode(null);
        reloadShippedConfig();
        pump();
    }

    protected static String vendor(String id, double cpm) {
        // A waterfall entry for one SCRIPTEDNATIVE id with a fixed CPM: vendor("b", 4) gives
        // {name: 'SCRIPTEDNATIVE', id: ['b'], cpm: 4.0}.
        return "{name: 'SCRIPTEDNATIVE', id: ['" + id + "'], cpm: " + cpm + "}";
    }

    protected static String bidder(String id) {
        // A bidding entry has no CPM; its price comes from the adapter's bid.
        return "{name: 'SCRIPTEDNATIVE', id: ['" + id + "'], bidding: true}";
    }

    protected static String group(int priority, int parallelCount, int timeoutMillis, String... vendors) {
        // group(1, 2, 500, ...) means priority 1, two vendors asked at once, and a 500 ms timeout.
        return "{priority: " + priority + ", parallelCount: " + parallelCount + ", loadTimeoutInMillisecond: "
                + timeoutMillis + ", vendorIds: [" + String.join(",", vendors) + "]}";
    }

    /** settings: the placement's other keys, e.g. "preload: {strategy: 'app', inventory: 1},". */
    protected static String placement(String name, String settings, String... groups) {
        // settings ends with its own comma, as in the javadoc example, because waterfall always
        // follows it.
        return name + ": {" + settings + " waterfall: [" + String.join(",", groups) + "]}";
    }

    /** Serves these native placements as the whole ad config (a config refresh). */
    protected static void serve(String... placements) throws Exception {
        // Replaces the whole config, so placements from an earlier serve vanish unless they are
        // repeated.
        AdConfig.updateConfig("{nativeAds: {" + String.join(",", placements) + "}}");
        pump();
    }

    protected void activate(String... placements) {
        active.addAll(Arrays.asList(placements));
        MANAGER.activePlacementInProcess(placements);
        pump();
    }

    protected void load(String placement, int count) {
        // A new loader on each call. Its listener adds "got" with the ad titles for each delivery,
        // and "end" with the error code or null.
        MANAGER.createLoaderWithPlacement(placement).load(count, new AcbNativeAdLoader.AcbNativeAdLoadListener() {
            @Override
            public void onAdReceived(AcbNativeAdLoader loader, List<AcbNativeAd> ads) {
                events.add("got " + titles(ads));
            }

            @Override
            public void onAdFinished(AcbNativeAdLoader loader, AcbError error) {
                events.add("end " + (error == null ? null : error.getCode()));
            }
        });
        pump();
    }

    protected static List<String> titles(List<AcbNativeAd> ads) {
        List<String> titles = new ArrayList<>();
        for (AcbNativeAd ad : ads) {
            titles.add(ad.getTitle());
        }
        return titles;
    }

    protected static String log() {
        return ScriptedNativeAdapter.LOG.toString();
    }

    /** Runs what the main, controller and work threads have queued until all are idle. */
    protected static void pump() {
        AcbHandlerManager handlers = AcbHandlerManager.getInstance();
        for (int i = 0; i < 20; i++) {
            // Twenty rounds because a task run on one looper can post to another. idle runs only
            // what is due now, so delayed work waits for advance.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(handlers.getControllerHandler().getLooper()).idle();
            shadowOf(handlers.getDefaultWorkHandler().getLooper()).idle();
        }
    }

    protected static void advance(long millis) {
        // Moves the main looper's clock, running what falls due, then pumps the other loopers.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        pump();
    }
}
