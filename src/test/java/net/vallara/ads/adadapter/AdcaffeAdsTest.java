/*
 * Runs the ADCAFFE* vendors end to end under Robolectric. Each test writes a config with one
 * bidding placement per ad type, loads either through that type's manager or straight through an
 * adapter, then clicks the views the ad puts up. It checks two things: the event strings the
 * listener records, and the network reports held in the AdPoolNew singleton's list. setUp clears
 * that shared list, resets the SDK's init flag and registers a fresh activity, so the order of
 * steps within a test alone fixes the report order. tearDown restores the packaged config for
 * other test classes.
 */
package net.vallara.ads.adadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static net.vallara.ads.AdTestSupport.idle;
import static net.vallara.ads.AdTestSupport.load;
import static net.vallara.ads.AdTestSupport.reloadShippedConfig;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import adserver.AdServerStandIn;
import com.ad.adcaffe.adview.AdCaffeVideoView;
import com.ad.adcaffe.adview.customtabs.WebviewActivity;
import com.ad.adcaffe.network.AdPoolNew;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWebView;

import net.vallara.AcbAds;
import net.vallara.ads.base.*;
import net.vallara.ads.base.ContainerView.*;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.*;
import net.vallara.ads.expressad.*;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.loadcontroller.*;
import net.vallara.ads.loadcontroller.adserver.AcbAdServerStrategy;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.ads.rewardad.AcbRewardAdManager;
import net.vallara.ads.splash.*;

/** Adcaffe ads (bid, then load) through the managers, the Adcaffe SDK stand-in and its screens. */
@RunWith(RobolectricTestRunner.class)
public class AdcaffeAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * The list belongs to the AdPoolNew singleton and outlives each test, which is why setUp
     * clears it.
     */
    private final List<String> reports = AdPoolNew.getInstance().reports;
    private final RecordingAdListener listener = new RecordingAdListener(events);
    private Activity activity;

    /**
     * Builds one placement entry with strategy 1, a 320x50 size and a single-vendor waterfall with
     * bidding on. extra is pasted right after strategyId, so it must be empty or start with a
     * comma. For example, placement("B", "ADCAFFEBANNER", "acf_23", "") gives "B": {"strategyId":
     * "1", "size": ..., "waterfall": [{"vendorIds": [{"name": "ADCAFFEBANNER", "id": ["acf_23"],
     * "bidding": true}]}]}.
     */
    private static String placement(String name, String vendor, String id, String extra) {
        return "\"" + name + "\": {\"strategyId\": \"1\"" + extra + ", \"size\": {\"width\": 320, \"height\": 50}, \"waterfall\": [{\"vendorIds\": "
                + "[{\"name\": \"" + vendor + "\", \"id\": [\"" + id + "\"], \"bidding\": true}]}]}";
    }

    @Before
    public void setUp() throws Exception {
        // The native adapter's bidresponseexpiretime of 1000 is the 1 s expiry that bidThenLoad
        // waits past. Placement F is a GDTBANNER with tag id "t", the tag the server-bidding test
        // answers for.
        AdConfig.updateConfig("{\"adAdapter\": {\"adcaffesplash\": {\"appid\": \"a1\"}, \"adcaffenative\": {\"bidresponseexpiretime\": 1000}},"
                + " \"interstitialAds\": {" + placement("I", "ADCAFFEINTERSTITIAL", "acf_21", "") + "}, "
                + "\"rewardedAds\": {" + placement("R", "ADCAFFEREWARDEDVIDEO", "acf_22", "") + "}, "
                + "\"expressAds\": {" + placement("B", "ADCAFFEBANNER", "acf_23", "") + ", " + placement("F", "GDTBANNER", "9", ", \"tagid\": \"t\"") + "}, "
                + "\"nativeAds\": {" + placement("N", "ADCAFFENATIVE", "acf_24", "") + "}, "
                + "\"splashAds\": {" + placement("S", "ADCAFFESPLASH", "acf_25", ", \"tagid\": \"t\", \"adServerTimeoutInMillisecond\": 0") + "}}");
        // Cleared so that initializeFromGartaTia runs the SDK's init again with this test's
        // config.
        AdcaffepandaAdCommon.sdkAlreadyInit = false;
        reports.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AcbAds.getInstance().setActivity(activity);
        AcbAds.getInstance().initializeFromGartaTia(app, null);
        // One pass so that work queued by the init runs before the test body starts.
        idle(100);
    }

    @After
    public void tearDown() throws Exception {
        reloadShippedConfig();
    }

    /** The view with that content description, shown or not. */
    private static View find(View view, String description) {
        // Searches depth first, children before the view itself, so the first matching branch
        // wins. Hidden views are returned too, which lets a test read a close button before it
        // shows.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        // Returns null when nothing matches; splashShowsClickedAndSkipped relies on this after the
        // splash is closed.
        return description.equals(view.getContentDescription()) ? view : null;
    }

    /** The landing page the last click opened. */
    private String landing() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one. It
        // returns null if no activity was started, and the next line would then throw.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Strips everything up to the last dot, so a component ending in
        // .customtabs.WebviewActivity reads "WebviewActivity".
        return intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + intent.getStringExtra(WebviewActivity.EXTRA_URL);
    }

    /** Builds the screen the ad's show started (the SDK hands the view over through a static slot). */
    private View screen() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Builds and sets up the started activity class with the very intent the show sent, so its
        // extras reach the screen.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // One pass so that work posted during setup runs before the view tree is read.
        idle(0);
        return screen.getWindow().getDecorView();
    }

    /** Counts down to its close button; closed before the video's end: a break is tracked. */
    @Test
    public void interstitialScreenCountsDownThenCloses() throws Exception {
        AcbInterstitialAd ad = load(AcbInterstitialAdManager.getInstance(), "I");
        assertEquals(2.1f, ad.getEcpm(), 0.001);
        ad.setInterstitialAdListener(listener);
        ad.show(activity, "chance");
        View screen = screen();
        TextView close = (TextView) find(screen, "close");
        // Records the close button's visibility and the text of its parent's second child; the
        // expected "8 4" is View.GONE followed by the text "4".
        events.add(close.getVisibility() + " " + ((TextView) ((ViewGroup) close.getParent()).getChildAt(1)).getText());
        find(screen, "ad").performClick();
        events.add(landing());
        // Runs SKIP_MILLIS of looper time; the expected "close 0" (View.VISIBLE) shows the button
        // has appeared by then.
        idle(AdCaffeVideoView.SKIP_MILLIS);
        events.add("close " + close.getVisibility());
        // The close comes before VIDEO_MILLIS have passed, so the only report is a break.
        close.performClick();
        idle(100);
        assertEquals("[displayed, 8 4, clicked, WebviewActivity https://adcaffe.example/landing/acf_21, close 0, closed]", events.toString());
        assertEquals("[break acf_21]", reports.toString());
    }

    /** Played to the end: rewarded (tracked); closed after the countdown but before the end: a break. */
    @Test
    public void rewardedScreenRewardsAtTheEndElseTracksABreak() throws Exception {
        // The order matters. The full play runs first and gives "rewarded" plus a reward report;
        // the second run closes after SKIP_MILLIS and gives only "closed" plus a break report.
        for (long play : new long[]{AdCaffeVideoView.VIDEO_MILLIS, AdCaffeVideoView.SKIP_MILLIS}) {
            AcbRewardAd ad = load(AcbRewardAdManager.getInstance(), "R");
            ad.setRewardAdListener(listener);
            ad.show(activity, "chance");
            View screen = screen();
            idle(play);
            find(screen, "close").performClick();
            idle(100);
        }
        assertEquals("[displayed, rewarded, closed, displayed, closed]", events.toString());
        assertEquals("[reward acf_22, break acf_22]", reports.toString());
    }

    @Test
    public void bannerShowsAndIsClicked() {
        // The banner bypasses load. The placement is activated, the view is put on screen, and
        // switchAd fetches and shows the ad during idle(500), which is six passes.
        AcbExpressAdManager.getInstance().activePlacementInProcess("B");
        idle(100);
        AcbExpressAdView view = new AcbExpressAdView(activity, "B", "chance");
        view.setExpressAdViewListener(listener);
        activity.setContentView(view);
        view.switchAd();
        idle(500);
        find(view, "ad").performClick();
        idle(100);
        events.add(landing());
        assertEquals("[displayed, clicked, WebviewActivity https://adcaffe.example/landing/acf_23]", events.toString());
    }

    @Test
    public void nativeFillsTheContainer() {
        AcbNativeAd ad = load(AcbNativeAdManager.getInstance(), "N");
        ad.setNativeAdListener(listener);
        LinearLayout content = new LinearLayout(activity);
        TextView title = new TextView(activity);
        Button action = new Button(activity);
        content.addView(title);
        content.addView(action);
        AcbNativeAdContainerView container = new AcbNativeAdContainerView(activity);
        container.addContentView(content);
        container.setAdTitleView(title);
        container.setAdActionView(action);
        // fillNativeAd writes into the registered title and action views; a click on the action
        // button is what reaches the listener as "clicked".
        container.fillNativeAd(ad, "chance");
        activity.setContentView(container);
        idle(100);
        action.performClick();
        idle(100);
        // The expected "Adcaffe acf_24 Open 2.4" is the title, the button text and the eCPM.
        events.add(title.getText() + " " + action.getText() + " " + ad.getEcpm());
        assertEquals("[displayed, clicked, Adcaffe acf_24 Open 2.4]", events.toString());
    }

    /** Shown, clicked, skipped. */
    @Test
    public void splashShowsClickedAndSkipped() {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Loads and shows in a single call; idle(500) gives it six passes to appear in the
        // container.
        AcbSplashAdManager.show(activity, container, "S", "chance", listener);
        idle(500);
        find(container, "ad").performClick();
        // The click and the close happen on the same shown view; after the close, no "ad" view is
        // left in the container.
        find(container, "close").performClick();
        idle(100);
        assertEquals("[displayed, clicked, closed]", events.toString());
        assertNull(find(container, "ad"));
    }

    private AcbAdAdapter adapter(String vendor, String id) throws Exception {
        // The vendor entry is built from JSON for placement name "P". Every vendor borrows the
        // common config read from express placement B.
        return AcbAdAdapter.createAdapter(activity, AcbVendorConfig.createVendorConfig(AdConfig.toMap(new JSONObject(
                "{\"name\": \"" + vendor + "\", \"id\": [\"" + id + "\"], \"bidding\": true}")), "P",
                AcbAdPlacementConfig.createPlacementConfig(AcbAdType.EXPRESS.getPlcType(), "B",
                        AdConfig.getMap(AcbAdType.EXPRESS.getConfigPath(), "B")).getVendorCommonConfig()));
    }

    /** What the adapter reports: "bid <price>" / "bid failed <code>", then "loaded" / "load failed <code>". */
    private List<String> run(AcbAdAdapter adapter, boolean bid, long wait, boolean load) {
        final List<String> got = new ArrayList<>();
        // Both listeners are set before bid() or loadAd(), so every callback in the window is
        // captured in arrival order.
        adapter.setBidListener(new AcbAdBidListener() {
            public void onBidSucceeded(double price) { got.add("bid " + price); }
            public void onBidFailed(AcbError error) { got.add("bid failed " + error.getCode()); }
        });
        adapter.setAdsOnCompletion((a, ads, error) -> got.add(error == null ? "loaded" : "load failed " + error.getCode()));
        if (bid) {
            adapter.bid();
        }
        // idle(wait) runs even without a bid, so a wait of 0 still gives one pass.
        idle(wait);
        if (load) {
            adapter.loadAd();
            idle(200);
        }
        return got;
    }

    @Test
    public void bidThenLoad() throws Exception {
        String[] vendors = {"ADCAFFEINTERSTITIAL", "ADCAFFEREWARDEDVIDEO", "ADCAFFEBANNER", "ADCAFFENATIVE", "ADCAFFESPLASH"};
        for (String vendor : vendors) {
            // For each vendor: a load with no bid fails with code 1, a bid on an unknown id fails
            // with 90, and acf_3 bids 0.3 and then loads.
            assertEquals(vendor, "[load failed 1]", run(adapter(vendor, "acf_3"), false, 0, true).toString());
            assertEquals(vendor, "[bid failed 90]", run(adapter(vendor, "acf_none"), true, 200, false).toString());
            assertEquals(vendor, "[bid 0.3, loaded]", run(adapter(vendor, "acf_3"), true, 200, true).toString());
            // No placement id: the bid fails rather than throwing on the main thread.
            assertEquals(vendor, "[bid failed 15, load failed 1]", run(adapter(vendor, ""), true, 200, true).toString());
        }
        // A won bid that is cancelled, or expires unloaded (1 s here), is reported lost to the network.
        for (String vendor : vendors) {
            // Each adapter wins its bid within 200 ms, and cancel() then drops it before any load.
            AcbAdAdapter adapter = adapter(vendor, "acf_4");
            run(adapter, true, 200, false);
            adapter.cancel();
        }
        idle(100);
        // The five cancels are expected to produce four loss reports.
        assertEquals("[loss acf_4, loss acf_4, loss acf_4, loss acf_4]", reports.toString());
        reports.clear();
        // idle(1200) is 13 passes, or 1300 ms, which passes the 1000 ms bidresponseexpiretime set
        // for ADCAFFENATIVE in setUp.
        run(adapter("ADCAFFENATIVE", "acf_5"), true, 1200, false);
        assertEquals("[loss acf_5]", reports.toString());
    }

    /** The network answers the preload with "no ad available" (the stand-in never does; it is handed to the adapter's load listener): the load fails. */
    @Test
    public void noAdAvailableFailsTheLoad() throws Exception {
        // Pairs each vendor with the name of the adapter field that holds its SDK load listener,
        // which is read by reflection below.
        String[][] listeners = {{"ADCAFFEINTERSTITIAL", "interstitialAdListener"}, {"ADCAFFEREWARDEDVIDEO", "rewardedvideoAdListener"},
                {"ADCAFFEBANNER", "mAdCaffeBannerLoadAdListener"}, {"ADCAFFENATIVE", "nativeAdListener"}, {"ADCAFFESPLASH", "splashAdListener"}};
        for (String[] vendor : listeners) {
            AcbAdAdapter adapter = adapter(vendor[0], "acf_6");
            // The bid succeeds first, with 0.6 expected. loadAd is then called outside run, with
            // no idle before the listener is invoked by hand.
            List<String> got = run(adapter, true, 200, false);
            adapter.loadAd();
            Object listener = ReflectionHelpers.getField(adapter, vendor[1]);
            // Calls every public onNoAdAvailable on the listener with all arguments null.
            // setAccessible lets the call through when the listener's class is not public.
            for (Method method : listener.getClass().getMethods()) {
                if (method.getName().equals("onNoAdAvailable")) {
                    method.setAccessible(true);
                    method.invoke(listener, new Object[method.getParameterCount()]);
                }
            }
            idle(200);
            // Expected: the bid price, then a load failure with AcbAdError.CODE_3RD_SDK.
            assertEquals(vendor[0], "[bid 0.6, load failed " + AcbAdError.CODE_3RD_SDK + "]", got.toString());
        }
    }

    @Test
    public void webviewLoadsTheUrlAndWalksBackAndForward() {
        // Starts WebviewActivity directly with the same EXTRA_URL that landing() reads.
        Activity screen = Robolectric.buildActivity(WebviewActivity.class, new Intent(app, WebviewActivity.class)
                .putExtra(WebviewActivity.EXTRA_URL, "https://a.example/1")).setup().get();
        WebView web = screen.findViewById(net.vallara.ads.R.id.webview);
        View back = screen.findViewById(net.vallara.ads.R.id.webview_activity_back_button);
        View forward = screen.findViewById(net.vallara.ads.R.id.webview_activity_forward_button);
        ShadowWebView shadow = shadowOf(web);
        // The first entry is the URL the activity loaded during setup.
        events.add(shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory("https://a.example/1");
        shadow.pushEntryToHistory("https://a.example/2"); // a link was followed
        for (View button : new View[]{back, forward}) {
            // onPageFinished is fired by hand before each click so the activity refreshes its
            // buttons from the history. The expected "0 4" (back VISIBLE, forward INVISIBLE) is at
            // the second entry, and "4 0" follows the step back.
            shadow.getWebViewClient().onPageFinished(web, web.getOriginalUrl());
            events.add(back.getVisibility() + " " + forward.getVisibility());
            button.performClick();
            events.add(web.getOriginalUrl());
        }
        // The close button finishes the activity, which isFinishing confirms.
        screen.findViewById(net.vallara.ads.R.id.webview_activity_close_button).performClick();
        events.add("finishing " + screen.isFinishing());
        assertEquals("[https://a.example/1, 0 4, https://a.example/1, 4 0, https://a.example/2, finishing true]", events.toString());
    }

    /** Flag 0: the ad server sells the banner placement's ad; the Adcaffe SDK bids with that ad and it is shown. */
    @Test
    public void serverBiddingAdIsLoadedThroughTheAdcaffeAdapter() throws Exception {
        // The answer is keyed by tag "t": a server_bidding block with placement id acf_srv, price
        // 3.5 and ad markup.
        AdServerStandIn server = AdServerStandIn.start("{\"t\": {\"strategy_id\": 3, \"strategy_ts\": 1, \"waterfall_ts\": 1, \"server_bidding\":"
                + " {\"placementid\": \"acf_srv\", \"price\": 3.5, \"adm\": \"<p>ad</p>\"}}}");
        // Points the strategy at this server; the finally block resets it to null so later tests
        // do not reach it.
        AcbAdServerStrategy.setServerUrl(server.strategyUrl());
        try {
            // Placement F's waterfall names only GDTBANNER, yet the expected ad comes from
            // ADCAFFEBANNER with the server's id and price.
            AcbExpressAd ad = load(AcbExpressAdManager.getInstance(), "F");
            events.add(ad.getVendorConfig().name() + " " + ad.getVendorConfig().getPlamentId()[0] + " " + ad.getEcpm());
            // The server is expected to have seen exactly one request, for tag t with flag 0.
            assertEquals("[t flag 0]", server.answers.toString());
            assertEquals("[ADCAFFEBANNER acf_srv 3.5]", events.toString());
        } finally {
            server.stop();
            AcbAdServerStrategy.setServerUrl(null);
        }
    }
}
