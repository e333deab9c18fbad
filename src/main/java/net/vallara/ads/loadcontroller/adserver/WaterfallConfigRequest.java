/*
 * Fetches a placement's waterfall tier configuration from a server with an asynchronous HTTP GET
 * and reports the outcome to a single listener. The caller builds a request with a strategy id and
 * the listener, then calls start, which sends strategyid and goldeneyeid as query parameters. The
 * callback receives either the response's "waterfall" array with a null error, or an AcbError with
 * a null array. The endpoint is static, so setWaterfallConfigUrl affects every request started
 * afterwards.
 */
package net.vallara.ads.loadcontroller.adserver;

import java.util.HashMap;

import net.vallara.ads.adserver.AdServerConstant;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaterfallConfigRequest {
    private static final String TAG = "WaterfallConfigRequest";

    /**
     * Read only when start builds a connection, so changing it does not redirect a request already
     * sent.
     */
    private static String waterfallConfigUrl = AdServerConstant.WATERFALL_URL;
    public static void setWaterfallConfigUrl(String url) {
        waterfallConfigUrl = url;
    }

    public interface OnRequestFinishedListener {
        void onRequestFinished(AcbError error, JSONArray  waterfallConfig);
    }

    private OnRequestFinishedListener finishedListener;

    private AcbHttpConnection waterfallConnection;

    private String placementName;
    private int strategyid;


    /***************
     *  Construct. *
     ***************/
    public WaterfallConfigRequest(String placementName, int strategyid, OnRequestFinishedListener finishedListener) {
        this.placementName = placementName;
        this.finishedListener = finishedListener;
        this.strategyid = strategyid;
    }

    /**
     * A timeout of zero or less keeps the connection's defaults; a positive value, e.g. 10, is
     * used for both the connect and read timeouts.
     */
    public void start(int timeoutInSec) {
        // Without a listener there is nowhere to report a result, so nothing is sent.
        if (finishedListener == null) {
            AcbLog.i(TAG, "you should set listener in construction");
            return;
        }

        // Calling start again cancels the earlier connection, so only the newest request stays in
        // flight.
        if (waterfallConnection != null) {
            waterfallConnection.cancel();
        }

        waterfallConnection = new AcbHttpConnection(waterfallConfigUrl, HttpRequest.Method.GET);

        if (timeoutInSec > 0) {
            waterfallConnection.setConnectTimeout(timeoutInSec).setReadTimeout(timeoutInSec);
        }

        // set request param
        boolean error = false;
        HashMap<String, String> params = new HashMap<>();
        // Any exception while gathering parameters ends the request with an "error parameter"
        // error, delivered before any network call.
        try {
            params.put("strategyid", "" + strategyid);
            params.put("goldeneyeid", AcbAdServerStrategyUtils.getGartatiaId());


        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        }
        if (error) {
            finishedListener.onRequestFinished(new AcbError(-1, "error parameter"), null);
            return;

        }

        // set params
        waterfallConnection.setRequestParams(params);

        waterfallConnection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection connection) {
                if (connection.isSucceeded()) {

                    JSONObject remoteJson = connection.getBodyJSON();
                    AcbLog.i(TAG, "fetch waterfall tiers config - remoteJson: " + remoteJson);

                    // A successful response that is not JSON or lacks a "waterfall" array still
                    // counts as a failure.
                    JSONArray adPlacementConfigArray = remoteJson != null ? remoteJson.optJSONArray("waterfall") : null;

                    if (adPlacementConfigArray != null) {
                        finishedListener.onRequestFinished(null, adPlacementConfigArray);
                    } else {
                        finishedListener.onRequestFinished(new AcbError(-1, "invalid response"), null);
                    }

                } else {
                    // The request completed but did not succeed, so the connection's response
                    // message becomes the error text, with code -1.
                    finishedListener.onRequestFinished(new AcbError(-1, connection.getResponseMessage()), null);
                }
            }

            @Override
            public void onConnectionFailed(AcbHttpConnection connection, AcbError acbError) {
                finishedListener.onRequestFinished(acbError, null);
            }
        });

        waterfallConnection.startAsync();
    }

    /**
     * Nulling the field lets a later start skip the redundant cancel.
     */
    public void cancel() {
        if (waterfallConnection != null) {
            waterfallConnection.cancel();
            waterfallConnection = null;
        }
    }
}
