// Stand-in for the outside hosts the recording and GenAI part talks to, all on this machine: the CAS
// platform's media (HLS) conversion and VTT transcription endpoints, the GenAI platform (asset ingest,
// mail/chapters/summary artifacts, chat) and the ML back end (blog artifact, rephrase). Work that the
// real hosts finish later is answered at once and its result sent back to the running server at the
// address the request names (callback URL, lccXmlUrl); a blog artifact is a zip of blog files written from the
// captions in its input archive. As the CAS discovery URL it also takes the CAS
// event batches and finishes a transcribeRecording with a VTT it serves. Every request is recorded.
// Run: java com.lanvadex.standin.GenAIServicesStandIn <http-port>
// Settings: CIP_ENDPOINT_URL and ML_BACKEND_URL = http://127.0.0.1:<port>, WEB_RTCCAS_DISCOVERY_URLS its address.
package com.lanvadex.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class GenAIServicesStandIn {
    /** "METHOD path body" of each request received, and "CALLBACK url" of each result sent back. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private static final String VTT = "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\nTranscribed by the stand-in.\n";
    private final HttpServer http;
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpClient client = HttpClient.newHttpClient();

    public GenAIServicesStandIn(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] a) throws Exception {
        GenAIServicesStandIn s = new GenAIServicesStandIn(Integer.parseInt(a[0]));
        System.out.println("GenAI/CAS stand-in on http " + s.port());
        Thread.currentThread().join();
    }

    private void answer(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(x.getRequestMethod() + " " + path + " " + body);
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String id = "job-" + ids.incrementAndGet();
            int code = 200;
            JsonObject out = new JsonObject();
            if (path.endsWith("/captions/video.vtt")) {
                byte[] b = VTT.getBytes(StandardCharsets.UTF_8);
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
                return;
            }
            if (path.endsWith("/api/cas/media/conversion") || path.endsWith("/api/cas/vtt/transcription")) {
                JsonObject in = JsonParser.parseString(body).getAsJsonObject();
                code = 201;
                out.addProperty("jobId", id);
                out.addProperty("status", "SUBMITTED");
                out.addProperty("requestToken", "token-" + id);
                if (path.endsWith("conversion"))
                    later(in.get("lccXmlUrl").getAsString() + "?action=process-cas-event&channelTicket=cas&eventId=cmsMediaConversionUpdate&scoId=" + in.get("scoId").getAsString()
                        + "&scoVersion=" + in.get("scoVersion").getAsString() + "&status=COMPLETE&jobId=" + id + "&requestToken=token-" + id, null, null);
            } else if (body.startsWith("{\"events\"")) {
                JsonObject in = JsonParser.parseString(body).getAsJsonObject();
                String xml = in.getAsJsonObject("metadata").get("lccXmlApiUrl").getAsString();
                String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(VTT.getBytes(StandardCharsets.UTF_8)));
                for (var e : in.getAsJsonArray("events")) {
                    JsonObject ev = e.getAsJsonObject();
                    if ("transcribeRecording".equals(ev.get("eventId").getAsString()))
                        later(xml + "?action=process-cas-event&channelTicket=none&eventId=transcribeRecording&eventName=transcribeRecordingCompleted&recordingScoId="
                            + ev.get("recordingScoId").getAsString() + "&version=" + ev.get("version").getAsString() + "&isSuccessful=true&captionFileName=video.vtt&downloadUrl="
                            + enc("http://127.0.0.1:" + port() + "/captions/video.vtt") + "&base64Sha256Digest=" + enc(digest), null, null);
                }
                out.addProperty("message", "accepted");
            } else if (path.endsWith("/api/asset/ingest/file")) {
                out.addProperty("task_id", id);
                out.addProperty("message", "accepted");
            } else if (path.endsWith("/api/chat/classify")) {
                JsonObject in = parse(body);
                out.addProperty("label", in.has("text") && in.get("text").getAsString().trim().endsWith("?") ? "question" : "statement");
            } else if (path.endsWith("/rephrase")) {
                JsonObject in = parse(body);
                out.addProperty("text", in.has("text") ? in.get("text").getAsString() : body);
            } else {
                JsonObject in = parse(body);
                out.addProperty("message", "accepted");
                out.addProperty("task_id", id);
                byte[] result = in.has("output") && in.get("output").isJsonArray() ? blogs(in) : new Gson().toJson(in).getBytes(StandardCharsets.UTF_8);
                for (String put : new String[] { "output_presignedurl", "output_url" })
                    if (in.has(put))
                        send(HttpRequest.newBuilder(URI.create(in.get(put).getAsString())).PUT(HttpRequest.BodyPublishers.ofByteArray(result)).build());
                if (in.has("callback_url"))
                    later(in.get("callback_url").getAsString(), "status=True&message=done&task_id=" + id, auth);
            }
            byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            try { x.sendResponseHeaders(400, -1); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    /** A JSON body, or a form whose "data" field (or whole set of fields) is the request. */
    private static JsonObject parse(String body) {
        if (body.trim().startsWith("{"))
            return JsonParser.parseString(body).getAsJsonObject();
        JsonObject o = new JsonObject();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            String k = URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), v = URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            if (k.equals("data") && v.startsWith("{"))
                JsonParser.parseString(v).getAsJsonObject().entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
            else
                o.addProperty(k, v);
        }
        return o;
    }

    /** The ML back end's blog artifact: a zip with blog_<style>_<limit>.json for each requested output, written from the captions in the input archive. */
    private byte[] blogs(JsonObject in) throws Exception {
        StringBuilder text = new StringBuilder();
        if (in.has("asset_url"))
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(client.send(HttpRequest.newBuilder(URI.create(in.get("asset_url").getAsString())).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body()))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; )
                    if (e.getName().endsWith(".vtt"))
                        for (String line : new String(z.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                            if (!line.isBlank() && !line.startsWith("WEBVTT") && !line.contains("-->"))
                                text.append(line.trim()).append(' ');
            }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (var o : in.getAsJsonArray("output")) {
                JsonObject spec = o.getAsJsonObject(), blog = new JsonObject();
                blog.addProperty("title", in.has("meeting") ? in.get("meeting").getAsString() : "");
                blog.addProperty("body", text.toString().trim());
                z.putNextEntry(new ZipEntry("blog_" + spec.get("style").getAsString() + "_" + spec.get("limit").getAsString() + ".json"));
                z.write(blog.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toByteArray();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Sends a result back to the address the request named, shortly after the request has been answered. */
    private void later(String url, String form, String auth) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(200);
                HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(url));
                if (auth != null)
                    r.header("Authorization", auth);
                if (form != null)
                    r.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
                requests.add("CALLBACK " + url);
                send(r.build());
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void send(HttpRequest r) {
        try {
            client.send(r, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            requests.add("FAILED " + r.uri());
        }
    }
}
