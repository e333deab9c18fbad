/*
 * Drives Kuaishou ads end to end through the interstitial, express and splash managers, the
 * draw-ad screen and the adapters' own error paths, recording listener callbacks into one list
 * that each test compares as a string. setUp builds one placement per format from a JSON config,
 * resets the SDK init flag, and installs a fresh activity before any manager is touched. The
 * helpers clickAndClose, vendor and load let each test click the shown ad view, build a vendor
 * config, and turn an adapter's completion into either an ad or a "code message" string.
 */
package net.vallara.ads.adadapter.KuaishouInterstitialAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.vallara.ads.AdTestSupport.idle;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsAppDownloadListener;
import com.kwad.sdk.api.KsDrawAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsNativeAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.KsSplashScreenAd;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import net.vallara.AcbAds;
import net.vallara.ads.adadapter.KuaishouAdCommon;
import net.vallara.ads.adadapter.KuaishouAdapter.R;
import net.vallara.ads.adadapter.KuaishouNativeAdapter.AcbKuaishouNativeAd;
import net.vallara.ads.adadapter.KuaishouSplashAdapter.AcbKuaishouSplashAd;
import net.vallara.ads.base.*;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.expressad.AcbExpressAdManager;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.loadcontroller.AcbAdLoader;
import net.vallara.ads.splash.AcbSplashAdListener;
import net.vallara.ads.splash.AcbSplashAdManager;

/** Kuaishou ads through the managers and the SDK stand-in, the draw-ad screen, the adapters' errors. */
@RunWith(RobolectricTestRunner.class)
public class KuaishouAdsTest {
    /**
     * Filled by every listener in this class; JUnit makes a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    /**
     * Builds one placement entry with a single waterfall tier holding one vendor and one id, e.g.
     * placement("KI", "KUAISHOUINTERSTITIAL", "31") gives "KI" with strategy "1", priority 1,
     * parallel count 1 and vendor KUAISHOUINTERSTITIAL with id ["31"].
     */
    private static String placement(String name, String vendor, String id) {
        return "\"" + name + "\": {\"strategyId\": \"1\", \"waterfall\": [{\"priority\": 1, \"parallelCount\": 1, \"vendorIds\": [{\"name\": \""
                + vendor + "\", \"id\": [\"" + id + "\"]}]}]}";
    }

    @Before
    public void setUp() throws Exception {
        // The splash fragment's replace hits every "{" in it, so "tagid": "ks" is added to the
        // placement, its waterfall tier and its vendor entry alike.
        AdConfig.updateConfig("{\"adAdapter\": {\"kuaishousplash\": {\"appid\": \"5200\"}}, "
                + "\"interstitialAds\": {" + placement("KI", "KUAISHOUINTERSTITIAL", "31") + "}, "
                + "\"expressAds\": {" + placement("KB", "KUAISHOUBANNER", "32") + "}, "
                + "\"splashAds\": {" + placement("KS", "KUAISHOUSPLASH", "33").replace("{", "{\"tagid\": \"ks\", ") + "}}");
        // Cleared so the Kuaishou SDK is treated as uninitialised and picks up the app id from the
        // config just loaded.
        KuaishouAdCommon.sdkAlreadyInit = false;
        FrequencyCapUtils.setAdLimit(0, 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives android.R.id.content one child at index 0, so an interstitial overlay later
        // appears at index 1 and closing it brings the count back to 1.
        activity.setContentView(new FrameLayout(activity));
        AcbAds.getInstance().setActivity(activity);
        AcbAds.getInstance().setForegroundActivity(activity);
        // Runs after the activity is registered as both current and foreground activity, so
        // initialisation already sees it.
        AcbAds.getInstance().initializeFromGartaTia(RuntimeEnvironment.getApplication(), null);
        idle(100);
    }

    /** Clicks the plain ad (child 0) under root, then its close or skip button (child 1) when given. */
    private static void clickAndClose(ViewGroup root, boolean close) {
        // Assumes the ad's view puts the clickable ad first and the close or skip control second;
        // a root with fewer children throws here.
        root.getChildAt(0).performClick();
        if (close) {
            root.getChildAt(1).performClick();
        }
        idle(100);
    }

    /**
     * Shared by the interstitial and draw-ad tests; each callback appends one word, so the
     * expected order is the callback order.
     */
    private final AcbInterstitialAd.IAcbInterstitialAdListener interstitialListener = new AcbInterstitialAd.IAcbInterstitialAdListener() {
        public void onAdDisplayed() { events.add("displayed"); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdDisplayFailed(AcbError e) { events.add("failed"); }
    };

    private final AcbSplashAdListener splashListener = new AcbSplashAdListener() {
        public void onAdDisplayed(AcbSplashAd ad) { events.add("displayed"); }
        // Records the error code with the word so tests can tell which failure reached the splash.
        public void onAdFailed(AcbError error) { events.add("failed " + error.getCode()); }
        public void onAdClick(AcbSplashAd ad) { events.add("click"); }
        public void onAdDismissed(AcbSplashAd ad) { events.add("dismissed"); }
    };

    @Test
    public void fullScreenVideoInterstitial() {
        // The placement is activated before a loader is created for it, with one idle in between.
        AcbInterstitialAdManager.getInstance().activePlacementInProcess("KI");
        idle(100);
        final List<AcbAd> ads = new ArrayList<>();
        // Asks the loader for one ad; the list stays empty if nothing arrives within the following
        // idle, and ads.get(0) then throws.
        AcbInterstitialAdManager.getInstance().createLoaderWithPlacement("KI").internalLoad(1, new AcbAdLoader.AcbAdLoadListener() {
            public void onAdReceived(AcbAdLoader loader, List<AcbAd> received) { ads.addAll(received); }
            public void onAdFinished(AcbAdLoader loader, AcbError error) { }
        });
        idle(500);
        AcbInterstitialAd ad = (AcbInterstitialAd) ads.get(0);
        ad.setInterstitialAdListener(interstitialListener);
        ad.show(activity, "chance");
        idle(100);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 1 of the content view is the overlay the interstitial added over the FrameLayout
        // from setUp; it is clicked and closed.
        clickAndClose((ViewGroup) content.getChildAt(1), true);
        assertEquals(1, content.getChildCount());
        assertEquals("[displayed, clicked, closed]", events.toString());
    }

    @Test
    public void drawBanner() {
        AcbExpressAdManager.getInstance().activePlacementInProcess("KB");
        idle(100);
        AcbExpressAdView view = new AcbExpressAdView(activity, "KB", "chance");
        view.setExpressAdViewListener(new AcbExpressAdView.AcbExpressAdViewListener() {
            public void onAdShown(AcbExpressAdView v) { events.add("shown"); }
            public void onAdClicked(AcbExpressAdView v) { events.add("clicked"); }
            public void onAdDislike(AcbExpressAdView v) { }
        });
        // The express view must be attached before switchAd so the ad it loads has a window to
        // show in.
        activity.setContentView(view);
        view.switchAd();
        idle(500);
        // Child 0 of the express view holds the ad; only a click is made, since this ad reports no
        // close event.
        clickAndClose((ViewGroup) view.getChildAt(0), false);
        assertEquals("[shown, clicked]", events.toString());
    }

    @Test
    public void splash() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        AcbSplashAdManager.show(activity, container, "KS", "chance", splashListener);
        // The splash asks the ad server first (no URL set: the request fails), then loads its waterfall.
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            idle(100);
            Thread.sleep(20);
        }
        ViewGroup slot = (ViewGroup) container.getChildAt(0);
        clickAndClose((ViewGroup) slot.getChildAt(0), true);
        // After dismissal the splash has removed its view from the slot.
        assertEquals(0, slot.getChildCount());
        assertEquals("[displayed, click, dismissed]", events.toString());
    }

    @Test
    public void drawAdScreenShowsTheAdAndClosesOnItsCloseView() throws Exception {
        final List<KsDrawAd> drawAds = new ArrayList<>();
        // Loads a draw ad straight from the Kuaishou load manager with scene 34, bypassing the
        // managers.
        KsAdSDK.getLoadManager().loadDrawAd(new KsScene.Builder(34).build(), new KsLoadManager.DrawAdListener() {
            public void onError(int code, String msg) { }
            public void onDrawAdLoad(List<KsDrawAd> list) { drawAds.addAll(list); }
        });
        idle(100);
        AcbKuaishouInterstitialAd ad = new AcbKuaishouInterstitialAd(vendor("KUAISHOUINTERSTITIAL", "34"), drawAds.get(0));
        ad.setInterstitialAdListener(interstitialListener);
        // The ad is handed to the screen through this static field, set before the screen is built
        // and set up.
        KuaishouInterstitialActivity.cacheKuaishouInterstitialAd = ad;
        ActivityController<KuaishouInterstitialActivity> screen = Robolectric.buildActivity(KuaishouInterstitialActivity.class).setup();
        idle(100);
        ViewGroup slot = screen.get().findViewById(R.id.fl_interstitial_container);
        clickAndClose((ViewGroup) slot.getChildAt(0), false);
        screen.get().findViewById(R.id.iv_close).performClick();
        // Clicking iv_close only marks the screen finishing; the controller then drives pause,
        // stop and destroy, after which "closed" is expected.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        idle(100);
        assertEquals("[displayed, clicked, closed]", events.toString());
    }

    /**
     * Builds a one-id vendor config under placement "P", as the adapters receive it from a
     * waterfall.
     */
    private static AcbVendorConfig vendor(String name, String id) throws Exception {
        return AcbVendorConfig.createVendorConfig(AdConfig.toMap(new JSONObject("{\"name\": \"" + name + "\", \"id\": [\"" + id + "\"]}")), "P", null);
    }

    /** How an adapter's load ends: "code message", or the loaded ad. */
    private Object load(String name, String id) throws Exception {
        // The adapter class is chosen from the vendor name in the config.
        AcbAdAdapter adapter = AcbAdAdapter.createAdapter(activity, vendor(name, id));
        // A one-slot array serves as a mutable holder the anonymous listener can write to; it
        // stays null if the load has not completed after the idle.
        final Object[] result = {null};
        adapter.setAdsOnCompletion(new AcbAdAdapter.AcbAdOnCompletionListener() {
            public void adOnCompletion(AcbAdAdapter a, List<AcbAd> ads, AcbError error) {
                result[0] = error == null ? ads.get(0) : error.getCode() + " " + error.getMessage();
            }
        });
        adapter.loadAd();
        idle(300);
        return result[0];
    }

    @Test
    public void adapterErrors() throws Exception {
        List<Object> results = new ArrayList<>();
        // Each vendor gets a non-numeric id "x1" and id "0"; the expected list shows the parse
        // failure for "x1" and a no-fill or SDK error for "0", all with code 3.
        for (String name : new String[]{"KUAISHOUBANNER", "KUAISHOUINTERSTITIAL", "KUAISHOUSPLASH"}) {
            results.add(load(name, "x1"));
            results.add(load(name, "0"));
        }
        assertEquals("[3 KuaishouBanner: For input string: \"x1\", 3 KuaishouBanner: No fill, "
                + "3 KuaishouInterstitial: For input string: \"x1\", 3 KuaishouInterstitial: No fill, "
                + "3 KuaishouSplash: Long.parseLong Throwable, 3 KuaishouSplash (40004): no ad for position 0]", results.toString());
        // A splash ad whose validity ran out is not enabled: showing it shows nothing.
        AcbSplashAd ad = (AcbSplashAd) load("KUAISHOUSPLASH", "35");
        // Advances the main looper 11 minutes so the loaded splash ad's validity has run out
        // before it is shown.
        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
        FrameLayout container = new FrameLayout(activity);
        ad.show(activity, container, splashListener);
        idle(6000);
        assertEquals(0, container.getChildCount());
        assertEquals("[]", events.toString());
    }

    @Test
    public void splashShowErrorFailsTheSplash() throws Exception {
        final KsSplashScreenAd.SplashScreenAdInteractionListener[] sdk = {null};
        // A hand-written splash ad that claims to be enabled and captures the interaction listener
        // the adapter passes to getView.
        AcbSplashAd ad = new AcbKuaishouSplashAd(vendor("KUAISHOUSPLASH", "33"), new KsSplashScreenAd() {
            public boolean isAdEnable() { return true; }
            public View getView(android.content.Context context, SplashScreenAdInteractionListener listener) {
                sdk[0] = listener;
                return new View(context);
            }
        });
        ad.show(activity, new FrameLayout(activity), splashListener);
        // Calling the captured listener stands in for the SDK reporting a show error; the adapter
        // turns it into onAdFailed with code 3.
        sdk[0].onAdShowError(40005, "show failed");
        idle(100);
        assertEquals("[failed 3]", events.toString());
    }

    @Test
    public void downloadStartAfterReleaseIsIgnored() throws Exception {
        final KsAppDownloadListener[] sdk = {null};
        // A dynamic proxy implements KsNativeAd: it keeps the listener passed to
        // setDownloadListener and returns null for every call.
        KsNativeAd nativeAd = (KsNativeAd) Proxy.newProxyInstance(KsNativeAd.class.getClassLoader(), new Class<?>[]{KsNativeAd.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setDownloadListener")) {
                        sdk[0] = (KsAppDownloadListener) args[0];
                    }
                    return null;
                });
        new AcbKuaishouNativeAd(vendor("KUAISHOUNATIVE", "36"), nativeAd, activity).release();
        // The listener is called after release; the test passes as long as this call does not
        // throw.
        sdk[0].onDownloadStarted();
    }
}
