/*
 * Builds event names and attribute maps and hands them to
 * AcbFirebaseLogEventManager.logFirebaseEvent. Ad-chance events carry a single value, joined from
 * the placement and either the type or the duration, and capped at 100 characters. Start and end
 * calls for a placement are paired through a shared map of start times, so logAdChanceEnd measures
 * from the latest logAdChanceStart for the same placement.
 */
package net.vallara.ads.base.LogEvent;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbLog;

/**
 * Builds and sends the SDK's ad events through AcbFirebaseLogEventManager.
 */
public class AcbAdsAnalyticsUtils {
    private static final String TAG = "AcbAdsAnalyticsUtils";
    private static final String AD_CHANCE_EVENT = "AcbAds_AppAdChance";
    /**
     * Maps each placement to its start time in ms and is guarded by its own lock, since HashMap is
     * not thread-safe. A second start for the same placement overwrites the first.
     */
    private static final Map<String, Long> adChanceStartTimes = new HashMap<>();

    /**
     * Sends one event of eventType (an AcbAdEventConstant.EventType value). count is the number of
     * ads the event is about; it is logged, the event itself is sent once.
     */
    public static void logEvent(String eventType, Map<String, String> attributes, int count) {
        if (eventType == null) {
            return;
        }
        // A null map is replaced by an empty one, so neither the log line nor the event ever gets
        // null attributes.
        Map<String, String> params = attributes == null ? new HashMap<String, String>() : attributes;
        AcbLog.d(TAG, "logEvent " + eventType + " x" + count + " " + params);
        AcbFirebaseLogEventManager.logFirebaseEvent(eventType, params);
    }

    /**
     * Buckets an elapsed time for the elapsed_time attribute, e.g. 1500 ms gives "1-2s".
     */
    public static String getLoadTimeString(long elapsedMillis) {
        if (elapsedMillis < 0) {
            return "invalid_time";
        }
        // Exclusive upper bounds, matched to the names by index: exactly 1000 ms falls in "1-2s",
        // and anything from 30000 ms upward gets "30s+".
        long[] limits = {1000, 2000, 3000, 5000, 10000, 20000, 30000};
        String[] names = {"0-1s", "1-2s", "2-3s", "3-5s", "5-10s", "10-20s", "20-30s"};
        for (int i = 0; i < limits.length; i++) {
            if (elapsedMillis < limits[i]) {
                return names[i];
            }
        }
        return "30s+";
    }

    /**
     * Placement, vendor, the first three vendor placement ids and, after a won bid, the bid price.
     * The map is mutable so callers can add a reason.
     */
    public static Map<String, String> buildVendorEventInfo(AcbVendorConfig vendorConfig) {
        Map<String, String> map = new HashMap<>();
        if (vendorConfig == null) {
            return map;
        }
        map.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_PLACEMENT_NAME, vendorConfig.getPlacementName());
        map.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_VENDOR, vendorConfig.getAdType());
        String[] ids = vendorConfig.getPlamentId();
        String[] keys = {AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_ID_0, AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_ID_1,
                AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_ID_2};
        // Stops at the shorter of ids and keys, so a fourth id is dropped, and with fewer ids the
        // remaining keys are left out.
        for (int i = 0; ids != null && i < ids.length && i < keys.length; i++) {
            map.put(keys[i], ids[i]);
        }
        // A price of 0 or less adds no bid-price attribute.
        if (vendorConfig.getRealtimeBiddingPrice() > 0) {
            map.put(AcbAdEventConstant.ACB_AD_EVENT_ATTR_KEY_BID_PRICE, String.valueOf(vendorConfig.getRealtimeBiddingPrice()));
        }
        return map;
    }

    /**
     * A chance to show an ad of the placement arose.
     */
    public static void logAdChance(String placement, String plcType) {
        AcbFirebaseLogEventManager.logFirebaseEvent(AD_CHANCE_EVENT, AcbAdEventConstant.ACB_AD_EVENT_AD_CHANCE, join(placement, plcType));
    }

    /**
     * Starts an ad chance; logAdChanceEnd logs how long it lasted. Also counts as an ad chance.
     */
    public static void logAdChanceStart(String placement, String plcType) {
        synchronized (adChanceStartTimes) {
            adChanceStartTimes.put(placement, System.currentTimeMillis());
        }
        logAdChance(placement, plcType);
    }

    public static void logAdChanceEnd(String placement) {
        Long start;
        synchronized (adChanceStartTimes) {
            // Uses remove, not get, so each start produces at most one duration event.
            start = adChanceStartTimes.remove(placement);
        }
        // An end with no matching start, or a second end for the same start, logs nothing.
        if (start == null) {
            return;
        }
        AcbFirebaseLogEventManager.logFirebaseEvent(AD_CHANCE_EVENT, AcbAdEventConstant.ACB_AD_EVENT_ATTR_AD_CHANCE_DURATION,
                join(placement, getLoadTimeString(System.currentTimeMillis() - start)));
    }

    private static String join(String first, String second) {
        // Starts with the placement and appends SPLIT plus the second part only when that part is
        // non-empty; a null placement counts as empty.
        String value = (first == null ? "" : first) + (TextUtils.isEmpty(second) ? "" : AcbFirebaseLogEventManager.SPLIT + second);
        // Cut to 100 characters, so a long placement name can push the second part out entirely.
        return value.length() > 100 ? value.substring(0, 100) : value;
    }
}
