package net.vallara.ads.loadcontroller.adserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.AcbAdType;

/** Strategies kept per placement across runs, and the pool built from them. */
@RunWith(RobolectricTestRunner.class)
public class AcbAdServerStrategyUtilsTest {

    private static void clearCache() throws Exception {
        Field field = AcbAdServerStrategyUtils.class.getDeclaredField("cache");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }

    private static AcbAdPlacementConfig nativeConfig() {
        return AcbAdPlacementConfig.createPlacementConfig(AcbAdType.NATIVE.getPlcType(), "Native",
                AdConfig.getMap(AcbAdType.NATIVE.getConfigPath(), "Native"));
    }

    @Test
    public void strategiesSurviveARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        clearCache();
        assertNull(AcbAdServerStrategyUtils.readStrategy(context, "Native"));

        JSONArray concise = new JSONArray("[{\"vendorIds\": [\"GDTNATIVE\"]}]");
        JSONArray detailed = new JSONArray("[{\"priority\": 1, \"vendorIds\": [{\"name\": \"GDTNATIVE\", \"id\": [\"9\"]}]}]");
        AdServerStrategyInfo info = new AdServerStrategyInfo(7, 1000L, concise, 2000L, detailed, null);
        assertTrue(info.isInfoEnough());
        assertFalse(info.isStrategyServerBidding());
        info.setServerBidding();
        AcbAdServerStrategyUtils.writeStrategy(context, "Native", info);
        AcbAdServerStrategyUtils.addInfoToCache("Native", info);

        clearCache();
        AdServerStrategyInfo read = AcbAdServerStrategyUtils.readStrategy(context, "Native");
        assertEquals(7, read.getStrategyId());
        assertEquals(1000L, read.getStrategyts());
        assertEquals(2000L, read.getDetailedWaterfallts());
        assertTrue(read.isServerBidding());
        assertEquals(detailed.toString(), read.getDetailedWaterfall().toString());

        AdServerStrategyInfo bidding = new AdServerStrategyInfo(8, 1L, new JSONArray("[{\"vendorIds\": []}]"), 0, null, null);
        assertTrue(bidding.isStrategyServerBidding());
        assertFalse(bidding.isInfoEnough());

        String id = AcbAdServerStrategyUtils.getGartatiaId();
        assertEquals(id, AcbAdServerStrategyUtils.getGartatiaId());
    }

    @Test
    public void poolComesFromTheDetailedWaterfallElseFromTheConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AcbAdPlacementConfig config = nativeConfig();

        JSONArray detailed = new JSONArray("[{\"priority\": 1, \"vendorIds\": [{\"name\": \"GDTNATIVE\", \"id\": [\"9\"]},"
                + " {\"name\": \"ADCAFFENATIVE\", \"id\": [\"a\"], \"bidding\": true}]}]");
        AcbAdPlacementConfig.AcbAdPoolConfig pool = AcbAdServerStrategyUtils.createServerStrategyPoolConfig(context, config,
                new AdServerStrategyInfo(7, 1L, null, 2L, detailed, null));
        assertTrue(pool.isDataFromStrategy);
        List<AcbVendorConfig> vendors = pool.getWaterfallItemList().get(0).getVendorList();
        assertEquals(2, vendors.size());

        AcbAdPlacementConfig.AcbAdPoolConfig fallback = AcbAdServerStrategyUtils.createServerStrategyPoolConfig(context, config, null);
        assertFalse(fallback.isDataFromStrategy);
        assertNotSame(config.getPoolConfig(), fallback);
        assertEquals(config.getPoolConfig().getWaterfallItemList().size(), fallback.getWaterfallItemList().size());
    }
}
