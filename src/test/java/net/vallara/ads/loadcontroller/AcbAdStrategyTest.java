/*
 * Checks the order in which a native placement's waterfall asks its vendors, using the
 * NativePlacementFixture helpers. ScriptedNativeAdapter.FILL and BID script the answers per id,
 * LOG records each load, cancel and bid call, and events records what the loader was told. Time
 * moves only through advance, so timeouts, round gaps and preemption retries fire at exact points.
 */
package net.vallara.ads.loadcontroller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.vallara.ads.adadapter.ScriptedNativeAdapter.ScriptedNativeAdapter;

/** Waterfall rules of AcbAdStrategy and AcbAdPreemptionStrategy, seen through native placements. */
@RunWith(RobolectricTestRunner.class)
public class AcbAdStrategyTest extends NativePlacementFixture {

    @Test
    public void groupsRunByPriorityWithParallelCountTimeoutAndBids() throws Exception {
        // a1 and a2 never answer; the bid of y fails; x bids above b's CPM.
        ScriptedNativeAdapter.FILL.put("a3", 1);
        ScriptedNativeAdapter.FILL.put("b", 0);
        ScriptedNativeAdapter.FILL.put("x", 1);
        ScriptedNativeAdapter.BID.put("x", 5.0);
        // group's arguments are priority, parallel count and timeout in milliseconds: the
        // priority-2 group has no timeout (-1), the priority-1 group has 500 ms.
        serve(placement("W1", "", group(2, 1, -1, vendor("b", 4), bidder("x"), bidder("y")),
                group(1, 2, 500, vendor("a3", 1), vendor("a1", 3), vendor("a2", 2))));
        activate("W1");
        load("W1", 1);
        // Priority 1 first, its two highest CPMs at once; a3 waits for a free slot.
        assertEquals("[load a1, load a2]", log());
        assertEquals("[]", events.toString());

        // Exactly the priority-1 timeout.
        advance(500);
        // The timeout cancels the group; then bids come first and x loads ahead of b. The loader
        // is served, so b is never asked.
        assertEquals("[load a1, load a2, cancel a1, cancel a2, bid x, bid y, load x]", log());
        assertEquals("[got [x#0], end null]", events.toString());
    }

    @Test
    public void extraRoundsStartAfterTheirGapThenTheLastErrorIsReported() throws Exception {
        ScriptedNativeAdapter.FILL.put("e", 0);
        serve(placement("E1", "loadStrategy: {maxExtraRound: 1, roundGapInMillisecond: 1000},",
                group(1, 1, -1, vendor("e", 1))));
        activate("E1");
        load("E1", 1);
        // 100 ms short of the 1000 ms round gap, so the extra round has not started yet.
        advance(900);
        assertEquals("[load e]", log());
        assertEquals("[]", events.toString());

        advance(100);
        assertEquals("[load e, load e]", log());
        // No round follows the single extra one, and the loader ends with error code 3.
        advance(5000);
        assertEquals("[load e, load e]", log());
        assertEquals("[end 3]", events.toString());
    }

    @Test
    public void preemptionRetriesUntilTheTopCpmLoadsAndTakesARefreshedWaterfall() throws Exception {
        ScriptedNativeAdapter.FILL.put("hi", 0);
        ScriptedNativeAdapter.FILL.put("lo", 1);
        ScriptedNativeAdapter.FILL.put("top", 1);
        String preemption = "preemption: {enable: true, roundGapInSecond: 1, maxRetryNumber: 3},";
        // hi has the top CPM of 5 and fails; lo, at 1, fills.
        serve(placement("P1", preemption, group(1, 1, -1, vendor("hi", 5)), group(2, 1, -1, vendor("lo", 1))));
        activate("P1");
        load("P1", 1);
        assertEquals("[load hi, load lo]", log());
        assertEquals("[got [lo#0], end null]", events.toString());

        // The loader is served, yet lo is below the top CPM: another round follows, with the
        // waterfall of the refreshed config. top loads the top CPM and ends the rounds early.
        serve(placement("P1", preemption, group(1, 1, -1, vendor("top", 5)), group(2, 1, -1, vendor("lo", 1))));
        // The 1-second round gap of the preemption settings.
        advance(1000);
        assertEquals("[load hi, load lo, load top]", log());
        advance(3000);
        assertEquals("[load hi, load lo, load top]", log());
        // One ad remains in the placement once the rounds stop.
        assertEquals(1, MANAGER.getAdsCountInPlacement("P1"));
    }
}
