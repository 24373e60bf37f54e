/*
 * Answers a download store's requests from data files on the loopback server: each POST under
 * /ws/v3/ first checks the form's user_id and password against accounts.json, then gives the
 * user's orders with their downloadable item counts, one order's items with their download counts,
 * or, for dlinfo, counts one more download and gives the file's URL while the item's dlLimit is
 * not reached. A GET under /files/ serves a file (honouring a byte Range), and any other request
 * gives art or 404. Download counts live only in memory. hold() makes file requests wait until
 * release() or reset(), and breakOff() cuts the next file at half its length.
 */
package com.obmelio.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the web service of the Japanese download store that the native store downloader
 * (DownloaderServiceV3 and its download manager) talks to. Its real host and protocol are hidden
 * inside the native library; the stand-in engine (com.obmelio.shadows.DownloaderEngine) calls this
 * plain service at http://download-store.example/ instead:
 * POST ws/v3/auth, ws/v3/orders, ws/v3/order and ws/v3/dlinfo (form fields user_id, password,
 * type, order_id, item_no) answer JSON {"result": code, "message": text, ...}, checked against the
 * accounts in data/download-store.example/accounts.json and the purchases in
 * orders/&lt;user id&gt;.json; GET files/&lt;name&gt; serves the purchased files' bytes (Range honoured)
 * and art/&lt;name&gt; the cover art.
 * Download counts are kept while the server runs. After breakOff() the next file breaks off halfway,
 * as a dropped network would.
 */
public final class DownloadStoreService implements LoopbackServer.Handler {
    public static final String HOST = "download-store.example";
    static final int OK = 0;
    static final int CANNOT_AUTH = -10000;
    static final int CANNOT_DOWNLOAD = -10001;
    static final int DATA_NOT_FOUND = -10002;

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final DownloadStoreService INSTANCE = new DownloadStoreService();
    /** Downloads granted per user, order and item. */
    private final Map<String, Integer> mCounts = new ConcurrentHashMap<>();
    private volatile CountDownLatch mHold;
    private volatile boolean mBreakOff;

    /** Starts the loopback server and answers this host from it. */
    public static DownloadStoreService register() throws IOException {
        LoopbackServer.start();
        LoopbackServer.register(HOST, INSTANCE);
        return INSTANCE;
    }

    /** Holds the files' bytes back until release, as a slow network would. */
    public void hold() {
        mHold = new CountDownLatch(1);
    }

    public void release() {
        if (mHold != null) mHold.countDown();
    }

    public void breakOff() {
        mBreakOff = true;
    }

    /** Forgets the downloads granted so far. */
    public void reset() {
        mCounts.clear();
        mBreakOff = false;
        release();
    }

    @Override
    public LoopbackServer.Response handle(LoopbackServer.Request request) throws IOException {
        String path = request.uri.getPath();
        if (path.startsWith("/files/") && "GET".equals(request.method)) {
            return file(request, path.substring("/files/".length()));
        }
        if (!path.startsWith("/ws/v3/") || !"POST".equals(request.method)) {
            File file = LoopbackServer.dataFile(HOST, path);
            return path.startsWith("/art/") && file.isFile()
                    ? new LoopbackServer.Response(200, "image/png", Files.readAllBytes(file.toPath()))
                    : LoopbackServer.Response.text(404, "text/plain", "not found");
        }
        Map<String, String> form = form(request.bodyText());
        ObjectNode answer = JSON.createObjectNode();
        JsonNode account = account(form.get("user_id"), form.get("password"));
        if (account == null) {
            return json(answer.put("result", CANNOT_AUTH).put("message", "user id or password is wrong"));
        }
        String userId = account.get("userId").asText();
        JsonNode orders = JSON.readTree(LoopbackServer.dataFile(HOST, "orders/" + userId + ".json")).get("orders");
        answer.put("result", OK).put("message", "OK");
        switch (path.substring("/ws/v3/".length())) {
            case "auth":
                return json(answer.put("userName", account.get("userName").asText()));
            case "orders": {
                ArrayNode list = answer.putArray("orders");
                for (JsonNode order : orders) {
                    int downloadable = 0;
                    for (JsonNode goods : order.get("goods")) {
                        for (JsonNode item : goods.get("items")) {
                            if (remaining(userId, order, item) > 0) downloadable++;
                        }
                    }
                    list.addObject().put("orderId", order.get("orderId").asText())
                            .put("purchaseDate", order.get("purchaseDate").asText())
                            .put("canDownloadContentNum", downloadable);
                }
                return json(answer);
            }
            case "order": {
                JsonNode order = find(orders, "orderId", form.get("order_id"));
                if (order == null) return json(answer.put("result", DATA_NOT_FOUND).put("message", "no such order"));
                ObjectNode copy = order.deepCopy();
                for (JsonNode goods : copy.get("goods")) {
                    for (JsonNode item : goods.get("items")) {
                        ((ObjectNode) item).put("orderId", order.get("orderId").asText())
                                .put("dlCount", count(userId, order, item))
                                .remove("file");
                    }
                }
                return json(answer.put("orderId", order.get("orderId").asText()).set("goods", copy.get("goods")));
            }
            case "dlinfo": {
                JsonNode order = find(orders, "orderId", form.get("order_id"));
                JsonNode item = null;
                for (JsonNode goods : order == null ? JSON.createArrayNode() : order.get("goods")) {
                    if (item == null) item = find(goods.get("items"), "itemNo", form.get("item_no"));
                }
                if (item == null) return json(answer.put("result", DATA_NOT_FOUND).put("message", "no such item"));
                if (remaining(userId, order, item) <= 0) {
                    return json(answer.put("result", CANNOT_DOWNLOAD).put("message", "no downloads left"));
                }
                mCounts.merge(key(userId, order, item), 1, Integer::sum);
                return json(answer.put("saveFolder1", item.get("saveFolder1").asText())
                        .put("saveFolder2", item.get("saveFolder2").asText())
                        .put("saveFileName", item.get("saveFileName").asText())
                        .put("downloadUrl", "http://" + HOST + "/files/" + item.get("file").asText()));
            }
            default:
                return LoopbackServer.Response.text(404, "text/plain", "not found");
        }
    }

    private LoopbackServer.Response file(LoopbackServer.Request request, String name) throws IOException {
        File file = LoopbackServer.dataFile(HOST, "files/" + name);
        if (name.contains("/") || !file.isFile()) return LoopbackServer.Response.text(404, "text/plain", "not found");
        CountDownLatch hold = mHold;
        if (hold != null) {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        LoopbackServer.Response response = ranged(request, Files.readAllBytes(file.toPath()), "audio/wav");
        if (mBreakOff) {
            mBreakOff = false;
            response.breakOffAt(response.mBody.length / 2);
        }
        return response;
    }

    /** The bytes, or the part a "Range: bytes=a-b" header asks for (206). */
    static LoopbackServer.Response ranged(LoopbackServer.Request request, byte[] bytes, String type) {
        String range = request.header("range");
        if (range == null || !range.startsWith("bytes=")) return new LoopbackServer.Response(200, type, bytes);
        String[] ends = range.substring("bytes=".length()).split("-", -1);
        int from = Integer.parseInt(ends[0].trim());
        int to = ends[1].trim().isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(ends[1].trim()), bytes.length - 1);
        if (from > to) {
            return LoopbackServer.Response.text(416, "text/plain", "range not satisfiable")
                    .header("Content-Range", "bytes */" + bytes.length);
        }
        return new LoopbackServer.Response(206, type, Arrays.copyOfRange(bytes, from, to + 1))
                .header("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
    }

    private JsonNode account(String userId, String password) throws IOException {
        JsonNode accounts = JSON.readTree(LoopbackServer.dataFile(HOST, "accounts.json")).get("accounts");
        JsonNode account = find(accounts, "userId", userId);
        return account != null && account.get("password").asText().equals(password) ? account : null;
    }

    private static JsonNode find(JsonNode list, String field, String value) {
        for (JsonNode node : list) {
            if (node.get(field).asText().equals(value)) return node;
        }
        return null;
    }

    private int count(String userId, JsonNode order, JsonNode item) {
        return mCounts.getOrDefault(key(userId, order, item), 0);
    }

    private int remaining(String userId, JsonNode order, JsonNode item) {
        return item.get("dlLimit").asInt() - count(userId, order, item);
    }

    private static String key(String userId, JsonNode order, JsonNode item) {
        return userId + "/" + order.get("orderId").asText() + "/" + item.get("itemNo").asText();
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static LoopbackServer.Response json(JsonNode node) throws IOException {
        return new LoopbackServer.Response(200, "application/json; charset=utf-8", JSON.writeValueAsBytes(node));
    }
}
