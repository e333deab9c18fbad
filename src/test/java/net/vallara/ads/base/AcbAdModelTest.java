/*
 * Checks reporting rules in the ad base classes: an adapter reports a load once, on the controller
 * looper, tagging ads with its waterfall id; a vendor that does not bid fails its bid with code
 * 90; a splash ad drops a failure after display and a second dismissal. TestAdapter runs whatever
 * Runnable a test assigns to onLoad, letting a test script the adapter's reports directly. The
 * last check shows that a vendor name without a splash implementation yields no splash ad.
 */
package net.vallara.ads.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.fake.AcbFakeRewardedVideoAd;
import net.vallara.ads.splash.AcbSplashAdListener;

@RunWith(RobolectricTestRunner.class)
public class AcbAdModelTest {

    /**
     * The id is a single string rather than a list, and the placement is always "P".
     */
    private static AcbVendorConfig vendor(String name, String id) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", name);
        m.put("id", id);
        return AcbVendorConfig.createVendorConfig(m, "P", null);
    }

    /** Adapter that reports what each test hands it. */
    static class TestAdapter extends AcbAdAdapter {
        /**
         * Must be assigned before loadAd, since onLoad calls it without a null check.
         */
        Runnable onLoad;

        TestAdapter(Context context, AcbVendorConfig config) {
            super(context, config);
        }

        @Override
        public void updateVender() {
            vendorConfig.updateAdapterConfig(3600, 100, 5);
        }

        @Override
        public void onLoad() {
            onLoad.run();
        }
    }

    @Test
    public void adapterReportsOnceOnTheControllerThread() throws Exception {
        final AcbVendorConfig config = vendor("GDTINTERSTITIAL", "id");
        final TestAdapter adapter = new TestAdapter(RuntimeEnvironment.getApplication(), config);
        adapter.onLoad = new Runnable() {
            @Override
            public void run() {
                // Reports success and then failure back to back; only the first should reach the
                // completion listener.
                adapter.adsLoadFinished(Collections.singletonList(new AcbFakeRewardedVideoAd(config)));
                adapter.adsLoadFailed(AcbAdError.createError(4));
            }
        };
        final List<Object> results = new ArrayList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        adapter.setWaterfallId("w1");
        adapter.setAdsOnCompletion(new AcbAdAdapter.AcbAdOnCompletionListener() {
            @Override
            public void adOnCompletion(AcbAdAdapter a, List<AcbAd> ads, AcbError error) {
                // Records whether the callback runs on the controller looper, then the ad's
                // waterfall id and the error.
                results.add(Looper.myLooper() == AcbHandlerManager.getInstance().getControllerHandler().getLooper());
                results.add(ads.get(0).getWaterfallId());
                results.add(error);
                latch.countDown();
            }
        });
        adapter.loadAd();
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // Drains the controller looper after the first callback so a second report, if delivered,
        // would add three more entries and break the exact list below.
        shadowOf(AcbHandlerManager.getInstance().getControllerHandler().getLooper()).idle();
        // True, "w1", null: one call on the controller thread, the ad tagged by setWaterfallId,
        // and no error.
        assertEquals(Arrays.asList(true, "w1", null), results);

        // Non-bidding vendors fail their bid.
        final AcbError[] bidError = new AcbError[1];
        final CountDownLatch bidLatch = new CountDownLatch(1);
        TestAdapter other = new TestAdapter(RuntimeEnvironment.getApplication(), config);
        other.setBidListener(new AcbAdBidListener() {
            @Override
            public void onBidSucceeded(double price) {
            }

            @Override
            public void onBidFailed(AcbError error) {
                bidError[0] = error;
                bidLatch.countDown();
            }
        });
        // TestAdapter does not override bidInternal, so this bid takes the default path and fails
        // with code 90.
        other.bid();
        assertTrue(bidLatch.await(5, TimeUnit.SECONDS));
        assertEquals(90, bidError[0].getCode());
    }

    @Test
    public void splashReportsDisplayOnceAndNoFailureAfterIt() {
        AcbSplashAd ad = new AcbSplashAd(vendor("GDTSPLASH", "s1")) {
            @Override
            public void onLoad(Activity activity, ViewGroup container) {
                // Reports display, then a failure, then dismissal twice, all in one call.
                notifyAdDisplayed(this);
                notifyFailed(AcbAdError.createError(4));
                notifyAdDissmissed(this);
                notifyAdDissmissed(this);
            }
        };
        final List<String> events = new ArrayList<>();
        // The activity is only built, not set up; loadAd needs it only as a reference.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ad.loadAd(activity, new FrameLayout(activity), new AcbSplashAdListener() {
            public void onAdDisplayed(AcbSplashAd a) { events.add("displayed"); }
            public void onAdFailed(AcbError error) { events.add("failed"); }
            public void onAdClick(AcbSplashAd a) { events.add("click"); }
            public void onAdDismissed(AcbSplashAd a) { events.add("dismissed"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The failure after display and the repeated dismissal are both dropped, leaving displayed
        // then dismissed.
        assertEquals(Arrays.asList("displayed", "dismissed"), events);
        // A vendor with neither a self-loading ad nor an adapter class gives no splash ad.
        assertNull(AcbSplashAd.createAcbSplashAd(vendor("NONESPLASH", "s1")));
    }
}
