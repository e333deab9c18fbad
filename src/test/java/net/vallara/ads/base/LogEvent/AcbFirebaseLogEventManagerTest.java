/*
 * Drives AcbFirebaseLogEventManager.logFirebaseEvent with attribute maps or single key/value
 * pairs, and checks the strings the SDK hands to its log event listener, which sdkEvents collects.
 * Each test first replaces the config through level, which sets the app's firebaseAnalyticsLevel
 * and the vendorType table. It then reads what was sent with sentNow, which runs the main looper
 * because delivery is posted there. restore clears the listener and reloads the shipped config, so
 * later tests see neither.
 */
package net.vallara.ads.base.LogEvent;

import static org.junit.Assert.assertEquals;
import static net.vallara.ads.AdTestSupport.reloadShippedConfig;
import static net.vallara.ads.AdTestSupport.sdkEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.vallara.AcbAds;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbEncrypt;

/** Value packing, Firebase limits and analytics levels of the SDK's events. */
@RunWith(RobolectricTestRunner.class)
public class AcbFirebaseLogEventManagerTest {
    /**
     * 101 copies of 'v', one over the 100-character cap, so LONG.substring(1) is exactly at it.
     */
    private static final String LONG = new String(new char[101]).replace('\0', 'v');
    private List<String> sent;

    @Before
    public void listen() {
        // sdkEvents returns the live list the listener appends to; it is read and cleared only
        // through sentNow.
        sent = sdkEvents();
    }

    @After
    public void restore() throws Exception {
        AcbAds.logEventListener = null;
        reloadShippedConfig();
    }

    private static void level(String app) throws Exception {
        // Replaces the whole config. An empty app argument leaves firebaseAnalyticsLevel unset,
        // which the last test uses for the default level. The vendorType table maps lowercased
        // vendor names to the short codes seen in packed values, e.g. "GdtNative" becomes "gdn".
        AdConfig.updateConfig("{" + app + " \"vendorType\": {\"gdtnative\": \"gdn\", \"other\": \"oth\"}}");
    }

    private static Map<String, String> attrs(String... keyValues) {
        // Pairs consecutive arguments as key and value; an odd count throws on the missing value.
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private List<String> sentNow() {
        // Events reach the listener through the main looper, so nothing is in sent until it runs.
        // The copy is returned and the list cleared, so each assertion sees only the events since
        // the last call.
        ShadowLooper.idleMainLooper();
        List<String> copy = new ArrayList<>(sent);
        sent.clear();
        return copy;
    }

    @Test
    public void packsTheAttributesInOrderSkippingEmptyOnesAndCapsThemAt100() throws Exception {
        level("\"app\": {\"firebaseAnalyticsLevel\": \"debug\"},");
        // 35 characters; the expected value keeps only its first 30 before the first "$&".
        String placement = "P12345678901234567890123456789_tail";
        AcbFirebaseLogEventManager.logFirebaseEvent("adapter_failed", attrs("placement_name", placement, "vendor", "GdtNative",
                "id0", "a", "id2", "c", "reason", "3", "reason_description", "", "elapsed_time", "1-2s",
                "ui_tag", placement.toLowerCase(), "current_round", "2"));
        // The ids are hashed with AcbEncrypt.md5 and cut to the tail from index 22: here id0 "a"
        // and id2 "c" give "a_c". The empty reason_description adds no field to the packed value.
        String hash = AcbEncrypt.md5("a_c").substring(22);
        assertEquals("[AcbAds_AdapterRequest failed=P12345678901234567890123456789$&gdn$&" + hash + "$&3$&1-2s$&0$&2]",
                sentNow().toString());

        // Unknown vendors count as "other" and are reported; the show event also sends the ad chance.
        AcbFirebaseLogEventManager.logFirebaseEvent("ad_show_success", attrs("placement_name", "Main", "vendor", "Foo",
                "id1", "b", "ad_chance", "Chance"));
        // Only id1 "b" is set, so the hashed text is "_b".
        hash = AcbEncrypt.md5("_b").substring(22);
        assertEquals("[AcbAds_FirebaseTest vendorType=foo, AcbAds_Info_Impression show=Main$&oth$&" + hash
                + ", AcbAds_FirebaseTest vendorType=foo, AcbAds_Info_Impression ad_chance=Chance$&oth$&" + hash + "]", sentNow().toString());

        // The strategy start sends only placement and strategy type, joined only when both are there.
        AcbFirebaseLogEventManager.logFirebaseEvent("strategy_start", attrs("strategy_type", "2", "vendor", "gdtnative"));
        // With both present they are joined by "$&", giving "Main$&2"; the first call lacks the
        // placement and sends just "2".
        AcbFirebaseLogEventManager.logFirebaseEvent("strategy_start", attrs("placement_name", "Main", "strategy_type", "2"));
        assertEquals("[AcbAds_StrategyRequest strategy_start=2, AcbAds_StrategyRequest strategy_start=Main$&2]", sentNow().toString());

        AcbFirebaseLogEventManager.logFirebaseEvent("adapter_request", attrs("placement_name", "Main", "reason_description", LONG));
        List<String> capped = sentNow();
        assertEquals(1, capped.size());
        // The 101-character reason_description leaves exactly 100 characters after the event's
        // prefix.
        assertEquals("AcbAds_AdapterRequest request=".length() + 100, capped.get(0).length());

        AcbFirebaseLogEventManager.logFirebaseEvent("channel_report", attrs("placement_name", "Main"));
        // An event name the packer does not handle sends nothing, at any level.
        assertEquals(0, sentNow().size());
    }

    @Test
    public void eventsOverFirebaseLimitsBecomeErrorEvents() throws Exception {
        level("\"app\": {\"firebaseAnalyticsLevel\": \"debug\"},");
        String name40 = "E234567890123456789012345678901234567890";
        // A 40-character name and a 100-character value are both at their limits and pass
        // unchanged.
        AcbFirebaseLogEventManager.logFirebaseEvent(name40, "k_1", LONG.substring(1));
        AcbFirebaseLogEventManager.logFirebaseEvent("First_open", "k", "v");
        assertEquals("[" + name40 + " k_1=" + LONG.substring(1) + ", First_open k=v]", sentNow().toString());

        // Each row breaks one rule by one step: a 41-character name or key, a 101-character value,
        // a reserved name prefix, the lowercase "first_open", a key starting with "_", or a hyphen
        // in the name or key.
        String[][] refused = {{name40 + "1", "k", "v"}, {"E", "k" + name40, "v"}, {"E", "k", LONG}, {"FixBaseX_e", "k", "v"},
                {"GoGeLyz_e", "k", "v"}, {"GAI_e", "k", "v"}, {"first_open", "k", "v"}, {"E", "_k", "v"}, {"E-1", "k", "v"},
                {"E", "k-1", "v"}};
        for (String[] event : refused) {
            AcbFirebaseLogEventManager.logFirebaseEvent(event[0], event[1], event[2]);
            // The error event carries name, key and value run together and cut to 100 characters.
            String joined = event[0] + event[1] + event[2];
            assertEquals("[AcbAds_ErrorEvent error_event=" + joined.substring(0, Math.min(100, joined.length())) + "]",
                    sentNow().toString());
        }
    }

    @Test
    public void analyticsLevelsGateAllButErrorEvents() throws Exception {
        // "none" sends only error events; "info", also by default, adds the AcbAds_Info_ events ("debug" sends all, above).
        String[] levels = {"\"app\": {\"firebaseAnalyticsLevel\": \"none\"},", "\"app\": {\"firebaseAnalyticsLevel\": \"info\"},", ""};
        // At "info" and by default AcbAds_AppShowAd is dropped, while the refused GAI_e still
        // comes through as an error event.
        String info = "[AcbAds_Info_X k=v, AcbAds_ErrorEvent error_event=GAI_ekv]";
        String[] expected = {"[AcbAds_ErrorEvent error_event=GAI_ekv]", info, info};
        for (int i = 0; i < levels.length; i++) {
            level(levels[i]);
            AcbFirebaseLogEventManager.logFirebaseEvent("AcbAds_Info_X", "k", "v");
            AcbFirebaseLogEventManager.logFirebaseEvent("AcbAds_AppShowAd", "k", "v");
            AcbFirebaseLogEventManager.logFirebaseEvent("GAI_e", "k", "v");
            assertEquals(levels[i], expected[i], sentNow().toString());
        }

        // Without a listener nothing is sent, also when it is cleared after the event was posted.
        AcbFirebaseLogEventManager.logFirebaseEvent("AcbAds_Info_X", "k", "v");
        AcbAds.LogEventListener listener = AcbAds.logEventListener;
        AcbAds.logEventListener = null;
        AcbFirebaseLogEventManager.logFirebaseEvent("AcbAds_Info_Y", "k", "v");
        // The listener is read when the event is delivered, not when it is posted, so clearing it
        // before the looper runs drops both events.
        ShadowLooper.idleMainLooper();
        AcbAds.logEventListener = listener;
        assertEquals(0, sentNow().size());
    }
}
