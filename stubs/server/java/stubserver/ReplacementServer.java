/*
 * Stand-in for the app's own back end.
 *
 * The app talks to its own server (AppConfig.serverUrl, by default .../adminpanel/api.php). That
 * server can't be had, so this small HTTP server replaces it for the tests and host runs. It
 * answers the methods the app calls (see /work/shared/API.md and the task classes in
 * com.calrivan.task), doing the work for real over its own store (CatalogStore): a catalogue read
 * from the class path resource /stubserver/catalog.json, plus users, ratings, views, downloads,
 * reports and suggestions that the app writes at run time, kept in memory.
 *
 * Protocol: POST multipart/form-data to /adminpanel/api.php; the form part "data" holds the
 * standard Base64 of the UTF-8 JSON request (method_name, package_name and the method's fields);
 * song_suggest adds a file part "song_image". Every reply is a JSON object {"ONLINE_MP3": ...}.
 * It also serves the images, audio files and description pages its records point to, at
 * GET /media/<file> (resources /stubserver/media/<file>), with URLs built from the address the
 * request reached it on.
 *
 * app_details is the app's access (licence) check; this stand-in always refuses it (success "-1").
 *
 * It listens on the loopback address 127.0.0.1 only.
 * Start it in a test:   ReplacementServer s = ReplacementServer.start(0);  // 0 = a free port
 *                       AppConfig.serverUrl = s.getApiUrl();  ...  s.stop();
 * Start it alone:       java -cp <classes>:<resources>:<gson jar> stubserver.ReplacementServer [port]
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReplacementServer {

    /** The path the app's default server URL names. */
    public static final String API_PATH = "/adminpanel/api.php";
    static final String MEDIA_PREFIX = "/media/";
    private static final String MEDIA_RESOURCE_DIR = "/stubserver/media/";
    private static final int MAX_BODY_BYTES = 16 * 1024 * 1024;

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary\\s*=\\s*(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|;)\\s*name\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))");
    private static final Pattern PART_FILENAME = Pattern.compile("(?i)(?:^|;)\\s*filename\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))");
    private static final Pattern HOST = Pattern.compile("(?:[A-Za-z0-9.-]+|\\[[0-9A-Fa-f:.]+\\])(?::\\d{1,5})?");
    private static final Pattern MEDIA_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, byte[]> mediaCache = new ConcurrentHashMap<>();
    private final CatalogStore store;
    private final HttpServer server;
    private final ExecutorService executor;

    private ReplacementServer(CatalogStore store, HttpServer server, ExecutorService executor) {
        this.store = store;
        this.server = server;
        this.executor = executor;
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = a free port). */
    public static ReplacementServer start(int port) {
        try {
            CatalogStore store = CatalogStore.load();
            InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            final AtomicInteger threadCount = new AtomicInteger();
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stubserver-" + threadCount.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            ReplacementServer rs = new ReplacementServer(store, server, executor);
            server.createContext(API_PATH, rs::handleApi);
            server.createContext(MEDIA_PREFIX, rs::handleMedia);
            server.createContext("/", rs::handleUnknown);
            server.setExecutor(executor);
            server.start();
            return rs;
        } catch (IOException e) {
            throw new UncheckedIOException("stub server could not start on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getApiUrl() {
        return "http://127.0.0.1:" + getPort() + API_PATH;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Copies of the song reports received so far (user_id, song_id, music_id, report). */
    public List<Map<String, String>> getReports() {
        return store.getReports();
    }

    /** Copies of the suggestions received so far (user_id, song_title, message, image_path). */
    public List<Map<String, String>> getSuggestions() {
        return store.getSuggestions();
    }

    /** The temp directory that uploaded suggestion images are saved in (null before the first). */
    public Path getUploadDir() {
        return store.getUploadDir();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        final ReplacementServer rs = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(rs::stop));
        System.out.println("Replacement server for the app's back end: " + rs.getApiUrl());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- API

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            if (!API_PATH.equals(ex.getRequestURI().getPath())) {
                sendText(ex, 404, "Not found");
                return;
            }
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                sendJson(ex, 405, status("0", "Use POST"));
                return;
            }
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher bm = contentType == null ? null : BOUNDARY.matcher(contentType);
            if (bm == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !bm.find()) {
                sendJson(ex, 400, status("0", "Expected multipart/form-data"));
                return;
            }
            String boundary = bm.group(1) != null ? bm.group(1) : bm.group(2);
            byte[] body = readBody(ex.getRequestBody());
            if (body == null) {
                sendJson(ex, 413, status("0", "Request too large"));
                return;
            }
            List<Part> parts = parseMultipart(body, boundary);
            Part dataPart = findPart(parts, "data");
            if (dataPart == null) {
                sendJson(ex, 400, status("0", "Missing form part \"data\""));
                return;
            }
            JsonObject request;
            try {
                String encoded = new String(dataPart.data, StandardCharsets.US_ASCII).replaceAll("\\s", "");
                String json = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
                request = gson.fromJson(json, JsonObject.class);
            } catch (IllegalArgumentException | JsonParseException e) {
                sendJson(ex, 400, status("0", "The \"data\" part is not Base64 of a JSON object"));
                return;
            }
            if (request == null) {
                sendJson(ex, 400, status("0", "Empty request"));
                return;
            }
            JsonElement methodName = request.get("method_name");
            String method = methodName != null && methodName.isJsonPrimitive() ? methodName.getAsString() : "";
            Part image = findPart(parts, "song_image");
            CatalogStore.Upload upload = image == null || image.fileName == null
                    ? null : new CatalogStore.Upload(image.fileName, image.data);
            JsonElement answer = store.handle(method, request, baseUrl(ex), upload);
            sendJson(ex, 200, answer);
        } catch (BadRequest e) {
            sendJson(ex, 400, status("0", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, status("0", "Server error"));
        } finally {
            ex.close();
        }
    }

    private static JsonArray status(String success, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("msg", msg);
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private void sendJson(HttpExchange ex, int code, JsonElement onlineMp3) throws IOException {
        JsonObject root = new JsonObject();
        root.add("ONLINE_MP3", onlineMp3);
        byte[] out = gson.toJson(root).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private void handleUnknown(HttpExchange ex) throws IOException {
        try {
            sendText(ex, 404, "Not found");
        } finally {
            ex.close();
        }
    }

    /** The address the client reached this server on, from the Host header when it is sane. */
    private String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null && HOST.matcher(host.trim()).matches()) {
            return "http://" + host.trim();
        }
        return "http://127.0.0.1:" + getPort();
    }

    /** The body, or null when it is larger than MAX_BODY_BYTES. */
    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            if (out.size() + n > MAX_BODY_BYTES) {
                return null;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- multipart

    static final class Part {
        final String name;
        final String fileName;
        final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }
    }

    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private static Part findPart(List<Part> parts, String name) {
        for (Part p : parts) {
            if (name.equals(p.name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Splits a multipart/form-data body into its parts. Works on the bytes through ISO-8859-1,
     * which maps every byte to one char and back unchanged.
     */
    static List<Part> parseMultipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        List<Part> parts = new ArrayList<>();
        int pos = text.indexOf(delimiter);
        if (pos < 0) {
            throw new BadRequest("Multipart boundary not found");
        }
        while (true) {
            pos += delimiter.length();
            if (text.startsWith("--", pos)) {
                return parts;
            }
            int lineEnd = text.indexOf("\r\n", pos);
            if (lineEnd < 0) {
                throw new BadRequest("Truncated multipart body");
            }
            int headersStart = lineEnd + 2;
            int headersEnd = text.indexOf("\r\n\r\n", lineEnd);
            if (headersEnd < 0) {
                throw new BadRequest("Truncated multipart part headers");
            }
            String headers = headersEnd > headersStart ? text.substring(headersStart, headersEnd) : "";
            int contentStart = headersEnd + 4;
            int next = text.indexOf("\r\n" + delimiter, contentStart);
            if (next < 0) {
                throw new BadRequest("Unterminated multipart part");
            }
            String name = null;
            String fileName = null;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
                    // Header bytes are UTF-8 text (a file name may hold non-ASCII characters).
                    String value = new String(line.substring(colon + 1).getBytes(StandardCharsets.ISO_8859_1),
                            StandardCharsets.UTF_8);
                    name = param(PART_NAME, value);
                    fileName = param(PART_FILENAME, value);
                }
            }
            byte[] data = text.substring(contentStart, next).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(new Part(name, fileName, data));
            pos = next + 2;
        }
    }

    private static String param(Pattern p, String headerValue) {
        Matcher m = p.matcher(headerValue.trim());
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    // ---------------------------------------------------------------- media

    private void handleMedia(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            boolean head = "HEAD".equalsIgnoreCase(method);
            if (!head && !"GET".equalsIgnoreCase(method)) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                sendText(ex, 405, "Use GET");
                return;
            }
            String name = ex.getRequestURI().getPath().substring(MEDIA_PREFIX.length());
            byte[] data = MEDIA_NAME.matcher(name).matches() && !name.contains("..") ? media(name) : null;
            if (data == null) {
                sendText(ex, 404, "Not found");
                return;
            }
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", contentType(name));
            h.set("Accept-Ranges", "bytes");
            int from = 0;
            int to = data.length - 1;
            int code = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null) {
                Matcher m = RANGE.matcher(range.trim());
                boolean ok = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
                if (ok) {
                    try {
                        if (m.group(1).isEmpty()) {
                            from = Math.max(0, data.length - Integer.parseInt(m.group(2)));
                        } else {
                            from = Integer.parseInt(m.group(1));
                            if (!m.group(2).isEmpty()) {
                                to = Math.min(to, Integer.parseInt(m.group(2)));
                            }
                        }
                    } catch (NumberFormatException e) {
                        ok = false;
                    }
                }
                if (!ok || from > to) {
                    h.set("Content-Range", "bytes */" + data.length);
                    sendText(ex, 416, "Range not satisfiable");
                    return;
                }
                code = 206;
                h.set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            int length = to - from + 1;
            if (head) {
                h.set("Content-Length", String.valueOf(length));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            ex.sendResponseHeaders(code, length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data, from, length);
            }
        } finally {
            ex.close();
        }
    }

    private byte[] media(String name) throws IOException {
        byte[] cached = mediaCache.get(name);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = ReplacementServer.class.getResourceAsStream(MEDIA_RESOURCE_DIR + name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            byte[] data = out.toByteArray();
            mediaCache.put(name, data);
            return data;
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }
}
