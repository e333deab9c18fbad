/*
 * Fetches a per-placement ad strategy from the ad server and turns it into the waterfall pool
 * config the load controller uses, and may bid on or load an ad that came back with the strategy.
 * startRequest posts the serialized AdRequest. The response callback first records any returned ad
 * in handlePossibleServerAd, then branches on the response flag: bid with that ad, reuse the
 * cached strategy, or adopt a new one, which may need a second WaterfallConfigRequest within what
 * is left of the timeout. Strategy changes are written to storage and to the
 * AcbAdServerStrategyUtils cache, and the pool config is rebuilt from latestStrategyInfo. The
 * completing paths end in finishUpdate, which acts only while status is RUNNING, so the listener
 * hears once per request whether the pool changed.
 */
package net.vallara.ads.loadcontroller.adserver;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ad.adcaffe.Model.AdRequest;
import com.ad.adcaffe.Model.AdResponse;
import com.ad.adcaffe.Model.AdServerStrategyResponse;
import com.ad.adcaffe.Model.ResponseImp;
import com.ad.adcaffe.Model.StrategyWaterfall;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.vallara.ads.adserver.AdServerConstant;
import net.vallara.ads.adserver.AdServerRequestManager;
import net.vallara.ads.adserver.AdServerRequestParams;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdBidListener;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;
import net.vallara.ads.loadcontroller.strategy.AcbAdStrategy;
import net.vallara.gartatia.config.ConfigUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcbAdServerStrategy {
    private static final String TAG = "AdServerStrategy";
    protected AcbAdPlacementConfig placementConfig;
    protected Context context;

    /**
     * Default budget in milliseconds for the strategy call, and also the total budget shared with
     * any follow-up waterfall request.
     */
    private static final int DefaultTimeOUT = 10000;
    private int adServerTimeout = DefaultTimeOUT;
    /**
     * True when adServerTimeout came from the placement config, so a later config with no timeout
     * (-1) restores the default instead of keeping the old config value; setTimeout clears it.
     */
    private boolean timeoutSetByConfig;

    /**
     * Cached strategy id; 0 means not yet resolved, so getStrategyId parses the placement config
     * value on demand, and finishUpdate overwrites it after each request.
     */
    private int strategyid = 0;
    private AcbHttpConnection strategyConnection;
    private AcbAdStrategy.StrategyStatus status;
    private WaterfallConfigRequest waterfallConfigRequest;
    /**
     * Reported to the listener as didServerStrategyPoolChange; set when the pool config is
     * rebuilt, emptied for bidding, or gains or loses the server ad entry.
     */
    private boolean requestPoolChanged;

    private JSONObject requestJson;
    /**
     * Wall-clock time just after the strategy POST starts; a follow-up waterfall request gets
     * adServerTimeout minus the time elapsed since then.
     */
    private long startMilliseconds;

    private AdServerStrategyInfo latestStrategyInfo;

    /**
     * Snapshot of placementConfig taken when a request starts, so callbacks persist under the
     * placement that was requested even if setPlacementConfig replaces it mid-request.
     */
    private AcbAdPlacementConfig requestedPlacementConfig;
    private String bid;
    /**
     * Flag from the last parsed strategy response; startRequest does not reset it, so after a 304
     * or failed response finishUpdate sees the previous value.
     */
    private int flag;

    /**
     * Adapter loading the ad returned with the strategy; any earlier one is cancelled before a new
     * one is created.
     */
    private AcbAdAdapter adcaffeAdapter;

    /**
     * Pool config built from latestStrategyInfo; null until first requested or built.
     */
    private AcbAdPlacementConfig.AcbAdPoolConfig serverStrategyPoolConfig;
    private AdServerStrategyListener strategyListener;

    /**
     * Static, so setServerUrl changes the endpoint for all later requests of every instance,
     * existing ones included.
     */
    private static String serverUrl = AdServerConstant.AD_SERVER_URL;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Values of the response strategy flag: 0 bids with the ad returned in the response, 1 keeps
     * the cached strategy, 2 adopts the strategy sent in the response.
     */
    private static final int FLAG_USE_RETURNED_AD = 0;
    private static final int FLAG_USE_CACHED_STRATEGY = 1;
    private static final int FLAG_USE_NEW_STRATEGY = 2;

    public interface AdServerStrategyListener {
        void onAdServerRequestFinished(boolean didServerStrategyPoolChange, AcbError acbError, List<AcbAd> returnedAds);
    }

    /**
     * Vendor config for the ad returned with the last response, or null; cleared at each
     * startRequest.
     */
    private AcbVendorConfig receivedAdVendorConfig;

    public AcbAdServerStrategy(Context context, AcbAdPlacementConfig config) {
        this.context = context;
        this.status = AcbAdStrategy.StrategyStatus.IDLE;
        strategyConnection = null;
        setPlacementConfig(config);
        // prepareParams reads the placement name, so the constructor needs a non-null config.
        prepareParams();
    }

    public String getBid() {
        return this.bid;
    }

    /**
     * A non-numeric strategy id in the placement config makes Integer.parseInt throw
     * NumberFormatException here.
     */
    public int getStrategyId() {
        if (strategyid == 0) {
            strategyid = Integer.parseInt(placementConfig.getStrategyId());
        }

        return strategyid;
    }

    public boolean isServerBidding() {
        if (latestStrategyInfo == null) {
            return false;
        }

        return latestStrategyInfo.isServerBidding();
    }

    public void setPlacementConfig(AcbAdPlacementConfig placementConfig) {
        this.placementConfig = placementConfig;
        if (this.placementConfig == null) {
            return;
        }

        // Example: a config timeout of 3000 sets adServerTimeout to 3000; a later config with -1
        // brings back 10000 only because timeoutSetByConfig is true, while a value that came from
        // setTimeout stays.
        int configTimeOut = this.placementConfig.getAdServerTimeoutInMillisecond();
        if (configTimeOut >= 0) {
            // 如果 config 没有设置 strategy timeout, placementConfig.getAdServerTimeoutInMillisecond() 为 -1
            this.adServerTimeout = configTimeOut;
            timeoutSetByConfig = true;
        } else {
            // 如果 placement 的 config 改变了, 要改回 default timeout
            if (timeoutSetByConfig) {
                this.adServerTimeout = DefaultTimeOUT;
            }
        }
    }

    public AcbAdPlacementConfig.AcbAdPoolConfig getServerStrategyPoolConfig() {
        if (this.serverStrategyPoolConfig == null) {
            createServerStrategyPoolConfig();
        }

        return this.serverStrategyPoolConfig;
    }

    /**
     * Rebuilding an existing pool counts as a change; building the first one counts as none and
     * clears requestPoolChanged, even if an earlier step of this request had set it.
     */
    private void createServerStrategyPoolConfig() {
        if (this.serverStrategyPoolConfig != null) {
            requestPoolChanged = true;
        } else {
            requestPoolChanged = false;
        }

        this.serverStrategyPoolConfig = AcbAdServerStrategyUtils.createServerStrategyPoolConfig(this.context, this.placementConfig,
                this.latestStrategyInfo);
    }

    /**
     * Loads the stored strategy for the placement once, so the first request can already send the
     * cached ids and timestamps.
     */
    private void prepareParams() {
        if (latestStrategyInfo == null) {
            latestStrategyInfo = AcbAdServerStrategyUtils.readStrategy(context, placementConfig.getPlacementName());
        }
    }

    /**
     * 更改最大超时时间
     *
     * @param timeout 最大超时时间，单位：毫秒，大于等于 0 的整数。
     */
    public void setTimeout(int timeout) {
        // 如果 config 没有设置 strategy timeout, placementConfig.getAdServerTimeoutInMillisecond() 为 -1
        if ((placementConfig.getAdServerTimeoutInMillisecond() < 0) && (timeout >= 0)) {
            this.adServerTimeout = timeout;
            this.timeoutSetByConfig = false;
        }
    }

    /**
     * Cancels the strategy connection, the ad adapter and the waterfall request, then goes IDLE
     * without notifying the listener; any callback that still arrives reaches finishUpdate while
     * not RUNNING and is ignored.
     */
    public void stopRequest() {
        if (strategyConnection != null) {
            strategyConnection.cancel();
            strategyConnection = null;
        }

        if (adcaffeAdapter != null) {
            adcaffeAdapter.cancel();
            adcaffeAdapter = null;
        }

        if (waterfallConfigRequest != null) {
            waterfallConfigRequest.cancel();
            waterfallConfigRequest = null;
        }

        status = AcbAdStrategy.StrategyStatus.IDLE;
    }

    public boolean isRunning() {
        return status == AcbAdStrategy.StrategyStatus.RUNNING;
    }

    public void setListener(AdServerStrategyListener listener) {
        this.strategyListener = listener;
    }

    public void startRequest() {
        // A second call while a request is in flight is ignored.
        if (status == AcbAdStrategy.StrategyStatus.RUNNING) {
            return;
        }

        // Per-request state is reset before any early exit, so the previous request's bid and
        // returned ad do not carry into this one.
        requestPoolChanged = false;
        bid = null;
        receivedAdVendorConfig = null;

        if (placementConfig == null || placementConfig.getTagid() == null
                || placementConfig.getTagid().length() == 0) {
            // Status is still not RUNNING here, so this finishUpdate returns without calling the
            // listener.
            finishUpdate();
            return;
        }

        status = AcbAdStrategy.StrategyStatus.RUNNING;

        if (strategyConnection != null) {
            strategyConnection.cancel();
            strategyConnection = null;
        }

        if (adServerTimeout == 0) {
            // Status is RUNNING now, so a zero timeout still notifies the listener, with a
            // generated bid and no network call.
            finishUpdate();
            return;
        }

        try {
            this.requestedPlacementConfig = this.placementConfig;
            // Sends the cached detailed-waterfall timestamp, strategy id and strategy timestamp,
            // or 0 for each when nothing is cached, so the server can tell whether the client's
            // copy is current.
            AdServerRequestParams params = new AdServerRequestParams(context, latestStrategyInfo != null ? latestStrategyInfo.getDetailedWaterfallts() : 0,
                    latestStrategyInfo != null ? latestStrategyInfo.getStrategyId() : 0, latestStrategyInfo != null ? latestStrategyInfo.getStrategyts() : 0,
                    ConfigUtils.getTestPercentage(context), ConfigUtils.getMedia(),
                    ConfigUtils.getChannel(), ConfigUtils.getStore(), ConfigUtils.getCompaignId(),
                    ConfigUtils.getAdSetId(), this.requestedPlacementConfig);

            AdRequest adRequest = AdServerRequestManager.getAdServerRequest(context, params);
            bid = adRequest.bid;
            requestJson = new JSONObject(new Gson().toJson(adRequest, AdRequest.class));
        } catch (Exception e) {
            // Failures are only printed; isParamsReady then decides whether a serialized request
            // exists to send.
            e.printStackTrace();
        }

        if (!isParamsReady()) {
            finishUpdate();
            return;
        }

        strategyConnection = new AcbHttpConnection(serverUrl, HttpRequest.Method.POST);
        strategyConnection.setRequestBody(requestJson.toString());
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        if (!headers.isEmpty()) {
            strategyConnection.setHeaders(headers);
        }
        // The same budget is applied separately to connecting and to reading.
        strategyConnection.setConnectTimeout(adServerTimeout).setReadTimeout(adServerTimeout);

        strategyConnection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection httpConnection) {
                // A 304 skips parsing and keeps the local strategy and pool as they are.
                if (httpConnection.isSucceeded()) {
                    // 如果本地已经有策略信息，且服务器无更新，服务器返回304即可，这就不需要再等策略线上化。
                    if (strategyConnection.getResponseCode() == 304) {
                        // 使用本地策略
                        finishUpdate();
                        return;
                    }
                    Gson gson = new Gson();
                    AdServerStrategyResponse response;
                    // Malformed JSON, an empty body or a response without a strategy all end the
                    // request with the current strategy.
                    try {
                        response = gson.fromJson(httpConnection.getBodyString(), AdServerStrategyResponse.class);
                    } catch (Exception jsonException) {
                        finishUpdate();
                        return;
                    }
                    if (response == null) {
                        finishUpdate();
                        return;
                    } else if (response.getStrategy() == null) {
                        finishUpdate();
                        return;
                    }

                    // 处理补量和旧铺量的问题，写在里面
                    handlePossibleServerAd(response);
                    handleStrategyUpdateFlag(response);
                } else {
                    finishUpdate();
                    AcbLog.logGEAd("ge-strategy cube connection failed");
                }
            }

            @Override
            public void onConnectionFailed(AcbHttpConnection acbHttpConnection, AcbError acbError) {
                AcbLog.i(TAG, "fetch remote config error : " + acbError.getMessage());
                finishUpdate();
                AcbLog.logGEAd("ge-strategy cube connection failed");
            }
        });
        // Callbacks are delivered through the handler from AcbHandlerManager.
        strategyConnection.startAsync(AcbHandlerManager.getInstance().getMainHandler());
        // 记录请求开始时间，用于本次Request下所有connection请求的总timeout时间计算
        startMilliseconds = System.currentTimeMillis();
    }

    private void handleStrategyUpdateFlag(@NonNull AdServerStrategyResponse response) {
        // 这里认为所有 json 都正确返回（可 parse）
        AdServerStrategyResponse.StrategyBean strategy = response.getStrategy();
        if (strategy == null) {
            finishUpdate();
            return;
        }
        flag = strategy.getFlag();
        int serverStrategyid = strategy.getStrategy_id();
        long strategyts = strategy.getStrategy_ts();
        String conciseWaterfall = strategy.getWaterfall();
        long detailedWaterfallTs = response.getWaterfall_ts();
        int refreshConfig = response.getRefresh_config();

        switch (flag) {
            case FLAG_USE_RETURNED_AD:
                handleStrategyFlagZero(serverStrategyid, strategyts, detailedWaterfallTs);
                break;
            case FLAG_USE_CACHED_STRATEGY:
                handleStrategyFlagOne(response, detailedWaterfallTs);
                break;
            case FLAG_USE_NEW_STRATEGY:
                handleStrategyFlayTwo(conciseWaterfall, serverStrategyid, strategyts, detailedWaterfallTs, refreshConfig);
                break;
            // Any other flag value falls through without calling finishUpdate, so status stays
            // RUNNING until stopRequest.
            default:
                break;
        }
    }

    /**
     * Only with no strategy in memory is a minimal server-bidding one, without waterfalls,
     * created, stored and turned into a pool; an existing strategy is kept and switched to bidding
     * by handleServerBidding.
     */
    private void handleStrategyFlagZero(int strategyid, long strategyts, long detailedWaterfallTs) {
        if (latestStrategyInfo == null) {
            latestStrategyInfo = new AdServerStrategyInfo(strategyid, strategyts, null,
                    detailedWaterfallTs, null, null);
            latestStrategyInfo.setServerBidding();
            AcbAdServerStrategyUtils.writeStrategy(context, requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            AcbAdServerStrategyUtils.addInfoToCache(requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            createServerStrategyPoolConfig();
        }
        handleServerBidding();
    }

    /**
     * Unparseable text, an empty array, and an array where every tier has an empty vendor id list
     * all count as empty; for example two tiers with empty vendor id lists give true, while one
     * non-empty tier gives false.
     */
    private boolean isConciseWaterfallEmpty(String concise) {
        StrategyWaterfall[] waterfalls = parseConciseWaterfall(concise);
        if(waterfalls!=null && waterfalls.length>0){
            for(StrategyWaterfall waterfall: waterfalls){
                if(!waterfall.getVendorIds().isEmpty()){
                    return false;
                }
            }
            return true;
        }else
            return true;
    }

    /**
     * Adopts a new strategy: an empty concise waterfall goes straight to server bidding; otherwise
     * it either fetches the detailed waterfall or only updates the concise waterfall of the cached
     * strategy.
     */
    private void handleStrategyFlayTwo(String conciseWaterfall, int strategyid, long strategyts, long detailedWaterfallTs, int refreshConfig) {
        final JSONArray conciseWaterfallArray = parseConciseWaterfallToArray(conciseWaterfall);
        if (isConciseWaterfallEmpty(conciseWaterfall)) {
            //这里判断 concise_waterfall 是否为空, 为空则直接让他跟server进行竞价
            latestStrategyInfo = new AdServerStrategyInfo(strategyid, strategyts, conciseWaterfallArray, 0,
                    null, null);
            latestStrategyInfo.setServerBidding();
            AcbAdServerStrategyUtils.writeStrategy(context, requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            AcbAdServerStrategyUtils.addInfoToCache(requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            createServerStrategyPoolConfig();
            handleServerBidding();
        } else {
            // The detailed waterfall is fetched only when the server asks for a refresh and sends
            // a non-zero strategy id.
            if (refreshConfig == 1 && strategyid != 0) {
                final int sid = strategyid;
                final long sts = strategyts;
                final long detailedTs = detailedWaterfallTs;
                waterfallConfigRequest = new WaterfallConfigRequest(requestedPlacementConfig.getPlacementName(), strategyid,
                        new WaterfallConfigRequest.OnRequestFinishedListener() {
                            @Override
                            public void onRequestFinished(AcbError error, JSONArray result) {
                                // A result with a zero strategy timestamp is discarded;
                                // finishUpdate runs either way.
                                if (error == null && result != null && sts != 0) {
                                    createServerStrategy(result, sid, sts, conciseWaterfallArray, detailedTs);
                                }
                                finishUpdate();
                            }
                        });
                // Remaining budget: with a 10000 ms timeout and 7000 ms already spent on the
                // strategy call, the waterfall request gets 3000 ms, and at 10000 ms or more the
                // request ends here; -1 is passed when no positive timeout is set.
                long timeout = -1;
                if (adServerTimeout > 0) {
                    timeout = adServerTimeout - (System.currentTimeMillis() - startMilliseconds);
                    if (timeout <= 0) {
                        finishUpdate();
                        AcbLog.logGEAd("ge-strategy-service time out");
                        return;
                    }
                }
                waterfallConfigRequest.start((int) timeout);
            } else {
                // Without a refresh the cached detailed waterfall stays and only the id and
                // concise waterfall change; with nothing cached, nothing is stored.
                if (latestStrategyInfo != null) {
                    latestStrategyInfo.setNoneServerBidding();
                }
                updaterConciseWaterfall(strategyid, conciseWaterfallArray);
                finishUpdate();
            }
        }
    }

    /**
     * The new strategy replaces the current one only if isInfoEnough accepts it; otherwise the
     * previous strategy and pool stay.
     */
    private void createServerStrategy(JSONArray waterfalls, int sid, long sts, JSONArray conciseWaterfall, long detailedWaterfallTs) {
        AdServerStrategyInfo localStrategyInfo = new AdServerStrategyInfo(sid, sts, conciseWaterfall,
                detailedWaterfallTs, waterfalls, null);
        if (localStrategyInfo.isInfoEnough()) {
            latestStrategyInfo = localStrategyInfo;
            latestStrategyInfo.setNoneServerBidding();
            AcbAdServerStrategyUtils.writeStrategy(context, requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            AcbAdServerStrategyUtils.addInfoToCache(requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            createServerStrategyPoolConfig();
        }
    }

    /**
     * Edits the cached strategy in place, persists it and rebuilds the pool; does nothing when no
     * strategy is cached.
     */
    private void updaterConciseWaterfall(int sid, JSONArray conciseWaterfall) {
        if (latestStrategyInfo != null) {
            latestStrategyInfo.setStrategyId(sid);
            latestStrategyInfo.setConciseWaterfall(conciseWaterfall);
            AcbAdServerStrategyUtils.writeStrategy(context, requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            AcbAdServerStrategyUtils.addInfoToCache(requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            createServerStrategyPoolConfig();
        }
    }

    private void handleStrategyFlagOne(@NonNull AdServerStrategyResponse response, long detailedWaterfallTs) {
        // Flag 1 reuses the cached strategy, so without one there is nothing to update.
        if (latestStrategyInfo == null) {
            finishUpdate();
            return;
        }
        // check if latest strategy is bidding; if latest strategy is bidding param, just call bidding
        if (!latestStrategyInfo.isStrategyServerBidding()) {
            latestStrategyInfo.setNoneServerBidding();
            final int refreshConfig = response.getRefresh_config();
            // On refresh, the detailed waterfall for the cached strategy id is fetched and stored
            // with the detailed timestamp from this response.
            if (refreshConfig == 1) {
                waterfallConfigRequest = new WaterfallConfigRequest(requestedPlacementConfig.getPlacementName(),
                        latestStrategyInfo.getStrategyId(), new WaterfallConfigRequest.OnRequestFinishedListener() {
                    @Override
                    public void onRequestFinished(AcbError error, JSONArray result) {
                        if (error == null && result != null) {
                            updateDetailWaterfallInfo(detailedWaterfallTs, result);
                        }
                        finishUpdate();
                    }
                });
                long timeout = -1;
                if (adServerTimeout > 0) {
                    timeout = adServerTimeout - (System.currentTimeMillis() - startMilliseconds);
                    if (timeout <= 0) {
                        // Even on timeout a pool is built from the cached strategy if it is
                        // missing or has no waterfall items, so the listener does not get an empty
                        // pool.
                        if (this.serverStrategyPoolConfig == null || this.serverStrategyPoolConfig.getWaterfallItemList().isEmpty()) {
                            createServerStrategyPoolConfig();
                        }
                        finishUpdate();
                        AcbLog.logGEAd("ge-strategy-service time out");
                        return;
                    }
                }
                waterfallConfigRequest.start((int) timeout);
            } else {
                // if current strategy has no poolconfig, need pass it to finish update
                if (this.serverStrategyPoolConfig == null || this.serverStrategyPoolConfig.getWaterfallItemList().isEmpty()) {
                    createServerStrategyPoolConfig();
                }
                finishUpdate();
            }
        } else {
            // A cached strategy that is marked as bidding goes straight to bidding with the ad
            // returned in this response.
            handleServerBidding();
        }
    }

    /**
     * Returns null when Gson cannot parse the text.
     */
    private StrategyWaterfall[] parseConciseWaterfall(String conciseWaterfall) {
        Gson gson = new Gson();
        StrategyWaterfall[] concise = null;
        try {
            concise = gson.fromJson(conciseWaterfall, StrategyWaterfall[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return concise;
    }

    /**
     * Returns null when org.json throws while parsing the text.
     */
    private JSONArray parseConciseWaterfallToArray(String conciseWaterfall) {
        JSONArray conciseArray = null;
        try {
            conciseArray = new JSONArray(conciseWaterfall);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conciseArray;
    }

    /**
     * Switches to bidding with the returned ad and empties the pool's waterfall list, creating an
     * empty pool if none exists; with no returned ad or no adapter for it, the request ends with
     * that emptied list.
     */
    private void handleServerBidding() {
        // Needs a non-null latestStrategyInfo; each caller sets or checks it first.
        this.latestStrategyInfo.setServerBidding();
        requestPoolChanged = true;
        if (this.serverStrategyPoolConfig == null) {
            this.serverStrategyPoolConfig = new AcbAdPlacementConfig.AcbAdPoolConfig(null, placementConfig.getPlacementName(),
                    placementConfig.getVendorCommonConfig());
            this.serverStrategyPoolConfig.clearWaterfallList();
        } else {
            // Remove All AcbAdVendorConfig
            this.serverStrategyPoolConfig.clearWaterfallList();
        }

        if (this.receivedAdVendorConfig == null) {
            finishUpdate();
            return;
        }
        // Any earlier adapter is cancelled so that only the new one can complete into
        // finishUpdate.
        if (adcaffeAdapter != null) {
            adcaffeAdapter.cancel();
            adcaffeAdapter = null;
        }
        adcaffeAdapter = AcbAdAdapter.createAdapter(context, receivedAdVendorConfig);

        if (adcaffeAdapter == null) {
            finishUpdate();
            return;
        }
        adcaffeAdapter.setAdsOnCompletion(new AcbAdAdapter.AcbAdOnCompletionListener() {
            @Override
            public void adOnCompletion(AcbAdAdapter adapter, List<AcbAd> ads, AcbError error) {
                finishUpdate(error, ads);
            }
        });

        // A bidding vendor bids first and loads only after a successful bid; a failed bid reports
        // its error with no ads.
        if (adcaffeAdapter.getVendorConfig().isBidding()) {
            adcaffeAdapter.setBidListener(new AcbAdBidListener() {
                @Override
                public void onBidSucceeded(double price) {
                    adcaffeAdapter.loadAd();
                }

                @Override
                public void onBidFailed(AcbError error) {
                    finishUpdate(error, null);
                }
            });
            adcaffeAdapter.bid();
            return;
        }

        adcaffeAdapter.loadAd();
    }

    /**
     * Updates the cached strategy's detailed waterfall and timestamp in place, keeping its id,
     * then persists it and rebuilds the pool.
     */
    private void updateDetailWaterfallInfo(long detailedWaterfallTs, JSONArray detailedWaterfall) {
        if (this.latestStrategyInfo != null) {
            latestStrategyInfo.setDetailedWaterfallts(detailedWaterfallTs);
            latestStrategyInfo.setDetailedWaterfall(detailedWaterfall);
            AcbAdServerStrategyUtils.writeStrategy(context, requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            AcbAdServerStrategyUtils.addInfoToCache(requestedPlacementConfig.getPlacementName(), latestStrategyInfo);
            createServerStrategyPoolConfig();
        }
    }

    /**
     * False when the request could not be serialized.
     */
    private boolean isParamsReady() {
        return requestJson != null;
    }

    // Builds the vendor config for an ad returned together with the strategy response, if any
    private void handlePossibleServerAd(AdServerStrategyResponse response) {
        receivedAdVendorConfig = null;

        AdResponse adserverResp = response.getAdResp();
        if (adserverResp != null) {
            // Only the first imp and its first ad are used, and the ad's price is narrowed to
            // float for the vendor config.
            ResponseImp responseImp = adserverResp.getImp().get(0);
            AdServerRequestManager.receiveAd(responseImp.getPlacementid(), responseImp.getAds().get(0), adserverResp.getId());
            this.receivedAdVendorConfig = AcbVendorConfig.createAdcaffeVendorConfig(
                    AdServerRequestManager.getAdType(requestedPlacementConfig.getVendorCommonConfig().getPlacementType()),
                    requestedPlacementConfig.getPlacementName(),
                    (float) responseImp.getAds().get(0).getPrice(),
                    requestedPlacementConfig.getVendorCommonConfig(),
                    responseImp.getPlacementid());
        }
    }

    /**
     * Null before a response arrives, after a response without an ad, and right after each
     * startRequest.
     */
    public AcbVendorConfig getReceiveAdCaffeVendorConfig() {
        return receivedAdVendorConfig;
    }

    private void finishUpdate() {
        finishUpdate(null, null);
    }

    /**
     * Acts once per request: the RUNNING check drops late or duplicate callbacks, and status goes
     * IDLE before the listener runs, so the listener can start another request.
     */
    private void finishUpdate(AcbError error, List<AcbAd> ads) {
        // Any Throwable inside, whether from parseInt, the pool or the listener, is swallowed; if
        // it comes after the status change, status is already IDLE.
        try {
            if (status != AcbAdStrategy.StrategyStatus.RUNNING) {
                return;
            }
            status = AcbAdStrategy.StrategyStatus.IDLE;

            // A request whose AdRequest was never built still reports a unique bid.
            if (bid == null) {
                bid = UUID.randomUUID().toString();
            }

            // When flag 0 handles the ad by bidding, the server ad entry is taken out of the pool;
            // otherwise the returned ad joins the pool. The pool is built here if missing, so
            // serverStrategyPoolConfig is non-null below.
            if (receivedAdVendorConfig != null && flag != FLAG_USE_RETURNED_AD) {
                getServerStrategyPoolConfig().addServerAdVendorConfig(receivedAdVendorConfig);
                requestPoolChanged = true;
            } else {
                if (getServerStrategyPoolConfig().removeServerAdVendorConfig()) {
                    requestPoolChanged = true;
                }
            }

            // The placement config's id is used when there is no server strategy, its id is 0, or
            // the pool did not come from the strategy and server bidding is off; otherwise the
            // server's id is used.
            if (latestStrategyInfo == null || latestStrategyInfo.getStrategyId() == 0 ||
                    (!serverStrategyPoolConfig.isDataFromStrategy && !isServerBidding())) {
                strategyid = Integer.parseInt(placementConfig.getStrategyId());
            } else {
                strategyid = latestStrategyInfo.getStrategyId();
            }
            strategyListener.onAdServerRequestFinished(requestPoolChanged, error, ads);
        } catch (Throwable t) {
        }
    }

    public void destroy() {
        stopRequest();
        strategyListener = null;

        // DESTROYED is not RUNNING, so finishUpdate ignores late callbacks; startRequest checks
        // only for RUNNING.
        status = AcbAdStrategy.StrategyStatus.DESTROYED;
    }
}
