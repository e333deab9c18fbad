/*
 * Shows native ads of interstitial placements through AcbNativeInterstitialAd, which starts
 * AcbNativeInterstitialActivity from the host activity. started builds that activity from the
 * recorded intent so its views can be read and clicked. The listener field turns every
 * interstitial callback into a word in events, so a test can assert the order of display, click
 * and close. The first test loads a GDTNATIVE ad through GEInterstitial and the SDK; the second
 * builds ads directly from specialConfig pairs to reach each branch of the view factory. tearDown
 * clears the test mode and restores the shipped config.
 */
package net.vallara.ads.interstitialad.NativeInterstitial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static net.vallara.ads.AdTestSupport.idle;
import static net.vallara.ads.AdTestSupport.reloadShippedConfig;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartatia.ads.test.ad.interstitial.GEInterstitial;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.AcbAds;
import net.vallara.ads.R;
import net.vallara.ads.adadapter.GdtAdCommon;
import net.vallara.ads.base.*;
import net.vallara.ads.base.ContainerView.*;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.*;
import net.vallara.ads.fake.AcbFakeNativeAd;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.AcbInterstitialLayout;

/** A native ad of an interstitial placement shown full screen, then NativeAdViewFactory's branches. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterstitialTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Shared by every show in a test, so events accumulate across shows unless cleared.
     */
    private final AcbInterstitialAd.IAcbInterstitialAdListener listener = new AcbInterstitialAd.IAcbInterstitialAdListener() {
        public void onAdDisplayed() { events.add("displayed"); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdDisplayFailed(AcbError error) { events.add("failed"); }
    };
    private Activity host;

    @Before
    public void setUp() {
        // A created, started and resumed activity that every show starts the interstitial from.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        AcbAds.getInstance().setTestMode(null);
        reloadShippedConfig();
    }

    /** The activity the last show started, created and shown. */
    private Activity started() {
        idle(400);
        // Robolectric records the started intent instead of launching it, so the activity is built
        // here from that intent. getNextStartedActivity consumes the intent, so each show is read
        // by one call.
        Activity screen = Robolectric.buildActivity(AcbNativeInterstitialActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        idle(400);
        return screen;
    }

    private Activity show(AcbNativeInterstitialAd ad) {
        // Set before show so the displayed callback is recorded.
        ad.setInterstitialAdListener(listener);
        ad.show(host, "chance");
        return started();
    }

    /** A fake native ad of the vendor, with the icon URL and specialConfig entries given. */
    private static AcbNativeInterstitialAd ad(String vendor, final String iconUrl, String... special) {
        Map<String, Object> config = new HashMap<>();
        // Pairs consecutive arguments as specialConfig key and value, where viewType and
        // closeButtonType are read from.
        for (int i = 0; i < special.length; i += 2) {
            config.put(special[i], special[i + 1]);
        }
        Map<String, Object> item = new HashMap<>();
        item.put("name", vendor);
        item.put("specialConfig", config);
        // The anonymous subclass only replaces the icon URL, letting a test choose between an
        // empty URL and a file URL.
        return new AcbNativeInterstitialAd(new AcbFakeNativeAd(AcbVendorConfig.createVendorConfig(item, "P", null)) {
            @Override
            public String getIconUrl() { return iconUrl; }
        });
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Lets the click's posted work run before the caller checks events or views.
        idle(400);
    }

    @Test
    public void gdtNativeAdShownThroughGEInterstitial() throws Exception {
        AdConfig.updateConfig("{\"adAdapter\": {\"gdtnative\": {\"appid\": \"1110\"}}, \"interstitialAds\": {\"NI\": {\"strategyId\": \"1\", "
                + "\"waterfall\": [{\"vendorIds\": [{\"name\": \"GDTNATIVE\", \"id\": [\"10\"], \"specialConfig\": "
                + "{\"viewType\": \"effect_5\", \"customTitle\": \"Hi\"}}]}]}}}");
        // Cleared so initialization sets up the GDT SDK again with this config's appid, even after
        // an earlier test.
        GdtAdCommon.sdkAlreadyInit = false;
        AcbAds.getInstance().initializeFromGartaTia(RuntimeEnvironment.getApplication(), null);
        // The placement is activated before GEInterstitial preloads it.
        AcbInterstitialAdManager.getInstance().activePlacementInProcess("NI");
        GEInterstitial interstitial = new GEInterstitial(host, "NI");
        interstitial.preload(1);
        // Polls up to 20 times, idling 400 each time, until the preload has an ad ready.
        for (int i = 0; i < 20 && interstitial.getAdCount() == 0; i++) {
            idle(400);
        }
        interstitial.showAd(listener, "Start");
        Activity screen = started();
        // The customTitle from the vendor's specialConfig appears in the effect_5 frame.
        assertEquals("Hi", ((TextView) screen.findViewById(R.id.custom_title)).getText().toString());
        assertEquals("GDT native ad", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        click(screen, R.id.primary_view);
        click(screen, R.id.close_btn);
        assertTrue(screen.isFinishing());
        assertEquals("[displayed, clicked, closed]", events.toString());
        // The shown ad was taken from the placement, leaving none.
        assertEquals(0, interstitial.getAdCount());

        // In the test mode "all_fake" the interstitial is the fake native ad, shown the same way.
        AcbAds.getInstance().setTestMode(AcbAds.TEST_MODE_ALL_FAKE);
        // No ad is left, yet the all_fake test mode still shows one.
        interstitial.showAd(listener, "Start");
        assertEquals("Test Ad", ((TextView) started().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void factoryBranches() {
        // An unknown view type is EFFECT_4 (the only frame with a custom subtitle); TYPE_0 hides
        // the close button; a vendor other than Toutiao gets no dislike view.
        Activity screen = show(ad("GDTNATIVE", "", "viewType", "EFFECT_99", "closeButtonType", "TYPE_0"));
        assertEquals("Recommended for you", ((TextView) screen.findViewById(R.id.custom_subtitle)).getText().toString());
        assertEquals(View.INVISIBLE, visibility(screen, R.id.close_btn));
        assertEquals(View.GONE, visibility(screen, R.id.ad_dislike));

        // Toutiao's ad has the dislike view; the land icon is hidden without an icon URL only.
        screen = show(ad("TOUTIAONATIVE", "", "viewType", "EFFECT_LAND"));
        assertEquals(View.VISIBLE, visibility(screen, R.id.ad_dislike));
        assertEquals(View.GONE, visibility(screen, R.id.icon));
        // The same view type with a file URL keeps the icon visible.
        assertEquals(View.VISIBLE, visibility(show(ad("GDTNATIVE", "file:///icon", "viewType", "EFFECT_LAND")), R.id.icon));

        // The caller's frame: the ad goes into its container and its close view closes.
        AcbNativeInterstitialAd ad = ad("GDTNATIVE", "");
        // The first layout is the activity's frame with its container and close view; the second
        // is the content put into that container, with its title view.
        ad.setInterstitialLayout(new AcbInterstitialLayout(R.layout.interstitial_draw_activity, R.id.fl_interstitial_container)
                        .setInterstitialCloseId(R.id.iv_close),
                new AcbContentLayout(R.layout.acb_native_interstitial_effect_4_content).setTitleId(R.id.title));
        // Drops the callbacks of the earlier shows, so only this show's are compared.
        events.clear();
        screen = show(ad);
        ViewGroup frame = screen.findViewById(R.id.fl_interstitial_container);
        // The ad sits in the container as its first child, wrapped in an AcbNativeAdContainerView.
        assertTrue(frame.getChildAt(0) instanceof AcbNativeAdContainerView);
        assertEquals("Test Ad", ((TextView) frame.findViewById(R.id.title)).getText().toString());
        click(screen, R.id.iv_close);
        // No click was made, so the close follows the display directly.
        assertEquals("[displayed, closed]", events.toString());
    }
}
