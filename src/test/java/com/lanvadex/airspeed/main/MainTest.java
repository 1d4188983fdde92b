/*
 * Starts the whole program once for the class on a port the OS picks, then calls the XML API with
 * GET requests to /api/xml and checks the status element in each XML reply. The port goes into a
 * system property before loadSettings and start run. stop undoes start and puts the PostgreSQL
 * driver back. One test stops and restarts the server inside the same JVM. The login test writes
 * user 8's password straight into the database and clears it again afterwards.
 */
package com.lanvadex.airspeed.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Starts the program as Main does (shipped settings, bin/setup.sh's database and keys) on a free port. */
class MainTest {
    /**
     * Shared by start and get, and rewritten on every start, so get always reaches the server
     * started last.
     */
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 makes the OS hand out a free port; the socket is closed again so the
        // server can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("airspeed.http.port", String.valueOf(port));
        Main.loadSettings();
        Main.start();
    }

    @AfterAll
    static void stop() throws Exception {
        Main.stop();
        // DB.destroyAll(true) deregisters the driver; give it back to the tests that follow in this JVM
        if (DriverManager.drivers().noneMatch(d -> d instanceof org.postgresql.Driver))
            DriverManager.registerDriver(new org.postgresql.Driver());
    }

    /**
     * The query is appended unencoded, so callers pass text that is already valid in a URL.
     */
    private static HttpResponse<String> get(String query) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/xml?" + query)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesAnAction() throws Exception {
        HttpResponse<String> r = get("action=common-info");
        assertEquals(200, r.statusCode());
        // Passing the body as the assertion message prints the whole reply when the check fails.
        assertTrue(r.body().contains("<status code=\"ok\""), r.body());
        assertTrue(r.body().contains("<common"), r.body());
    }

    @Test
    void unknownActionGetsTheCodesStatus() throws Exception {
        HttpResponse<String> r = get("action=no-such-action");
        // An unknown action still gets an XML reply, with code "invalid" and "no-such-item" in its
        // body.
        assertTrue(r.body().contains("<status code=\"invalid\""), r.body());
        assertTrue(r.body().contains("no-such-item"), r.body());
    }

    @Test
    void startsAgainAfterAStopInOneJvm() throws Exception {
        // Calls the class's own lifecycle methods, so afterwards a server runs again on a new port
        // and @AfterAll still has one to stop.
        stop();
        start();
        assertTrue(get("action=common-info").body().contains("<status code=\"ok\""));
    }

    @Test
    void administratorsLoginStopsAtTheLicenceCheck() throws Exception {
        // ConfigProperty.dbName is read after start has run loadSettings; the connection uses user
        // airspeed with an empty password.
        String url = "jdbc:postgresql://127.0.0.1:5432/" + ConfigProperty.dbName;
        try (Connection db = DriverManager.getConnection(url, "airspeed", "")) {
            // The finally block sets the password back to NULL, so the seed row is restored even
            // when an assertion fails.
            db.createStatement().executeUpdate("UPDATE pps_users SET password = 'Main-test1' WHERE user_id = 8");
            try {
                assertTrue(get("action=login&login=admin&password=wrong").body().contains("<status code=\"no-data\""));
                // A wrong password yields "no-data"; the right one passes the password check and
                // then ends at the "no-license-file" subcode.
                assertTrue(get("action=login&login=admin&password=Main-test1").body().contains("subcode=\"no-license-file\""));
            } finally {
                db.createStatement().executeUpdate("UPDATE pps_users SET password = NULL WHERE user_id = 8");
            }
        }
    }
}
