/*
 * Holds one set of ad attribution values, with Gson names for JSON mapping. The fields are
 * package-private, so code in this package such as AttributionProvider fills them, while outside
 * callers only read them through the getters. Defaults are "unknown" for the media source, empty
 * strings for the other text fields and 0 for actTs, and NIL is a shared instance that keeps those
 * defaults. equals compares all seven fields, and hashCode hashes their concatenation, so equal
 * objects always get equal hashes.
 */
package net.vallara.ads.adserver.attribution;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class Attribution {

    public static final Attribution NIL = new Attribution();

    /**
     * Marks a record with no source yet. AttributionProvider overwrites its stored record only
     * while the stored media source equals this value.
     */
    public static final String UNKNOWN_MEDIA_SRC = "unknown";


    @SerializedName("media_source")
    String mediaSource = UNKNOWN_MEDIA_SRC;

    @SerializedName("channel")
    String channel = "";

    @SerializedName("agency")
    String agency = "";

    @SerializedName("campaign_id")
    String campaignId = "";

    @SerializedName("adset_id")
    String adsetId = "";

    @SerializedName("ad_id")
    String adId = "";

    @SerializedName("act_ts")
    long actTs = 0;


    /**
     * Package-private, so outside code gets instances only from NIL or from this package, such as
     * AttributionProvider.fetchAttribution.
     */
    Attribution() {
        // do-nothing
    }


    public String getMediaSource() {
        return mediaSource;
    }

    public String getChannel() {
        return channel;
    }

    public String getAgency() {
        return agency;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getAdsetId() {
        return adsetId;
    }

    public String getAdId() {
        return adId;
    }

    public long getActTs() {
        return actTs;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof Attribution) {
            Attribution o = (Attribution) obj;
            // Calls equals on the fields directly, so it relies on them being non-null, as their
            // initializers make them.
            return mediaSource.equals(o.mediaSource)
                    && channel.equals(o.channel)
                    && agency.equals(o.agency)
                    && campaignId.equals(o.campaignId)
                    && adsetId.equals(o.adsetId)
                    && adId.equals(o.adId)
                    && actTs == o.actTs;
        } else {
            return false;
        }
    }

    /**
     * Concatenation keeps this consistent with equals. For example, mediaSource "unknown" with
     * empty strings and actTs 0 hashes the string "unknown0". Different records can concatenate to
     * the same string and collide, which is allowed for a hash.
     */
    @Override
    public int hashCode() {
        //noinspection ConstantConditions
        return (mediaSource +
                channel +
                agency +
                campaignId +
                adsetId +
                adId +
                actTs)
                .hashCode();
    }

    @Override
    @SuppressLint("DefaultLocale")
    @NonNull
    public String toString() {
        return String.format("Attribution: {mediaSource: %s, channel: %s, agency: %s, campaignId: %s, adsetId: %s, adId: %s, actTs: %d}",
                mediaSource, channel, agency, campaignId, adsetId, adId, actTs);
    }

}
