package com.gartatia.ads.test.ad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.gartatia.ads.test.ad.banner.BannerAdCallback;
import com.gartatia.ads.test.ad.banner.GEBanner;
import com.gartatia.ads.test.ad.interstitial.GEInterstitial;
import com.gartatia.ads.test.ad.rewardedvideo.GEReward;
import com.mflib.base.BaseApplication;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.vallara.AcbAds;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.expressad.AcbExpressAdView;

/**
 * The start: launches the app under Robolectric and plays the Unity game's part (launch with the
 * splash, UMeng, SDK init, then interstitial, rewarded and banner: load, count, show), printing
 * every callback and result; then shows a rewarded ad again in the test mode "all_fake".
 * Run: mvn -q test -Dtest=Start (surefire's default run leaves it out by its name).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final StringBuilder outcome = new StringBuilder();

    static void say(String line) {
        System.out.println("[start] " + line);
    }

    /** Runs main-looper work for up to maxMillis of looper time, letting worker threads run too. */
    static void runFor(long maxMillis, Done done) throws InterruptedException {
        for (long t = 0; t < maxMillis && (done == null || !done.isDone()); t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    interface Done {
        boolean isDone();
    }

    /**
     * With -Dvendor=NAME (e.g. gdt), the shipped config's waterfalls keep only that vendor's
     * entries, so the start shows that vendor's ads.
     */
    static void keepOnlyVendor(String vendor) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(AdConfig.ASSET_NAME);
        JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        for (Iterator<String> types = config.keys(); types.hasNext(); ) {
            JSONObject placements = config.optJSONObject(types.next());
            for (Iterator<String> names = placements == null ? null : placements.keys(); names != null && names.hasNext(); ) {
                JSONObject placement = placements.optJSONObject(names.next());
                JSONArray groups = placement == null ? null : placement.optJSONArray("waterfall");
                for (int g = 0; groups != null && g < groups.length(); g++) {
                    JSONArray vendors = groups.getJSONObject(g).getJSONArray("vendorIds");
                    for (int v = vendors.length() - 1; v >= 0; v--) {
                        if (!vendors.getJSONObject(v).getString("name").toLowerCase(Locale.ENGLISH).startsWith(vendor)) {
                            vendors.remove(v);
                        }
                    }
                }
            }
        }
        AdConfig.updateConfig(config.toString());
        say("config keeps only vendor " + vendor);
    }

    @Test
    public void start() throws Exception {
        if (System.getProperty("vendor") != null) {
            keepOnlyVendor(System.getProperty("vendor").toLowerCase(Locale.ENGLISH));
        }
        AcbAds.logEventListener = new AcbAds.LogEventListener() {
            public void logFirebaseEvent(String eventName, Bundle params) { say("event " + eventName + " " + params); }
        };
        // 1. Launch: consent given, splash on (its default).
        BaseApplication.GetUnitySp().edit().putInt("CN_GDPR_SHOWED_AND_OK", 1).commit();
        GESplashAd.setSplashCallback(new GESplashAd.SplashCallback() {
            public void adDisplayed() { say("splash adDisplayed"); outcome.append('d'); }
            public void adFailed() { say("splash adFailed"); outcome.append('f'); }
            public void adClick() { say("splash adClick"); }
            public void adDismissed() { say("splash adDismissed"); outcome.append('x'); }
        });
        MFLaunchActivity launch = Robolectric.buildActivity(MFLaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        say("launch opened " + next.getComponent().getClassName() + ", finishing=" + launch.isFinishing());
        final MFUnitySplashAdActivity game = Robolectric.buildActivity(MFUnitySplashAdActivity.class, next).setup().get();
        runFor(11000, new Done() {
            public boolean isDone() { return outcome.length() > 0; }
        });
        say("splash over=" + GESplashAd.IsSplashOver() + " splash_show=" + BaseApplication.GetUnitySp().getInt("splash_show", 0));

        // 2. Analytics.
        UMeng.PreInit();
        UMeng.InitFromUnity();
        HashMap<String, String> attrs = new HashMap<>();
        attrs.put("step", "start");
        UMeng.LogEvent("start_run", attrs);
        UMeng.LogEvent("", null);

        // 3. SDK init from Unity.
        GEAdConfig.InitGoldEye(game, "Interstitial", "Reward", "Banner", "Native");
        runFor(10000, new Done() {
            public boolean isDone() { return AcbAds.getInstance().isInitialized(); }
        });
        say("sdk initialized=" + AcbAds.getInstance().isInitialized());

        // 4. Interstitial: load one, show it.
        GEInterstitial interstitial = new GEInterstitial(game, "Interstitial");
        final boolean[] loaded = new boolean[1];
        interstitial.loadAd(callback("interstitial", loaded, 0), 1);
        runFor(20000, flag(loaded, 0));
        say("interstitial count=" + interstitial.getAdCount());
        interstitial.logAdChance("Start");
        interstitial.showAd(new AcbInterstitialAd.IAcbInterstitialAdListener() {
            public void onAdDisplayed() { say("interstitial onAdDisplayed"); }
            public void onAdClicked() { say("interstitial onAdClicked"); }
            public void onAdClosed() { say("interstitial onAdClosed"); }
            public void onAdDisplayFailed(AcbError e) { say("interstitial onAdDisplayFailed " + e.getCode()); }
        }, "Start");
        runFor(2000, null);

        // 5. Rewarded: load one, show it; then again in the test mode "all_fake".
        final GEReward reward = new GEReward(game, "Reward");
        for (String mode : new String[]{null, AcbAds.TEST_MODE_ALL_FAKE}) {
            AcbAds.getInstance().setTestMode(mode);
            say("reward, test mode " + mode);
            reward.loadAd(null, 1);
            runFor(10000, new Done() {
                public boolean isDone() { return reward.getAdCount() > 0; }
            });
            say("reward count=" + reward.getAdCount());
            reward.logAdChance("Start");
            reward.showAd(new AcbRewardAd.IAcbRewardAdListener() {
                public void onAdDisplay() { say("reward onAdDisplay"); }
                public void onRewarded(int count) { say("reward onRewarded " + count); }
                public void onAdClicked() { say("reward onAdClicked"); }
                public void onAdClosed() { say("reward onAdClosed"); }
                public void onAdDisplayFailed(AcbError e) { say("reward onAdDisplayFailed " + e.getCode()); }
            }, "Start");
            runFor(2000, null);
        }
        AcbAds.getInstance().setTestMode(null);

        // 6. Banner: load, click the shown ad, hide, destroy.
        final boolean[] shown = new boolean[1];
        GEBanner banner = new GEBanner(game, new BannerAdCallback() {
            public void onAdShown(AcbExpressAdView view) { say("banner onAdShown"); shown[0] = true; }
            public void onAdClicked(AcbExpressAdView view) { say("banner onAdClicked"); }
            public void onAdDislike(AcbExpressAdView view) { say("banner onAdDislike"); }
            public void onAdChanceArrived() { say("banner onAdChanceArrived"); }
        });
        banner.loadAd("Banner", "Start");
        runFor(20000, flag(shown, 0));
        View adView = deepestChild(find(game.getWindow().getDecorView(), AcbExpressAdView.class));
        if (adView != null) {
            adView.performClick();
            runFor(500, null);
        }
        banner.setAdVisible(false);
        banner.destroyAd();
        runFor(500, null);
        for (MobclickAgent.Event event : MobclickAgent.events) {
            say("umeng event " + event.eventId + " " + event.attributes);
        }
        say("done");
    }

    private static AdLoadCallback callback(final String name, final boolean[] flags, final int index) {
        return new AdLoadCallback() {
            public void onLoadSuccess() { say(name + " onLoadSuccess"); }
            public void onFinish(String msg) { say(name + " onFinish " + (msg.isEmpty() ? "ok" : msg.trim())); flags[index] = true; }
        };
    }

    private static Done flag(final boolean[] flags, final int index) {
        return new Done() {
            public boolean isDone() { return flags[index]; }
        };
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View deepestChild(View view) {
        while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return view;
    }
}
