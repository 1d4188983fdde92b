// Stand-in for the S3 object storage the code reaches through the AWS SDK (path-style addressing): a versioned
// in-memory store answering the operations the code calls, put, get, delete (and delete of one version),
// list (v2), list versions, the bucket check, and the presigned GET/PUT URLs the SDK makes for it.
// Run: java com.lanvadex.standin.S3StandIn <http-port>
package com.lanvadex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class S3StandIn {
    /** One stored version of a key; a delete marker has no bytes. */
    private record Version(String id, byte[] bytes, String etag, Instant modified) { }

    private final Map<String, List<Version>> objects = new TreeMap<>();
    private final AtomicLong versions = new AtomicLong();
    private final HttpServer http;

    public S3StandIn(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] a) throws Exception {
        System.out.println("S3 stand-in on http " + new S3StandIn(Integer.parseInt(a[0])).port());
        Thread.currentThread().join();
    }

    private synchronized void answer(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath().substring(1), q = x.getRequestURI().getRawQuery();
            Map<String, String> query = new TreeMap<>();
            if (q != null)
                for (String p : q.split("&")) {
                    int i = p.indexOf('=');
                    query.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
                }
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash), key = slash < 0 ? "" : path.substring(slash + 1);
            String method = x.getRequestMethod();
            // Buckets are not stored, so every bucket name passes the bucket check and creation
            // with 200; S3 answers 404 NoSuchBucket for a bucket that does not exist.
            if (key.isEmpty()) {
                // The ACL is a fixed owner with no grants rather than the bucket's own.
                if (query.containsKey("acl"))
                    send(x, 200, "<AccessControlPolicy><Owner><ID>standin</ID></Owner><AccessControlList/></AccessControlPolicy>");
                else if (query.containsKey("versions"))
                    send(x, 200, listVersions(bucket, query.getOrDefault("prefix", "")));
                else if (method.equals("GET"))
                    send(x, 200, list(bucket, query.getOrDefault("prefix", "")));
                else
                    send(x, 200, "");
                return;
            }
            String full = bucket + "/" + key;
            List<Version> vs = objects.computeIfAbsent(full, k -> new ArrayList<>());
            // Neither the request signature nor a presigned URL's expiry is checked, while S3
            // rejects requests that fail either.
            if (method.equals("PUT")) {
                byte[] b = x.getRequestBody().readAllBytes();
                String sha = x.getRequestHeaders().getFirst("x-amz-content-sha256");
                if (sha != null && sha.startsWith("STREAMING-"))
                    b = unchunk(b);
                // Every put gets a fresh version id, as if versioning were always on; S3 gives
                // real version ids only once versioning is enabled.
                Version v = new Version(String.valueOf(versions.incrementAndGet()), b, HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b)), Instant.now());
                vs.add(v);
                x.getResponseHeaders().set("ETag", "\"" + v.etag + "\"");
                x.getResponseHeaders().set("x-amz-version-id", v.id);
                send(x, 200, "");
            } else if (method.equals("DELETE")) {
                if (query.containsKey("versionId"))
                    vs.removeIf(v -> v.id.equals(query.get("versionId")));
                else if (!vs.isEmpty())
                    vs.add(new Version(String.valueOf(versions.incrementAndGet()), null, null, Instant.now()));
                send(x, 204, null);
            } else {
                // A GET or HEAD always reads the newest version and ignores any versionId or Range
                // in the request, unlike S3.
                Version v = vs.isEmpty() ? null : vs.get(vs.size() - 1);
                if (v == null || v.bytes == null) {
                    send(x, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message><Key>" + esc(key) + "</Key></Error>");
                    return;
                }
                x.getResponseHeaders().set("ETag", "\"" + v.etag + "\"");
                x.getResponseHeaders().set("Content-Type", "application/octet-stream");
                x.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(v.modified.atZone(java.time.ZoneOffset.UTC)));
                x.sendResponseHeaders(200, method.equals("HEAD") ? -1 : v.bytes.length);
                if (!method.equals("HEAD"))
                    x.getResponseBody().write(v.bytes);
            }
        } catch (Exception e) {
            try { send(x, 500, "<Error><Code>InternalError</Code><Message>" + esc(String.valueOf(e)) + "</Message></Error>"); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    private String list(String bucket, String prefix) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (Map.Entry<String, List<Version>> e : objects.entrySet()) {
            String key = e.getKey().substring(bucket.length() + 1);
            List<Version> vs = e.getValue();
            if (!e.getKey().startsWith(bucket + "/") || !key.startsWith(prefix) || vs.isEmpty() || vs.get(vs.size() - 1).bytes == null)
                continue;
            Version v = vs.get(vs.size() - 1);
            n++;
            b.append("<Contents><Key>").append(esc(key)).append("</Key><LastModified>").append(v.modified).append("</LastModified><ETag>\"")
                .append(v.etag).append("\"</ETag><Size>").append(v.bytes.length).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        // All matching keys come back in one page with no delimiter grouping, whereas S3 stops at
        // max-keys (1000 by default) and folds keys under a delimiter into common prefixes.
        return "<ListBucketResult><Name>" + esc(bucket) + "</Name><Prefix>" + esc(prefix) + "</Prefix><KeyCount>" + n
            + "</KeyCount><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>" + b + "</ListBucketResult>";
    }

    private String listVersions(String bucket, String prefix) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, List<Version>> e : objects.entrySet()) {
            String key = e.getKey().substring(bucket.length() + 1);
            if (!e.getKey().startsWith(bucket + "/") || !key.startsWith(prefix))
                continue;
            List<Version> vs = e.getValue();
            for (int i = vs.size() - 1; i >= 0; i--) {
                Version v = vs.get(i);
                String common = "<Key>" + esc(key) + "</Key><VersionId>" + v.id + "</VersionId><IsLatest>" + (i == vs.size() - 1) + "</IsLatest><LastModified>" + v.modified + "</LastModified>";
                b.append(v.bytes == null ? "<DeleteMarker>" + common + "</DeleteMarker>"
                    : "<Version>" + common + "<ETag>\"" + v.etag + "\"</ETag><Size>" + v.bytes.length + "</Size><StorageClass>STANDARD</StorageClass></Version>");
            }
        }
        return "<ListVersionsResult><Name>" + esc(bucket) + "</Name><Prefix>" + esc(prefix) + "</Prefix><KeyMarker/><VersionIdMarker/><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>"
            + b + "</ListVersionsResult>";
    }

    /** The payload of an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" up to a 0-size chunk. */
    private static byte[] unchunk(byte[] in) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (in[eol] != '\r') eol++;
            String head = new String(in, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.split(";")[0], 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange x, int code, String xml) throws Exception {
        if (xml == null) {
            x.sendResponseHeaders(code, -1);
            return;
        }
        byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        if (xml.isEmpty())
            b = new byte[0];
        x.getResponseHeaders().set("Content-Type", "application/xml");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0)
            x.getResponseBody().write(b);
    }
}
