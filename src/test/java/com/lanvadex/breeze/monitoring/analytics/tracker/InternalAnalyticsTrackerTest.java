/*
 * Checks that analytics events reach the configured tracking server as HTTP requests with the
 * expected path and query parameters. A JDK HttpServer on a free loopback port records each
 * request URI in a shared queue, and ConfigProperty points the tracker at it without SSL. One test
 * goes through the running test server: a request that carries the seeded session cookie and asks
 * for the url path of the seeded room should produce a hit. The other test calls
 * InternalAnalyticsTracker directly and then switches tracking off; allow() switches it back on
 * and empties the queue before each test.
 */
package com.lanvadex.breeze.monitoring.analytics.tracker;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.breeze.monitoring.analytics.AaEvent;
import com.lanvadex.breeze.monitoring.analytics.EVar;
import com.lanvadex.breeze.monitoring.analytics.sender.AdobeAnalyticsDataSender;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Events go to the tracking server setting (a local stand-in here) with the common eVars. */
class InternalAnalyticsTrackerTest {
    private static final String COOKIE = "nabreezmon970002";
    /**
     * The tracking server's handler thread fills this queue and the tests drain it with timed
     * polls, so a blocking queue carries the URIs from one thread to the other.
     */
    private static final BlockingQueue<URI> got = new LinkedBlockingQueue<>();
    private static HttpServer tracking;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        port = TestServer.start();
        // Port 0 lets the system pick a free port; the port actually bound is read back from
        // getAddress when the tracking server setting is written.
        tracking = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tracking.createContext("/", x -> {
            got.add(x.getRequestURI());
            // A length of -1 sends no body, and closing the exchange ends the response.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        tracking.start();
        ConfigProperty.internalTrackingUseSsl = false;
        ConfigProperty.internalAnalyticsTrackingServer = "127.0.0.1:" + tracking.getAddress().getPort();
        ConfigProperty.internalAnalyticsReportSuiteName = "suite";
        TestServer.session(970002, COOKIE);
        // The room's url_path '/o970002/' is the path the join request asks for. Old rows are
        // deleted first, the sco before its acl, so that a rerun does not collide on the fixed id
        // 970002.
        TestServer.sql("DELETE FROM pps_scos WHERE sco_id = 970002", "DELETE FROM pps_acls WHERE acl_id = 970002",
                "INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (970002, 7, 8)",
                "INSERT INTO pps_scos (sco_id, account_id, type, icon, name, url_path, version, date_created, date_modified) "
                        + "VALUES (970002, 7, 3, 3, 'Tracked room', '/o970002/', 0, now(), now())");
    }

    @AfterAll
    static void stop() throws Exception {
        // Tracking is switched off before anything else is torn down, so no later test in the JVM
        // sends events; the rows, the session and the server go after it.
        ConfigProperty.allowInternalTracking = false;
        tracking.stop(0);
        TestServer.sql("DELETE FROM pps_scos WHERE sco_id = 970002", "DELETE FROM pps_acls WHERE acl_id = 970002",
                "DELETE FROM pps_user_sessions WHERE session_id = 970002");
        TestServer.stop();
    }

    @BeforeEach
    void allow() {
        got.clear();
        ConfigProperty.allowInternalTracking = true;
    }

    private static int join(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Cookie", "BREEZESESSION=" + COOKIE).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void aHitOnAMeetingsUrlIsSentToTheTrackingServer() throws Exception {
        join("/no-such-room970002/");
        // Waits two seconds for a hit that must not come, which also keeps a stray hit from being
        // taken for the room's hit below.
        assertNull(got.poll(2, TimeUnit.SECONDS), "a url that names no room is not tracked");
        join("/o970002/");
        URI u = got.poll(10, TimeUnit.SECONDS);
        assertTrue(u.getPath().startsWith("/b/ss/suite/0/"), u.toString());
        String q = u.getQuery();
        // Each expected pair is wrapped in ampersands so it matches a whole parameter and not the
        // start of a longer value.
        assertTrue(q.contains("&events=event80&") && q.contains("&v6=/o970002/&") && q.contains("&v7=room&"), q);
        assertTrue(q.contains("&v15=USER_JOURNEY_TRACKER&"), q);
    }

    @Test
    void theEventsOwnEVarWinsAndNothingIsSentWhileTrackingIsOff() throws Exception {
        Context ctx = new Context("test");
        InternalAnalyticsTracker t = InternalAnalyticsTracker.getInstance(ctx);
        // The 768 and 1024 passed here come back in the query as s=768x1024.
        assertTrue(t.init(ctx, new AdobeAnalyticsDataSender(), new HashMap<>(), 768, 1024, false));
        // BROWSER goes out as v16, and the value passed with the event must replace the common
        // one.
        t.trackEvent(AaEvent.Event81, new Pair<>(EVar.Evar20, "v20"), new Pair<>(InternalAnalyticsFields.BROWSER, "mine"));
        String q = got.poll(10, TimeUnit.SECONDS).getQuery();
        // The query must begin with AQB=1 and end with AQE=1, with the event parameters between
        // them.
        assertTrue(q.startsWith("AQB=1&") && q.endsWith("&AQE=1") && q.contains("&events=event81&"), q);
        assertTrue(q.contains("&v20=v20&") && q.contains("&v16=mine&") && q.contains("&s=768x1024&"), q);
        ConfigProperty.allowInternalTracking = false;
        t.trackEvent(AaEvent.Event81);
        // Once allowInternalTracking is false, nothing may arrive within a second of the call.
        assertNull(got.poll(1, TimeUnit.SECONDS), "nothing is sent while tracking is off");
    }
}
