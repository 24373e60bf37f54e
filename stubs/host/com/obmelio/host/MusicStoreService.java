/*
 * A single shared handler serves both hosts, so register() must run before the SDK sends anything,
 * and its maps of issued tokens and per-track download counts last until reset(). A request passes
 * the consumer lookup, then the token lookup (skipped only for sign-in), then the signature check,
 * before it goes to sign-in, the locker or a download; artwork under /artwork/ on the media host
 * skips all three. A track's download count is read from the locker file the first time that track
 * is seen and is then kept only in memory, so a locker read after a download shows the lowered
 * count. Only downloads without a Range, or with one from byte 0, use up a download. After hold(),
 * downloads wait until release() or reset().
 */
package com.obmelio.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the music store's web API (https://api.7digital.com/1.2/) and its media server
 * (https://media.geo.7digital.com/) that the music-store SDK calls: status (its Date header is the
 * server time), oauth/accesstoken (sign-in with e-mail address and password: 403 when wrong),
 * user/locker (the account's purchases, page by page, or one track's remaining downloads) and
 * media/user/downloadtrack (a purchased track's bytes, Range honoured). Each call is checked as
 * OAuth 1.0 HMAC-SHA1: the consumer, the timestamp and the signature (401 when refused), and
 * the user's access token where one is needed. Consumers, accounts and lockers are data files in
 * data/api.7digital.com/, the tracks' files in data/media.geo.7digital.com/tracks/; access tokens
 * and download counts are kept while the server runs.
 */
public final class MusicStoreService implements LoopbackServer.Handler {
    public static final String API_HOST = "api.7digital.com";
    public static final String MEDIA_HOST = "media.geo.7digital.com";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final MusicStoreService INSTANCE = new MusicStoreService();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Access token to [e-mail address, token secret]. */
    private final Map<String, String[]> mTokens = new ConcurrentHashMap<>();
    /** Downloads left by account and track. */
    private final Map<String, Integer> mRemaining = new ConcurrentHashMap<>();
    private volatile CountDownLatch mHold;

    /** Starts the loopback server and answers both hosts from it. */
    public static MusicStoreService register() throws IOException {
        LoopbackServer.start();
        LoopbackServer.register(API_HOST, INSTANCE);
        LoopbackServer.register(MEDIA_HOST, INSTANCE);
        return INSTANCE;
    }

    /** Holds the tracks' bytes back until release, as a slow network would. */
    public void hold() {
        mHold = new CountDownLatch(1);
    }

    public void release() {
        if (mHold != null) mHold.countDown();
    }

    /** Forgets the tokens and the downloads made so far. */
    public void reset() {
        mTokens.clear();
        mRemaining.clear();
        release();
    }

    @Override
    public LoopbackServer.Response handle(LoopbackServer.Request request) throws IOException {
        String path = request.uri.getPath();
        Map<String, String> query = DownloadStoreService.form(request.uri.getRawQuery() == null ? "" : request.uri.getRawQuery());
        if (MEDIA_HOST.equals(request.host) && path.startsWith("/artwork/")) {
            File art = LoopbackServer.dataFile(MEDIA_HOST, path);
            return art.isFile() ? new LoopbackServer.Response(200, "image/png", Files.readAllBytes(art.toPath()))
                    : LoopbackServer.Response.text(404, "text/plain", "not found");
        }
        JsonNode consumer = find(data("consumers.json").get("consumers"), "key", query.get("oauth_consumer_key"));
        if (consumer == null) return error(401, "unknown consumer");
        if (path.equals("/1.2/status")) {
            return json(JSON.createObjectNode().put("status", "ok"))
                    .header("Date", httpDate(new Date()));
        }
        String[] token = null;
        if (!path.equals("/1.2/oauth/accesstoken")) {
            token = mTokens.get(String.valueOf(query.get("oauth_token")));
            if (token == null) return error(401, "unknown token");
        }
        if (!signedRight(request, consumer.get("secret").asText(), token == null ? "" : token[1], query)) {
            return error(401, "signature refused");
        }
        switch (path) {
            case "/1.2/oauth/accesstoken": {
                JsonNode account = find(data("accounts.json").get("accounts"), "email", query.get("username"));
                if (account == null || !account.get("password").asText().equals(query.get("password"))) {
                    return error(403, "user credentials are wrong");
                }
                String[] issued = {account.get("email").asText(), random()};
                String accessToken = random();
                mTokens.put(accessToken, issued);
                ObjectNode answer = JSON.createObjectNode().put("status", "ok");
                answer.putObject("accessToken").put("token", accessToken).put("secret", issued[1]);
                return json(answer);
            }
            case "/1.2/user/locker":
                return locker(token[0], query);
            case "/media/user/downloadtrack":
                return download(request, token[0], query);
            default:
                return error(404, "not found");
        }
    }

    private LoopbackServer.Response locker(String email, Map<String, String> query) throws IOException {
        JsonNode locker = data("lockers/" + email + ".json");
        List<JsonNode> releases = new ArrayList<>();
        for (JsonNode release : locker.get("lockerReleases")) {
            if (query.containsKey("releaseId") && !release.get("release").get("id").asText().equals(query.get("releaseId"))) continue;
            ObjectNode copy = release.deepCopy();
            ArrayNode tracks = (ArrayNode) copy.get("lockerTracks").get("lockerTrack");
            for (int i = tracks.size() - 1; i >= 0; i--) {
                ObjectNode track = (ObjectNode) tracks.get(i);
                String trackId = track.get("track").get("id").asText();
                if (query.containsKey("trackId") && !trackId.equals(query.get("trackId"))) {
                    tracks.remove(i);
                } else {
                    track.put("remainingDownloads", remaining(email, track));
                }
            }
            releases.add(copy);
        }
        int pageSize = locker.get("pageSize").asInt();
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        ObjectNode answer = JSON.createObjectNode().put("status", "ok").put("version", "1.2");
        ObjectNode list = answer.putObject("locker").putObject("lockerReleases")
                .put("page", page).put("pageSize", pageSize).put("totalItems", releases.size());
        ArrayNode items = list.putArray("lockerRelease");
        for (int i = (page - 1) * pageSize; i < Math.min(releases.size(), page * pageSize); i++) items.add(releases.get(i));
        return json(answer);
    }

    private LoopbackServer.Response download(LoopbackServer.Request request, String email, Map<String, String> query)
            throws IOException {
        JsonNode track = null;
        for (JsonNode release : data("lockers/" + email + ".json").get("lockerReleases")) {
            if (!release.get("release").get("id").asText().equals(query.get("releaseid"))) continue;
            for (JsonNode t : release.get("lockerTracks").get("lockerTrack")) {
                if (t.get("track").get("id").asText().equals(query.get("trackid"))) track = t;
            }
        }
        File file = LoopbackServer.dataFile(MEDIA_HOST, "tracks/" + query.get("trackid") + ".wav");
        if (track == null || !file.isFile()) return error(404, "no such track in the locker");
        String range = request.header("range");
        boolean resumed = range != null && !range.startsWith("bytes=0-");
        if (!resumed) {
            if (remaining(email, track) <= 0) return error(403, "no downloads left");
            mRemaining.put(email + "/" + query.get("trackid"), remaining(email, track) - 1);
        }
        CountDownLatch hold = mHold;
        if (hold != null) {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return DownloadStoreService.ranged(request, Files.readAllBytes(file.toPath()), "audio/wav");
    }

    private int remaining(String email, JsonNode lockerTrack) {
        String key = email + "/" + lockerTrack.get("track").get("id").asText();
        return mRemaining.computeIfAbsent(key, k -> lockerTrack.get("remainingDownloads").asInt());
    }

    /** OAuth 1.0: HMAC-SHA1 over the method, the address and the parameters sent, in order of name. */
    static boolean signedRight(LoopbackServer.Request request, String consumerSecret, String tokenSecret,
                               Map<String, String> query) {
        try {
            long timestamp = Long.parseLong(query.get("oauth_timestamp"));
            // the server's own clock (Robolectric's stands still)
            if (Math.abs(new Date().getTime() / 1000 - timestamp) > 300) return false;
            List<String> pairs = new ArrayList<>();
            for (String pair : request.uri.getRawQuery().split("&")) {
                if (!pair.startsWith("oauth_signature=")) pairs.add(pair);
            }
            pairs.sort(null);
            String address = "https://" + request.host + request.uri.getRawPath();
            String base = request.method + "&" + encode(address) + "&" + encode(String.join("&", pairs));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(query.get("oauth_signature"));
        } catch (Exception e) {
            return false;
        }
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String random() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonNode data(String name) throws IOException {
        return JSON.readTree(LoopbackServer.dataFile(API_HOST, name));
    }

    private static JsonNode find(JsonNode list, String field, String value) {
        for (JsonNode node : list) {
            if (node.get(field).asText().equals(value)) return node;
        }
        return null;
    }

    private static LoopbackServer.Response error(int status, String message) throws IOException {
        ObjectNode answer = JSON.createObjectNode().put("status", "error");
        answer.putObject("error").put("code", status).put("errorMessage", message);
        return new LoopbackServer.Response(status, "application/json", JSON.writeValueAsBytes(answer));
    }

    private static LoopbackServer.Response json(JsonNode node) throws IOException {
        return new LoopbackServer.Response(200, "application/json; charset=utf-8", JSON.writeValueAsBytes(node));
    }
}
