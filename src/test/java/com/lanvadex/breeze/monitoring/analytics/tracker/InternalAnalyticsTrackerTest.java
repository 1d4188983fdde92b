package com.lanvadex.breeze.monitoring.analytics.tracker;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.breeze.monitoring.analytics.AaEvent;
import com.lanvadex.breeze.monitoring.analytics.EVar;
import com.lanvadex.breeze.monitoring.analytics.sender.AdobeAnalyticsDataSender;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Events go to the tracking server setting (a local stand-in here) with the common eVars. */
class InternalAnalyticsTrackerTest {

    @Test
    void sendsEventsToTheTrackingServerWhileTrackingIsAllowed() throws Exception {
        BlockingQueue<URI> got = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            got.add(x.getRequestURI());
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        try {
            ConfigProperty.allowInternalTracking = true;
            ConfigProperty.internalTrackingUseSsl = false;
            ConfigProperty.internalAnalyticsTrackingServer = "127.0.0.1:" + server.getAddress().getPort();
            ConfigProperty.internalAnalyticsReportSuiteName = "suite";
            Context ctx = new Context("test");
            InternalAnalyticsTracker t = InternalAnalyticsTracker.getInstance(ctx);
            // the instance is per process: configure it for this server whatever set it up first
            assertTrue(t.init(ctx, new AdobeAnalyticsDataSender(), new HashMap<>(), 768, 1024, false));
            t.trackEvent(AaEvent.Event80, new Pair<>(EVar.Evar20, "v20"), new Pair<>(InternalAnalyticsFields.BROWSER, "mine"));
            URI u = got.poll(10, TimeUnit.SECONDS);
            assertTrue(u.getPath().startsWith("/b/ss/suite/0/null/"), u.toString());
            String q = u.getQuery();
            assertTrue(q.startsWith("AQB=1&") && q.endsWith("&AQE=1") && q.contains("&events=event80&"), q);
            assertTrue(q.contains("&v20=v20&") && q.contains("&v15=USER_JOURNEY_TRACKER&"), q);
            assertTrue(q.contains("&v16=mine&") && q.contains("&s=768x1024&"), "the event's own eVar wins over the common one: " + q);
            ConfigProperty.allowInternalTracking = false;
            t.trackEvent(AaEvent.Event81);
            assertNull(got.poll(1, TimeUnit.SECONDS), "nothing is sent while tracking is off");
        } finally {
            ConfigProperty.allowInternalTracking = false;
            server.stop(0);
        }
    }
}
