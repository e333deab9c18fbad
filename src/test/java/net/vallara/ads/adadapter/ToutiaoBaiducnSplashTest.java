/*
 * Shows Toutiao and Baidu splashes through AcbSplashAdManager on a one-vendor config built per
 * call, and checks the events each path delivers to the listener. setUp clears both SDK init flags
 * and the Baidu app id so each test's config decides whether the SDK is set up. run advances the
 * main looper and drains the controller looper in 100 ms steps, click presses a view found by
 * content description, and expect checks a single failure by its prefix. tearDown releases the
 * splash manager and reloads the shipped config so later tests see the usual setup.
 */
package net.vallara.ads.adadapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static net.vallara.ads.AdTestSupport.reloadShippedConfig;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.BDAdConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.splash.AcbSplashAdListener;
import net.vallara.ads.splash.AcbSplashAdManager;

/** Toutiao and Baidu splashes through AcbSplashAdManager on their SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ToutiaoBaiducnSplashTest {
    /**
     * Written with single quotes and turned into double quotes by show, which keeps the JSON
     * readable but means no value may contain an apostrophe.
     */
    private static final String TT_APP = "'toutiaosplash': {'appid': '51', 'appname': 'Book'}";
    private static final String BD_APP = "'baiducninterstitial': {'appid': 'b7'}";
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        ToutiaoAdCommon.sdkAlreadyInit = BaiducnAdCommon.sdkAlreadyInit = false;
        // Clearing the static app id through reflection lets a test without an app id find the
        // Baidu SDK unset.
        ReflectionHelpers.setStaticField(BDAdConfig.class, "appsid", null);
        // The global activity is cleared here; the last failure case clears it again mid-load to
        // reach the no-activity path.
        AcbAds.getInstance().setActivity(null);
        activity = Robolectric.setupActivity(Activity.class);
        content = activity.findViewById(android.R.id.content);
    }

    @After
    public void tearDown() throws Exception {
        AcbSplashAdManager.release();
        reloadShippedConfig();
    }

    /**
     * The ids come pre-quoted, so "" gives an empty id list and "'x1'" a single id "x1".
     */
    private static String vendor(String name, String ids) {
        return "{'name': '" + name + "', 'id': [" + ids + "]}";
    }

    private void show(String adAdapter, String vendor) throws Exception {
        events.clear();
        // The ad server timeout is 0 and one tier allows 30000 ms to load, so the waterfall starts
        // at once and only the adapter's own loadTimeOut can time out first.
        AdConfig.updateConfig(("{'adAdapter': {" + adAdapter + "}, 'splashAds': {'S': {'tagid': 't', 'strategyId': '1',"
                + " 'adServerTimeoutInMillisecond': 0, 'waterfall': [{'loadTimeoutInMillisecond': 30000, 'vendorIds': ["
                + vendor + "]}]}}}").replace('\'', '"'));
        AcbSplashAdManager.show(activity, content, "S", "chance", new AcbSplashAdListener() {
            public void onAdDisplayed(AcbSplashAd ad) { events.add("displayed"); }
            public void onAdFailed(AcbError e) { events.add("failed " + e.getCode() + " " + e.getMessage()); }
            public void onAdClick(AcbSplashAd ad) { events.add("click"); }
            public void onAdDismissed(AcbSplashAd ad) { events.add("dismissed"); }
        });
    }

    /** Runs the main and controller loopers for steps of 100 ms of looper time. */
    private static void run(int steps) {
        for (int i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Draining the controller looper each step lets adapter results posted there reach the
            // manager alongside main-looper work.
            shadowOf(AcbHandlerManager.getInstance().getControllerHandler().getLooper()).idle();
        }
    }

    private void click(String description) {
        ArrayList<View> found = new ArrayList<>();
        content.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws when no view has the description, which is what makes a missing ad or close
        // button fail the test.
        found.get(0).performClick();
        run(1);
    }

    /**
     * Clears events through show, then needs exactly one event; only its first failure.length()
     * characters are compared, so trailing detail is ignored.
     */
    private void expect(String adAdapter, String vendor, String failure) throws Exception {
        show(adAdapter, vendor);
        run(10);
        assertEquals(1, events.size());
        assertEquals(failure, events.get(0).substring(0, failure.length()));
    }

    @Test
    public void toutiaoSplashIsShownClickedAndSkipped() throws Exception {
        show(TT_APP, vendor("TOUTIAOSPLASH", "'887'"));
        run(10);
        // "ad" and "close" are the content descriptions of the splash view and its close button.
        click("ad");
        click("close");
        assertEquals("[displayed, click, dismissed]", events.toString());
    }

    @Test
    public void baiduSplashIsShownClickedAndEndsByItself() throws Exception {
        show(BD_APP, vendor("BAIDUCNSPLASH", "'700'"));
        run(10);
        click("ad");
        // Fifty steps give five seconds of looper time after the click, during which the Baidu
        // splash dismisses itself without a close click.
        run(50);
        assertEquals("[displayed, click, dismissed]", events.toString());
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        // Each case expects the error code shown; the first two lack an app id or any vendor id.
        expect("'toutiaosplash': {'appname': 'Book'}", vendor("TOUTIAOSPLASH", "'887'"), "failed 15");
        expect(TT_APP, vendor("TOUTIAOSPLASH", ""), "failed 15");
        expect(TT_APP, vendor("TOUTIAOSPLASH", "'x1'"), "failed 3 ToutiaoSplash (20001)");
        // A loadTimeOut of 100 ms in the adapter config ends the load well before the tier's 30000
        // ms.
        expect("'toutiaosplash': {'appid': '51', 'appname': 'Book', 'loadTimeOut': 100}",
                vendor("TOUTIAOSPLASH", "'887'"), "failed 3 ToutiaoSplash: Time out");
        // Without an app id BaiducnAdCommon leaves the SDK unset, and the SDK refuses the request.
        expect("", vendor("BAIDUCNSPLASH", "'700'"), "failed 3 BaiducnSplashAd (1): SDK not initialized");
        expect(BD_APP, vendor("BAIDUCNSPLASH", ""), "failed 15");
        expect(BD_APP, vendor("BAIDUCNSPLASH", "'x1'"), "failed 3 BaiducnSplashAd (1): no ad");
        // The activity is gone by the time the adapter loads.
        show(BD_APP, vendor("BAIDUCNSPLASH", "'700'"));
        // Cleared after show has started the load but before run lets the adapter reach it, which
        // yields error 23.
        AcbAds.getInstance().setActivity(null);
        run(10);
        assertEquals("[failed 23 No activity]", events.toString());
    }
}
