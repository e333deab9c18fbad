package net.vallara;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.fake.AcbFakeNativeAd;
import net.vallara.ads.fake.AcbFakeVendorConfig;

/** Ads handed to the app count as unreleased until they are released. */
@RunWith(RobolectricTestRunner.class)
public class UnreleasedAdWatcherTest {

    @Test
    public void countsAdsNotReleased() {
        List<AcbAd> ads = new ArrayList<>();
        ads.add(new AcbFakeNativeAd(AcbFakeVendorConfig.createVendorConfig("Watched")));
        ads.add(new AcbFakeNativeAd(AcbFakeVendorConfig.createVendorConfig("Watched")));
        UnreleasedAdWatcher watcher = UnreleasedAdWatcher.getInstance();
        watcher.addWatchedAd("Watched", ads);
        assertEquals(2, watcher.getUnreleasedAdCount("Watched"));

        ads.get(0).release();
        assertEquals(1, watcher.getUnreleasedAdCount("Watched"));
        assertEquals(0, watcher.getUnreleasedAdCount("Other"));
    }
}
