/*
 * Robolectric tests that drive the plug-in classes the way the game calls them and check what the
 * game sees. They cover the launch splash, GEAdConfig.InitGoldEye, interstitial, rewarded and
 * banner ads, and UMeng. The Scripted* adapters are steered through their static fill, answer and
 * shown fields. setUp resets the statics that outlive a test, and pump drains the main, controller
 * and work loopers, since each SDK step hands work from one to another. Listeners are proxies from
 * recorder that append each call to events, and the tests compare that list.
 */
package com.gartatia.ads.test.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.vallara.ads.AdTestSupport.reloadShippedConfig;
import static net.vallara.ads.AdTestSupport.sdkEvents;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gartatia.ads.test.ad.banner.BannerAdCallback;
import com.gartatia.ads.test.ad.banner.GEBanner;
import com.gartatia.ads.test.ad.interstitial.GEInterstitial;
import com.gartatia.ads.test.ad.rewardedvideo.GEReward;
import com.mflib.base.BaseApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import net.vallara.AcbAds;
import net.vallara.ads.adadapter.ScriptedInterstitialAdapter.ScriptedInterstitialAdapter;
import net.vallara.ads.adadapter.ScriptedRewardedVideoAdapter.ScriptedRewardedVideoAdapter;
import net.vallara.ads.adadapter.ScriptedSplashAdapter.ScriptedSplashAdapter;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.FrequencyCapUtils;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.expressad.AcbExpressAdManager;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.ads.rewardad.AcbRewardAdManager;

/** Launch with the splash, SDK init, interstitial, rewarded, banner and UMeng, driven through the plug-in as the Unity game calls it, on the Scripted* test vendors. */
@RunWith(RobolectricTestRunner.class)
public class PlugInJobsTest {
    /**
     * The single quotes are swapped for double quotes at the end to give JSON. I2, I3, R4 and B5
     * each have one scripted vendor. The splash group has a 30000 ms timeout, and 'other' vendors
     * log as 'oth', which the impression patterns match.
     */
    private static final String CONFIG = ("{'app': {'firebaseAnalyticsLevel': 'info'}, 'vendorType': {'other': 'oth'},"
            + " 'interstitialAds': {'I2': " + placement("INTERSTITIAL") + ", 'I3': " + placement("INTERSTITIAL") + "},"
            + " 'rewardedAds': {'R4': " + placement("REWARDEDVIDEO") + "}, 'expressAds': {'B5': " + placement("BANNER") + "},"
            + " 'splashAds': {'Splash': {'tagid': 't', 'strategyId': '1', 'adServerTimeoutInMillisecond': 0,"
            + " 'waterfall': [{'loadTimeoutInMillisecond': 30000, 'vendorIds': [{'name': 'SCRIPTEDSPLASH', 'id': ['s']}]}]}}}")
            .replace('\'', '"');

    /**
     * Filled by recorder proxies and compared as its toString form, such as "[adDisplayed]".
     */
    private final List<String> events = new ArrayList<>();

    private static String placement(String format) {
        // Example: placement("BANNER") gives one waterfall group with the single vendor
        // SCRIPTEDBANNER and id 1.
        return "{'preload': {'strategy': 'initiative'}, 'waterfall': [{'vendorIds': [{'name': 'SCRIPTED" + format + "', 'id': ['1']}]}]}";
    }

    @Before
    public void setUp() throws Exception {
        // These statics would carry a previous test's SDK instance, init flag and splash flags
        // into this one, so they are reset through reflection.
        ReflectionHelpers.setStaticField(AcbAds.class, "instance", null);
        ReflectionHelpers.setStaticField(GEAdConfig.class, "InitFlag", false);
        ReflectionHelpers.setStaticField(GESplashAd.class, "mDisplayed", false);
        ReflectionHelpers.setStaticField(GESplashAd.class, "mFailed", false);
        ReflectionHelpers.setStaticField(GESplashAd.class, "splashCallback", null);
        // Every test starts with vendors that fill and answer; single tests turn this off.
        ScriptedInterstitialAdapter.fill = true;
        ScriptedSplashAdapter.fill = ScriptedSplashAdapter.answer = true;
        // The pump that follows lets the config hand-off finish before the test body runs.
        AdConfig.updateConfig(CONFIG);
        pump();
    }

    @After
    public void tearDown() throws Exception {
        AcbAds.logEventListener = null;
        // Frequency cap and config are set back so later tests start from the shipped setup.
        FrequencyCapUtils.setAdLimit(0, 0);
        reloadShippedConfig();
        pump();
    }

    /** Runs the main, controller and work loopers until the hand-offs between them are done. */
    private static void pump() {
        // Repeated, so work that one looper posts to another during a pass runs in a later pass.
        for (int i = 0; i < 8; i++) {
            ShadowLooper.idleMainLooper();
            shadowOf(AcbHandlerManager.getInstance().getControllerHandler().getLooper()).idle();
            shadowOf(AcbHandlerManager.getInstance().getDefaultWorkHandler().getLooper()).idle();
        }
    }

    /** A listener of the given interface that writes each call, with its code, count or message, to events. */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // A dynamic proxy, so one helper covers every callback interface the tests need.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered directly: equals by identity, hashCode 0, toString
                // "recorder". They never reach events.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
            }
            // An AcbError is logged by its code. A failure with code -1 reads "onAdDisplayFailed
            // -1", and an empty String argument leaves a trailing space, as in "onFinish ".
            Object arg = args == null ? null : args[0] instanceof AcbError ? ((AcbError) args[0]).getCode() : args[0];
            events.add(method.getName() + (arg instanceof Integer || arg instanceof String ? " " + arg : ""));
            return null;
        });
    }

    private static MFUnitySplashAdActivity game() {
        // Built straight, without the launch activity or the consent flag, so no splash is shown.
        return Robolectric.buildActivity(MFUnitySplashAdActivity.class).setup().get();
    }

    private static MFUnitySplashAdActivity gameWithSplash() {
        // Sets the consent flag that lets the launch activity go on to the splash.
        BaseApplication.GetUnitySp().edit().putInt("CN_GDPR_SHOWED_AND_OK", 1).commit();
        MFLaunchActivity launch = Robolectric.buildActivity(MFLaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        // The launch activity has to forward to the splash activity and finish itself.
        assertEquals(MFUnitySplashAdActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
        // Built from the forwarded intent, so it starts as the launch activity asked.
        return Robolectric.buildActivity(MFUnitySplashAdActivity.class, next).setup().get();
    }

    private static MFUnitySplashAdActivity initialisedGame() {
        MFUnitySplashAdActivity game = game();
        // Init and the pump after it leave the SDK ready with I3, R4 and B5 active.
        GEAdConfig.InitGoldEye(game, "I3", "R4", "B5", "N");
        pump();
        return game;
    }

    private static View deepest(View view) {
        // Follows the last child down, which is the view most recently added at each level.
        while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            view = ((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 1);
        }
        return view;
    }

    @Test
    public void launchShowsTheSplashReplaysToALateCallbackAndCountsTheClick() {
        MFUnitySplashAdActivity game = gameWithSplash();
        pump();
        assertFalse(GESplashAd.IsSplashOver());
        assertEquals(1, BaseApplication.GetUnitySp().getInt("splash_show", 0));
        // The callback is set after the display and still gets adDisplayed, so the earlier event
        // is replayed to it.
        GESplashAd.setSplashCallback(recorder(GESplashAd.SplashCallback.class));
        assertEquals("[adDisplayed]", events.toString());

        ViewGroup content = game.findViewById(android.R.id.content);
        // Clicking the innermost view both counts a click and dismisses the splash.
        deepest(content).performClick();
        pump();
        assertEquals("[adDisplayed, adClick, adDismissed]", events.toString());
        // The splash_show and splash_click counters in the game's preferences are counted once
        // each.
        assertEquals(1, BaseApplication.GetUnitySp().getInt("splash_click", 0));
        assertTrue(GESplashAd.IsSplashOver());
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void splashFailsOnNoFillAndTimesOutAfterTenSecondsWhenNothingAnswers() {
        ViewGroup content = game().findViewById(android.R.id.content);
        // game() skips the consent step, so no splash view was added.
        assertEquals(0, content.getChildCount());  // no consent yet: no splash

        GESplashAd.setSplashCallback(recorder(GESplashAd.SplashCallback.class));
        // No fill with consent given: the splash fails and leaves the container empty.
        ScriptedSplashAdapter.fill = false;
        content = gameWithSplash().findViewById(android.R.id.content);
        pump();
        assertEquals("[adFailed]", events.toString());
        assertTrue(GESplashAd.IsSplashOver());
        assertEquals(0, content.getChildCount());

        // A second show starts afresh; now the vendor never answers.
        ScriptedSplashAdapter.answer = false;
        // showSplashAd starts a fresh show and clears IsSplashOver; the vendor now never answers.
        new GESplashAd().showSplashAd(10);
        pump();
        assertFalse(GESplashAd.IsSplashOver());
        // While waiting, the splash keeps its one view in the container.
        assertEquals(1, content.getChildCount());
        // 9.5 s of clock time pass with no second event; the next 600 ms, 10.1 s in all, bring the
        // timeout's adFailed.
        ShadowLooper.idleMainLooper(9500, TimeUnit.MILLISECONDS);
        assertEquals("[adFailed]", events.toString());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("[adFailed, adFailed]", events.toString());
        assertTrue(GESplashAd.IsSplashOver());
        assertEquals(0, content.getChildCount());
        // The splash's own 30 s timer was released with it.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        pump();
        // 35.1 s have passed since the show, past the 30000 ms group timeout, and no third event
        // arrived.
        assertEquals("[adFailed, adFailed]", events.toString());
    }

    @Test
    public void initGoldEyeActivatesThePlacementsOnceAndRunsTheLoadAndPreloadAskedBefore() {
        MFUnitySplashAdActivity game = game();
        // A load and a preload on two placements: on one placement they would race for its single ad.
        new GEInterstitial(game, "I2").loadAd(recorder(AdLoadCallback.class), 1);
        GEReward reward = new GEReward(game, "R4");
        reward.preload();
        pump();
        // Before init the load gets no callback and the preload fills no ad.
        assertTrue(events.isEmpty());
        assertEquals(0, reward.getAdCount());

        GEAdConfig.InitGoldEye(game, "I2", "R4", "B2", "N2");
        // Init finishes on the loopers, so it is not done until pump runs.
        assertFalse(AcbAds.getInstance().isInitialized());
        pump();
        assertTrue(AcbAds.getInstance().isInitialized());
        assertTrue(Arrays.asList(AcbInterstitialAdManager.getInstance().getActivePlacements()).contains("I2"));
        assertTrue(Arrays.asList(AcbRewardAdManager.getInstance().getActivePlacements()).contains("R4"));
        assertTrue(Arrays.asList(AcbExpressAdManager.getInstance().getActivePlacements()).contains("B2"));
        assertTrue(Arrays.asList(AcbNativeAdManager.getInstance().getActivePlacements()).contains("N2"));
        // The held load reports success and then onFinish with an empty String, and the held
        // preload fills one ad.
        assertEquals("[onLoadSuccess, onFinish ]", events.toString());
        assertEquals(1, reward.getAdCount());

        // A second call with new names activates none of them, so only the first InitGoldEye call
        // activates placements.
        GEAdConfig.InitGoldEye(game, "I2b", "R2", "B2", "N2");
        pump();
        assertFalse(Arrays.asList(AcbInterstitialAdManager.getInstance().getActivePlacements()).contains("I2b"));
    }

    @Test
    public void interstitialLoadsShowsOnceAndReportsAnEmptyPool() {
        GEInterstitial interstitial = new GEInterstitial(initialisedGame(), "I3");
        interstitial.preload(1);
        pump();
        assertEquals(1, interstitial.getAdCount());
        interstitial.showAd(recorder(AcbInterstitialAd.IAcbInterstitialAdListener.class), "Chance");
        pump();
        // The scripted interstitial shows, clicks and closes on its own once displayed.
        assertEquals("[onAdDisplayed, onAdClicked, onAdClosed]", events.toString());
        // A closed ad is released and leaves the pool, so the count drops to 0.
        assertTrue(ScriptedInterstitialAdapter.shown.isReleased());
        assertEquals(0, interstitial.getAdCount());

        events.clear();
        interstitial.showAd(recorder(AcbInterstitialAd.IAcbInterstitialAdListener.class), "Chance");
        interstitial.loadAd(recorder(AdLoadCallback.class), 1);
        pump();
        // Showing from the empty pool fails at once with code -1, before the load that follows
        // succeeds.
        assertEquals("[onAdDisplayFailed -1, onLoadSuccess, onFinish ]", events.toString());

        events.clear();
        ScriptedInterstitialAdapter.fill = false;
        interstitial.loadAd(recorder(AdLoadCallback.class), 1);
        pump();
        assertEquals(1, events.size());
        // With no fill there is only one onFinish event, which carries the error text, and no
        // onLoadSuccess.
        assertTrue(events.get(0), events.get(0).startsWith("onFinish ") && events.get(0).contains("onAdFinished: error code: 3"));
    }

    @Test
    public void rewardShowsAndRewardsThenReportsNoneToTheCallerAndUMengAndTheSdkEventsReachTheListener() {
        // Captures the SDK's logged events from here on.
        List<String> sdkEvents = sdkEvents();
        MobclickAgent.events.clear();
        GEReward reward = new GEReward(initialisedGame(), "R4");
        // A null load callback is accepted; the count shows the load worked.
        reward.loadAd(null, 1);
        pump();
        assertEquals(1, reward.getAdCount());
        reward.showAd(recorder(AcbRewardAd.IAcbRewardAdListener.class), "Chance");
        pump();
        assertEquals("[onAdDisplay, onRewarded 1, onAdClicked, onAdClosed]", events.toString());
        assertTrue(ScriptedRewardedVideoAdapter.shown.isReleased());
        // A shown reward sends nothing to MobclickAgent.events; only the failed show below does.
        assertTrue(MobclickAgent.events.isEmpty());
        // Info level: only the impression events; the ad chance value packs chance, vendor type and id hash.
        assertEquals(2, sdkEvents.size());
        assertTrue(sdkEvents.get(0), sdkEvents.get(0).matches("AcbAds_Info_Impression show=R4\\$&oth\\$&[0-9a-f]{10}"));
        assertTrue(sdkEvents.get(1), sdkEvents.get(1).matches("AcbAds_Info_Impression ad_chance=Chance\\$&oth\\$&[0-9a-f]{10}"));

        events.clear();
        reward.showAd(recorder(AcbRewardAd.IAcbRewardAdListener.class), "Chance");
        pump();
        assertEquals("[onAdDisplayFailed -1]", events.toString());
        assertEquals("AD_Reward", MobclickAgent.events.get(0).eventId);
        // The failed show logs AD_Reward with will_show false.
        assertEquals(Collections.singletonMap("will_show", "false"), MobclickAgent.events.get(0).attributes);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerShowsAtTheBottomSwitchesOnEachLoadHidesAndIsDestroyed() throws Exception {
        List<String> sdkEvents = sdkEvents();
        MFUnitySplashAdActivity game = initialisedGame();
        GEBanner banner = new GEBanner(game, recorder(BannerAdCallback.class));
        FrameLayout strip = (FrameLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) strip.getLayoutParams();
        // At xhdpi's density of 2, 100 px is a 50 dp strip.
        assertEquals(100, params.height);
        assertEquals(Gravity.BOTTOM, params.gravity);
        // The strip is added to the content at once but stays hidden until an ad arrives.
        assertEquals(View.GONE, strip.getVisibility());

        banner.loadAd("B5", "Chance");
        pump();
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The strip holds the AcbExpressAdView, which holds the current ad's view.
        AcbExpressAdView adView = (AcbExpressAdView) strip.getChildAt(0);
        View first = adView.getChildAt(0);
        first.performClick();
        pump();
        assertEquals("[onAdChanceArrived, onAdShown, onAdClicked]", events.toString());
        assertTrue(sdkEvents.get(1), sdkEvents.get(1).matches("AcbAds_Info_Impression ad_chance=Chance\\$&oth\\$&[0-9a-f]{10}"));

        banner.loadAd("B5", "Chance");
        pump();
        assertEquals(1, adView.getChildCount());
        // A second load replaces the shown ad: there is still one child, but a different one.
        assertNotSame(first, adView.getChildAt(0));
        assertEquals("[onAdChanceArrived, onAdShown, onAdClicked, onAdChanceArrived, onAdShown]", events.toString());

        // Visibility changes take effect without a pump.
        banner.setAdVisible(false);
        assertEquals(View.GONE, strip.getVisibility());
        banner.setAdVisible(true);
        assertEquals(View.VISIBLE, strip.getVisibility());
        banner.destroyAd();
        pump();
        // Destroying hides the strip and empties both the strip and the ad view.
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(0, strip.getChildCount());
        assertEquals(0, adView.getChildCount());

        // The game thread builds a banner and shows it at once, before the setup posted to the UI thread has run.
        Throwable[] thrown = new Throwable[1];
        Thread gameThread = new Thread(() -> new GEBanner(game, null).setAdVisible(true));
        // An exception on another thread would not fail the test by itself, so it is caught here
        // and asserted after join.
        gameThread.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        gameThread.start();
        gameThread.join();
        pump();
        assertNull(thrown[0]);
        // The second banner's strip is the content's second child, at index 1, and it is visible
        // once the posted setup has run.
        assertEquals(View.VISIBLE, ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1).getVisibility());
    }

    @Test
    public void umengInitialisesOnceAndLogsEventsButRefusesAnEmptyId() throws Exception {
        ReflectionHelpers.setStaticField(UMeng.class, "InitFlag", false);
        // Resets the UMeng flags the assertions below read, so the test sees this run's calls
        // only.
        UMConfigure.preInitialized = UMConfigure.initialized = UMConfigure.processEvent = false;
        MobclickAgent.events.clear();
        game();
        UMeng.PreInit();
        // PreInit alone does not initialise.
        assertTrue(UMConfigure.preInitialized);
        assertFalse(UMConfigure.initialized);
        UMeng.InitFromUnity();
        // InitFromUnity completes on the main looper, so it is checked after the idle.
        ShadowLooper.idleMainLooper();
        assertTrue(UMConfigure.initialized);
        assertTrue(UMConfigure.processEvent);
        assertEquals(MobclickAgent.PageMode.AUTO, MobclickAgent.pageMode);
        // initialized is cleared by hand; Init leaving it false shows that initialisation runs
        // only once.
        UMConfigure.initialized = false;
        UMeng.Init();
        assertFalse(UMConfigure.initialized);

        UMeng.LogEvent("level_up", new HashMap<>(Collections.singletonMap("level", "3")));
        UMeng.LogEvent("", new HashMap<>(Collections.singletonMap("level", "4")));
        UMeng.LogEvent("quit", null);
        // The empty event id is refused, so only two of the three events are logged; the null map
        // is logged as empty attributes.
        assertEquals(2, MobclickAgent.events.size());
        assertEquals(Collections.singletonMap("level", "3"), MobclickAgent.events.get(0).attributes);
        assertEquals("quit", MobclickAgent.events.get(1).eventId);
        assertTrue(MobclickAgent.events.get(1).attributes.isEmpty());
    }
}
