/*
 * Checks native placement rules through the shared MANAGER and the fixture this class extends.
 * Each test sets per-vendor entries in ScriptedNativeAdapter.FILL, installs placement configs with
 * serve(placement(...)), and calls activate before any preload, load or fetch. pump() follows
 * preload and fetch and comes before counts are read. Outcomes are read three ways: counts and
 * fetched titles from MANAGER, the got and end events recorded by load, and
 * ScriptedNativeAdapter.LOG.
 */
package net.vallara.ads.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.vallara.AcbAds;
import net.vallara.ads.adadapter.ScriptedNativeAdapter.ScriptedNativeAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.loadcontroller.NativePlacementFixture;

/** Placement rules seen through AcbNativeAdManager and its loaders. */
@RunWith(RobolectricTestRunner.class)
public class AcbNativeAdManagerTest extends NativePlacementFixture {

    /**
     * Counts the "load <id>" entries in ScriptedNativeAdapter.LOG, that is, how often the adapter
     * was asked to load that vendor.
     */
    private static int loads(String id) {
        return Collections.frequency(ScriptedNativeAdapter.LOG, "load " + id);
    }

    @Test
    public void preloadStrategiesKeepTheirInventoryAndInitiativeIsNotRefilled() throws Exception {
        for (String id : new String[]{"s1", "s2", "ap", "i"}) {
            ScriptedNativeAdapter.FILL.put(id, 1);
        }
        serve(placement("S1", "preload: {strategy: 'session', inventory: 2},", group(1, 1, -1, vendor("s1", 2), vendor("s2", 1))),
                placement("A1", "preload: {strategy: 'app', inventory: 1},", group(1, 1, -1, vendor("ap", 1))),
                placement("I1", "preload: {strategy: 'initiative', inventory: 3},", group(1, 1, -1, vendor("i", 1))));
        activate("S1", "A1", "I1");
        // Only I1 gets an explicit preload, and its configured inventory of 3 does not raise the
        // count: it ends at the 1 asked here.
        MANAGER.preload(1, "I1");
        pump();
        // Session and app placements fill their inventory once active; the initiative one gets the count asked.
        assertEquals(2, MANAGER.getAdsCountInPlacement("S1"));
        assertEquals(1, MANAGER.getAdsCountInPlacement("A1"));
        assertEquals(1, MANAGER.getAdsCountInPlacement("I1"));

        // A fetch refills the session inventory (s2 is not needed again), not the initiative one.
        assertEquals(1, MANAGER.fetch("S1", 1).size());
        assertEquals(1, MANAGER.fetch("I1", 1).size());
        pump();
        assertEquals(2, MANAGER.getAdsCountInPlacement("S1"));
        assertEquals(0, MANAGER.getAdsCountInPlacement("I1"));
        // s1 is loaded twice: once in the first fill of S1's inventory of 2, and once in the
        // refill after fetching 1. s2 is loaded only in the first fill, and i only for the
        // preload.
        assertEquals(2, loads("s1"));
        assertEquals(1, loads("s2"));
        assertEquals(1, loads("i"));
    }

    @Test
    public void duplicatesAreDroppedFromThePoolAndKeptFromALoader() throws Exception {
        ScriptedNativeAdapter.FILL.put("d", 2);
        ScriptedNativeAdapter.FILL.put("l", 1);
        ScriptedNativeAdapter.FILL.put("e", 1);
        // D1 lists vendor d twice, so two loads bring the same creatives. L1 puts l in two groups
        // and e in a third.
        serve(placement("D1", "deDuplicate: true, preload: {strategy: 'app', inventory: 4},",
                        group(1, 2, -1, vendor("d", 1), vendor("d", 1))),
                placement("L1", "loaderDeDuplicate: true,", group(1, 1, -1, vendor("l", 1)),
                        group(2, 1, -1, vendor("l", 1)), group(3, 1, -1, vendor("e", 1))));
        activate("D1", "L1");
        // Two loads of the same creatives leave one copy of each in the pool.
        assertEquals("[d#0, d#1]", titles(MANAGER.<AcbNativeAd>fetchByEcpm("D1", 4)).toString());

        // The loader gets no creative twice; the copy stays pooled.
        load("L1", 2);
        // Asked for 2: the first group gives l#0, the second group's l#0 is withheld, e#0 from the
        // third group makes up the count, and the end event carries null.
        assertEquals("[got [l#0], got [e#0], end null]", events.toString());
        // Asking the pool for 2 returns only the withheld l#0, since e#0 went to the loader.
        assertEquals("[l#0]", titles(MANAGER.<AcbNativeAd>fetch("L1", 2)).toString());
    }

    @Test
    public void testModes() throws Exception {
        ScriptedNativeAdapter.FILL.put("t", 1);
        serve(placement("M1", "", group(1, 1, -1, vendor("t", 1))));
        activate("M1");
        MANAGER.preload(1, "M1");
        pump();

        AcbAds.getInstance().setTestMode(AcbAds.TEST_MODE_ALL_NO_FILL);
        // With no fill there is no got event, only an end with code 26, and the fetch below gets
        // nothing.
        load("M1", 1);
        assertTrue(MANAGER.fetch("M1", 1).isEmpty());
        assertEquals("[end 26]", events.toString());

        events.clear();
        AcbAds.getInstance().setTestMode(AcbAds.TEST_MODE_ALL_FAKE);
        load("M1", 2);
        assertEquals("[Test Ad, Test Ad]", titles(MANAGER.<AcbNativeAd>fetch("M1", 2)).toString());
        assertEquals("[got [Test Ad, Test Ad], end null]", events.toString());
        // The adapter's log still shows only the preload, so the fake ads above came without any
        // vendor load.
        assertEquals("[load t]", log());

        // The pooled ad and a loaded one come first, fakes fill the shortfall.
        events.clear();
        AcbAds.getInstance().setTestMode(AcbAds.TEST_MODE_FAKE_WHEN_NO_FILL);
        assertEquals("[t#0, Test Ad, Test Ad]", titles(MANAGER.<AcbNativeAd>fetch("M1", 3)).toString());
        load("M1", 2);
        // The load of 2 gets one real ad and then one fake, in separate got events, before ending
        // with null.
        assertEquals("[got [t#0], got [Test Ad], end null]", events.toString());
    }

    @Test
    public void configRefreshReachesControllersAndPlacements() throws Exception {
        for (String id : new String[]{"r1", "r2", "n"}) {
            ScriptedNativeAdapter.FILL.put(id, 1);
        }
        serve(placement("R1", "", group(1, 1, -1, vendor("r1", 1))), placement("R2", "", group(1, 1, -1, vendor("n", 1))));
        activate("R1", "R2");
        load("R1", 1);

        // R1's controller takes the new waterfall and inventory; R2, active without a controller,
        // gets one because it now preloads.
        serve(placement("R1", "preload: {strategy: 'app', inventory: 1},", group(1, 1, -1, vendor("r2", 1))),
                placement("R2", "preload: {strategy: 'session', inventory: 1},", group(1, 1, -1, vendor("n", 1))));
        // These counts are read straight after serve with no pump, so the refreshed config has
        // already reached both placements.
        assertEquals(1, MANAGER.getAdsCountInPlacement("R1"));
        assertEquals(1, MANAGER.getAdsCountInPlacement("R2"));
        assertEquals(1, loads("r2"));

        // A placement dropped from the config loads nothing.
        serve(placement("R2", "", group(1, 1, -1, vendor("n", 1))));
        load("R1", 1);
        // The first load gave r1#0 and ended with null. The load for R1 after R1 was dropped ends
        // with code 2 and no got event.
        assertEquals("[got [r1#0], end null, end 2]", events.toString());
    }
}
