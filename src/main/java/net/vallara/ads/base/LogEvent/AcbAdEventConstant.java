/*
 * Defines the strings shared by the ad logging code: attribute keys that callers put into an
 * event's parameter map, and event type names that AcbFirebaseLogEventManager.logFirebaseEvent
 * switches on to choose a Firebase event name and key. Two source-retained @StringDef annotations
 * group allowed values, so Android lint can flag a plain string passed where one of these
 * constants is expected; neither annotation exists at runtime.
 */
package net.vallara.ads.base.LogEvent;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AcbAdEventConstant {

    /**
     * reason, the specific key of event for reason description
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_REASON_DESCRIPTION = "reason_description";

    /**
     * reason, the specific key of event for the failed reason
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_REASON = "reason";

    /**
     * the specific key of event for placement name
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_PLACEMENT_NAME = "placement_name";
    /**
     * the specific key of event for ui tag
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_UI_TAG = "ui_tag";
    /**
     * the specific key of event for placement type
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_PLC_TYPE = "ad_type";

    /**
     * the specific key of event for vendor
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_VENDOR = "vendor";

    /**
     * the specific key of event for ad bidding price
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_BID_PRICE = "bid_price";

    /**
     * Both listed constants hold the same string "ad_chance", so either one satisfies this lint
     * check.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ACB_AD_EVENT_AD_CHANCE, ACB_AD_EVENT_ATTR_AD_CHANCE})
    public @interface EventInfoKey {
    }

    /**
     * The manager's getIdValue joins the non-empty ids in the order id0, id1, id2 with "_" before
     * hashing; for example id0 "a", an empty id1 and id2 "c" give "a_c".
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_ID_0 = "id0";
    public static final String ACB_AD_EVENT_ATTR_KEY_ID_1 = "id1";
    public static final String ACB_AD_EVENT_ATTR_KEY_ID_2 = "id2";

    /**
     * Same string as ACB_AD_EVENT_AD_CHANCE; the manager reads this map entry as the first field
     * of the show-success ad_chance value.
     */
    public static final String ACB_AD_EVENT_ATTR_AD_CHANCE = "ad_chance";
    public static final String ACB_AD_EVENT_AD_CHANCE = "ad_chance";
    public static final String ACB_AD_EVENT_ATTR_AD_CHANCE_DURATION = "ad_chance_duration";
    public static final String ACB_AD_EVENT_ATTR_KEY_ELAPSED_TIME = "elapsed_time";
    /**
     * the specific key of event for strategy type
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_STRATEGY_TYPE = "strategy_type";
    /**
     * the specific key of current round
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_STRATEGY_CURRENT_ROUND = "current_round";


    /**
     * strategy request started
     */
    public static final String ACB_AD_EVENT_STRATEGY_START = "strategy_start";
    /**
     * strategy request succeeded
     */
    public static final String ACB_AD_EVENT_STRATEGY_SUCCESS = "strategy_success";
    /**
     * Like the other strategy types, these are sent under the AcbAds_StrategyRequest Firebase
     * event with the type name as key.
     */
    public static final String ACB_AD_EVENT_STRATEGY_FAILED = "strategy_failed";
    public static final String ACB_AD_EVENT_STRATEGY_CANCEL = "strategy_cancel";
    /**
     * strategy loaded an ad
     */
    public static final String ACB_AD_EVENT_STRATEGY_LOADED_AD = "strategy_ad_loaded";
    /**
     * Every adapter type, the three bid types included, is sent under AcbAds_AdapterRequest with
     * its own key such as request, failed or bid_success.
     */
    public static final String ACB_AD_EVENT_ADAPTER_REQUEST = "adapter_request";
    public static final String ACB_AD_EVENT_ADAPTER_SUCCESS = "adapter_success";
    public static final String ACB_AD_EVENT_ADAPTER_FAILED = "adapter_failed";
    public static final String ACB_AD_EVENT_ADAPTER_CANCEL = "adapter_cancel";
    public static final String ACB_AD_EVENT_ADAPTER_BID = "bid";
    public static final String ACB_AD_EVENT_ADAPTER_BID_SUCCESS = "bid_success";
    public static final String ACB_AD_EVENT_ADAPTER_BID_FAILED = "bid_failed";

    /**
     * Load, preload and fetch types all go to AcbAds_AppLoadAd, except load success and load
     * failure, which go to AcbAds_AppLoadAdFinished.
     */
    public static final String ACB_AD_EVENT_AD_LOAD = "ad_load";
    public static final String ACB_AD_EVENT_AD_LOAD_SUCCESS = "ad_load_success";
    public static final String ACB_AD_EVENT_AD_LOAD_FAILED = "ad_load_failed";
    public static final String ACB_AD_EVENT_AD_LOAD_CANCEL = "ad_load_cancel";
    public static final String ACB_AD_EVENT_AD_PRELOAD = "ad_preload";
    public static final String ACB_AD_EVENT_AD_FETCH = "ad_fetch";
    public static final String ACB_AD_EVENT_AD_FETCH_SUCCESS = "ad_fetch_success";
    public static final String ACB_AD_EVENT_AD_FETCH_FAILED = "ad_fetch_failed";
    public static final String ACB_AD_EVENT_AD_DISCARD = "ad_discard";
    /**
     * The manager logs show success twice, as keys show and ad_chance of AcbAds_Info_Impression;
     * at the default analytics level only names starting with AcbAds_Info_ are sent.
     */
    public static final String ACB_AD_EVENT_AD_SHOW_SUCCESS = "ad_show_success";
    public static final String ACB_AD_EVENT_AD_SHOW_FAILED = "ad_show_failed";
    /**
     * The manager's switch has no case for this type, so it produces no Firebase event there.
     */
    public static final String ACB_AD_EVENT_AD_SHOW_SUCCESS_CALLBACK = "ad_show_success_callback";
    public static final String ACB_AD_EVENT_AD_SHOW_IMPRESSION = "ad_show_impression";
    public static final String ACB_AD_EVENT_AD_REWARD = "ad_reward";
    public static final String ACB_AD_EVENT_AD_CLOSE = "ad_close";
    /**
     * "ad_click" equals a reserved Firebase event name, but the manager sends it as key click of
     * AcbAds_AppShowAd, so the reserved-name check never sees it as an event name.
     */
    public static final String ACB_AD_EVENT_AD_CLICK = "ad_click";

    /**
     * Neither channel_report nor ad_return has a case in the manager's switch, so both are ignored
     * by it.
     */
    public static final String ACB_AD_EVENT_CHANNEL_REPORT = "channel_report";

    public static final String ACB_AD_EVENT_CLICK_TO_RETURN_TIME = "ad_return";

    /**
     * Groups the lifecycle names (strategy, adapter, bid, load, fetch, show, reward, close, click,
     * channel report and return) for lint checks on parameters annotated with it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @NonNull
    @StringDef({ACB_AD_EVENT_STRATEGY_START, ACB_AD_EVENT_STRATEGY_SUCCESS, ACB_AD_EVENT_STRATEGY_FAILED, ACB_AD_EVENT_STRATEGY_LOADED_AD,
            ACB_AD_EVENT_ADAPTER_REQUEST, ACB_AD_EVENT_ADAPTER_SUCCESS, ACB_AD_EVENT_ADAPTER_FAILED,
            ACB_AD_EVENT_AD_LOAD, ACB_AD_EVENT_AD_LOAD_SUCCESS, ACB_AD_EVENT_AD_LOAD_FAILED,
            ACB_AD_EVENT_AD_PRELOAD, ACB_AD_EVENT_AD_FETCH, ACB_AD_EVENT_AD_FETCH_SUCCESS, ACB_AD_EVENT_AD_FETCH_FAILED, ACB_AD_EVENT_AD_DISCARD,
            ACB_AD_EVENT_AD_SHOW_SUCCESS, ACB_AD_EVENT_AD_SHOW_FAILED, ACB_AD_EVENT_AD_SHOW_SUCCESS_CALLBACK, ACB_AD_EVENT_AD_SHOW_IMPRESSION,
            ACB_AD_EVENT_AD_REWARD, ACB_AD_EVENT_AD_CLOSE, ACB_AD_EVENT_AD_CLICK, ACB_AD_EVENT_ADAPTER_CANCEL, ACB_AD_EVENT_STRATEGY_CANCEL, ACB_AD_EVENT_AD_LOAD_CANCEL,
            ACB_AD_EVENT_CHANNEL_REPORT, ACB_AD_EVENT_ADAPTER_BID, ACB_AD_EVENT_ADAPTER_BID_SUCCESS, ACB_AD_EVENT_ADAPTER_BID_FAILED, ACB_AD_EVENT_CLICK_TO_RETURN_TIME
    })
    public @interface EventType {
    }


}
