package net.vallara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.loadcontroller.AcbAdPlacementController;
import net.vallara.ads.nativead.AcbNativeAdManager;

/** Init, deferral of loads asked before it ends, test modes and activities. */
@RunWith(RobolectricTestRunner.class)
public class AcbAdsTest {

    /** A loader without a controller: once it really starts it finishes with code 2. */
    private static class TestLoader extends AcbAdLoader {
        TestLoader() {
            super("Native");
        }

        @Override
        protected AcbAd createFakeAd() {
            return null;
        }

        @Override
        protected AcbAdPlacementController getController() {
            return null;
        }
    }

    private static void resetInstance() throws Exception {
        Field field = AcbAds.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetInstance();
    }

    @After
    public void tearDown() throws Exception {
        AcbAds.getInstance().setTestMode(null);
        resetInstance();
    }

    @Test
    public void loadsAskedBeforeInitRunWhenItEnds() {
        final List<String> events = new ArrayList<>();
        AcbAdLoader.AcbAdLoadListener listener = new AcbAdLoader.AcbAdLoadListener() {
            @Override
            public void onAdReceived(AcbAdLoader loader, List<AcbAd> ads) {
                events.add("received");
            }

            @Override
            public void onAdFinished(AcbAdLoader loader, AcbError error) {
                events.add("finished " + (error == null ? null : error.getCode()));
            }
        };
        TestLoader deferred = new TestLoader();
        TestLoader cancelled = new TestLoader();
        deferred.internalLoad(1, listener);
        cancelled.internalLoad(1, listener);
        cancelled.cancel();
        AcbNativeAdManager.getInstance().preload(1, "Native");
        ShadowLooper.idleMainLooper();
        assertTrue(events.isEmpty());
        assertFalse(AcbAds.getInstance().isInitialized());

        AcbAds.getInstance().initializeFromGartaTia((Application) RuntimeEnvironment.getApplication(),
                new AcbAds.GartaTiaInitListener() {
                    @Override
                    public void onInitialized() {
                        events.add("initialized");
                    }
                });
        assertFalse(AcbAds.getInstance().isInitialized());
        ShadowLooper.idleMainLooper();
        assertTrue(AcbAds.getInstance().isInitialized());
        assertEquals("[initialized, finished 2]", events.toString());

        // Once initialised, a load goes on at once and a late listener is still told.
        assertTrue(AcbAds.getInstance().deferIfNotInitializedForLoad(new TestLoader(), 1, listener));
        AcbAds.getInstance().initializeFromGartaTia((Application) RuntimeEnvironment.getApplication(),
                new AcbAds.GartaTiaInitListener() {
                    @Override
                    public void onInitialized() {
                        events.add("again");
                    }
                });
        ShadowLooper.idleMainLooper();
        assertEquals("[initialized, finished 2, again]", events.toString());
    }
}
