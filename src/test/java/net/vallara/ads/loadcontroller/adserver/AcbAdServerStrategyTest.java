/*
 * Runs AcbAdServerStrategy against an AdServerStandIn server started with DATA, whose keys are
 * placement tagids and whose values are the strategy answer for each. A strategy is built from a
 * placement config made by config and started through start. finish waits until its listener says
 * whether the pool changed, and vendorId then names the first vendor of the resulting pool. store
 * writes a kept strategy beforehand, so tests can compare stored and served waterfalls, and
 * server.answers records how the server answered each request. setUp clears the in-memory strategy
 * cache and points both URLs at the server; tearDown points them back.
 */
package net.vallara.ads.loadcontroller.adserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.vallara.ads.AdTestSupport.reloadShippedConfig;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import adserver.AdServerStandIn;
import com.ad.adcaffe.Model.AdRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import net.vallara.ads.adadapter.RecordingAdListener;
import net.vallara.ads.adadapter.ScriptedSplashAdapter.ScriptedSplashAdapter;
import net.vallara.ads.adserver.AdServerConstant;
import net.vallara.ads.adserver.attribution.AttributionProvider;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdType;
import net.vallara.ads.splash.AcbSplashAdListener;
import net.vallara.ads.splash.AcbSplashAdManager;

/** Each answer of the ad server (stubs/adserver stand-in, on 127.0.0.1) and what the placement's pool becomes. */
@RunWith(RobolectricTestRunner.class)
public class AcbAdServerStrategyTest {
    /**
     * Single quotes become double quotes, then W becomes a one-group "srv" waterfall and O the
     * same group with an osVersionFilter added to its vendor entry. The letters W and O appear
     * nowhere else, so only these spots change. t_new asks for a refresh and t_keep does not;
     * t_none has an empty waterfall, and t_bid sends server_bidding instead of a waterfall.
     */
    private static final String DATA = ("{'t_new': {'strategy_id': 7, 'strategy_ts': 100, 'waterfall_ts': 200, 'refresh_config': 1, 'waterfall': W},"
            + " 't_keep': {'strategy_id': 8, 'strategy_ts': 100, 'waterfall_ts': 200, 'waterfall': W},"
            + " 't_none': {'strategy_id': 9, 'strategy_ts': 100, 'waterfall_ts': 200, 'waterfall': []},"
            + " 't_bid': {'strategy_id': 4, 'strategy_ts': 100, 'waterfall_ts': 200, 'server_bidding': {'placementid': 'acf_srv', 'price': 3.5, 'adm': 'ad'}},"
            + " 't_old_os': {'strategy_id': 6, 'strategy_ts': 100, 'waterfall_ts': 200, 'refresh_config': 1, 'waterfall': O}}")
            .replace('\'', '"').replace("W", group("srv")).replace("O", group("srv").replace("]}]}]", "], \"osVersionFilter\": [\"4.\"]}]}]"));
    private final Context context = RuntimeEnvironment.getApplication();
    private AdServerStandIn server;

    private static String group(String id) {
        // One priority-1 group with a 5000 ms timeout and one SCRIPTEDSPLASH vendor whose id tells
        // where a pool came from: "local", "srv" or "old".
        return "[{\"priority\": 1, \"loadTimeoutInMillisecond\": 5000, \"vendorIds\": [{\"name\": \"SCRIPTEDSPLASH\", \"id\": [\"" + id + "\"]}]}]";
    }

    private static String placement(String tag, String extra) {
        // The placement's own strategyId 5 and "local" waterfall, used while no server strategy
        // applies.
        return "{\"tagid\": \"" + tag + "\", \"strategyId\": \"5\"" + extra + ", \"waterfall\": " + group("local") + "}";
    }

    private static AcbAdPlacementConfig config(String name, String tag, String extra) throws Exception {
        return AcbAdPlacementConfig.createPlacementConfig(AcbAdType.SPLASH.getPlcType(), name,
                AdConfig.toMap(new JSONObject(placement(tag, extra))));
    }

    @Before
    public void setUp() throws Exception {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AcbAdServerStrategyUtils.class, "cache")).clear();
        server = AdServerStandIn.start(DATA);
        AcbAdServerStrategy.setServerUrl(server.strategyUrl());
        WaterfallConfigRequest.setWaterfallConfigUrl(server.waterfallUrl());
    }

    @After
    public void tearDown() throws Exception {
        // Stopped before the URLs are pointed back.
        server.stop();
        AcbAdServerStrategy.setServerUrl(AdServerConstant.AD_SERVER_URL);
        WaterfallConfigRequest.setWaterfallConfigUrl(AdServerConstant.WATERFALL_URL);
        AcbSplashAdManager.release();
        ScriptedSplashAdapter.displayDelay = 0;
        reloadShippedConfig();
    }

    /** A strategy kept for the placement: same id and timestamp as t_new's, an older detailed waterfall "old". */
    private void store(String name, int id) throws Exception {
        // The id is passed in: a matching id (7 for t_new, 8 for t_keep) makes a kept strategy,
        // any other id a renamed one.
        AcbAdServerStrategyUtils.writeStrategy(context, name, new AdServerStrategyInfo(id, 100,
                new JSONArray("[{\"vendorIds\": [\"SCRIPTEDSPLASH\"]}]"), 150, new JSONArray(group("old")), null));
    }

    private static String vendorId(AcbAdServerStrategy strategy) {
        List<AcbAdPlacementConfig.WaterfallItemConfig> groups = strategy.getServerStrategyPoolConfig().getWaterfallItemList();
        // The first id of the first vendor of the first group, or "none" for an empty pool.
        return groups.isEmpty() ? "none" : groups.get(0).getVendorList().get(0).getPlamentId()[0];
    }

    /** Starts the request as the callers do (pool first); the listener stores whether the pool changed. */
    private static Boolean[] start(AcbAdServerStrategy strategy) {
        // null until the listener runs, so finish can tell "not yet" from false.
        final Boolean[] changed = new Boolean[1];
        strategy.setListener((poolChanged, error, ads) -> changed[0] = poolChanged);
        strategy.getServerStrategyPoolConfig();
        strategy.startRequest();
        return changed;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The server answers on its own thread in real time, so this waits with real sleeps for up
        // to 5 seconds, running the main and controller loopers on each pass. The final assertion
        // fails the test if done never held.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper();
            shadowOf(AcbHandlerManager.getInstance().getControllerHandler().getLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean finish(Boolean[] changed) throws InterruptedException {
        idleUntil(() -> changed[0] != null);
        // Unboxes the reported flag.
        return changed[0];
    }

    @Test
    public void newStrategyWithItsWaterfallIsKeptAndThenNotModified() throws Exception {
        // An install attribution, saved through the provider as AttributionProvider.saveAttribution does, and the installing store.
        Bundle attribution = new Bundle();
        attribution.putString("PREF_KEY_MEDIA_SOURCE", "facebook");
        attribution.putString("PREF_KEY_CHANNEL", "ch1");
        attribution.putString("PREF_KEY_CAMPAIGN_ID", "c7");
        attribution.putString("PREF_KEY_AD_SET_ID", "s9");
        context.getContentResolver().call(AttributionProvider.getUri(context), "METHOD_SAVE_ATTRIBUTION", "", attribution);
        // The store field of the request is read from this installer package name.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");

        AcbAdServerStrategy first = new AcbAdServerStrategy(context, config("A", "t_new", ""));
        // Nothing was stored yet, so taking the served waterfall is a change.
        assertTrue(finish(start(first)));
        assertEquals("srv", vendorId(first));
        assertEquals(7, first.getStrategyId());
        AdRequest sent = server.strategyRequests.get(0);
        assertEquals(first.getBid(), sent.bid);
        assertEquals(AdServerConstant.AD_TYPE_SPLASH, sent.adtype);
        // 0 because no strategy was stored before this first request.
        assertEquals(0, sent.strategy_id);
        int testPercentage = sent.test_percentage;
        // Drawn in the range 0 to 99 and, as the second run shows, kept with the strategy.
        assertTrue(testPercentage >= 0 && testPercentage < 100);
        assertEquals("facebook", sent.media);
        assertEquals("ch1", sent.channel);
        assertEquals("com.android.vending", sent.store);
        assertEquals("c7", sent.campaign_id);
        assertEquals("s9", sent.adset_id);

        server.stop();
        setUp(); // a new run: only what was stored remains
        // Before start, the pool is already built from storage, so the served "srv" waterfall
        // shows.
        AcbAdServerStrategy next = new AcbAdServerStrategy(context, config("A", "t_new", ""));
        assertEquals("srv", vendorId(next));
        // The request carries the stored id and timestamps; the server answers 304 and the pool
        // stays as it was.
        assertFalse(finish(start(next)));
        assertEquals(7, next.getStrategyId());
        sent = server.strategyRequests.get(0);
        assertEquals(7, sent.strategy_id);
        assertEquals(100, sent.strategy_ts);
        assertEquals(200, sent.waterfall_ts);
        assertEquals(testPercentage, sent.test_percentage);
        assertEquals("[t_new 304]", server.answers.toString());
    }

    @Test
    public void newStrategyWithoutRefreshOnlyRenamesAStoredOne() throws Exception {
        AcbAdServerStrategy fresh = new AcbAdServerStrategy(context, config("B", "t_keep", ""));
        // Without refresh_config and with nothing stored, the served strategy is not taken: the
        // local waterfall and strategyId 5 stay, and nothing is written.
        assertFalse(finish(start(fresh)));
        assertEquals("local", vendorId(fresh));
        assertEquals(5, fresh.getStrategyId());
        assertNull(AcbAdServerStrategyUtils.readStrategy(context, "B"));

        store("C", 3);
        // The stored id 3 differs from t_keep's 8.
        AcbAdServerStrategy stored = new AcbAdServerStrategy(context, config("C", "t_keep", ""));
        // The stored "old" waterfall is kept under the served id 8, which counts as a change.
        assertTrue(finish(start(stored)));
        assertEquals("old", vendorId(stored));
        assertEquals(8, stored.getStrategyId());
        assertEquals("[t_keep flag 2, t_keep flag 2]", server.answers.toString());
    }

    @Test
    public void emptyWaterfallMeansServerBidding() throws Exception {
        AcbAdServerStrategy empty = new AcbAdServerStrategy(context, config("D", "t_none", ""));
        // An empty served waterfall leaves an empty pool and marks the strategy as server bidding,
        // both in memory and in storage.
        assertTrue(finish(start(empty)));
        assertTrue(empty.isServerBidding());
        assertEquals("none", vendorId(empty));
        assertTrue(AcbAdServerStrategyUtils.readStrategy(context, "D").isServerBidding());
    }

    @Test
    public void keptStrategyRefreshesItsWaterfallOnlyWhenAsked() throws Exception {
        store("F", 7);
        // Same id 7 as t_new; the stored waterfall time is 150 against the served 200.
        AcbAdServerStrategy refresh = new AcbAdServerStrategy(context, config("F", "t_new", ""));
        assertEquals("old", vendorId(refresh));
        // refresh_config makes the strategy fetch the waterfall, seen as "waterfall 7" among the
        // answers, and store its time of 200.
        assertTrue(finish(start(refresh)));
        assertEquals("srv", vendorId(refresh));
        assertEquals(200, AcbAdServerStrategyUtils.readStrategy(context, "F").getDetailedWaterfallts());

        store("G", 8);
        AcbAdServerStrategy keep = new AcbAdServerStrategy(context, config("G", "t_keep", ""));
        // The same id 8 without refresh_config keeps the stored waterfall.
        assertFalse(finish(start(keep)));
        assertEquals("old", vendorId(keep));
        assertEquals("[t_new flag 1, waterfall 7, t_keep flag 1]", server.answers.toString());
    }

    @Test
    public void spentTimeBudgetKeepsTheStoredWaterfall() throws Exception {
        store("H", 7);
        // A 300 ms budget for the server's answer.
        AcbAdServerStrategy slow = new AcbAdServerStrategy(context, config("H", "t_new", ", \"adServerTimeoutInMillisecond\": 300"));
        Boolean[] changed = start(slow);
        // Waits up to about 5 seconds of real time for the server to have answered.
        for (int i = 0; i < 1000 && server.answers.isEmpty(); i++) {
            Thread.sleep(5);
        }
        Thread.sleep(400); // the answer is handled after the budget
        // The answer is handled after the budget was spent, so the pool is reported unchanged.
        assertFalse(finish(changed));
        assertEquals("old", vendorId(slow));
        assertEquals("[t_new flag 1]", server.answers.toString());
    }

    /** Through the splash: the served waterfall is loaded; with the server gone, the placement's own. */
    @Test
    public void splashLoadsTheServedWaterfallElseItsOwn() throws Exception {
        // The scripted splash vendor both fills and answers.
        ScriptedSplashAdapter.fill = ScriptedSplashAdapter.answer = true;
        // Both placements use tag t_new; storage is per placement name, so S2 finds nothing that
        // S1 stored.
        AdConfig.updateConfig("{\"splashAds\": {\"S1\": " + placement("t_new", "") + ", \"S2\": " + placement("t_new", "") + "}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] shown = new String[1];
        AcbSplashAdListener listener = new AcbSplashAdListener() {
            public void onAdDisplayed(AcbSplashAd ad) { shown[0] = ad.getVendorConfig().getPlamentId()[0]; }
            public void onAdFailed(AcbError error) { shown[0] = "failed " + error.getCode(); }
            public void onAdClick(AcbSplashAd ad) { }
            public void onAdDismissed(AcbSplashAd ad) { }
        };
        AcbSplashAdManager.show(activity, new FrameLayout(activity), "S1", "Start", listener);
        idleUntil(() -> shown[0] != null);
        // The ad shown is the served vendor's.
        assertEquals("srv", shown[0]);

        server.stop();
        shown[0] = null;
        AcbSplashAdManager.show(activity, new FrameLayout(activity), "S2", "Start", listener);
        idleUntil(() -> shown[0] != null);
        // Without a server answer, S2 shows its own "local" vendor.
        assertEquals("local", shown[0]);
    }

    /** A failed request reports back even before a pool was built, and keeps no server ad from an earlier answer. */
    @Test
    public void failedRequestReportsBackWithoutAnEarlierServerAd() throws Exception {
        AcbAdServerStrategy sold = new AcbAdServerStrategy(context, config("J", "t_bid", ""));
        Boolean[] changed = start(sold);
        finish(changed);
        // The server_bidding answer yields a vendor config whose placement id is the served
        // placementid.
        assertEquals("acf_srv", sold.getReceiveAdCaffeVendorConfig().getPlamentId()[0]);

        server.stop();
        changed[0] = null;
        // The listener is reused, so clearing changed[0] lets finish wait for the new report.
        sold.startRequest();
        finish(changed);
        // The failed request drops the server ad of the earlier answer.
        assertNull(sold.getReceiveAdCaffeVendorConfig());

        AcbAdServerStrategy unbuilt = new AcbAdServerStrategy(context, config("K", "t_new", ""));
        Boolean[] reported = new Boolean[1];
        // The listener is set but the pool is never built, since startRequest comes first here.
        unbuilt.setListener((poolChanged, error, ads) -> reported[0] = poolChanged);
        unbuilt.startRequest();
        assertFalse(finish(reported));
    }

    /** One outcome per splash: a served pool with no vendor for this device fails it, and a display after the timeout is not passed on. */
    @Test
    public void splashReportsOneOutcome() throws Exception {
        ScriptedSplashAdapter.fill = ScriptedSplashAdapter.answer = true;
        // The replace turns the local group's 5000 ms timeout into -1; S4 gets an ad server budget
        // of 0.
        AdConfig.updateConfig("{\"splashAds\": {\"S3\": " + placement("t_old_os", "").replace("5000", "-1")
                + ", \"S4\": " + placement("t_new", ", \"adServerTimeoutInMillisecond\": 0") + "}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        RecordingAdListener listener = new RecordingAdListener(events);
        AcbSplashAdManager.show(activity, new FrameLayout(activity), "S3", "Start", listener);
        idleUntil(() -> !events.isEmpty());
        // t_old_os's only vendor carries an osVersionFilter, and the served pool has nothing this
        // device can load, so the splash fails once.
        assertEquals("[failed 2]", events.toString());

        events.clear();
        // The scripted vendor reports its display 6 seconds after showing.
        ScriptedSplashAdapter.displayDelay = 6000;
        FrameLayout box = new FrameLayout(activity);
        AcbSplashAdManager.show(activity, box, "S4", "Start", listener);
        idleUntil(() -> box.getChildCount() > 0 && ((ViewGroup) box.getChildAt(0)).getChildCount() > 0); // shown, displayed 6 s later
        // Moves the main clock past the display delay; the late display is not passed on, so only
        // the failure is recorded.
        ShadowLooper.idleMainLooper(7000, TimeUnit.MILLISECONDS);
        assertEquals("[failed 4]", events.toString());
    }
}
