/*
 * Drives the app's whole ad flow inside one Robolectric test and prints every callback and result
 * through say. The start test first points the SDK at an AdServerStandIn or trims the shipped
 * config to one vendor. It then runs launch, splash, analytics, SDK init, interstitial, rewarded,
 * banner, native and adapter splash in a fixed order, because later steps need the initialized SDK
 * and the game activity as their host. Looper time moves forward only through runFor. Taps are
 * simulated by clickAndClose, click and the two find helpers, which locate views by content
 * description, and the game and outcome fields carry state from one step to the next.
 */
package com.gartatia.ads.test.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartatia.ads.test.ad.banner.BannerAdCallback;
import com.gartatia.ads.test.ad.banner.GEBanner;
import com.gartatia.ads.test.ad.interstitial.GEInterstitial;
import com.gartatia.ads.test.ad.rewardedvideo.GEReward;
import com.mflib.base.BaseApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import adserver.AdServerStandIn;
import net.vallara.AcbAds;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.loadcontroller.adserver.AcbAdServerStrategy;
import net.vallara.ads.loadcontroller.adserver.WaterfallConfigRequest;
import net.vallara.ads.nativead.AcbNativeAdLoader;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.ads.splash.AcbSplashAdListener;
import net.vallara.ads.splash.AcbSplashAdLoader;
import net.vallara.ads.splash.AcbSplashAdManager;

/**
 * The start: launches the app under Robolectric and plays the Unity game's part (launch with the
 * splash, UMeng, SDK init, then interstitial, rewarded and banner: load, count, show), printing
 * every callback and result; then shows a rewarded ad again in the test mode "all_fake", a native
 * ad in a container and a splash loaded through its adapter. The ad server is the stand-in in
 * stubs/adserver; with -Dvendor=NAME only that vendor's ads are loaded, without the ad server. Shown ads are clicked on their "ad" part and closed with their "close" control.
 * Run: mvn -q test -Dtest=Start (surefire's default run leaves it out by its name).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Letters appended by the splash callback: 'd' when displayed, 'f' when failed, 'x' when
     * dismissed. start polls its length and contents to tell when the splash has settled and
     * whether it should click it.
     */
    private final StringBuilder outcome = new StringBuilder();
    /**
     * The game activity, built from the intent the launch activity started. It hosts every ad, and
     * clickAndClose reads its started intents to find ad screens.
     */
    private MFUnitySplashAdActivity game;

    static void say(String line) {
        System.out.println("[start] " + line);
    }

    /** Runs main-looper work for up to maxMillis of looper time, letting worker threads run too. */
    static void runFor(long maxMillis, BooleanSupplier done) throws InterruptedException {
        // Each pass advances looper time by 100 ms, so maxMillis 11000 allows at most 110 passes.
        // The condition is checked before each pass, so a done that is already true runs nothing,
        // and a null done always runs the full time.
        for (long t = 0; t < maxMillis && (done == null || !done.getAsBoolean()); t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The real 10 ms sleep gives worker threads wall-clock time to post their results,
            // which the next idle pass then runs; idling alone only moves the looper clock.
            Thread.sleep(10);
        }
    }

    /**
     * With -Dvendor=NAME (e.g. gdt): the shipped config, its waterfalls keeping only that vendor's entries.
     */
    static void prepareConfig(String vendor) throws Exception {
        // Reads the asset named by AdConfig.ASSET_NAME. readAllBytes needs Java 9 or later.
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(AdConfig.ASSET_NAME);
        JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        // The walk is ad type, then placement name, then the placement's "waterfall" groups, then
        // each group's "vendorIds" objects with a "name". The null checks skip non-object entries
        // at the first two levels and placements without a waterfall. A group without "vendorIds"
        // or an entry without "name" throws JSONException.
        for (Iterator<String> types = config.keys(); types.hasNext(); ) {
            JSONObject placements = config.optJSONObject(types.next());
            for (Iterator<String> names = placements == null ? null : placements.keys(); names != null && names.hasNext(); ) {
                JSONObject placement = placements.optJSONObject(names.next());
                JSONArray groups = placement == null ? null : placement.optJSONArray("waterfall");
                for (int g = 0; groups != null && g < groups.length(); g++) {
                    JSONArray vendors = groups.getJSONObject(g).getJSONArray("vendorIds");
                    // Iterates backward so that removing index v never shifts an entry not yet
                    // checked. Going forward over three entries and removing index 0 would skip
                    // the entry that moved into index 0.
                    for (int v = vendors.length() - 1; v >= 0; v--) {
                        // Matching is a prefix test on the lowercased name. The caller already
                        // lowercased vendor, so vendor "abc" keeps "ABC" and "abc_native" and
                        // drops "xabc". A group can be left with no vendors.
                        if (!vendors.getJSONObject(v).getString("name").toLowerCase(Locale.ENGLISH).startsWith(vendor)) {
                            vendors.remove(v);
                        }
                    }
                }
            }
        }
        // Pushes the filtered JSON into AdConfig before any loader is created, so every placement
        // sees only that vendor.
        AdConfig.updateConfig(config.toString());
        say("config keeps only vendor " + vendor);
    }

    @Test
    public void start() throws Exception {
        // With one vendor, placements load their local waterfalls: no ad server is set.
        String vendor = System.getProperty("vendor");
        // The server starts only when no vendor is given. Otherwise adServer stays null, and both
        // the URL setup below and the stop at the end are skipped.
        AdServerStandIn adServer = vendor == null ? AdServerStandIn.start() : null;
        if (adServer != null) {
            // Both URLs are set before the launch so that the SDK's strategy and waterfall
            // requests reach the local server.
            AcbAdServerStrategy.setServerUrl(adServer.strategyUrl());
            WaterfallConfigRequest.setWaterfallConfigUrl(adServer.waterfallUrl());
        }
        if (vendor != null) {
            prepareConfig(vendor.toLowerCase(Locale.ENGLISH));
        }
        // Routes SDK log events to the output.
        AcbAds.logEventListener = new AcbAds.LogEventListener() {
            public void logFirebaseEvent(String eventName, Bundle params) { say("event " + eventName + " " + params); }
        };

        // 1. Launch: consent given, splash on (its default); the shown splash is clicked.
        BaseApplication.GetUnitySp().edit().putInt("CN_GDPR_SHOWED_AND_OK", 1).commit();
        // The callback is installed before the launch activity is built, so it is in place when
        // the splash shows.
        GESplashAd.setSplashCallback(new GESplashAd.SplashCallback() {
            public void adDisplayed() { say("splash adDisplayed"); outcome.append('d'); }
            public void adFailed() { say("splash adFailed"); outcome.append('f'); }
            public void adClick() { say("splash adClick"); }
            public void adDismissed() { say("splash adDismissed"); outcome.append('x'); }
        });
        // setup runs create, start and resume. Robolectric records the activity the launch starts
        // instead of running it, so it is read back here and built by hand with that intent.
        MFLaunchActivity launch = Robolectric.buildActivity(MFLaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        say("launch opened " + next.getComponent().getClassName() + ", finishing=" + launch.isFinishing());
        game = Robolectric.buildActivity(MFUnitySplashAdActivity.class, next).setup().get();
        // Waits up to 11 s for the first splash callback of any kind.
        runFor(11000, () -> outcome.length() > 0);
        say("splash over=" + GESplashAd.IsSplashOver() + " splash_show=" + BaseApplication.GetUnitySp().getInt("splash_show", 0));
        // Clicks only when the splash displayed, then waits up to 10 s for the dismissal letter
        // 'x'.
        if (outcome.indexOf("d") >= 0) {
            click(game, "ad");
            runFor(10000, () -> outcome.indexOf("x") >= 0);
            say("splash over=" + GESplashAd.IsSplashOver() + " splash_click=" + BaseApplication.GetUnitySp().getInt("splash_click", 0));
        }

        // 2. Analytics.
        UMeng.PreInit();
        UMeng.InitFromUnity();
        HashMap<String, String> attrs = new HashMap<>();
        attrs.put("step", "start");
        UMeng.LogEvent("start_run", attrs);
        UMeng.LogEvent("", null);

        // 3. SDK init from Unity.
        GEAdConfig.InitGoldEye(game, "Interstitial", "Reward", "Banner", "Native");
        // Waits up to 10 s for initialization. The later steps run even if it never completes, and
        // the printed flag shows which case occurred.
        runFor(10000, () -> AcbAds.getInstance().isInitialized());
        say("sdk initialized=" + AcbAds.getInstance().isInitialized());

        // 4. Interstitial: a load with its callback, then a preload whose ads are all shown.
        final GEInterstitial interstitial = new GEInterstitial(game, "Interstitial");
        // One-element arrays let anonymous callbacks set a flag, because captured locals must be
        // effectively final.
        final boolean[] loaded = new boolean[1];
        // The flag is set in onFinish, which the callback treats as the end of loading whether or
        // not it succeeded. An empty message prints as "ok".
        interstitial.loadAd(callback("interstitial", loaded), 1);
        runFor(20000, flag(loaded));
        interstitial.preload(4);
        // Waits until four ads are held or 20 s have passed.
        runFor(20000, () -> interstitial.getAdCount() >= 4);
        say("interstitial count=" + interstitial.getAdCount());
        interstitial.logAdChance("Start");
        // Always shows at least once, because of shown == 0, then continues while ads remain, up
        // to six shows. If the count is 4 and drops by one per show, it shows four times; if the
        // count never drops, it stops after six.
        for (int shown = 0; shown == 0 || shown < 6 && interstitial.getAdCount() > 0; shown++) {
            interstitial.showAd(new AcbInterstitialAd.IAcbInterstitialAdListener() {
                public void onAdDisplayed() { say("interstitial onAdDisplayed"); }
                public void onAdClicked() { say("interstitial onAdClicked"); }
                public void onAdClosed() { say("interstitial onAdClosed"); }
                public void onAdDisplayFailed(AcbError e) { say("interstitial onAdDisplayFailed " + e.getCode()); }
            }, "Start");
            // With a null done, the close control is tapped as soon as a visible one appears.
            clickAndClose("interstitial", 16000, null);
        }

        // 5. Rewarded: load one, show it; then again in the test mode "all_fake".
        final GEReward reward = new GEReward(game, "Reward");
        // The first pass runs with no test mode and the second with all_fake. The mode is cleared
        // after the loop so that the banner and later steps run normally.
        for (String mode : new String[]{null, AcbAds.TEST_MODE_ALL_FAKE}) {
            AcbAds.getInstance().setTestMode(mode);
            say("reward, test mode " + mode);
            reward.loadAd(null, 1);
            runFor(10000, () -> reward.getAdCount() > 0);
            say("reward count=" + reward.getAdCount());
            reward.logAdChance("Start");
            final boolean[] rewarded = new boolean[1];
            reward.showAd(new AcbRewardAd.IAcbRewardAdListener() {
                public void onAdDisplay() { say("reward onAdDisplay"); }
                public void onRewarded(int count) { say("reward onRewarded " + count); rewarded[0] = true; }
                public void onAdClicked() { say("reward onAdClicked"); }
                public void onAdClosed() { say("reward onAdClosed"); }
                public void onAdDisplayFailed(AcbError e) { say("reward onAdDisplayFailed " + e.getCode()); }
            }, "Start");
            // Closing waits until onRewarded has fired and a close control is visible, or until 16
            // s have passed.
            clickAndClose("reward", 16000, flag(rewarded));
        }
        AcbAds.getInstance().setTestMode(null);

        // 6. Banner: load, click the shown ad, load again (the ad switches), hide, destroy.
        final int[] shown = new int[1];
        GEBanner banner = new GEBanner(game, new BannerAdCallback() {
            public void onAdShown(AcbExpressAdView view) { say("banner onAdShown"); shown[0]++; }
            public void onAdClicked(AcbExpressAdView view) { say("banner onAdClicked"); }
            public void onAdDislike(AcbExpressAdView view) { say("banner onAdDislike"); }
            public void onAdChanceArrived() { say("banner onAdChanceArrived"); }
        });
        for (int round = 1; round <= 2; round++) {
            banner.loadAd("Banner", "Start");
            final int expected = round;
            runFor(20000, () -> shown[0] >= expected);
            // Takes the first AcbExpressAdView in the window, then its last visible "ad" view.
            // find by description accepts a null root, so a missing banner yields null and no
            // click.
            View bannerAd = find(find(game.getWindow().getDecorView(), AcbExpressAdView.class), "ad");
            if (bannerAd != null) {
                bannerAd.performClick();
                runFor(500, null);
            }
        }
        banner.setAdVisible(false);
        banner.destroyAd();
        runFor(500, null);

        // 7. Native: the SDK's own loader fills a container with one ad, which is clicked.
        showNativeAd();

        // 8. Splash through its adapter: the SDK's splash loader, then show.
        showSplashFromLoader();

        // MobclickAgent.events holds the events that the UMeng calls above recorded.
        for (MobclickAgent.Event event : MobclickAgent.events) {
            say("umeng event " + event.eventId + " " + event.attributes);
        }
        // The request tally is printed only when the server was started, which is the no-vendor
        // case.
        if (adServer != null) {
            say("ad server answered " + adServer.answers);
            adServer.stop();
        }
        say("done");
    }

    /**
     * Loads one native ad and maps its parts onto views through the container's setters. It fills
     * the container, taps the action button, then detaches the container and releases the ad. It
     * returns early if no ad arrived.
     */
    private void showNativeAd() throws InterruptedException {
        final List<AcbNativeAd> ads = new ArrayList<>();
        final boolean[] finished = new boolean[1];
        AcbNativeAdLoader loader = AcbNativeAdManager.getInstance().createLoaderWithPlacement("Native");
        loader.load(1, new AcbNativeAdLoader.AcbNativeAdLoadListener() {
            public void onAdReceived(AcbNativeAdLoader l, List<AcbNativeAd> received) { say("native onAdReceived " + received.size()); ads.addAll(received); }
            public void onAdFinished(AcbNativeAdLoader l, AcbError e) { say("native onAdFinished " + (e == null ? "ok" : e.getCode() + " " + e.getMessage())); finished[0] = true; }
        });
        // onAdFinished marks the end of loading. Any received ads are already in the list by then,
        // or the list stays empty.
        runFor(20000, flag(finished));
        if (ads.isEmpty()) {
            return;
        }
        AcbNativeAd ad = ads.get(0);
        ad.setNativeAdListener(new AcbNativeAd.AcbNativeAdListener() {
            public void onAdShown(AcbNativeAd shownAd) { say("native onAdShown"); }
            public void onAdClicked(AcbNativeAd clickedAd) { say("native onAdClicked"); }
        });
        AcbNativeAdContainerView container = new AcbNativeAdContainerView(game);
        LinearLayout content = new LinearLayout(game);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(game);
        TextView body = new TextView(game);
        Button action = new Button(game);
        AcbNativeAdIconView icon = new AcbNativeAdIconView(game);
        AcbNativeAdPrimaryView image = new AcbNativeAdPrimaryView(game);
        // The views are added to the layout in this order: icon, title, body, image, action.
        for (View view : new View[]{icon, title, body, image, action}) {
            content.addView(view);
        }
        container.addContentView(content);
        container.setAdTitleView(title);
        container.setAdBodyView(body);
        container.setAdActionView(action);
        container.setAdIconView(icon);
        container.setAdPrimaryView(image);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. The container is attached
        // before fillNativeAd, so the ad fills views that are already in the window.
        game.addContentView(container, new FrameLayout.LayoutParams(-1, -2));
        container.fillNativeAd(ad, "Start");
        runFor(1000, null);
        say("native shows title '" + title.getText() + "', body '" + body.getText() + "', action '" + action.getText() + "'");
        action.performClick();
        runFor(500, null);
        ((ViewGroup) container.getParent()).removeView(container);
        // Released only after the container has left the window.
        ad.release();
    }

    private void showSplashFromLoader() throws InterruptedException {
        final List<AcbSplashAd> ads = new ArrayList<>();
        final boolean[] finished = new boolean[1];
        // Activates the placement before its loader is created.
        AcbSplashAdManager.getInstance().activePlacementInProcess("Splash");
        AcbSplashAdLoader loader = AcbSplashAdManager.getInstance().createLoaderWithPlacement("Splash");
        loader.load(1, new AcbSplashAdLoader.AcbSplashAdLoadListener() {
            public void onAdReceived(AcbSplashAdLoader l, List<AcbSplashAd> received) { say("adapter splash onAdReceived " + received); ads.addAll(received); }
            public void onAdFinished(AcbSplashAdLoader l, AcbError e) { say("adapter splash onAdFinished " + (e == null ? "ok" : e.getCode() + " " + e.getMessage())); finished[0] = true; }
        });
        runFor(20000, flag(finished));
        if (ads.isEmpty()) {
            return;
        }
        final boolean[] over = new boolean[1];
        FrameLayout box = new FrameLayout(game);
        // The box fills the window (-1, -1) and is added after the game's content. click searches
        // children last first, so the box's "ad" view is reached before any matching view in the
        // content beneath it.
        game.addContentView(box, new FrameLayout.LayoutParams(-1, -1));
        ads.get(0).show(game, box, new AcbSplashAdListener() {
            public void onAdDisplayed(AcbSplashAd ad) { say("adapter splash onAdDisplayed"); }
            public void onAdFailed(AcbError e) { say("adapter splash onAdFailed " + e.getCode()); over[0] = true; }
            public void onAdClick(AcbSplashAd ad) { say("adapter splash onAdClick"); }
            public void onAdDismissed(AcbSplashAd ad) { say("adapter splash onAdDismissed"); over[0] = true; }
        });
        runFor(1000, null);
        click(game, "ad");
        // over is set on either failure or dismissal, so the wait ends on whichever comes first.
        runFor(10000, flag(over));
        ((ViewGroup) box.getParent()).removeView(box);
    }

    /**
     * After a show: the ad is on a screen of its own (a started activity) or over the game's; its
     * "ad" part is clicked, then, once done or after watchMillis, its "close" control.
     */
    private void clickAndClose(String name, long watchMillis, final BooleanSupplier done) throws Exception {
        // Gives the show call time to start an activity. If it did, that activity is built from
        // the same intent and becomes the screen to tap; otherwise the ad is assumed to sit over
        // the game's own window.
        runFor(500, null);
        Intent started = shadowOf(game).getNextStartedActivity();
        Activity screen = started == null ? game
                : Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        if (screen != game) {
            say(name + " shown on " + screen.getClass().getSimpleName());
        }
        runFor(500, null);
        click(screen, "ad");
        final Activity shown = screen;
        // Waits until done, if given, holds and a visible "close" view exists. The close tap below
        // runs either way and does nothing if none was found.
        runFor(watchMillis, () -> (done == null || done.getAsBoolean()) && find(shown.getWindow().getDecorView(), "close") != null);
        click(screen, "close");
        runFor(500, null);
        // Drains the intents the clicks started, such as pages the ad opened, so that the next
        // clickAndClose's getNextStartedActivity sees only the next ad's screen.
        while (shadowOf(game).getNextStartedActivity() != null) {
            // Pages opened by the clicks are not followed.
        }
    }

    /**
     * Taps the view that find by description returns and does nothing when it returns null.
     */
    private static void click(Activity screen, String description) {
        View view = find(screen.getWindow().getDecorView(), description);
        if (view != null) {
            view.performClick();
        }
    }

    private static AdLoadCallback callback(final String name, final boolean[] flags) {
        return new AdLoadCallback() {
            public void onLoadSuccess() { say(name + " onLoadSuccess"); }
            public void onFinish(String msg) { say(name + " onFinish " + (msg.isEmpty() ? "ok" : msg.trim())); flags[0] = true; }
        };
    }

    private static BooleanSupplier flag(final boolean[] flags) {
        return () -> flags[0];
    }

    /** The first shown view of the type, or null. */
    private static View find(View view, Class<?> type) {
        // Tests the view itself before its children, in child order, so the outermost and earliest
        // match wins. Unlike the description search, visibility is not checked here.
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The last shown view, depth first, with the content description, or null. */
    private static View find(View view, String description) {
        // A hidden or gone view ends the search for its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Children are searched last first, so the topmost, most recently added match wins. A leaf
        // starts at -1 and skips the loop, and a parent is tested only after all its children.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View found = find(((ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        // String.valueOf turns a missing description into "null", so a view without a description
        // matches only the description "null".
        return description.contentEquals(String.valueOf(view.getContentDescription())) ? view : null;
    }
}
