package net.vallara.ads.base.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbMapUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdType;
import net.vallara.gartatia.config.AcbConfigChangeListener;

/** The shipped ad config and its refresh. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {

    static String shippedJson() throws Exception {
        try (InputStream in = AcbApplicationHelper.getContext().getAssets().open(AdConfig.ASSET_NAME)) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @After
    public void restoreShippedConfig() throws Exception {
        AdConfig.updateConfig(shippedJson());
    }

    @Test
    public void servesTheShippedConfigWithoutInit() {
        assertEquals("5100001", AdConfig.optString("", "adAdapter", "toutiaosplash", "appid"));
        assertEquals(1800000, AdConfig.optInteger(0, "adAdapter", "adcaffeinterstitial", "bidresponseexpiretime"));
        assertFalse(AdConfig.optBoolean(true, "adAdapter", "baiducnsplash", "isLimitClick"));
        assertEquals("info", AdConfig.optString("x", "app", "firebaseAnalyticsLevel"));
        assertEquals("dflt", AdConfig.optString("dflt", "adAdapter", "nothing", "appid"));
        assertNull(AdConfig.getMap("splashAds", "NoSuchPlacement"));
        assertEquals("initiative", AdConfig.optString("", "interstitialAds", "Interstitial", "preload", "strategy"));

        Map<String, String> vendorTypes = AdConfig.getVendorTypeMap();
        assertNotNull(vendorTypes.get("other"));
        assertEquals("gdn", vendorTypes.get("gdtnative"));
    }

    @Test
    public void everyPlacementBuildsAPoolOfKnownAdapters() {
        String[][] placements = {{"INTERSTITIAL", "Interstitial"}, {"REWARDED_VIDEO", "Reward"}, {"EXPRESS", "Banner"},
                {"NATIVE", "Native"}, {"NATIVE", "AcbAdsNativeStandby"}, {"SPLASH", "Splash"}};
        for (String[] p : placements) {
            AcbAdType type = AcbAdType.valueOf(p[0]);
            Map<String, Object> map = AdConfig.getMap(type.getConfigPath(), p[1]);
            assertNotNull(p[1], map);
            for (Map<String, ?> group : AcbMapUtils.<Map<String, ?>>getList(map, "waterfall")) {
                for (Map<String, ?> vendor : AcbMapUtils.<Map<String, ?>>getList(group, "vendorIds")) {
                    String name = AcbMapUtils.optString(vendor, null, "name");
                    assertNotNull(name, AcbVendorConfig.getAdapterClassName(name));
                    // The app ids sit under the adAdapter key of the vendor name.
                    assertNotNull(name, AdConfig.getMap("adAdapter", name.toLowerCase()));
                }
            }
            AcbAdPlacementConfig config = AcbAdPlacementConfig.createPlacementConfig(type.getPlcType(), p[1], map);
            assertFalse(p[1], config.getPoolConfig().getWaterfallItemList().isEmpty());
            Integer.parseInt(config.getStrategyId());
        }
        assertEquals("tag_splash", AdConfig.optString("", "splashAds", "Splash", "tagid"));
        assertTrue(AdConfig.optBoolean(false, "nativeAds", "Native", "standby", "enable"));
    }

    @Test
    public void updateReplacesTheConfigAndTellsListeners() throws Exception {
        final AtomicInteger changes = new AtomicInteger();
        AdConfig.addAcbAdConfigChangeListener(new AcbConfigChangeListener() {
            @Override
            public void onChanged() {
                changes.incrementAndGet();
            }
        });
        AdConfig.updateConfig("{\"nativeAds\": {\"N2\": {\"waterfall\": [{\"vendorIds\": [{\"name\": \"GDTNATIVE\", \"id\": [\"1\"]}]}]}},"
                + " \"vendorType\": {\"GdtNative\": 7, \"other\": \"o\"}}");
        assertEquals(1, changes.get());
        assertNull(AdConfig.getMap("splashAds", "Splash"));
        List<Object> waterfall = AcbMapUtils.getList(AdConfig.getMap("nativeAds", "N2"), "waterfall");
        assertEquals(1, waterfall.size());
        assertEquals("7", AdConfig.getVendorTypeMap().get("gdtnative"));

        AdConfig.putExtraData("CONFIG_PLACEMENTS", new String[]{"N2"});
        assertEquals("N2", ((String[]) AdConfig.getExtraData("CONFIG_PLACEMENTS"))[0]);
    }
}
