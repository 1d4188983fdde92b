/*
 * Checks that a CASEventSender posts its queued batch to its url, and that a post to a port with
 * no listener counts as a failure for that url. A local MediaServicesStandIn takes the good post
 * and keeps each request it gets in cas.requests. The ConfigProperty statics are set before either
 * send. Each url's failure count is read back through the shared wrapper that
 * CASUrlWrapper.getUrlWrapper returns for that url.
 */
package com.adobe.connect.webrtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.standin.MediaServicesStandIn;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A batch of CAS events is posted to its url; a failed post puts that url in back-off. */
class CASEventSenderTest {
    /**
     * Builds a sender for one url with a single meetingStart event and gives it the pool's
     * HttpClient. It then calls run directly on the test thread rather than through the pool, so
     * the requests can be checked right after send returns.
     */
    private static void send(String url) {
        CASEventSender sender = new CASEventSender(url);
        sender.addEvent(new QueuedCASEvent(QueuedCASEvent.Routing.USE_DISCOVERY_URLS, "none", new HashMap<>(Map.of("eventId", "meetingStart"))));
        sender.setHttpClient(CASEventSenderThreadPool.getInstance().httpClient);
        sender.run();
    }

    @Test
    void batchIsPostedAndAFailedPostStartsBackOff() throws Exception {
        MediaServicesStandIn cas = new MediaServicesStandIn(0, 0);
        try {
            ConfigProperty.webRTCCASSharedSecret = "s3cret";
            ConfigProperty.adminProtocol = "http://";
            ConfigProperty.adminHost = "localhost";
            ConfigProperty.webRTCCASEventMaxMillisInQueue = 60000;
            String good = "http://localhost:" + cas.httpPort() + "/api/cps/events";
            send(good);
            // Passes only if the request line and the event id both appear in one recorded
            // request; on failure, the message lists every recorded request.
            assertTrue(cas.requests.stream().anyMatch(r -> r.startsWith("POST /api/cps/events") && r.contains("meetingStart")), cas.requests.toString());
            assertEquals(0, CASUrlWrapper.getUrlWrapper(good).getFailureCount());
            // Binding port 0 lets the operating system pick a free port, and closing the socket
            // leaves that port with no listener, so a post to it is refused.
            int closed;
            try (ServerSocket s = new ServerSocket(0)) {
                closed = s.getLocalPort();
            }
            String bad = "http://localhost:" + closed + "/api/cps/events";
            send(bad);
            assertEquals(1, CASUrlWrapper.getUrlWrapper(bad).getFailureCount());
            // A single failure already puts the url into back-off, so a positive wait remains
            // right after the failed send.
            assertTrue(CASUrlWrapper.getUrlWrapper(bad).millisecondsUntilPostAllowed() > 0);
        } finally {
            // Stopping in finally frees the server's port even when an assertion fails.
            cas.stop();
        }
    }
}
