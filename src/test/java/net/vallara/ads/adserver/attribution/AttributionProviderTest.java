/*
 * Checks the attribution store's write-once rule: fetching from an empty store gives
 * Attribution.NIL, a save whose media source is unknown does not fill it, the first known
 * attribution is stored with all its fields, and later saves leave it unchanged. The helper
 * attribution builds a record from the three fields the test varies.
 */
package net.vallara.ads.adserver.attribution;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The attribution store, reached through ContentResolver.call on the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public class AttributionProviderTest {

    private static Attribution attribution(String mediaSource, String channel, long actTs) {
        Attribution a = new Attribution();
        a.mediaSource = mediaSource;
        a.channel = channel;
        a.actTs = actTs;
        return a;
    }

    @Test
    public void keepsTheFirstKnownAttribution() {
        assertEquals(Attribution.NIL, AttributionProvider.fetchAttribution());

        // An unknown source leaves the slot open.
        AttributionProvider.saveAttribution(attribution(Attribution.UNKNOWN_MEDIA_SRC, "organic", 1));
        // campaignId is set as well, so the comparison also covers a field outside the helper.
        Attribution first = attribution("facebook", "ch1", 42);
        first.campaignId = "c7";
        AttributionProvider.saveAttribution(first);
        assertEquals(first, AttributionProvider.fetchAttribution());

        // A later known source, google with ch2 at 99, is ignored; facebook with ch1 at 42 and
        // campaign c7 stays.
        AttributionProvider.saveAttribution(attribution("google", "ch2", 99));
        assertEquals(first, AttributionProvider.fetchAttribution());
    }
}
