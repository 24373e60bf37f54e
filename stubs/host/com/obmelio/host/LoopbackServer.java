package com.obmelio.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stands in for the servers the app talks to (recommendations, shop feeds, featured EQ presets,
 * lyrics, music stores) that can't be had here: one HTTP server on a free loopback port, which the
 * JVM reaches as its proxy (start() sets http.proxyHost/Port and https.proxyHost/Port), so the code
 * keeps its URLs. A request is answered by the handler registered for its host, else from the data files
 * kept in stubs/host/data/&lt;host&gt;/&lt;path&gt;. HTTPS comes as CONNECT and is answered over TLS with
 * the build's loopback certificate (target/loopback.jks, which the JVM trusts).
 */
public final class LoopbackServer {
    static final File DATA = new File("stubs/host/data");
    private static final String KEYSTORE = "target/loopback.jks";
    private static final char[] PASSWORD = "loopback".toCharArray();
    private static final String OWNER = "com.obmelio.host.LoopbackServer.owner";

    /** A request to a service. */
    public static final class Request {
        public String method;
        public String host;
        public URI uri;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, content type and body (or the part of it sent before the connection breaks off). */
    public static final class Response {
        final int mStatus;
        final String mType;
        final byte[] mBody;
        final Map<String, String> mHeaders = new LinkedHashMap<>();
        int mBreakOffAt = -1;

        public Response(int status, String type, byte[] body) {
            mStatus = status;
            mType = type;
            mBody = body;
        }

        public static Response text(int status, String type, String body) {
            return new Response(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        public Response header(String name, String value) {
            mHeaders.put(name, value);
            return this;
        }

        /** Sent chunked (no length told), and the connection breaks off after this many bytes. */
        public Response breakOffAt(int bytes) {
            mBreakOffAt = bytes;
            return this;
        }
    }

    /** Answers the requests to one host. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    private static final Map<String, Handler> sHandlers = new ConcurrentHashMap<>();
    private static ServerSocket sSocket;
    private static SSLContext sTls;

    private LoopbackServer() {
    }

    /** Answers the host's requests with the handler instead of the data files. */
    public static void register(String host, Handler handler) {
        sHandlers.put(host, handler);
    }

    /**
     * Starts the server once per JVM; later calls do nothing. Each Robolectric sandbox (a test
     * class with other settings, e.g. another graphics mode) loads its own copy of this class:
     * the copy that starts last serves, and the copy that served before stops.
     */
    public static synchronized void start() throws IOException {
        String me = Integer.toHexString(System.identityHashCode(LoopbackServer.class));
        if (sSocket != null && !sSocket.isClosed() && me.equals(System.getProperty(OWNER))) return;
        System.setProperty(OWNER, me);
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getLocalPort()));
        }
        server.setSoTimeout(50);
        ServerSocket socket0 = server;
        sSocket = server;
        Thread accept = new Thread(() -> {
            try (ServerSocket s = socket0) {
                while (me.equals(System.getProperty(OWNER))) {
                    try {
                        Socket socket = s.accept();
                        Thread t = new Thread(() -> serve(socket), "loopback-request");
                        t.setDaemon(true);
                        t.start();
                    } catch (SocketTimeoutException e) {
                        // Looks again whether this copy still serves.
                    }
                }
            } catch (IOException e) {
                // Stopped.
            }
        }, "loopback-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** Stops the server: requests fail as offline until start() is called again. */
    public static synchronized void stop() throws IOException {
        if (sSocket == null) return;
        sSocket.close();
        sSocket = null;
    }

    /** The data file for the host and path, as served when no handler takes the host. */
    public static File dataFile(String host, String path) {
        return new File(new File(DATA, host), path);
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            Request request = read(in);
            if (request == null) return;
            Socket conn = s;
            if ("CONNECT".equals(request.method)) {
                String host = request.uri.getSchemeSpecificPart().split(":")[0];
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket tls = (SSLSocket) tls().getSocketFactory().createSocket(s, host, s.getPort(), true);
                tls.setUseClientMode(false);
                conn = tls;
                request = read(tls.getInputStream());
                if (request == null) return;
                request.host = host;
            }
            write(conn.getOutputStream(), answer(request));
        } catch (Exception e) {
            // The client sees the connection closed.
        }
    }

    private static Response answer(Request request) throws IOException {
        Handler handler = sHandlers.get(request.host);
        if (handler != null) return handler.handle(request);
        if (!"GET".equals(request.method)) return Response.text(405, "text/plain", "method not allowed");
        String path = request.uri.getPath();
        File file = dataFile(request.host, path.endsWith("/") ? path + "index.html" : path);
        if (!file.isFile()) return Response.text(404, "text/plain", "not found");
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return new Response(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private static Request read(InputStream in) throws IOException {
        String line = line(in);
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        Request request = new Request();
        request.method = parts[0];
        request.uri = URI.create("CONNECT".equals(parts[0]) ? "connect:" + parts[1] : parts[1]);
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon > 0) request.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        String host = request.header("host");
        request.host = request.uri.getHost() != null ? request.uri.getHost()
                : host == null ? null : host.split(":")[0];
        if ("chunked".equalsIgnoreCase(request.header("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                body.write(in.readNBytes(size));
            }
            line(in);
            request.body = body.toByteArray();
        } else if (request.header("content-length") != null) {
            request.body = in.readNBytes(Integer.parseInt(request.header("content-length")));
        }
        return request;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n') return b.toString(StandardCharsets.UTF_8).replace("\r", "");
            b.write(c);
        }
        return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    private static void write(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.mStatus).append(" ")
                .append(response.mStatus < 400 ? "OK" : "Error").append("\r\n")
                .append("Content-Type: ").append(response.mType).append("\r\n")
                .append(response.mBreakOffAt < 0 ? "Content-Length: " + response.mBody.length : "Transfer-Encoding: chunked").append("\r\n")
                .append("Connection: close\r\n");
        for (Map.Entry<String, String> h : response.mHeaders.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        if (response.mBreakOffAt >= 0) {
            out.write((Integer.toHexString(response.mBody.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(response.mBody, 0, response.mBreakOffAt);
        } else {
            out.write(response.mBody);
        }
        out.flush();
    }

    private static synchronized SSLContext tls() throws Exception {
        if (sTls == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(KEYSTORE)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            sTls = SSLContext.getInstance("TLS");
            sTls.init(kmf.getKeyManagers(), null, null);
        }
        return sTls;
    }
}
