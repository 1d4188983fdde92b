/*
 * Sends one HTTP request per builder through Apache HttpClient and returns its status and body
 * text. request() hands out a fresh RequestBuilder whose setters only record method, URL, body,
 * headers and timeouts; nothing is sent until execute. execute opens a new default client for that
 * call and closes it with the response, and executeForJson adds a 2xx check and parses the body as
 * a JSON object.
 */
package com.lanvadex.breeze.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/** A small fluent HTTP client for JSON service calls: {@code request().method(..).url(..).body(..).execute()}. */
public final class HttpClientUtil
{
    public enum Method { GET, POST, PUT, DELETE, PATCH }

    private HttpClientUtil() {}

    public static RequestBuilder request()
    {
        return new RequestBuilder();
    }

    /** The status and body text of a response. */
    public static final class HttpResponse
    {
        private final int statusCode;
        private final String body;

        HttpResponse(int statusCode, String body)
        {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() { return statusCode; }

        public String getBody() { return body; }

        /** True for a 2xx status. */
        public boolean isSuccess() { return statusCode >= 200 && statusCode < 300; }
    }

    public static final class RequestBuilder
    {
        private Method method = Method.GET;
        private String url;
        private String body;
        /**
         * Headers are sent in insertion order; a repeated name replaces the earlier value but
         * keeps its first position.
         */
        private final Map<String, String> headers = new LinkedHashMap<String, String>();
        /**
         * Defaults in milliseconds: 10000 to connect, 60000 waiting for data.
         */
        private int connectTimeout = 10000;
        private int socketTimeout = 60000;

        public RequestBuilder method(Method method) { this.method = method; return this; }

        public RequestBuilder url(String url) { this.url = url; return this; }

        public RequestBuilder body(String body) { this.body = body; return this; }

        public RequestBuilder jsonBody(JSONObject json)
        {
            headers.put("Content-Type", "application/json");
            return body(json.toString());
        }

        public RequestBuilder header(String name, String value) { headers.put(name, value); return this; }

        public RequestBuilder bearerToken(String token) { return header("Authorization", "Bearer " + token); }

        public RequestBuilder connectTimeout(int ms) { connectTimeout = ms; return this; }

        public RequestBuilder socketTimeout(int ms) { socketTimeout = ms; return this; }

        /**
         * A non-2xx status is returned, not thrown; only transport or I/O failure throws
         * IOException.
         */
        public HttpResponse execute() throws IOException
        {
            org.apache.http.client.methods.RequestBuilder rb = org.apache.http.client.methods.RequestBuilder.create(method.name()).setUri(url)
                    .setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(socketTimeout).build());
            headers.forEach(rb::addHeader);
            // A null body attaches no entity; otherwise the body is sent as UTF-8 text.
            if (body != null)
                rb.setEntity(new StringEntity(body, ContentType.create("text/plain", StandardCharsets.UTF_8)));
            // Both the client and the response close when the block ends, after the body has been
            // read into a String.
            try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse resp = client.execute(rb.build()))
            {
                // A response without an entity gives an empty body string, never null.
                String text = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
                return new HttpResponse(resp.getStatusLine().getStatusCode(), text);
            }
        }

        /** Executes and parses the body as a JSON object; a non-2xx status throws IOException. */
        public JSONObject executeForJson() throws IOException
        {
            HttpResponse r = execute();
            if (!r.isSuccess()) throw new IOException("HTTP " + r.getStatusCode() + " from " + url + ": " + r.getBody());
            // A 2xx body that is empty or not a JSON object makes the JSONObject constructor throw
            // an unchecked JSONException, not IOException.
            return new JSONObject(r.getBody());
        }
    }
}
