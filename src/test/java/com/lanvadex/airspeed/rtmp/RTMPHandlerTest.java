package com.lanvadex.airspeed.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.standin.MediaServicesStandIn;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Meeting actions reach a meeting instance over the service connection, waking it first. */
class RTMPHandlerTest {
    private static MediaServicesStandIn meetingServer;

    @BeforeAll
    static void start() throws Exception {
        meetingServer = new MediaServicesStandIn(0, 0);
        ConfigProperty.fcsOriginPort = String.valueOf(meetingServer.rtmpPort());
        ConfigProperty.hostTicket = "host-ticket";
        ConfigProperty.rtmpFunctionTimeOut = 5000;
        ConfigProperty.meetingConnectionTimeoutTries = 2;
        RTMPHandler.getInstance().register();
        RTMPHandler.allowConnections(true);
        for (int i = 0; i < 50 && !meetingServer.requests.contains("connect registry/BreezeAPI"); i++) Thread.sleep(100);
    }

    @AfterAll
    static void stop() throws Exception {
        meetingServer.stop();
    }

    private static Map<?, ?> action(String instance, String method) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("method-name", method);
        args.put("sco-id", "-5");
        return (Map<?, ?>) RTMPHandler.sendMessage(instance, "meetingAction", args, true);
    }

    @Test
    void actionWakesTheMeetingInstanceAndGetsItsAnswer() throws Exception {
        String instance = "meetingas3app/1/-5";
        assertFalse(RTMPHandler.isActiveOnHost(instance));
        assertEquals("ok", action(instance, "meeting-layout-update").get("code"));
        assertTrue(RTMPHandler.isRunningOnHost(instance));
        Map<?, ?> layout = (Map<?, ?>) action(instance, "meeting-layout").get("response");
        assertEquals("-5", layout.get("sco-id"));
        assertTrue(meetingServer.requests.contains(instance + " meeting-layout"));
    }
}
