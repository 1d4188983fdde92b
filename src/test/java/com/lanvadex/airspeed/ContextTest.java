/*
 * Runs against the started test server and its database. Setup first clears old rows, then starts
 * the server, inserts a session and a transcript that carries the ticket, and sets the CAS shared
 * secret, so every Context built in the tests can resolve them. Teardown stops the server before
 * deleting the rows.
 */
package com.lanvadex.airspeed;

import static com.lanvadex.airspeed.main.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/**
 * Contexts of the started program made from a learner's ticket (an administrator session and transcript the
 * test data makes) and from a CAS request signed with the shared secret; ids 970700-970799.
 */
class ContextTest {
    /**
     * Fixed ids in the range the class comment reserves; cleanup deletes by them.
     */
    private static final long SESSION = 970701, TRANSCRIPT = 970702;
    private static final String COOKIE = "nabreezctx970701", TICKET = "e970ctx", SECRET = "cas-test-secret";

    /**
     * Also run before setup, so rows left by an aborted run are gone before the inserts reuse the
     * same ids.
     */
    private static void cleanup() throws Exception {
        sql("DELETE FROM pps_transcripts WHERE transcript_id = " + TRANSCRIPT, "DELETE FROM pps_user_sessions WHERE session_id = " + SESSION);
    }

    @BeforeAll
    static void start() throws Exception {
        cleanup();
        TestServer.start();
        TestServer.session(SESSION, COOKIE);
        sql("INSERT INTO pps_transcripts (transcript_id, principal_id, session_id, ticket, status, date_created) VALUES ("
                + TRANSCRIPT + ", 8, " + SESSION + ", '" + TICKET + "', 'I', now())");
        // casContext signs with the same SECRET, so a signature only matches while this value is
        // in place.
        ConfigProperty.webRTCCASSharedSecret = SECRET;
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        cleanup();
    }

    /**
     * A GET context with no cookie but the transcript's ticket; the boolean says whether the
     * ticket's session may be taken over as the login.
     */
    private static Context ticketContext(boolean sessionFromTicketAllowed) {
        return new Context("/api/xml", (String) null, TICKET, "localhost", "http://localhost", "GET", "localhost", 0, null, sessionFromTicketAllowed, false);
    }

    /** A CAS request of body payload, its x-request-time the given time, signed as CASEventSender signs. */
    private static Context casContext(String time, String payload) throws Exception {
        // The signed text is "x-request-time:", the time, a newline and the payload. It is keyed
        // with SECRET through HMAC-SHA256, Base64-encoded and prefixed with "HMAC-SHA256
        // Signature=".
        String signature = "HMAC-SHA256 Signature=" + Base64.getEncoder().encodeToString(Hashing.hmacSha256(SECRET.getBytes(StandardCharsets.UTF_8))
                .hashString("x-request-time:" + time + "\n" + payload, StandardCharsets.UTF_8).asBytes());
        // System.nanoTime() is appended so that no two calls pass the same value as the second
        // argument.
        return new Context("/api/xml", "breezcas" + System.nanoTime(), "localhost", "127.0.0.1", "http://localhost", "POST", null, null,
                false, "localhost", null, time, signature, payload, 0);
    }

    @Test
    void aTicketWhoseSessionMayNotBeTakenLeavesNoUserLoggedIn() throws Exception {
        // Both contexts read the same ticket and differ only in the flag, so the login result
        // follows from it. The finally block closes both even when an assertion fails.
        Context allowed = ticketContext(true), refused = ticketContext(false);
        try {
            assertTrue(allowed.isLoggedIn());
            assertFalse(refused.isLoggedIn());
        } finally {
            allowed.close();
            refused.close();
        }
    }

    @Test
    void aSignedCasRequestIsTakenOnlyNearItsSignedTime() throws Exception {
        String payload = "<params><param name=\"action\">common-info</param></params>";
        // Signed with the current time, building and closing must not throw; that is the whole
        // check.
        casContext(CASEventManager.getCustomISO8601Date(), payload).close();
        // A correct signature over a time 24 hours back must still make construction throw, so the
        // signed time is checked against the clock and not only the HMAC.
        String yesterday = CASEventManager.getCustomISO8601Date(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        assertThrows(Exception.class, () -> casContext(yesterday, payload));
    }
}
