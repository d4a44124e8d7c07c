/*
 * The stand-in for the app's server: a small HTTP server on loopback, started in-process by the
 * tests and by the start command. It answers POST /api/{type}, the multipart upload at
 * /V2UploadFile.ashx, GET /uploads/{name}, Twitter's verify_credentials at /twitter/ and the GarnoVik SDK's analytics reports at
 * POST /garnovik/api/{path}, from the JSON data files in its data folder and from what was posted,
 * as stubs/server/README.md describes. Only the JDK and org.json are used.
 */
package com.sollavo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\*?=(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;\\s]*))");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataDir;
    private final Path uploadDir;
    private final List<JSONObject> purchases = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private final List<JSONObject> playLogs = new CopyOnWriteArrayList<>();
    private final List<String> served = new CopyOnWriteArrayList<>();
    private final List<JSONObject> analyticsReports = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> plays = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();

    /** An error answer: the HTTP status and a short message. */
    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private StubServer(int port, Path dataDir, Path uploadDir) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = uploadDir;
        Files.createDirectories(uploadDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/api/", ex -> handle(ex, this::api));
        server.createContext("/V2UploadFile.ashx", ex -> handle(ex, this::upload));
        server.createContext("/uploads/", ex -> handle(ex, this::serveUpload));
        server.createContext("/garnovik/api/", ex -> handle(ex, this::analyticsReport));
        server.createContext("/twitter/1.1/account/verify_credentials.json", ex -> handle(ex, this::verifyTwitterCredentials));
    }

    public static StubServer start(int port, Path dataDir, Path uploadDir) throws IOException {
        StubServer stub = new StubServer(port, dataDir, uploadDir);
        stub.server.start();
        return stub;
    }

    public int getPort() { return server.getAddress().getPort(); }
    public String getBaseUrl() { return "http://localhost:" + getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<JSONObject> getPurchases() { return new ArrayList<>(purchases); }
    public List<Map<String, String>> getUploads() { return new ArrayList<>(uploads); }

    public Path getUploadDir() { return uploadDir; }

    public int getPlayCount(String stationId) {
        AtomicInteger count = plays.get(stationId == null ? "" : stationId);
        return count == null ? 0 : count.get();
    }

    public List<JSONObject> getRequests() { return new ArrayList<>(requests); }
    public List<JSONObject> getPlayLogs() { return new ArrayList<>(playLogs); }
    /** The names of the uploads that GET /uploads/{name} served, in order. */
    public List<String> getServed() { return new ArrayList<>(served); }

    /** The GarnoVik reports in arrival order: {"path", "body" (the JSON object), "apiKey", "packageName"}. */
    public List<JSONObject> getAnalyticsReports() { return new ArrayList<>(analyticsReports); }

    // ---- plumbing ----

    private interface Route { void serve(HttpExchange ex) throws Exception; }

    private void handle(HttpExchange ex, Route route) throws IOException {
        try {
            route.serve(ex);
        } catch (HttpError e) {
            sendError(ex, e.status, e.getMessage());
        } catch (Exception e) {
            sendError(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        try {
            sendJson(ex, status, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void requireMethod(HttpExchange ex, String method) throws HttpError {
        if (!method.equalsIgnoreCase(ex.getRequestMethod())) throw new HttpError(405, "use " + method);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private Object loadData(String fileName) throws IOException, JSONException {
        // "{base}" in the data stands for this server's own address, e.g. in episodes' stream URLs
        String text = Files.readString(dataDir.resolve(fileName), StandardCharsets.UTF_8).trim().replace("{base}", getBaseUrl());
        return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
    }

    private static String requireArg(JSONObject args, String name) throws HttpError {
        String value = args.optString(name, "");
        if (value.isEmpty()) throw new HttpError(400, "missing args." + name);
        return value;
    }

    // ---- /api/{type} ----

    private void api(HttpExchange ex) throws Exception {
        requireMethod(ex, "POST");
        String type = ex.getRequestURI().getPath().substring("/api/".length());
        JSONObject body;
        try {
            body = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new HttpError(400, "the body is not a JSON object");
        }
        requests.add(body);
        JSONObject args = body.optJSONObject("args");
        if (args == null) args = new JSONObject();
        sendJson(ex, 200, answer(type, args, body));
    }

    private JSONObject answer(String type, JSONObject args, JSONObject body) throws Exception {
        switch (type) {
            case "clientFeatures":
                return (JSONObject) loadData("clientFeatures.json");
            case "pageFeatures": {
                String stationId = requireArg(args, "stationId");
                JSONObject features = (JSONObject) loadData("clientFeatures.json");
                JSONObject station = features.getJSONObject("stationInfo").optJSONObject(stationId);
                if (station == null) throw new HttpError(404, "unknown station: " + stationId);
                return new JSONObject().put("stationInfo", new JSONObject().put(stationId, station));
            }
            case "tilesFeed":
                return station("tilesFeed.json", requireArg(args, "stationId"));
            case "feed":
                return station("feed.json", requireArg(args, "stationId"));
            case "posts":
                return posts(requireArg(args, "type"), args.optString("source", ""));
            case "currentShow":
                return currentShow(requireArg(args, "stationId"), LocalTime.now());
            case "homeTile":
                return homeTile(requireArg(args, "id"));
            case "purchasedItem": {
                JSONObject purchase = new JSONObject()
                        .put("token", requireArg(args, "token"))
                        .put("accountEmail", args.optString("accountEmail", ""));
                purchases.add(purchase);
                return new JSONObject().put("status", "ok");
            }
            case "register":
                return register(args);
            case "playLog":
                playLogs.add(args);
                return new JSONObject().put("status", "ok");
            case "onPlay": {
                String stationId = args.optString("stationId", "");
                if (stationId.isEmpty()) stationId = body.optString("stationId", "");
                plays.computeIfAbsent(stationId, k -> new AtomicInteger()).incrementAndGet();
                return new JSONObject().put("status", "ok");
            }
            default:
                throw new HttpError(404, "unknown type: " + type);
        }
    }

    /**
     * Registers or signs in an account, kept by sign-in type and email. Email accounts are
     * registered once ("register": 409 when the email is taken) and sign in with their password
     * ("login": 401 unless it matches); the social networks' accounts register or sign in at once.
     */
    private JSONObject register(JSONObject args) throws Exception {
        String type = requireArg(args, "type");
        String email = requireArg(args, "email");
        String token = requireArg(args, "token");
        String action = args.optString("accountAction", "");
        String key = type + ":" + email.toLowerCase(Locale.ROOT);
        synchronized (accounts) {
            JSONObject known = accounts.get(key);
            if ("login".equals(action)) {
                if (known == null || !token.equals(known.optString("token"))) throw new HttpError(401, "wrong email or password");
            } else if ("register".equals(action) && known != null) {
                throw new HttpError(409, "an account with this email exists");
            } else {
                accounts.put(key, new JSONObject(args.toString()));
            }
        }
        return new JSONObject().put("status", "ok").put("email", email);
    }

    private JSONObject station(String fileName, String stationId) throws Exception {
        JSONObject value = ((JSONObject) loadData(fileName)).optJSONObject(stationId);
        if (value == null) throw new HttpError(404, "unknown station: " + stationId);
        return value;
    }

    private JSONObject posts(String type, String source) throws Exception {
        JSONArray all = (JSONArray) loadData("posts.json");
        JSONArray selected = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.optJSONObject(i);
            if (post == null || !type.equals(post.optString("type"))) continue;
            if (source.isEmpty() || source.equals(post.optString("source"))) selected.put(post);
        }
        return new JSONObject().put("type", type).put("source", source).put("posts", selected);
    }

    private JSONObject currentShow(String stationId, LocalTime now) throws Exception {
        JSONArray shows = ((JSONObject) loadData("schedule.json")).optJSONArray(stationId);
        if (shows == null) throw new HttpError(404, "unknown station: " + stationId);
        int minute = now.getHour() * 60 + now.getMinute();
        for (int i = 0; i < shows.length(); i++) {
            JSONObject show = shows.getJSONObject(i);
            int start = minutes(show.optString("startTime"));
            int end = minutes(show.optString("endTime"));
            boolean onAir = end > start ? minute >= start && minute < end : minute >= start || minute < end;
            if (onAir) return show;
        }
        throw new HttpError(404, "no show on air at station " + stationId);
    }

    private static int minutes(String hhmm) throws HttpError {
        String[] parts = hhmm.split(":");
        try {
            return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (RuntimeException e) {
            throw new HttpError(500, "bad time in schedule.json: " + hhmm);
        }
    }

    private JSONObject homeTile(String id) throws Exception {
        JSONObject feeds = (JSONObject) loadData("tilesFeed.json");
        for (Iterator<String> it = feeds.keys(); it.hasNext(); ) {
            JSONObject feed = feeds.optJSONObject(it.next());
            JSONArray sections = feed == null ? null : feed.optJSONArray("sections");
            for (int s = 0; sections != null && s < sections.length(); s++) {
                JSONArray tiles = sections.getJSONObject(s).optJSONArray("tiles");
                for (int t = 0; tiles != null && t < tiles.length(); t++) {
                    JSONObject tile = tiles.getJSONObject(t);
                    if (id.equals(tile.optString("id"))) {
                        return new JSONObject().put("id", id).put("item", tile.optJSONObject("item"));
                    }
                }
            }
        }
        throw new HttpError(404, "unknown tile: " + id);
    }

    // ---- upload ----

    private void upload(HttpExchange ex) throws Exception {
        requireMethod(ex, "POST");
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            throw new HttpError(400, "expected multipart/form-data");
        }
        String boundary = headerParams(contentType).get("boundary");
        if (boundary == null || boundary.isEmpty()) throw new HttpError(400, "no boundary in Content-Type");
        byte[] body = readAll(ex.getRequestBody());

        Map<String, String> record = new LinkedHashMap<>();
        byte[] fileBytes = null;
        String fileName = null;
        String fileType = null;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) throw new HttpError(400, "no multipart boundary in the body");
        while (true) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break; // closing
            pos = skipLineEnd(body, pos);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headersEnd < 0) throw new HttpError(400, "a part has no header end");
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            if (next < 0) throw new HttpError(400, "unterminated part");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line : new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            Map<String, String> disposition = headerParams(headers.getOrDefault("content-disposition", ""));
            String name = disposition.get("name");
            int start = headersEnd + 4;
            boolean emptyFile = disposition.getOrDefault("filename", "").isEmpty() && next == start;
            if (disposition.containsKey("filename") && !emptyFile && fileBytes == null && "file".equals(name)) {
                fileBytes = Arrays.copyOfRange(body, start, next);
                fileName = disposition.get("filename");
                fileType = headers.getOrDefault("content-type", "application/octet-stream");
            } else if (name != null && !disposition.containsKey("filename")) {
                record.put(name, new String(body, start, next - start, StandardCharsets.UTF_8));
            }
            pos = next + 2; // at the next "--boundary"
        }
        String type = record.get("type");
        if (fileBytes == null) throw new HttpError(400, "missing file");
        if (type == null || type.isEmpty()) throw new HttpError(400, "missing type");

        String storedName = UUID.randomUUID().toString().replace("-", "") + extension(fileName);
        Files.write(uploadDir.resolve(storedName), fileBytes);
        record.put("storedName", storedName);
        record.put("fileName", fileName);
        record.put("contentType", fileType);
        record.put("size", String.valueOf(fileBytes.length));
        uploads.add(Collections.unmodifiableMap(record));

        if ("profileImage".equals(type)) {
            send(ex, 200, "text/plain; charset=utf-8",
                    (getBaseUrl() + "/uploads/" + storedName).getBytes(StandardCharsets.UTF_8));
        } else {
            sendJson(ex, 200, new JSONObject().put("status", "ok").put("id", storedName));
        }
    }

    /** The name=value (or name="value") parameters of a header such as Content-Type. */
    private static Map<String, String> headerParams(String header) {
        Map<String, String> params = new LinkedHashMap<>();
        Matcher m = PARAM.matcher(header);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
            params.putIfAbsent(m.group(1).toLowerCase(Locale.ROOT), value);
        }
        return params;
    }

    private static String extension(String fileName) {
        String base = fileName == null ? "" : fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        int dot = base.lastIndexOf('.');
        String ext = dot < 0 ? "" : base.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "");
        return ext.isEmpty() ? "" : "." + ext;
    }

    private static int skipLineEnd(byte[] b, int pos) {
        while (pos < b.length && (b[pos] == ' ' || b[pos] == '\t')) pos++;
        if (pos < b.length && b[pos] == '\r') pos++;
        if (pos < b.length && b[pos] == '\n') pos++;
        return pos;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) {
                if (data[i + j] != target[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- GET /twitter/1.1/account/verify_credentials.json ----

    /** The stand-in Twitter account, for a request signed (OAuth 1.0a) with the app's consumer key and a user's token. */
    private void verifyTwitterCredentials(HttpExchange ex) throws Exception {
        requireMethod(ex, "GET");
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> oauth = headerParams(authorization == null ? "" : authorization);
        String consumerKey = ((JSONObject) loadData("clientFeatures.json")).optString("twitterKey");
        // Only the presence of a token and a signature, the HMAC-SHA1 method name and the consumer
        // key are checked here. Twitter also verifies the signature against the request and the
        // secrets, and it rejects a signature that does not match.
        if (authorization == null || !authorization.startsWith("OAuth ") || consumerKey.isEmpty()
                || !consumerKey.equals(oauth.get("oauth_consumer_key")) || oauth.getOrDefault("oauth_token", "").isEmpty()
                || oauth.getOrDefault("oauth_signature", "").isEmpty() || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
            throw new HttpError(401, "Could not authenticate you.");
        }
        // Every accepted request gets this one fixed user, unlike Twitter, which answers with the
        // account of the token used.
        JSONObject user = new JSONObject().put("id", 42).put("screen_name", "testlistener").put("name", "Test Listener")
                .put("profile_image_url", "http://localhost/img/twitter-test.png");
        String query = ex.getRequestURI().getQuery();
        if (query != null && query.contains("include_email=true")) user.put("email", "twitter.listener@example.com");
        sendJson(ex, 200, user);
    }

    // ---- POST /garnovik/api/{path}: the GarnoVik SDK's analytics reports ----

    private void analyticsReport(HttpExchange ex) throws Exception {
        requireMethod(ex, "POST");
        String path = ex.getRequestURI().getPath().substring("/garnovik/api/".length());
        if (path.isEmpty()) throw new HttpError(404, "no report path");
        JSONObject body;
        try {
            body = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new HttpError(400, "the body is not a JSON object");
        }
        String apiKey = ex.getRequestHeaders().getFirst("x-api-key");
        String packageName = ex.getRequestHeaders().getFirst("x-package-name");
        int received;
        synchronized (analyticsReports) {
            analyticsReports.add(new JSONObject()
                    .put("path", path)
                    .put("body", body)
                    .put("apiKey", apiKey == null ? "" : apiKey)
                    .put("packageName", packageName == null ? "" : packageName));
            received = analyticsReports.size();
        }
        sendJson(ex, 200, new JSONObject().put("status", "ok").put("received", received));
    }

    // ---- GET /uploads/{name} ----

    private void serveUpload(HttpExchange ex) throws Exception {
        requireMethod(ex, "GET");
        String name = ex.getRequestURI().getPath().substring("/uploads/".length());
        Path file = uploadDir.resolve(name).normalize();
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !file.startsWith(uploadDir.normalize())
                || !Files.isRegularFile(file)) {
            throw new HttpError(404, "no such upload: " + name);
        }
        String type = null;
        for (Map<String, String> u : uploads) {
            if (name.equals(u.get("storedName"))) type = u.get("contentType");
        }
        if (type == null) type = Files.probeContentType(file);
        served.add(name);
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }
}
