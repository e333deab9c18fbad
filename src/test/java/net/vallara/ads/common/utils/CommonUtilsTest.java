package net.vallara.ads.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.vallara.ads.common.Task.AcbTaskTimer;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void mapUtilsFollowPathsAndFallBackToDefaults() {
        Map<String, Object> leaf = map("n", 3L, "s", "x", "num", "7", "f", 1.5, "t", true, "id", 1001.0, "off", "false");
        Map<String, Object> cfg = map("a", map("b", leaf), "list", Arrays.asList(1, 2));

        assertEquals(3, AcbMapUtils.optInteger(cfg, -1, "a", "b", "n"));
        assertEquals(7, AcbMapUtils.optInteger(cfg, -1, "a", "b", "num"));
        assertEquals(-1, AcbMapUtils.optInteger(cfg, -1, "a", "x", "n"));
        assertEquals(-1, AcbMapUtils.optInteger(cfg, -1, "a", "b", "s"));
        assertEquals(1.5f, AcbMapUtils.optFloat(cfg, 0f, "a", "b", "f"), 0f);
        assertEquals("x", AcbMapUtils.optString(cfg, "d", "a", "b", "s"));
        assertEquals("1001", AcbMapUtils.optString(cfg, "d", "a", "b", "id"));
        assertEquals("d", AcbMapUtils.optString(cfg, "d", "a", "b"));
        assertTrue(AcbMapUtils.optBoolean(cfg, false, "a", "b", "t"));
        assertFalse(AcbMapUtils.optBoolean(cfg, true, "a", "b", "off"));
        assertTrue(AcbMapUtils.optBoolean(cfg, true, "a", "b", "n"));
        assertTrue(AcbMapUtils.optBoolean(null, true, "enable"));
        assertEquals(9, AcbMapUtils.optInteger(null, 9, "a"));

        assertSame(leaf, AcbMapUtils.getMap(cfg, "a", "b"));
        assertNull(AcbMapUtils.getMap(cfg, "a", "b", "n"));
        assertNull(AcbMapUtils.getMap(null, "a"));
        List<Integer> list = AcbMapUtils.getList(cfg, "list");
        assertEquals(Arrays.asList(1, 2), list);
        assertNull(AcbMapUtils.getList(cfg, "a"));
    }

    @Test
    public void taskTimerRunsLaterUnlessCanceled() {
        final AtomicInteger runs = new AtomicInteger();
        Runnable count = new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        };
        AcbTaskTimer timer = new AcbTaskTimer();
        timer.runAsync(count);
        timer.runAsync(count, 1000);
        assertEquals(0, runs.get());
        ShadowLooper.idleMainLooper();
        assertEquals(1, runs.get());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, runs.get());

        AcbTaskTimer canceled = new AcbTaskTimer();
        canceled.runAsync(count);
        canceled.runAsync(count, 500);
        canceled.cancel();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, runs.get());
    }
}
