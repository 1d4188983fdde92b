/*
 * Checks HttpClientUtil's request builder against a local JDK HttpServer. The server parses the
 * posted JSON, echoes its q field, and answers 200 only when the Authorization header is exactly
 * Bearer t1, and 401 with the same body otherwise. A jsonBody call with token t1 must return the
 * echo, and a raw string body with token bad must make executeForJson throw IOException.
 */
package com.lanvadex.breeze.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HttpClientUtilTest
{
    @Test
    void postsJsonWithTheTokenAndFailsOnAnErrorStatus() throws Exception
    {
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean ok = "Bearer t1".equals(ex.getRequestHeaders().getFirst("Authorization"));
            byte[] reply = new JSONObject().put("echo", in.getString("q")).toString().getBytes(StandardCharsets.UTF_8);
            // The status depends on the token alone; the body is the echo in both cases, so the
            // second call fails on the 401 and not on its content.
            ex.sendResponseHeaders(ok ? 200 : 401, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/chat";
        try
        {
            JSONObject r = HttpClientUtil.request().method(HttpClientUtil.Method.POST).url(url)
                    .jsonBody(new JSONObject().put("q", "hi")).bearerToken("t1").executeForJson();
            assertEquals("hi", r.getString("echo"));
            assertThrows(IOException.class, () -> HttpClientUtil.request().method(HttpClientUtil.Method.POST).url(url)
                    .body("{\"q\":\"x\"}").bearerToken("bad").executeForJson());
        }
        finally
        {
            // Stopping with delay 0 closes the server at once, even after a failed assertion.
            server.stop(0);
        }
    }
}
