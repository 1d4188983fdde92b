// Stand-in for the outside hosts the meeting part talks to, all on this machine: the meeting/media
// server reached over "RTMP" (the line-JSON protocol of the stubs' com.lanvadex.fcs client), the
// streaming server, media gateway and telephony service admin calls, the CAS platform, the engagement
// platform's query service (/cap/query, for CAP_QUERY_URL), the webinar config service, the custom pod
// catalogue (pods.json, each pod's info.json and package) and other cluster nodes (one HTTP port answers all of them). Every request is
// recorded. callProgram makes the meeting server's own calls to the program (e.g. "action") over a running meeting
// instance's service connection. Run: java com.lanvadex.standin.MediaServicesStandIn <rtmp-port> <http-port> [WEB_RTCCAS_SHARED_SECRET]
package com.lanvadex.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaServicesStandIn {
    private static final Gson GSON = new Gson();
    /** "METHOD path?query body" of each HTTP request, and "app method-name" of each meeting call. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Room layout kept per meeting instance by meeting-layout-update. */
    private final Map<String, Map<String, Object>> layouts = new ConcurrentHashMap<>();
    /** Generated answers posted to the chat of a running room (updateGeneratedAnswer), by "instance podId chatId". */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    /** The program's WEB_RTCCAS_SHARED_SECRET, which signs its engagement queries. */
    public volatile String sharedSecret = "";
    private static final byte[] CLIENT_ZIP = clientZip(), CLIENT_DIGEST = digest(CLIENT_ZIP);
    /** The custom pod catalogue of /pods.json; /<id>/info.json and the package its download link names come from it. */
    private static final List<Map<String, Object>> PODS = List.of(pod("pod-notes", "Notes"), pod("pod-timer", "Timer"));
    private final ServerSocket rtmp;
    private final HttpServer http;
    private volatile PrintWriter registry;
    /** The service connection of each running meeting instance, and the results awaited of calls made on them. */
    private final Map<String, PrintWriter> instances = new ConcurrentHashMap<>();
    private final Map<Long, java.util.concurrent.CompletableFuture<Object>> results = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicLong callIds = new java.util.concurrent.atomic.AtomicLong();
    private final int rtmpPort;

    public MediaServicesStandIn(int rtmpPort, int httpPort) throws Exception {
        rtmp = new ServerSocket(rtmpPort);
        this.rtmpPort = rtmp.getLocalPort();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::answer);
        http.start();
        Thread t = new Thread(this::accept, "standin-rtmp");
        t.setDaemon(true);
        t.start();
    }

    public int rtmpPort() { return rtmpPort; }
    public int httpPort() { return http.getAddress().getPort(); }

    public void stop() throws Exception {
        http.stop(0);
        rtmp.close();
    }

    public static void main(String[] a) throws Exception {
        MediaServicesStandIn s = new MediaServicesStandIn(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
        if (a.length > 2) s.sharedSecret = a[2];
        System.out.println("meeting server on " + s.rtmpPort() + ", service hosts on http " + s.httpPort());
        Thread.currentThread().join();
    }

    private void answer(HttpExchange x) throws java.io.IOException {
        String q = x.getRequestURI().getRawQuery(), path = x.getRequestURI().getPath();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(x.getRequestMethod() + " " + path + (q == null ? "" : "?" + q) + (body.isEmpty() ? "" : " " + body));
        String action = q != null && q.matches(".*(^|&)action=[^&]*.*") ? q.replaceAll(".*(^|&)action=([^&]*).*", "$2") : "";
        int code = 200;
        String out;
        String[] part = path.split("/");
        Map<String, Object> pod = part.length != 3 ? null : PODS.stream().filter(p -> p.get("id").equals(part[1])).findFirst().orElse(null);
        if (pod != null && part[2].equals(pod.get("downloadLink"))) {
            // a custom pod's package: its manifest and HTML page
            byte[] b = zip("breeze-manifest.xml", "<breeze-manifest version=\"1.0\"><document type=\"custom-pod\" minimumConnectServerVersion=\"1.0\"/>"
                    + "<assets><asset type=\"document-view\"><file href=\"index.html\"/><entry href=\"index.html\" href-html5=\"index.html\"/></asset></assets></breeze-manifest>",
                    "index.html", "<html><body>" + pod.get("name") + "</body></html>");
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
            return;
        } else if (pod != null && part[2].equals("info.json")) {
            out = GSON.toJson(Map.of("customPods", List.of(pod)));
        } else if (path.endsWith(".zip") || path.contains("digest")) {
            // the WebRTC HTML client: a one-page zip, and its SHA-256 in Base64
            byte[] b = path.endsWith(".zip") ? CLIENT_ZIP : CLIENT_DIGEST;
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
            return;
        } else if (path.endsWith("/admin/getServerStats")) {
            out = "<result><code>NetConnection.Call.Success</code><data><cpu_Usage>3</cpu_Usage><io><normal_connects>2</normal_connects></io></data></result>";
        } else if (path.endsWith("/admin/getFMGStatus")) {
            out = "<result><code>FMG.Call.Success</code><data><status>NORMAL</status><cpuUsage>4</cpuUsage><totalCallLegs>1</totalCallLegs></data></result>";
        } else if (path.endsWith("/admin/changePluginConf")) {
            out = "<result><code>fmg.request.success</code></result>";
        } else if ("get-health".equals(action)) {
            out = "<results><status code=\"ok\"/><server-health><status>normal</status><memory-usage>5</memory-usage><conference-count>1</conference-count></server-health></results>";
        } else if (path.startsWith("/api/xml")) {
            out = "<results><status code=\"ok\"/></results>";
        } else if (path.endsWith("/pods.json")) {
            // the custom pod catalogue
            out = GSON.toJson(Map.of("customPods", PODS));
        } else if (path.startsWith("/cap/query")) {
            // the engagement platform's query service: signed requests get two rows of the asked subtype
            code = signature("x-request-time:" + x.getRequestHeaders().getFirst("x-request-time") + "\n" + body)
                    .equals(x.getRequestHeaders().getFirst("Authorization")) ? 200 : 401;
            Map<?, ?> query = code == 200 ? GSON.fromJson(body, Map.class) : null;
            out = code != 200 ? "{}" : GSON.toJson(Map.of("data", List.of(Map.of("scoId", query.get("scoId"), "userId", "u1", query.get("eventSubtype"), 1),
                    Map.of("scoId", query.get("scoId"), "userId", "u2", query.get("eventSubtype"), 2))));
        } else if (path.startsWith("/api/config/webinar")) {
            code = "POST".equals(x.getRequestMethod()) ? 201 : 200;
            out = "{}";
        } else {
            out = "{}";
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", out.startsWith("<") ? "text/xml" : "application/json");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private void accept() {
        while (!rtmp.isClosed()) {
            try {
                Socket s = rtmp.accept();
                Thread t = new Thread(() -> serve(s), "standin-rtmp-conn");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    /** One client connection: connect, then calls; meeting instances announce themselves. */
    private void serve(Socket s) {
        String app = null;
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                Map<?, ?> m = GSON.fromJson(line, Map.class);
                if ("connect".equals(m.get("op"))) {
                    app = (String) m.get("app");
                    requests.add("connect " + app);
                    List<?> args = (List<?>) m.get("args");
                    send(out, Map.of("op", "status", "code", "NetConnection.Connect.Success", "level", "status", "description", "connected"));
                    if (app.startsWith("registry/")) {
                        registry = out;
                    } else if (args != null && args.contains("wakeup")) {
                        // the woken instance asks this server for its service connection
                        PrintWriter r = registry;
                        if (r != null) send(r, Map.of("op", "call", "method", "onRequest", "args", List.of("service", "rtmp://localhost:" + rtmpPort + "/" + app)));
                    } else {
                        // the instance reports itself loaded a moment after its service connection
                        String loaded = app;
                        instances.put(app, out);
                        new java.util.Timer(true).schedule(new java.util.TimerTask() {
                            public void run() { send(out, Map.of("op", "call", "method", "meetingLoaded", "args", List.of(loaded))); }
                        }, 200);
                    }
                } else if ("result".equals(m.get("op"))) {
                    java.util.concurrent.CompletableFuture<Object> r = results.remove(((Number) m.get("id")).longValue());
                    if (r != null) r.complete(m.get("value"));
                } else if ("call".equals(m.get("op"))) {
                    Object result = call(app, (String) m.get("method"), (List<?>) m.get("args"));
                    long id = ((Number) m.get("id")).longValue();
                    if (id != 0) {
                        Map<String, Object> r = new HashMap<>();
                        r.put("op", "result");
                        r.put("id", id);
                        r.put("value", result);
                        send(out, r);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** Calls method of the program with arg over meeting instance app's service connection; its result, or null after 10 s. */
    public Object callProgram(String app, String method, Object arg) throws Exception {
        PrintWriter out = instances.get(app);
        if (out == null) throw new IllegalStateException("meeting instance " + app + " is not running");
        long id = callIds.incrementAndGet();
        java.util.concurrent.CompletableFuture<Object> r = new java.util.concurrent.CompletableFuture<>();
        results.put(id, r);
        send(out, Map.of("op", "call", "id", id, "method", method, "args", List.of(arg)));
        try {
            return r.get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            return null;
        } finally {
            results.remove(id);
        }
    }

    private Object call(String app, String method, List<?> args) {
        if (!"meetingAction".equals(method)) {
            requests.add(app + " " + method);
            return "pong";
        }
        Map<String, Object> req = new HashMap<>();
        ((Map<?, ?>) args.get(0)).forEach((k, v) -> req.put(String.valueOf(k), v instanceof List && ((List<?>) v).size() == 1 ? ((List<?>) v).get(0) : v));
        String name = String.valueOf(req.get("method-name"));
        requests.add(app + " " + name);
        Map<String, Object> r = new HashMap<>();
        r.put("code", "ok");
        r.put("subcode", "");
        switch (name) {
            case "meeting-layout-update": layouts.put(app, req); break;
            case "updateGeneratedAnswer": answers.put(app + " " + req.get("podId") + " " + req.get("chatId"), String.valueOf(req.get("answer"))); break;
            // a room never laid out answers with an empty template: no pods
            case "meeting-layout": r.put("response", layouts.getOrDefault(app, Map.of("pods", Map.of("pods", Map.of())))); break;
            case "meeting-get-stats": r.put("response", Map.of("instance", app, "users", 0)); break;
            case "meeting-cas-jwt": r.put("response", Map.of("0", Map.of("value", "jwt-" + req.get("sco-id")))); break;
            default: break;
        }
        return r;
    }

    /** The Authorization header of a request signed with the WEB_RTCCAS_SHARED_SECRET the program shares. */
    private String signature(String canonical) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(sharedSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return "HMAC-SHA256 Signature=" + java.util.Base64.getEncoder().encodeToString(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return ""; // no secret: nothing is signed right
        }
    }

    private static byte[] digest(byte[] data) {
        try {
            return java.util.Base64.getEncoder().encode(java.security.MessageDigest.getInstance("SHA-256").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] clientZip() {
        return zip("index.html", "<html><body>meeting client</body></html>");
    }

    /** A zip of the given name and text pairs. */
    private static byte[] zip(String... files) {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(b)) {
            for (int i = 0; i < files.length; i += 2) {
                z.putNextEntry(new java.util.zip.ZipEntry(files[i]));
                z.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    /** A catalogue entry: the fields the program reads of a pod, its download link relative to the pod's folder. */
    private static Map<String, Object> pod(String id, String name) {
        return Map.of("id", id, "name", name, "type", "pod", "version", Map.of("id", id + "-1", "versionString", "1.0"),
                "downloadLink", id + ".zip");
    }

    private static synchronized void send(PrintWriter out, Map<String, ?> m) {
        out.println(GSON.toJson(m));
    }
}
