package com.obmelio.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the lyrics web service (lyrics.welmerex.example) that the lyrics SDK asks:
 * GET /v1/lyrics with key_lyricsId answers that song, otherwise the songs whose title and artist
 * match key_title and key_artist (case ignored), from index, at most maxcount. Each song is a data
 * file stubs/host/data/lyrics.welmerex.example/songs/&lt;lyricsId&gt;.json holding lyricsId, title,
 * artist and lyrics; the answer is {"songs": [{"lyricsId", "lyrics"}, ...]}.
 */
public final class LyricsService implements LoopbackServer.Handler {
    public static final String HOST = "lyrics.welmerex.example";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Registers the service on the loopback server and starts the server. */
    public static void start() throws IOException {
        LoopbackServer.register(HOST, new LyricsService());
        LoopbackServer.start();
    }

    @Override
    public LoopbackServer.Response handle(LoopbackServer.Request request) throws IOException {
        if (!"GET".equals(request.method) || !"/v1/lyrics".equals(request.uri.getPath())) {
            return LoopbackServer.Response.text(404, "text/plain", "not found");
        }
        Map<String, String> q = query(request.uri.getRawQuery());
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode songs = answer.putArray("songs");
        File[] files = LoopbackServer.dataFile(HOST, "songs").listFiles();
        if (files == null) files = new File[0];
        java.util.Arrays.sort(files);
        String id = q.get("key_lyricsId");
        int skip = parse(q.get("index"), 0);
        int max = parse(q.get("maxcount"), Integer.MAX_VALUE);
        for (File file : files) {
            if (songs.size() >= max) break;
            JsonNode song = MAPPER.readTree(file);
            boolean match = id != null ? id.equals(song.path("lyricsId").asText())
                    : song.path("title").asText().equalsIgnoreCase(q.get("key_title"))
                    && song.path("artist").asText().equalsIgnoreCase(q.get("key_artist"));
            if (!match || skip-- > 0) continue;
            ObjectNode out = songs.addObject();
            out.put("lyricsId", song.path("lyricsId").asText());
            out.set("lyrics", song.path("lyrics"));
        }
        if (id != null && songs.size() == 0) {
            return LoopbackServer.Response.text(404, "application/json", "{\"error\":\"no such lyrics\"}");
        }
        return LoopbackServer.Response.text(200, "application/json", MAPPER.writeValueAsString(answer));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int parse(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
