package com.lanvadex.airspeed;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.connect.webrtc.CASEventManager;
import com.google.common.hash.Hashing;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Contexts of the started program made from a CAS request signed with the shared secret. */
class ContextTest {
    private static final String SECRET = "cas-test-secret";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        ConfigProperty.webRTCCASSharedSecret = SECRET;
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
    }

    /** A CAS request of body payload, its x-request-time the given time, signed as CASEventSender signs. */
    private static Context casContext(String time, String payload) throws Exception {
        String signature = "HMAC-SHA256 Signature=" + Base64.getEncoder().encodeToString(Hashing.hmacSha256(SECRET.getBytes(StandardCharsets.UTF_8))
                .hashString("x-request-time:" + time + "\n" + payload, StandardCharsets.UTF_8).asBytes());
        return new Context("/api/xml", "breezcas" + System.nanoTime(), "localhost", "127.0.0.1", "http://localhost", "POST", null, null,
                false, "localhost", null, time, signature, payload, 0);
    }

    @Test
    void aSignedCasRequestIsTakenOnlyNearItsSignedTime() throws Exception {
        String payload = "<params><param name=\"action\">common-info</param></params>";
        casContext(CASEventManager.getCustomISO8601Date(), payload).close();
        String yesterday = CASEventManager.getCustomISO8601Date(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        assertThrows(Exception.class, () -> casContext(yesterday, payload));
    }
}
