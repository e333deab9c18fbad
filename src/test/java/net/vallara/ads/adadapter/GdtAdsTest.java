/*
 * Drives the GDT* vendors through each ad manager, then calls adapters directly to check batch
 * delivery, cancellation and the error code each load ends with. setUp writes a config whose
 * specialConfig blocks pick image or video variants, and resets the SDK init flag and the
 * frequency cap. It also gives the activity a FrameLayout, so any overlay the SDK adds can be
 * found as the last content child. Listener events accumulate in call order through
 * RecordingAdListener, and tearDown restores the packaged config.
 */
package net.vallara.ads.adadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.vallara.ads.AdTestSupport.idle;
import static net.vallara.ads.AdTestSupport.load;
import static net.vallara.ads.AdTestSupport.reloadShippedConfig;

import android.app.Activity;
import android.os.Looper;
import android.view.*;
import android.widget.*;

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

import net.vallara.AcbAds;
import net.vallara.ads.base.*;
import net.vallara.ads.base.ContainerView.*;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.*;
import net.vallara.ads.expressad.*;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.loadcontroller.*;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.ads.rewardad.AcbRewardAdManager;
import net.vallara.ads.splash.*;

/** GDT ads through the managers and the GDT SDK stand-in, then the adapters' error paths. */
@RunWith(RobolectricTestRunner.class)
public class GdtAdsTest {
    /** The splash asks the ad server (absent here) first, so it needs a tag id. */
    private static final String SPLASH = "\"splashAds\": {" + placement("S", "GDTSPLASH", "12", "").replaceFirst("\\{", "{\"tagid\": \"t\", ") + "}";
    private final List<String> events = new ArrayList<>();
    private final RecordingAdListener listener = new RecordingAdListener(events);
    private Activity activity;

    /**
     * specialConfig wraps the special fragment in braces, so "" gives an empty object. For
     * example, placement("I", "GDTINTERSTITIAL", "2", "\"videoAdType\": \"image\"") gives
     * "specialConfig": {"videoAdType": "image"}.
     */
    private static String placement(String name, String vendor, String id, String special) {
        return "\"" + name + "\": {\"strategyId\": \"1\", \"size\": {\"width\": 320, \"height\": 50}, \"waterfall\": [{\"vendorIds\": [{\"name\": \""
                + vendor + "\", \"id\": [\"" + id + "\"], \"specialConfig\": {" + special + "}}]}]}";
    }

    @Before
    public void setUp() throws Exception {
        // The app id sits under gdtinterstitial; adapterErrors later writes a config without the
        // adAdapter block to reach the not-initialised case.
        AdConfig.updateConfig("{\"adAdapter\": {\"gdtinterstitial\": {\"appid\": \"1110\"}}, \"interstitialAds\": {"
                + placement("I", "GDTINTERSTITIAL", "2", "\"videoAdType\": \"image\"") + ", "
                + placement("IV", "GDTINTERSTITIAL", "4", "\"videoAdType\": \"fullscreenvideo\"") + "}, "
                + "\"rewardedAds\": {" + placement("R", "GDTREWARDEDVIDEO", "6", "") + "}, "
                + "\"expressAds\": {" + placement("B", "GDTBANNER", "8", "") + "}, "
                + "\"nativeAds\": {" + placement("N", "GDTNATIVE", "10", "") + ", " + placement("NV", "GDTNATIVE", "11", "") + "}, " + SPLASH + "}");
        // Cleared so that initializeFromGartaTia sets the SDK up again with this config.
        GdtAdCommon.sdkAlreadyInit = false;
        // Resets the cap that adapterErrors narrows to one load.
        FrequencyCapUtils.setAdLimit(0, 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This FrameLayout is the single child that clickAndClose expects to remain once an ad
        // closes.
        activity.setContentView(new FrameLayout(activity));
        AcbAds.getInstance().setActivity(activity);
        // Both the current and the foreground activity are set; adapterErrors clears both to reach
        // code 23.
        AcbAds.getInstance().setForegroundActivity(activity);
        AcbAds.getInstance().initializeFromGartaTia(RuntimeEnvironment.getApplication(), null);
        idle(100);
    }

    /** Others rely on the shipped config. */
    @After
    public void tearDown() throws Exception {
        reloadShippedConfig();
    }

    private void idleUntilEvent() {
        // Runs up to 200 single passes and stops at the first recorded event. Nothing is asserted
        // here, so a missing event shows up in the caller's assertion.
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            idle(0);
        }
    }

    /** Clicks the ad the stand-in shows over the activity's content, then closes it. */
    private void clickAndClose() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is the last child of android.R.id.content; its child 0 takes the click and
        // its child 1 closes it.
        ViewGroup ad = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        ad.getChildAt(0).performClick();
        ad.getChildAt(1).performClick();
        idle(100);
        // Only the FrameLayout from setUp is left once the overlay is gone.
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void interstitialImageAndFullScreenVideo() {
        for (String placement : new String[]{"I", "IV"}) {
            AcbInterstitialAd ad = load(AcbInterstitialAdManager.getInstance(), placement);
            ad.setInterstitialAdListener(listener);
            ad.show(activity, "chance");
            idle(100);
            clickAndClose();
        }
        assertEquals("[displayed, clicked, closed, displayed, clicked, closed]", events.toString());
    }

    @Test
    public void rewardedVideoRewardsAfterPlaying() {
        AcbRewardAd ad = load(AcbRewardAdManager.getInstance(), "R");
        ad.setRewardAdListener(listener);
        ad.show(activity, "chance");
        // idle(1000) is 11 passes, or 1100 ms, and "rewarded" is expected before the click.
        idle(1000);
        clickAndClose();
        assertEquals("[displayed, rewarded, clicked, closed]", events.toString());
    }

    @Test
    public void bannerShowsAndIsClicked() {
        AcbExpressAdManager.getInstance().activePlacementInProcess("B");
        idle(100);
        AcbExpressAdView view = new AcbExpressAdView(activity, "B", "chance");
        view.setExpressAdViewListener(listener);
        activity.setContentView(view);
        // switchAd loads and shows the banner; the view clicked afterwards is the first child of
        // the view's first child.
        view.switchAd();
        idle(500);
        ((ViewGroup) view.getChildAt(0)).getChildAt(0).performClick();
        idle(100);
        assertEquals("[displayed, clicked]", events.toString());
    }

    @Test
    public void nativeImageAndVideoFillTheContainer() {
        for (String placement : new String[]{"N", "NV"}) {
            AcbNativeAd ad = load(AcbNativeAdManager.getInstance(), placement);
            ad.setNativeAdListener(listener);
            LinearLayout content = new LinearLayout(activity);
            TextView title = new TextView(activity);
            Button action = new Button(activity);
            AcbNativeAdPrimaryView media = new AcbNativeAdPrimaryView(activity);
            for (View view : new View[]{title, action, media}) {
                content.addView(view);
            }
            AcbNativeAdContainerView container = new AcbNativeAdContainerView(activity);
            container.addContentView(content);
            container.setAdTitleView(title);
            container.setAdActionView(action);
            // The primary view is registered so the test can check which view the ad puts in it:
            // ImageView for N, MediaView for NV.
            container.setAdPrimaryView(media);
            container.fillNativeAd(ad, "chance");
            activity.setContentView(container);
            idle(100);
            action.performClick();
            idle(100);
            events.add(title.getText() + " " + media.getChildAt(0).getClass().getSimpleName());
        }
        assertEquals("[displayed, clicked, GDT native ad ImageView, displayed, clicked, GDT native ad MediaView]", events.toString());
    }

    @Test
    public void splashSelfLoadingAndThroughTheAdapter() {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Self-loading GdtSplashAd: click, then it dismisses itself after its countdown.
        AcbSplashAdManager.show(activity, container, "S", "chance", listener);
        // Waits for "displayed" before clicking the nested ad view.
        idleUntilEvent();
        ((ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        // Five seconds of looper time for the splash's own countdown to end, which yields "closed"
        // without a skip.
        idle(5000);
        // The first splash is released and its views removed, so the adapter route starts from an
        // empty container.
        AcbSplashAdManager.release();
        container.removeAllViews();
        // GdtSplashAdapter through the splash loader: shown, then skipped.
        AcbSplashAd loaded = load(AcbSplashAdManager.getInstance(), "S");
        // Shown into the same container; child 1 of the shown view acts as the skip and gives the
        // second "closed".
        loaded.show(activity, container, listener);
        idle(100);
        ((ViewGroup) container.getChildAt(0)).getChildAt(1).performClick();
        idle(100);
        assertEquals("[displayed, clicked, closed, displayed, closed]", events.toString());
    }

    /** Starts a GDT native adapter loading two ads of the id; each completion's ads go to reports. */
    private AcbAdAdapter loadTwoNative(String id, final List<List<AcbAd>> reports) throws Exception {
        // countPerLoad 2 asks for two ads in one load, under placement "N" with a null common
        // config.
        AcbAdAdapter adapter = AcbAdAdapter.createAdapter(activity, AcbVendorConfig.createVendorConfig(AdConfig.toMap(new JSONObject(
                "{\"name\": \"GDTNATIVE\", \"id\": [\"" + id + "\"], \"countPerLoad\": 2}")), "N", null));
        adapter.setAdsOnCompletion(new AcbAdAdapter.AcbAdOnCompletionListener() {
            public void adOnCompletion(AcbAdAdapter a, List<AcbAd> ads, AcbError error) {
                // Every completion appends its ad list, so the number of entries shows how many
                // times ads were handed out.
                reports.add(ads);
            }
        });
        adapter.loadAd();
        return adapter;
    }

    /** Two image (20) or two video (21) ads are handed out once, both together, and stay unreleased. */
    @Test
    public void nativeBatchIsReportedOnceWhole() throws Exception {
        for (String id : new String[]{"20", "21"}) {
            List<List<AcbAd>> reports = new ArrayList<>();
            loadTwoNative(id, reports);
            // idle(300) is four passes.
            idle(300);
            assertEquals(id, 1, reports.size());
            assertEquals(id, 2, reports.get(0).size());
            for (AcbAd ad : reports.get(0)) {
                assertFalse(id, ad.isReleased());
            }
        }
    }

    /** Cancelled once the video ads are wrapped but still caching: those wrappers are released. */
    @Test
    public void nativeCancelReleasesWrappersNotHandedOut() throws Exception {
        AcbAdAdapter adapter = loadTwoNative("21", new ArrayList<List<AcbAd>>());
        // Runs main-looper tasks one at a time, at most 50, until the adapter's mAdManager field
        // is set, so the cancel lands between the request and the SDK's answer.
        for (int i = 0; i < 50 && ReflectionHelpers.getField(adapter, "mAdManager") == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        adapter.cancel();
        // The SDK's answer runs before the cancel's clearing; it wraps both ads.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Copied now because the cancel's clearing would empty the adapter's own list.
        List<AcbAd> ads = new ArrayList<>(ReflectionHelpers.<List<AcbAd>>getField(adapter, "nativeAds"));
        idle(300);
        assertEquals(2, ads.size());
        for (AcbAd ad : ads) {
            // Both wrappers, built after the cancel and never handed out, are expected to be
            // released.
            assertTrue(ad.isReleased());
        }
    }

    /**
     * The vendor common config that loadCode passes to every adapter; it stays null until
     * adapterErrors reads it from express placement B.
     */
    private AcbAdPlacementConfig.AcbVendorCommonConfig common;

    /** The error code an adapter's load ends with (0: loaded). */
    private int loadCode(String vendor, String id, String special) throws Exception {
        AcbAdAdapter adapter = AcbAdAdapter.createAdapter(activity, AcbVendorConfig.createVendorConfig(AdConfig.toMap(new JSONObject(
                "{\"name\": \"" + vendor + "\", \"id\": [\"" + id + "\"], \"specialConfig\": {" + special + "}}")), "P", common));
        // Stays -9 if no completion arrives within idle(300).
        final int[] code = {-9};
        adapter.setAdsOnCompletion(new AcbAdAdapter.AcbAdOnCompletionListener() {
            public void adOnCompletion(AcbAdAdapter a, List<AcbAd> ads, AcbError error) {
                code[0] = error == null ? 0 : error.getCode();
            }
        });
        adapter.loadAd();
        idle(300);
        return code[0];
    }

    @Test
    public void adapterErrors() throws Exception {
        common = AcbAdPlacementConfig.createPlacementConfig(AcbAdType.EXPRESS.getPlcType(), "B",
                AdConfig.getMap(AcbAdType.EXPRESS.getConfigPath(), "B")).getVendorCommonConfig();
        String[] vendors = {"GDTBANNER", "GDTINTERSTITIAL", "GDTNATIVE", "GDTREWARDEDVIDEO"};
        // Frequency cap: one load an hour.
        FrequencyCapUtils.setAdLimit(0, 1);
        // The first native load uses the one allowed load and succeeds.
        assertEquals(0, loadCode("GDTNATIVE", "20", ""));
        for (String vendor : vendors) {
            // The cap spans vendors: every later load, whatever its type, ends with 14.
            assertEquals(vendor, 14, loadCode(vendor, "20", ""));
        }
        FrequencyCapUtils.setAdLimit(0, 0);
        // No placement id; the SDK's no-fill (an id the network does not know).
        for (String vendor : vendors) {
            // An empty id ends with 15; "no-fill" ends with the SDK's no-fill as 3.
            assertEquals(vendor, 15, loadCode(vendor, "", ""));
            assertEquals(vendor, 3, loadCode(vendor, "no-fill", ""));
        }
        assertEquals(3, loadCode("GDTSPLASH", "no-fill", ""));
        // No activity: interstitials of both types, rewarded video and video banners need one.
        AcbAds.getInstance().setActivity(null);
        AcbAds.getInstance().setForegroundActivity(null);
        // With no activity, each of these loads ends with 23.
        assertEquals(23, loadCode("GDTINTERSTITIAL", "21", "\"videoAdType\": \"image\""));
        assertEquals(23, loadCode("GDTINTERSTITIAL", "21", "\"videoAdType\": \"fullscreenvideo\""));
        assertEquals(23, loadCode("GDTREWARDEDVIDEO", "21", ""));
        assertEquals(23, loadCode("GDTBANNER", "21", "\"materialType\": \"video\""));
        // Not initialised: no app id in the config; the splash adapter and GdtSplashAd refuse.
        AdConfig.updateConfig("{" + SPLASH + "}");
        // Cleared so that the next load attempts the init again, now without an app id.
        GdtAdCommon.sdkAlreadyInit = false;
        assertEquals(5, loadCode("GDTSPLASH", "22", ""));
        AcbSplashAdManager.show(activity, new FrameLayout(activity), "S", "chance", listener);
        idleUntilEvent();
        // The manager route reports the same code 5 through the listener, as "failed 5".
        assertEquals("[failed 5]", events.toString());
    }
}
