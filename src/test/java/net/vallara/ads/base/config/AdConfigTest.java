/*
 * Walks each shipped placement of the ad config and checks that every vendor in its waterfall maps
 * to an adapter class that loads and to an adAdapter entry. It also checks that the placement
 * config built from that map has a non-empty waterfall and an integer strategy id. Each row pairs
 * an AcbAdType constant name with a placement name, and the type gives the config path the
 * placement is read from.
 */
package net.vallara.ads.base.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdType;

/** The shipped ad config. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {

    @Test
    public void everyPlacementBuildsAPoolOfKnownAdapters() throws Exception {
        String[][] placements = {{"INTERSTITIAL", "Interstitial"}, {"REWARDED_VIDEO", "Reward"}, {"EXPRESS", "Banner"},
                {"NATIVE", "Native"}, {"NATIVE", "AcbAdsNativeStandby"}, {"SPLASH", "Splash"}};
        for (String[] p : placements) {
            AcbAdType type = AcbAdType.valueOf(p[0]);
            Map<String, Object> map = AdConfig.getMap(type.getConfigPath(), p[1]);
            assertNotNull(p[1], map);
            // Waterfall groups, each holding its own vendorIds list.
            for (Map<String, ?> group : AcbMapUtils.<Map<String, ?>>getList(map, "waterfall")) {
                for (Map<String, ?> vendor : AcbMapUtils.<Map<String, ?>>getList(group, "vendorIds")) {
                    String name = AcbMapUtils.optString(vendor, null, "name");
                    String adapter = AcbVendorConfig.getAdapterClassName(name);
                    assertNotNull(name, adapter);
                    // Throws ClassNotFoundException, failing the test, if the named adapter is not
                    // on the class path.
                    Class.forName(adapter);
                    // The app ids sit under the adAdapter key of the vendor name.
                    assertNotNull(name, AdConfig.getMap("adAdapter", name.toLowerCase()));
                }
            }
            // Built from the same map with the type's placement type.
            AcbAdPlacementConfig config = AcbAdPlacementConfig.createPlacementConfig(type.getPlcType(), p[1], map);
            assertFalse(p[1], config.getPoolConfig().getWaterfallItemList().isEmpty());
            // Throws NumberFormatException, failing the test, for a strategy id that is not an
            // integer.
            Integer.parseInt(config.getStrategyId());
        }
    }
}
