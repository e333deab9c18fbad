package net.vallara.gartatia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.ads.adserver.attribution.AttributionProvider;

/** The ad-server request values: test bucket and the stored attribution. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest {

    @Test
    public void readsTheStoredAttribution() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("unknown", ConfigUtils.getMedia());
        assertEquals("", ConfigUtils.getChannel());

        Bundle attribution = new Bundle();
        attribution.putString("PREF_KEY_MEDIA_SOURCE", "facebook");
        attribution.putString("PREF_KEY_CHANNEL", "ch1");
        attribution.putString("PREF_KEY_CAMPAIGN_ID", "c7");
        attribution.putString("PREF_KEY_AD_SET_ID", "s9");
        context.getContentResolver().call(AttributionProvider.getUri(context), "METHOD_SAVE_ATTRIBUTION", "", attribution);

        assertEquals("facebook", ConfigUtils.getMedia());
        assertEquals("ch1", ConfigUtils.getChannel());
        assertEquals("c7", ConfigUtils.getCompaignId());
        assertEquals("s9", ConfigUtils.getAdSetId());
        assertEquals("", ConfigUtils.getStore());
    }

    @Test
    public void testPercentageIsDrawnOnce() {
        Context context = RuntimeEnvironment.getApplication();
        int percentage = ConfigUtils.getTestPercentage(context);
        assertTrue(percentage >= 0 && percentage < 100);
        assertEquals(percentage, ConfigUtils.getTestPercentage(context));
    }
}
