/*
 * Turns the SDK's internal ad lifecycle events into short Firebase Analytics events and hands them
 * to the app's listener on AcbAds. The two-argument logFirebaseEvent picks an event name and key
 * per type and builds a value by joining selected map entries with "$&", then calls the
 * three-argument overload. That overload checks Firebase naming limits, applies the configured
 * analytics level and posts accepted events to the main thread; an event that breaks a limit is
 * replaced by one AcbAds_ErrorEvent. The compiled regex patterns are cached in static fields on
 * first use.
 */
package net.vallara.ads.base.LogEvent;

import static net.vallara.ads.base.LogEvent.AcbAdEventConstant.*;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.vallara.AcbAds;
import net.vallara.ads.base.config.AdConfig;
import net.vallara.ads.common.utils.AcbEncrypt;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AcbFirebaseLogEventManager {
    /**
     * Separates fields inside an event value; the key-list getValue writes the literal "$&"
     * instead of this constant, so both must change together.
     */
    public static final String SPLIT = "$&";
    public static final String SPLIT_2ND = "@#";
    private static final String SPLIT_3ND = "_";
    private static final String TAG = "flurryModify_firebase";
    /**
     * Compiled lazily on the first firebaseRestrictionDetection call and reused afterwards.
     */
    private static Pattern pattern;
    private static Pattern patternForInitialsVerification;
    /**
     * isAllowedEventName rejects these by exact, case-sensitive match, so a name like
     * "Screen_View" still passes.
     */
    private static final String[] list4GoogleMark = {
            "ad_activeview",
            "ad_click",
            "ad_exposure",
            "ad_impression",
            "ad_query",
            "adunit_exposure",
            "app_clear_data",
            "app_uninstall",
            "app_update",
            "error",
            "first_open",
            "first_visit",
            "in_app_purchase",
            "notification_dismiss",
            "notification_foreground",
            "notification_open",
            "notification_receive",
            "os_update",
            "screen_view",
            "session_start",
            "user_engagement"

    };


    /**
     * eventType must not be null, since a switch on a null String throws NullPointerException;
     * types with no case return without logging. Each value is built before the overload runs, so
     * an unknown vendor posts an AcbAds_FirebaseTest event ahead of the main one.
     */
    public static void logFirebaseEvent(String eventType, @NonNull Map<String, String> customParams) {
        switch (eventType) {
            case ACB_AD_EVENT_AD_LOAD:
                logFirebaseEvent("AcbAds_AppLoadAd", "load", getValue(customParams));
                return;
            case ACB_AD_EVENT_AD_LOAD_CANCEL:
                logFirebaseEvent("AcbAds_AppLoadAd", "cancel", getValue(customParams));
                return;
            case ACB_AD_EVENT_AD_LOAD_SUCCESS:
                logFirebaseEvent("AcbAds_AppLoadAdFinished", "load_success", getValue(customParams));
                return;
            case ACB_AD_EVENT_AD_LOAD_FAILED:
                logFirebaseEvent("AcbAds_AppLoadAdFinished", "failed", getValue(customParams));
                return;
            case ACB_AD_EVENT_AD_PRELOAD:
                logFirebaseEvent("AcbAds_AppLoadAd", "preload", getValue(customParams));
                return;
            case ACB_AD_EVENT_AD_FETCH:
                logFirebaseEvent("AcbAds_AppLoadAd", "fetch", getValue(customParams));
                return;
            case ACB_AD_EVENT_AD_FETCH_SUCCESS:
                logFirebaseEvent("AcbAds_AppLoadAd", "fetch_success", getValue(customParams));
                return;
            case ACB_AD_EVENT_AD_FETCH_FAILED:
                logFirebaseEvent("AcbAds_AppLoadAd", "fetch_failed", getValue(customParams));
                return;
            // Two events under one name: the general value with key show, then the ad chance,
            // vendor code and id tail with key ad_chance.
            case ACB_AD_EVENT_AD_SHOW_SUCCESS:
                logFirebaseEvent("AcbAds_Info_Impression", "show", getValue(customParams));
                logFirebaseEvent("AcbAds_Info_Impression", "ad_chance", getShowAdChanceValue(customParams));
                return;
            case ACB_AD_EVENT_AD_SHOW_FAILED:
                logFirebaseEvent("AcbAds_AppShowAd", "show_failed", getValue(customParams));
                return;
            case ACB_AD_EVENT_AD_SHOW_IMPRESSION:
                logFirebaseEvent("AcbAds_Info_Impression", "thirdparty", getValue(customParams));
                return;
            case ACB_AD_EVENT_AD_CLICK:
                logFirebaseEvent("AcbAds_AppShowAd", "click", getValue(customParams));
                return;
            case ACB_AD_EVENT_AD_CLOSE:
                logFirebaseEvent("AcbAds_AppShowAd", "close", getValue(customParams));
                return;
            case ACB_AD_EVENT_AD_REWARD:
                logFirebaseEvent("AcbAds_AppShowAd", "reward", getValue(customParams));
                return;
            case ACB_AD_EVENT_STRATEGY_START:
                // Only placement name and strategy type are sent, and this value is not truncated,
                // so more than 100 characters fails the restriction check.
                logFirebaseEvent("AcbAds_StrategyRequest", "strategy_start", getValue(customParams, Arrays.asList(ACB_AD_EVENT_ATTR_KEY_PLACEMENT_NAME, ACB_AD_EVENT_ATTR_KEY_STRATEGY_TYPE)));
                return;
            case ACB_AD_EVENT_STRATEGY_SUCCESS:
                logFirebaseEvent("AcbAds_StrategyRequest", "strategy_success", getValue(customParams));
                return;
            case ACB_AD_EVENT_STRATEGY_FAILED:
                logFirebaseEvent("AcbAds_StrategyRequest", "strategy_failed", getValue(customParams));
                return;
            case ACB_AD_EVENT_STRATEGY_CANCEL:
                logFirebaseEvent("AcbAds_StrategyRequest", "strategy_cancel", getValue(customParams));
                return;
            case ACB_AD_EVENT_STRATEGY_LOADED_AD:
                logFirebaseEvent("AcbAds_StrategyRequest", "strategy_ad_loaded", getValue(customParams));
                return;
            case ACB_AD_EVENT_AD_DISCARD:
                logFirebaseEvent("AcbAds_StrategyRequest", "discard_ad", getValue(customParams));
                return;
            case ACB_AD_EVENT_ADAPTER_REQUEST:
                logFirebaseEvent("AcbAds_AdapterRequest", "request", getValue(customParams));
                return;
            case ACB_AD_EVENT_ADAPTER_FAILED:
                logFirebaseEvent("AcbAds_AdapterRequest", "failed", getValue(customParams));
                return;
            case ACB_AD_EVENT_ADAPTER_CANCEL:
                logFirebaseEvent("AcbAds_AdapterRequest", "cancel", getValue(customParams));
                return;
            case ACB_AD_EVENT_ADAPTER_SUCCESS:
                logFirebaseEvent("AcbAds_AdapterRequest", "request_success", getValue(customParams));
                return;
            case ACB_AD_EVENT_ADAPTER_BID:
                logFirebaseEvent("AcbAds_AdapterRequest", "bid", getValue(customParams));
                return;
            case ACB_AD_EVENT_ADAPTER_BID_SUCCESS:
                logFirebaseEvent("AcbAds_AdapterRequest", "bid_success", getValue(customParams));
                return;
            case ACB_AD_EVENT_ADAPTER_BID_FAILED:
                logFirebaseEvent("AcbAds_AdapterRequest", "bid_failed", getValue(customParams));
                return;
            default:
                return;
        }
    }

    /**
     * Appends each listed key's value in order, writing "$&" first only when the builder already
     * holds text and the key is present. Placement "Main" and strategy type "waterfall" give
     * "Main$&waterfall"; with no placement entry the result is just "waterfall". An empty first
     * value leaves no leading separator.
     */
    private static String getValue(Map<String, String> customParams, List<String> keyList) {
        String part;
        StringBuilder builder = new StringBuilder();

        for (String key : keyList) {
            part = "";
            if (builder.length() != 0) {
                part = customParams.containsKey(key) ? "$&" : "";
                builder.append(part);

            }
            part = "";
            if (customParams.containsKey(key)) {
                part = customParams.get(key);
            }

            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Writes placement, vendor code, id tail, reason, description, elapsed time, ui tag and
     * current round, each after "$&" except the placement, skipping empty fields. A missing
     * placement therefore makes the value start with "$&"; for example "Main$&<vendor code>$&<10
     * id characters>$&timeout".
     */
    private static String getValue(Map<String, String> customParams) {
        StringBuilder eventSb = new StringBuilder();

        String placementName = customParams.get("placement_name");
        String vendor = customParams.get("vendor");
        // Hashed even when every id is empty; the hash needs at least 10 characters for the
        // substring below.
        String id = AcbEncrypt.md5(getIdValue(customParams));
        String reason = customParams.get("reason");
        String description = customParams.get("reason_description");
        String elapsedTime = customParams.get("elapsed_time");
        String uiTag = customParams.get("ui_tag");
        String currentRound = customParams.get("current_round");


        if (!TextUtils.isEmpty(placementName)) {

            // A 45-character name keeps characters 0 to 29; exactly 30 characters gives the same
            // string either way.
            if (placementName.length() >= 30) {
                eventSb.append(placementName.substring(0, 30));

            } else {
                eventSb.append(placementName);
            }
        }

        // Vendors are lowercased with the English locale so case variants share one code; with no
        // vendor map the vendor field is left out.
        Map<String, String> vendorTypeMap = AdConfig.getVendorTypeMap();
        if (!TextUtils.isEmpty(vendor) && vendorTypeMap != null) {
            if (vendorTypeMap.containsKey(vendor.toLowerCase(Locale.ENGLISH))) {
                eventSb.append(SPLIT + vendorTypeMap.get(vendor.toLowerCase(Locale.ENGLISH)));
            } else {
                // An unmapped vendor is reported as its own event, then written under the map's
                // "other" entry.
                logFirebaseEvent("AcbAds_FirebaseTest", "vendorType", vendor.toLowerCase(Locale.ENGLISH));
                eventSb.append(SPLIT + vendorTypeMap.get("other"));
            }
        }

        if (!TextUtils.isEmpty(id)) {
            int idCount = id.length();
            eventSb.append(SPLIT + id.substring(idCount - 10, idCount));

        }

        if (!TextUtils.isEmpty(reason)) {
            eventSb.append(SPLIT + reason);
        }

        if (!TextUtils.isEmpty(description)) {
            eventSb.append(SPLIT + description);
        }

        if (!TextUtils.isEmpty(elapsedTime)) {
            eventSb.append(SPLIT + elapsedTime);
        }

        if (!TextUtils.isEmpty(uiTag)) {
            // Compared with the full placement name, not the 30-character prefix; a matching tag,
            // ignoring case, is written as 0 instead of repeating the name.
            if (uiTag.equalsIgnoreCase(placementName)) {
                eventSb.append(SPLIT + 0);
            } else {
                eventSb.append(SPLIT + uiTag);
            }
        }

        if (!TextUtils.isEmpty(currentRound)) {
            eventSb.append(SPLIT + currentRound);
        }

        String value = eventSb.toString();

        // Cutting here keeps the value within the 100-character limit of
        // firebaseRestrictionDetection, though the cut can split a field.
        if (value.length() > 100) {
            value = value.substring(0, 100);
        }

        return value;


    }

    /**
     * Starts with the ad_chance entry without an emptiness check, then "$&" and the vendor code,
     * then "$&" and the last 10 hash characters, cut to 100 characters.
     */
    private static String getShowAdChanceValue(Map<String, String> customParams) {
        StringBuilder eventSb = new StringBuilder();

        String adChance = customParams.get("ad_chance");
        String vendor = customParams.get("vendor");
        String id = AcbEncrypt.md5(getIdValue(customParams));

        Map<String, String> vendorTypeMap = AdConfig.getVendorTypeMap();

        eventSb.append(adChance);

        if (!TextUtils.isEmpty(vendor) && vendorTypeMap != null) {
            if (vendorTypeMap.containsKey(vendor.toLowerCase(Locale.ENGLISH))) {
                eventSb.append(SPLIT);
                eventSb.append(vendorTypeMap.get(vendor.toLowerCase(Locale.ENGLISH)));
            } else {
                logFirebaseEvent("AcbAds_FirebaseTest", "vendorType", vendor.toLowerCase(Locale.ENGLISH));
                eventSb.append(SPLIT);
                eventSb.append(vendorTypeMap.get("other"));
            }
        }

        if (!TextUtils.isEmpty(id)) {
            int idCount = id.length();
            eventSb.append(SPLIT);
            eventSb.append(id.substring(idCount - 10, idCount));
        }

        String value = eventSb.toString();

        if (value.length() > 100) {
            value = value.substring(0, 100);
        }

        return value;
    }

    /**
     * Puts "_" only in front of a non-empty id1 or id2: id1 "b" alone gives "_b", and no ids give
     * an empty string.
     */
    private static String getIdValue(Map<String, String> customParams) {
        String idOne = TextUtils.isEmpty(customParams.get(ACB_AD_EVENT_ATTR_KEY_ID_0)) ? "" : customParams.get(ACB_AD_EVENT_ATTR_KEY_ID_0);
        String idTwo = TextUtils.isEmpty(customParams.get(ACB_AD_EVENT_ATTR_KEY_ID_1)) ? "" : SPLIT_3ND;
        idTwo = TextUtils.isEmpty(customParams.get(ACB_AD_EVENT_ATTR_KEY_ID_1)) ? idTwo : idTwo + customParams.get(ACB_AD_EVENT_ATTR_KEY_ID_1);

        String idThree = TextUtils.isEmpty(customParams.get(ACB_AD_EVENT_ATTR_KEY_ID_2)) ? "" : SPLIT_3ND;
        idThree = TextUtils.isEmpty(customParams.get(ACB_AD_EVENT_ATTR_KEY_ID_2)) ? idThree : idThree + customParams.get(ACB_AD_EVENT_ATTR_KEY_ID_2);

        StringBuilder idValueBuilder = new StringBuilder();

        idValueBuilder.append(idOne);
        idValueBuilder.append(idTwo);
        idValueBuilder.append(idThree);

        return idValueBuilder.toString();

    }

    /**
     * Does nothing while AcbAds.logEventListener is null, so earlier events are dropped, not
     * queued. Level none only writes the debug log and debug sends every accepted event. In debug
     * builds a broken naming rule throws AssertionError out of this method.
     */
    @SuppressLint("MissingPermission")
    public static void logFirebaseEvent(String eventName, String keyName, String value) {

        Bundle bundle = new Bundle();
        bundle.putString(keyName, value);

        if (AcbAds.logEventListener != null) {
            if (firebaseRestrictionDetection(eventName, keyName, value)) {

                // Read again on every call rather than cached here.
                String firebaseAnalyticsLevel = AdConfig.optString("info", "app", "firebaseAnalyticsLevel");

                switch (firebaseAnalyticsLevel) {
                    case "none":
                        AcbLog.d(TAG, "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                        break;
                    case "debug":
                        AcbLog.d(TAG, "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                        notifyFirebaseListener(eventName, bundle);
                        break;
                    default:
                        // any other level only reports info events
                        if (eventName.startsWith("AcbAds_Info_")) {
                            AcbLog.d(TAG, "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                            notifyFirebaseListener(eventName, bundle);

                        }
                        break;
                }

            } else {
                // The replacement joins name, key and value with no separator, cuts them to 100
                // characters, skips the restriction check and is sent whatever the analytics
                // level.
                String errorValue = eventName + keyName + value;
                if (errorValue.length() > 100) {
                    errorValue = errorValue.substring(0, 100);
                }
                Bundle errorEvent = new Bundle();
                errorEvent.putString("error_event", errorValue);
                notifyFirebaseListener("AcbAds_ErrorEvent", errorEvent);
                AcbLog.d(TAG, "this data is exceed firebase limit");
            }
        }
    }

    /**
     * Runs the listener on the main thread through the shared main handler, so callers on any
     * thread never invoke it directly.
     */
    private static void notifyFirebaseListener(String eventName, Bundle bundle) {

        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Checked again because the listener can be cleared between posting and running.
                if (AcbAds.logEventListener != null) {
                    AcbAds.logEventListener.logFirebaseEvent(eventName, bundle);
                }
            }
        });
    }

    /**
     * Returns true when names are at most 40 characters of letters, digits or underscore, the key
     * starts with a letter, the value has at most 100 characters, and the event name has no
     * reserved prefix and is not in list4GoogleMark; the first failed rule decides.
     */
    private static boolean firebaseRestrictionDetection(String eventName, String keyName, String value) {

        // 如果为debug模式，命中则抛AssertionError
        boolean isDebugging = AcbLog.isDebugging();

        // AssertionError is an Error, not an Exception, so the catch below does not stop it.
        try {

            if (pattern == null) {
                pattern = Pattern.compile("[^0-9a-zA-Z_]");
            }

            if (patternForInitialsVerification == null) {
                patternForInitialsVerification = Pattern.compile("^[^a-zA-Z]");
            }


            Matcher eventNameMatcher = pattern.matcher(eventName);
            Matcher keyNameMatcher = pattern.matcher(keyName);
            // The initial matcher is anchored to the first character, so keys such as "2round" or
            // "_key" fail.
            Matcher keyInitialMatcher = patternForInitialsVerification.matcher(keyName);

            // event名和key名不能超过40个字符，是英文且要用下划线分开。value大小不能超过100字符
            if (isDebugging) {
                if (eventName.length() > 40) {
                    throw new AssertionError("firebase event name is > 40 character");
                }

                if (keyName.length() > 40) {
                    throw new AssertionError("firebase key name is > 40 character");
                }

                if (value.length() > 100) {
                    throw new AssertionError("firebase value is > 100 character");
                }

                if (eventName.startsWith("FixBaseX") || eventName.startsWith("GoGeLyz") || eventName.startsWith("GAI")) {
                    throw new AssertionError("firebase event name is begin with FixBaseX or GoGeLyz or GAI");
                }

                if (!isAllowedEventName(eventName)) {
                    throw new AssertionError("firebase event name is user google event " + eventName);
                }

                if (keyInitialMatcher.find()) {
                    throw new AssertionError("firebase key name is not english letter");
                }

                // find() flags a disallowed character anywhere, so "ad-load" or "ad load" fails
                // while "ad_load" passes.
                if (eventNameMatcher.find() || keyNameMatcher.find()) {
                    throw new AssertionError("firebase event or key name is 0-9 or a-z or A-Z or _");
                }

            } else {
                // Same rules and order as above, but a violation returns false instead of
                // throwing.
                if (eventName.length() > 40) {
                    return false;
                }

                if (keyName.length() > 40) {
                    return false;
                }

                if (value.length() > 100) {
                    return false;
                }

                if (eventName.startsWith("FixBaseX") || eventName.startsWith("GoGeLyz") || eventName.startsWith("GAI")) {
                    return false;
                }

                if (!isAllowedEventName(eventName)) {
                    return false;
                }

                if (keyInitialMatcher.find()) {
                    return false;
                }

                if (eventNameMatcher.find() || keyNameMatcher.find()) {
                    return false;
                }
            }
        } catch (Exception t) {
            // Any Exception here, such as a NullPointerException from a null value, is logged and
            // the event is treated as allowed.
            AcbLog.w("PatternSyntaxException : " + t);
        }

        return true;
    }

    /**
     * Returns false only for an exact match against an entry of list4GoogleMark.
     */
    private static boolean isAllowedEventName(String event) {

        for (int i = 0; i < list4GoogleMark.length; i++) {
            if (event.equals(list4GoogleMark[i])) {
                return false;
            }
        }

        return true;
    }
}
