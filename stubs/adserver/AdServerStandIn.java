// Plain stand-in for the ad server (the strategy service the ad-mediation SDK asks for each placement's
// waterfall); it is not that service. A small HTTP server on 127.0.0.1 (a free port) for the tests and the
// start, answering from a data file of its own (stubs/adserver/strategies.json), keyed by the placement's tag id.
package adserver;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.Model.AdRequest;
import com.ad.adcaffe.Model.AdResponse;
import com.ad.adcaffe.Model.AdServerStrategyResponse;
import com.ad.adcaffe.Model.ResponseImp;
import com.ad.adcaffe.Model.StrategyWaterfall;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data: {"&lt;tagid&gt;": {"strategy_id": n, "strategy_ts": t, "waterfall_ts": t, "refresh_config": 0|1,
 * "waterfall": [groups in the placement-config shape: priority, parallelCount, loadTimeoutInMillisecond,
 * vendorIds: [vendor maps]], "server_bidding": {"placementid", "price", "admtype", "adm"} (optional)}}.
 * <p>
 * POST /strategy (body: AdRequest): unknown tag id 404; "server_bidding" set: flag 0 with that ad; a request
 * with another strategy id or an older strategy_ts: flag 2 with the strategy (its concise waterfall is the
 * vendor names of each group, as a JSON string); an older waterfall_ts: flag 1; else 304. Flags 0-2 carry
 * waterfall_ts and refresh_config. GET /waterfall?strategyid=n: {"waterfall": [...]} of that strategy, 404
 * when unknown.
 */
public class AdServerStandIn {
    public static final String DATA_FILE = "stubs/adserver/strategies.json";

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final HttpServer server;
    /** The strategy requests received, in order. */
    public final List<AdRequest> strategyRequests = new CopyOnWriteArrayList<>();
    /** What was answered, in order: "&lt;tagid&gt; flag &lt;n&gt;", "&lt;tagid&gt; 304", "waterfall &lt;id&gt;", or "... 404". */
    public final List<String> answers = new CopyOnWriteArrayList<>();

    /** Serves the data file DATA_FILE (a path from the project folder). */
    public static AdServerStandIn start() throws IOException {
        return start(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    }

    /** Serves the given data (same shape as the data file). */
    public static AdServerStandIn start(String dataJson) throws IOException {
        return new AdServerStandIn(JsonParser.parseString(dataJson).getAsJsonObject());
    }

    private AdServerStandIn(JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/strategy", this::strategy);
        server.createContext("/waterfall", this::waterfall);
        server.start();
    }

    public String strategyUrl() {
        return base() + "/strategy";
    }

    public String waterfallUrl() {
        return base() + "/waterfall";
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void strategy(HttpExchange ex) throws IOException {
        AdRequest request;
        try (InputStream in = ex.getRequestBody()) {
            request = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), AdRequest.class);
        }
        strategyRequests.add(request);
        JsonObject entry = request == null || request.placement == null ? null : data.getAsJsonObject(request.placement);
        if (entry == null) {
            answer(ex, (request == null ? null : request.placement) + " 404", 404, null);
            return;
        }
        int id = entry.get("strategy_id").getAsInt();
        long strategyTs = entry.get("strategy_ts").getAsLong();
        long waterfallTs = entry.get("waterfall_ts").getAsLong();
        int refresh = entry.has("refresh_config") ? entry.get("refresh_config").getAsInt() : 0;
        AdResponse ad = null;
        int flag;
        if (entry.has("server_bidding")) {
            flag = 0;
            JsonObject bid = entry.getAsJsonObject("server_bidding");
            ad = new AdResponse(request.bid, Collections.singletonList(new ResponseImp(bid.get("placementid").getAsString(),
                    Collections.singletonList(new Ad(1, bid.has("admtype") ? bid.get("admtype").getAsInt() : 0,
                            bid.get("adm").getAsString(), bid.get("price").getAsDouble())))));
        } else if (request.strategy_id != id || request.strategy_ts < strategyTs) {
            flag = 2;
        } else if (request.waterfall_ts < waterfallTs) {
            flag = 1;
        } else {
            answer(ex, request.placement + " 304", 304, null);
            return;
        }
        AdServerStrategyResponse response = new AdServerStrategyResponse(new AdServerStrategyResponse.StrategyBean(flag, id,
                strategyTs, gson.toJson(concise(entry.getAsJsonArray("waterfall")))), waterfallTs, refresh, ad);
        answer(ex, request.placement + " flag " + flag, 200, gson.toJson(response));
    }

    /** The concise waterfall: per group, the names of its vendors. */
    private static StrategyWaterfall[] concise(JsonArray groups) {
        StrategyWaterfall[] concise = new StrategyWaterfall[groups == null ? 0 : groups.size()];
        for (int i = 0; i < concise.length; i++) {
            concise[i] = new StrategyWaterfall();
            for (JsonElement vendor : groups.get(i).getAsJsonObject().getAsJsonArray("vendorIds")) {
                concise[i].getVendorIds().add(vendor.getAsJsonObject().get("name").getAsString());
            }
        }
        return concise;
    }

    private void waterfall(HttpExchange ex) throws IOException {
        ex.getRequestBody().close();
        String query = ex.getRequestURI().getQuery();
        String id = null;
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("strategyid=")) {
                id = param.substring("strategyid=".length());
            }
        }
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            JsonObject strategy = entry.getValue().getAsJsonObject();
            if (strategy.get("strategy_id").getAsString().equals(id)) {
                JsonObject body = new JsonObject();
                body.add("waterfall", strategy.has("waterfall") ? strategy.get("waterfall") : new JsonArray());
                answer(ex, "waterfall " + id, 200, body.toString());
                return;
            }
        }
        answer(ex, "waterfall " + id + " 404", 404, null);
    }

    private void answer(HttpExchange ex, String what, int code, String body) throws IOException {
        answers.add(what);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
