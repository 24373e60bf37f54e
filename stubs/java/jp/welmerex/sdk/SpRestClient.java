// Stand-in for the lyrics SDK's SpRestClient (jp.welmerex.sdk), not served by any registry.
package jp.welmerex.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TreeSet;

/**
 * Asks the lyrics service for the songs matching the Bundle's parameters (title, artist, album,
 * duration, or a known lyrics id), off the main thread. The answer goes to the main thread: the
 * first song is set on the lyrics view, then the listener is called.
 * One request at a time: a new execute cancels the one still running, and a cancelled request
 * only gets onCancelled.
 */
public class SpRestClient {

    /**
     * The lyrics service. Runs reach a loopback replacement through -Dhttp.proxyHost/Port.
     */
    static final String SERVICE_URL = "http://lyrics.welmerex.example/v1";

    private static final int TIMEOUT_MS = 15000;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Handler mHandler;
    private final SpRestRequest mRequest;
    private final SpLyricsView mLyricsView;

    /**
     * The request running now, or null.
     */
    private Call mCall;

    SpRestClient(final Context context, final SpRestRequest request, final SpLyricsView lyricsView) {
        mHandler = new Handler(context.getMainLooper());
        mRequest = request;
        mLyricsView = lyricsView;
    }

    /**
     * One request: its parameters, its listener and its connection while it is open.
     */
    private class Call implements Runnable {
        final String url;
        final SpRestListener listener;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Call(final String url, final SpRestListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("Accept", "application/json");
                final int status = connection.getResponseCode();
                if (status >= 400 && status < 500) {
                    dataError(this, status, connection.getResponseMessage());
                } else if (status < 200 || status >= 300) {
                    serverError(this, status, connection.getResponseMessage());
                } else {
                    final SpSongList songs;
                    try (InputStream in = connection.getInputStream()) {
                        songs = parseSongs(MAPPER.readTree(in));
                    } catch (JsonProcessingException | IllegalArgumentException e) {
                        dataError(this, -1, e.getMessage());
                        return;
                    }
                    completed(this, songs);
                }
            } catch (IOException e) {
                networkError(this, -1, e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Starts a request with every entry of params as a query parameter. Callable from any thread.
     */
    public void execute(final Bundle params, final SpRestListener listener) {
        final Call call = new Call(buildUrl(params), listener);
        synchronized (this) {
            cancel();
            mCall = call;
        }
        new Thread(call, "SpRestClient").start();
    }

    /**
     * Cancels the running request, if any: its answer is dropped and its listener gets
     * onCancelled on the main thread.
     */
    public synchronized void cancel() {
        final Call call = mCall;
        if (call == null) {
            return;
        }
        mCall = null;
        call.cancelled = true;
        final HttpURLConnection connection = call.connection;
        if (connection != null) {
            connection.disconnect();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                call.listener.onCancelled();
            }
        });
    }

    String buildUrl(final Bundle params) {
        final StringBuilder url = new StringBuilder(SERVICE_URL).append(mRequest.path);
        char separator = '?';
        try {
            for (String key : new TreeSet<>(params.keySet())) {
                final Object value = params.get(key);
                if (value == null) {
                    continue;
                }
                url.append(separator).append(URLEncoder.encode(key, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return url.toString();
    }

    /**
     * Reads {"songs": [{"lyricsId": "...", "lyrics": {...}}, ...]}.
     */
    static SpSongList parseSongs(final JsonNode root) {
        final JsonNode songs = root.path("songs");
        if (!songs.isArray()) {
            throw new IllegalArgumentException("no songs array");
        }
        final SpSongList list = new SpSongList();
        for (JsonNode song : songs) {
            list.add(new SpSong(song.path("lyricsId").asText(), parseLyrics(song.path("lyrics"))));
        }
        return list;
    }

    /**
     * Reads {"type": 1|2|3, "lines": [...]}: a TXT line is {"text"}, an LSY line adds "time", a
     * WSY line is {"time", "tokens": [{"text", "start", "end"}, ...]} and its text is its tokens
     * joined. Times are milliseconds.
     */
    static SpLyrics parseLyrics(final JsonNode node) {
        final SpLyricsType type = SpLyricsType.fromCode(node.path("type").asInt());
        final JsonNode lines = node.path("lines");
        if (type == null || !lines.isArray()) {
            throw new IllegalArgumentException("lyrics without a known type or lines");
        }
        final int count = lines.size();
        final String[] texts = new String[count];
        final int[] times = new int[count];
        final SpWsyLyrics.Token[][] tokens = new SpWsyLyrics.Token[count][];
        for (int i = 0; i < count; i++) {
            final JsonNode line = lines.get(i);
            texts[i] = line.path("text").asText();
            if (type == SpLyricsType.TXT) {
                continue;
            }
            times[i] = intField(line, "time");
            if (type == SpLyricsType.WSY) {
                final JsonNode pieces = line.path("tokens");
                if (!pieces.isArray()) {
                    throw new IllegalArgumentException("WSY line " + i + " without tokens");
                }
                tokens[i] = new SpWsyLyrics.Token[pieces.size()];
                final StringBuilder text = new StringBuilder();
                for (int j = 0; j < pieces.size(); j++) {
                    final SpWsyLyrics.Token t = new SpWsyLyrics.Token();
                    t.token = pieces.get(j).path("text").asText();
                    t.start = intField(pieces.get(j), "start");
                    t.end = intField(pieces.get(j), "end");
                    tokens[i][j] = t;
                    text.append(t.token);
                }
                texts[i] = text.toString();
            }
        }
        final SpLyrics lyrics;
        if (type == SpLyricsType.LSY) {
            final SpLsyLyrics lsy = new SpLsyLyrics();
            lsy.times = times;
            lyrics = lsy;
        } else if (type == SpLyricsType.WSY) {
            final SpWsyLyrics wsy = new SpWsyLyrics();
            wsy.times = times;
            wsy.tokens = tokens;
            lyrics = wsy;
        } else {
            lyrics = new SpLyrics();
        }
        lyrics.lines = texts;
        return lyrics;
    }

    private static int intField(final JsonNode node, final String name) {
        final JsonNode value = node.get(name);
        if (value == null || !value.canConvertToInt()) {
            throw new IllegalArgumentException("no integer " + name);
        }
        return value.asInt();
    }

    private void completed(final Call call, final SpSongList songs) {
        answer(call, new Runnable() {
            @Override
            public void run() {
                if (mLyricsView != null) {
                    mLyricsView.setSong(songs.isEmpty() ? null : songs.get(0));
                }
                call.listener.onCompleted(songs);
            }
        });
    }

    private void dataError(final Call call, final int code, final String message) {
        answer(call, new Runnable() {
            @Override
            public void run() {
                call.listener.onDataError(new SpDataError(code, message));
            }
        });
    }

    private void networkError(final Call call, final int code, final String message) {
        answer(call, new Runnable() {
            @Override
            public void run() {
                call.listener.onNetworkError(new SpNetworkError(code, message));
            }
        });
    }

    private void serverError(final Call call, final int code, final String message) {
        answer(call, new Runnable() {
            @Override
            public void run() {
                call.listener.onServerError(new SpServerError(code, message));
            }
        });
    }

    /**
     * Runs the answer on the main thread unless the call was cancelled by then.
     */
    private void answer(final Call call, final Runnable answer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SpRestClient.this) {
                    if (call.cancelled) {
                        return;
                    }
                    mCall = null;
                }
                answer.run();
            }
        });
    }
}
