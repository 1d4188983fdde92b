/*
 * Runs a JDK HttpServer on a loopback port whose /api handler echoes the method, URI, Host and
 * X-Test headers and body in one line. A request is then sent through HttpConn, and its status,
 * content type, body and header list are checked. The server is stopped in finally, so a failed
 * assertion does not leave it running.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

class HttpConnTest
{
    @Test
    void forwardsARequestAndReadsTheWholeResponse() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Host")
                    + " " + ex.getRequestHeaders().getFirst("X-Test") + " " + body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            // The reply length is given up front, so the response carries a fixed Content-Length.
            ex.sendResponseHeaders(201, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        try
        {
            HttpConn con = new HttpConn("http://127.0.0.1:" + server.getAddress().getPort() + "/api/xml?action=x");
            con.setHost("node-b");
            con.setRequestProperty("X-Test", "1");
            // A length of 99 is stated although the body is shorter; the echo below shows that
            // exactly a=b arrived.
            con.setRequestProperty("Content-Length", "99");
            con.sendRequest("POST ", 3, "a=b", new ByteArrayInputStream(new byte[0]));
            assertEquals(201, con.getResponseCode());
            assertEquals("text/plain", con.getContentType());
            assertEquals("POST /api/xml?action=x node-b 1 a=b", new String(con.getData(), StandardCharsets.UTF_8));
            // Either spelling of the header name is accepted.
            assertTrue(con.getHeaders().stream().anyMatch(h -> h.startsWith("Content-type: text/plain") || h.startsWith("Content-Type: text/plain")));
            con.close();
        }
        finally
        {
            server.stop(0);
        }
    }
}
