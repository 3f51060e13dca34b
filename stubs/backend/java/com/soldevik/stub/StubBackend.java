// Stub backend (stubs/, not the app's code): stand-in for the app's API server (/api/...) and its S3
// file store (/s3/<key>), with media under /media/ and custom web pages under /pages/, on 127.0.0.1.
package com.soldevik.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Start with {@link #start(int)} (tests, in-process) or {@link #main} (port from {@code stub.port}).
 * Settings (system properties): {@code stub.dir} (folder of seed.json and media/, default
 * stubs/backend), {@code stub.rtmp.port} (1935), {@code stub.stream.timeout} (ms without a ping
 * before a live stream is closed, 30000), {@code stub.token.ttl} (seconds a login's token is
 * accepted, default 0: no expiry). The accessors give tests the live state.
 */
public final class StubBackend {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    final State state;
    final String base;
    final int rtmpPort = Integer.getInteger("stub.rtmp.port", 1935);
    final long streamTimeout = Long.getLong("stub.stream.timeout", 30_000L);
    /** Seconds a session token is accepted after login; 0: tokens don't expire. */
    final long tokenTtl = Long.getLong("stub.token.ttl", 0L);
    /** Token -> when it was issued. */
    final Map<String, Long> issued = new HashMap<>();
    final String accessKeyId = "STUB" + randomHex(8).toUpperCase();
    /** Signatures issued by /s3UploadAuthorization -> the alias that asked ("" if anonymous). */
    final Map<String, String> grants = new HashMap<>();
    private final byte[] secret = new byte[20];
    private final Path dir, tmp;
    private final Api api;
    private final Push push;
    private final HttpServer server;
    private final ExecutorService pool;
    private final Object mediaLock = new Object(), thumbLock = new Object();

    private StubBackend(int port) throws IOException {
        dir = Paths.get(System.getProperty("stub.dir", "stubs/backend"));
        long now = System.currentTimeMillis();
        state = State.load(dir.resolve("seed.json"), now);
        tmp = Files.createTempDirectory("stub-backend");
        RANDOM.nextBytes(secret);
        api = new Api(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        push = new Push(this, now);
    }

    public static StubBackend start(int port) throws IOException {
        StubBackend b = new StubBackend(port);
        b.server.start();
        return b;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        push.stop();
        try (Stream<Path> files = Files.walk(tmp)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        StubBackend b = start(Integer.getInteger("stub.port", 8089));
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        System.out.println("Stub backend: API " + b.base + "/api, S3 " + b.base + "/s3 (Ctrl-C stops)");
        Thread.currentThread().join();
    }

    // ---- state for tests (live objects; copies of the lists) ----

    /** http://127.0.0.1:port */
    public String baseUrl() {
        return base;
    }

    public synchronized List<State.User> users() {
        return new ArrayList<>(state.users);
    }

    public synchronized State.User user(String aliasOrEmail) {
        State.User u = state.user(aliasOrEmail);
        return u != null ? u : state.userByEmail(aliasOrEmail);
    }

    public synchronized List<State.Project> projects() {
        return new ArrayList<>(state.projects);
    }

    public synchronized State.Phase phase(String code) {
        return state.phase(code);
    }

    public synchronized List<State.Submission> submissions() {
        return new ArrayList<>(state.submissions);
    }

    public synchronized List<State.Notification> notifications() {
        return new ArrayList<>(state.notifications);
    }

    public synchronized List<State.Stream> streams() {
        return new ArrayList<>(state.streams);
    }

    public synchronized List<State.Upload> uploads() {
        return new ArrayList<>(state.uploads.values());
    }

    public synchronized byte[] uploadBytes(String key) throws IOException {
        State.Upload u = state.uploads.get(key);
        return u == null ? null : Files.readAllBytes(u.file);
    }

    /** Logged events (/logEvents) in the order of their time. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(state.events);
    }

    /** Delivers (and pushes) a new fresh notification of a type (name or code); null if the user muted that type. */
    public synchronized State.Notification notify(String alias, String type, String text, String phaseCode) {
        State.NotificationType t = state.type(type);
        if (state.user(alias).muted.contains(t.code)) {
            return null;
        }
        State.Notification n = new State.Notification();
        n.code = "N-" + randomHex(6);
        n.user = alias;
        n.name = t.name;
        n.typeCode = t.code;
        n.text = text;
        n.phaseCode = phaseCode;
        n.fresh = true;
        n.createDate = System.currentTimeMillis();
        n.expireDate = n.createDate + 14 * 86_400_000L;
        push.due(n);
        return n;
    }

    /** True once a token has outlived stub.token.ttl: the server refuses it as an invalid one. */
    synchronized boolean expired(String token) {
        Long at = issued.get(token);
        return tokenTtl > 0 && at != null && System.currentTimeMillis() - at > tokenTtl * 1000;
    }

    // ---- plumbing ----

    /** Seed and media paths ("/media/x.png") and bare S3 keys as URLs of this server. */
    String url(String s) {
        return s == null || s.isEmpty() || s.contains("://") ? s
                : s.startsWith("/") ? base + s : base + "/s3/" + enc(s).replace("+", "%20");
    }

    /** S3 (signature version 2 style) signature of a PUT of key with that date and content type. */
    String sign(String key, String contentType, String date) {
        String mime = contentType == null ? "" : contentType.split(";")[0].trim();
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            // The Content-MD5 slot is always empty, whatever the request sends, and only the media
            // type of Content-Type is signed, without its parameters; S3 version 2 signing uses
            // the Content-MD5 and Content-Type headers as sent and a resource path of /bucket/key.
            byte[] d = mac.doFinal(("PUT\n\n" + mime + "\n\nx-amz-date:" + date + "\n/" + key).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String rfc1123(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static void parseParams(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                api(ex, path.substring(4));
            } else if (path.startsWith("/s3/")) {
                s3(ex, path.substring(4));
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring(7));
            } else if (path.startsWith("/pages/")) {
                page(ex, path.substring(7));
            } else if (path.equals("/thumbs/frame.png")) {
                thumbnail(ex);
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private void api(HttpExchange ex, String path) throws IOException {
        Api.Req r = new Api.Req(ex.getRequestMethod(), path);
        parseParams(ex.getRequestURI().getRawQuery(), r.p);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.contains("json")) {
            r.json = body;
        } else {
            parseParams(body, r.p);
        }
        Object reply;
        synchronized (this) {
            reply = api.handle(r);
        }
        if (reply == null) {
            send(ex, 404, "text/plain", ("No such endpoint: " + r.verb + " " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void s3(HttpExchange ex, String key) throws IOException {
        String verb = ex.getRequestMethod();
        if ("PUT".equals(verb)) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String date = ex.getRequestHeaders().getFirst("x-amz-date");
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            synchronized (this) {
                String signature = sign(key, contentType, date);
                // Only the presence of x-amz-date is checked, unlike S3, which refuses a request
                // whose date is too far from its own clock; the signature must also be one this
                // server handed out for an upload, where S3 accepts any correctly signed request.
                if (date == null || !auth.equals("AWS " + accessKeyId + ":" + signature) || !grants.containsKey(signature)) {
                    send(ex, 403, "application/xml", s3Error("AccessDenied", "The request signature does not match."));
                    return;
                }
                State.Upload u = new State.Upload();
                u.key = key;
                u.contentType = contentType;
                u.uploader = grants.get(signature);
                u.size = body.length;
                u.file = Files.createDirectories(tmp.resolve("s3")).resolve(enc(key));
                Files.write(u.file, body);
                state.uploads.put(key, u);
            }
            // A stored upload gets a bare 200 with no ETag header, unlike S3, which returns the
            // object's ETag on a PUT.
            send(ex, 200, null, new byte[0]);
        } else if ("GET".equals(verb) || "HEAD".equals(verb)) {
            State.Upload u;
            byte[] body = null;
            synchronized (this) {
                u = state.uploads.get(key);
                // No GET signature is checked, so an upload that is not public gives 403 even to
                // its uploader, unlike S3, which serves a correctly signed GET of a private
                // object.
                if (u != null && u.isPublic) {
                    body = Files.readAllBytes(u.file);
                }
            }
            if (u == null) {
                send(ex, 404, "application/xml", s3Error("NoSuchKey", "The specified key does not exist."));
            } else if (body == null) {
                send(ex, 403, "application/xml", s3Error("AccessDenied", "Access Denied"));
            } else {
                sendRanged(ex, u.contentType, body);
            }
        } else {
            send(ex, 405, "application/xml", s3Error("MethodNotAllowed", verb + " is not allowed."));
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /**
     * A stored file as S3 serves it: a Range of bytes (FIRST-LAST, FIRST- or the last -N) gets
     * 206 with its Content-Range (416 when it lies past the end), else the whole file.
     */
    private static void sendRanged(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")).trim());
        if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
            send(ex, 200, type, body);
            return;
        }
        int n = body.length;
        long first = m.group(1).isEmpty() ? Math.max(0, n - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
        long last = m.group(1).isEmpty() || m.group(2).isEmpty() ? n - 1 : Math.min(n - 1, Long.parseLong(m.group(2)));
        if (first >= n || first > last) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
            send(ex, 416, "application/xml", s3Error("InvalidRange", "The requested range is not satisfiable"));
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + n);
        send(ex, 206, type, Arrays.copyOfRange(body, (int) first, (int) last + 1));
    }

    private static byte[] s3Error(String code, String message) {
        // The error body carries only Code and Message, unlike S3's, which also has RequestId and
        // HostId.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static final Map<String, String> MEDIA_TYPES = Map.of("png", "image/png", "jpg", "image/jpeg",
            "jpeg", "image/jpeg", "gif", "image/gif", "mp4", "video/mp4", "pdf", "application/pdf", "html", "text/html");

    /** Files of media/, else a generated placeholder (coloured image by name; a short clip made by ffmpeg). */
    private void media(HttpExchange ex, String name) throws IOException {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        Path f = dir.resolve("media").resolve(name).normalize();
        if (name.contains("..") || !Files.isRegularFile(f)) {
            f = name.contains("..") || name.contains("/") ? null : generated(name, ext);
        }
        if (f == null) {
            send(ex, 404, "text/plain", "Not found".getBytes());
        } else {
            sendRanged(ex, MEDIA_TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(f));
        }
    }

    private Path generated(String name, String ext) throws IOException {
        synchronized (mediaLock) {
            Path f = Files.createDirectories(tmp.resolve("media")).resolve(name);
            if (Files.isRegularFile(f)) {
                return f;
            }
            if (ext.matches("png|jpg|jpeg|gif")) {
                int w = 160, h = name.contains("square") || name.contains("avatar") || name.contains("icon") ? 160 : 90;
                int hue = name.hashCode();
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        img.setRGB(x, y, ((x + y) / 12) % 2 == 0 ? hue & 0xffffff : (hue >>> 8 | 0x404040) & 0xffffff);
                    }
                }
                ImageIO.write(img, ext.equals("jpg") ? "jpeg" : ext, f.toFile());
                return f;
            }
            if (ext.equals("mp4")) {
                try {
                    Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
                            "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=3",
                            "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", f.toString())
                            .redirectErrorStream(true).redirectOutput(tmp.resolve("ffmpeg.log").toFile()).start();
                    return p.waitFor() == 0 ? f : null;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return null;
        }
    }

    /** A video submission's thumbnail: a frame of its video (?video=URL), taken by ffmpeg. */
    private void thumbnail(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        parseParams(ex.getRequestURI().getRawQuery(), q);
        String video = String.valueOf(q.get("video"));
        Path f = Files.createDirectories(tmp.resolve("thumbs")).resolve(Integer.toHexString(video.hashCode()) + ".png");
        synchronized (thumbLock) {
            try {
                // A second in, else (a shorter clip) its first frame.
                for (String at : new String[] {"1", "0"}) {
                    if (!Files.isRegularFile(f)) {
                        new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-ss", at, "-i", video, "-frames:v", "1",
                                "-vf", "scale=320:-2", f.toString()).redirectErrorStream(true)
                                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (Files.isRegularFile(f)) {
            send(ex, 200, "image/png", Files.readAllBytes(f));
        } else {
            send(ex, 404, "text/plain", "No frame".getBytes());
        }
    }

    /** A custom web page (CustomPage.url): shows who the userAlias/token of the URL sign in as. */
    private void page(HttpExchange ex, String name) throws IOException {
        Map<String, String> q = new HashMap<>();
        parseParams(ex.getRequestURI().getRawQuery(), q);
        String html;
        synchronized (this) {
            State.CustomPage cp = State.find(state.customPages, c -> c.name.equals(name));
            if (cp == null) {
                send(ex, 404, "text/plain", "Not found".getBytes());
                return;
            }
            State.User u = state.user(q.get("userAlias"));
            boolean signedIn = u != null && u.tokens.contains(q.get("token")) && !expired(q.get("token"));
            q.remove("userAlias");
            q.remove("token");
            html = "<!DOCTYPE html><html><head><title>" + Api.esc(cp.menuText) + "</title></head><body><h1>"
                    + Api.esc(cp.menuText) + "</h1>" + (cp.html == null ? "" : cp.html) + "<p id=\"user\">"
                    + (signedIn ? "Signed in as " + Api.esc(u.fullName()) : "Not signed in") + "</p><p id=\"params\">"
                    + Api.esc(new java.util.TreeMap<>(q).toString()) + "</p></body></html>";
        }
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static {
        // Image placeholders need no display.
        System.setProperty("java.awt.headless", "true");
    }
}
