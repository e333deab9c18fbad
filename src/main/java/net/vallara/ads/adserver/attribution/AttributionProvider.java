package net.vallara.ads.adserver.attribution;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.vallara.ads.common.preference.AcbPreferenceHelper;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbContentProviderUtils;

public final class AttributionProvider extends ContentProvider {

    private static final String TAG = "AttributionProvider";

    /**
     * Added to the package name to form the authority. The provider must be registered under that
     * authority for the static helpers' calls to reach it.
     */
    private static final String AUTHORITY_NAME = ".acb_ads_attribution";

    private static final String PREF_FILE = "acb_attribution";

    private static final String PREF_KEY_MEDIA_SOURCE = "PREF_KEY_MEDIA_SOURCE";

    private static final String PREF_KEY_CHANNEL = "PREF_KEY_CHANNEL";

    private static final String PREF_KEY_AGENCY = "PREF_KEY_AGENCY";

    private static final String PREF_KEY_CAMPAIGN_ID = "PREF_KEY_CAMPAIGN_ID";

    private static final String PREF_KEY_AD_SET_ID = "PREF_KEY_AD_SET_ID";

    private static final String PREF_KEY_AD_ID = "PREF_KEY_AD_ID";

    private static final String PREF_KEY_ACT_TS = "PREF_KEY_ACT_TS";


    /**
     * These method names are the only ones call() acts on. Any other name gets back an empty
     * Bundle.
     */
    private static final String METHOD_SAVE_ATTRIBUTION = "METHOD_SAVE_ATTRIBUTION";

    private static final String METHOD_GET_ATTRIBUTION = "METHOD_GET_ATTRIBUTION";


    /**
     * Static and assigned in onCreate. The private save and get methods depend on the provider
     * having been created before call() runs.
     */
    private static AcbPreferenceHelper sp;


    public static Uri getUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + AUTHORITY_NAME);
    }


    /**
     * Always sends every field. Whether the record is stored is decided inside the provider by the
     * stored media source, not here.
     */
    static void saveAttribution(final Attribution attribution) {

        Bundle bundle = new Bundle();
        bundle.putLong(PREF_KEY_ACT_TS, attribution.actTs);
        bundle.putString(PREF_KEY_AD_ID, attribution.adId);
        bundle.putString(PREF_KEY_AD_SET_ID, attribution.adsetId);
        bundle.putString(PREF_KEY_AGENCY, attribution.agency);
        bundle.putString(PREF_KEY_CAMPAIGN_ID, attribution.campaignId);
        bundle.putString(PREF_KEY_CHANNEL, attribution.channel);
        bundle.putString(PREF_KEY_MEDIA_SOURCE, attribution.mediaSource);

        Uri uri = getUri(AcbApplicationHelper.getContext());
        AcbContentProviderUtils.call(uri, METHOD_SAVE_ATTRIBUTION, "", bundle);

    }

    /**
     * Missing keys fall back to the Attribution defaults, so before any save the result holds
     * "unknown", empty strings and 0, the same values as NIL.
     */
    public static Attribution fetchAttribution() {
        Uri uri = getUri(AcbApplicationHelper.getContext());
        Bundle bundle = AcbContentProviderUtils.call(uri, METHOD_GET_ATTRIBUTION, "", null);
        Attribution attribution = new Attribution();
        attribution.actTs = bundle.getLong(PREF_KEY_ACT_TS, 0);
        attribution.adId = bundle.getString(PREF_KEY_AD_ID, "");
        attribution.adsetId = bundle.getString(PREF_KEY_AD_SET_ID, "");
        attribution.agency = bundle.getString(PREF_KEY_AGENCY, "");
        attribution.campaignId = bundle.getString(PREF_KEY_CAMPAIGN_ID, "");
        attribution.channel = bundle.getString(PREF_KEY_CHANNEL, "");
        attribution.mediaSource = bundle.getString(PREF_KEY_MEDIA_SOURCE, Attribution.UNKNOWN_MEDIA_SRC);
        return attribution;
    }

    @Override
    public boolean onCreate() {
        sp = AcbPreferenceHelper.create(getContext(), PREF_FILE);
        return false;
    }

    @SuppressWarnings("all")
    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        Bundle result = new Bundle();
        // The save branch also returns the empty Bundle created above. Only the get branch puts
        // values into the result.
        switch (method) {
            case METHOD_SAVE_ATTRIBUTION:
                saveAttribution(extras);
                break;
            case METHOD_GET_ATTRIBUTION:
                result = getAttribution();
                break;
        }
        return result;
    }


    private Bundle getAttribution() {
        Bundle bundle = new Bundle();

        bundle.putLong(PREF_KEY_ACT_TS, sp.getLong(PREF_KEY_ACT_TS, 0));
        bundle.putString(PREF_KEY_AD_ID, sp.getString(PREF_KEY_AD_ID, ""));
        bundle.putString(PREF_KEY_AD_SET_ID, sp.getString(PREF_KEY_AD_SET_ID, ""));
        bundle.putString(PREF_KEY_AGENCY, sp.getString(PREF_KEY_AGENCY, ""));
        bundle.putString(PREF_KEY_CAMPAIGN_ID, sp.getString(PREF_KEY_CAMPAIGN_ID, ""));
        bundle.putString(PREF_KEY_CHANNEL, sp.getString(PREF_KEY_CHANNEL, ""));
        bundle.putString(PREF_KEY_MEDIA_SOURCE, sp.getString(PREF_KEY_MEDIA_SOURCE, Attribution.UNKNOWN_MEDIA_SRC));

        return bundle;
    }

    /**
     * Synchronized so two saves cannot both read "unknown" and interleave their writes. For
     * example, if the first save stores media source "a", a second save bringing "b" reads "a" and
     * skips. If the incoming Bundle has no media source, "unknown" is written back, and a later
     * save can still overwrite the whole record.
     */
    private synchronized void saveAttribution(final Bundle attribution) {
        String curMediaSource = sp.getString(PREF_KEY_MEDIA_SOURCE, Attribution.UNKNOWN_MEDIA_SRC);
        if (Attribution.UNKNOWN_MEDIA_SRC.equals(curMediaSource)) {
            long actTs = attribution.getLong(PREF_KEY_ACT_TS, 0);
            sp.putLong(PREF_KEY_ACT_TS, actTs);

            String adId = attribution.getString(PREF_KEY_AD_ID, "");
            sp.putString(PREF_KEY_AD_ID, adId);

            String adSetId = attribution.getString(PREF_KEY_AD_SET_ID, "");
            sp.putString(PREF_KEY_AD_SET_ID, adSetId);

            String agency = attribution.getString(PREF_KEY_AGENCY, "");
            sp.putString(PREF_KEY_AGENCY, agency);

            String campaignId = attribution.getString(PREF_KEY_CAMPAIGN_ID, "");
            sp.putString(PREF_KEY_CAMPAIGN_ID, campaignId);

            String channel = attribution.getString(PREF_KEY_CHANNEL, "");
            sp.putString(PREF_KEY_CHANNEL, channel);

            String mediaSource = attribution.getString(PREF_KEY_MEDIA_SOURCE, Attribution.UNKNOWN_MEDIA_SRC);
            sp.putString(PREF_KEY_MEDIA_SOURCE, mediaSource);
        }

        // Runs whether or not the record changed, so observers of this URI are notified after
        // every save call.
        Context context = getContext();
        //noinspection ConstantConditions
        context.getContentResolver().notifyChange(getUri(context), null);
    }


    /**
     * These stubs mean the record can be read and written only through call().
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }
}
