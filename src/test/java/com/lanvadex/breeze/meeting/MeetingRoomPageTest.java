/*
 * Checks over HTTP that a meeting created through the sco-update API with a url-path can be
 * entered at that path, and that an unknown path gives a no-data status. Setup first clears
 * leftover rooms and the session row for id 990002. It then starts the test server, opens session
 * 990002 under a cookie built from the database prefix, and calls meetingsQuota. Teardown stops
 * the server and clears the same rows again.
 */
package com.lanvadex.breeze.meeting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Entering a meeting room by its URL path renders the /system/content feature's page over HTTP. */
class MeetingRoomPageTest {
    /**
     * Folder id passed as folder-id when the room is created.
     */
    private static final long MEETINGS = TestServer.tree(4);
    private static String cookie;

    @BeforeAll
    static void start() throws Exception {
        // Clearing before start as well as after means rows left by an earlier run that stopped
        // early cannot clash with this run's session or room url.
        cleanup();
        TestServer.start();
        // The same id 990002 names the session here and the row deleted in cleanup.
        cookie = ConfigProperty.dbPrefix + "breezmtg990002";
        TestServer.session(990002, cookie);
        TestServer.meetingsQuota();
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        cleanup();
    }

    private static void cleanup() throws Exception {
        TestServer.dropRooms();
        TestServer.sql("DELETE FROM pps_user_sessions WHERE session_id = 990002");
    }

    @Test
    void roomUrlGivesTheRoomsPageAndAnUnknownUrlTheNoDataStatus() throws Exception {
        // a url-path given at creation is stored in the form the room is entered by
        Matcher m = Pattern.compile("sco-id=\"(\\d+)\"").matcher(TestServer.api(cookie, "sco-update", "type", "meeting",
                "name", "Room", "folder-id", String.valueOf(MEETINGS), "url-path", "Room990"));
        // find fails when the reply carries no sco-id attribute, meaning the creation did not
        // succeed; group(1) below is the new room's id.
        assertTrue(m.find());
        // The room is entered as /room990/ although it was created with Room990.
        HttpResponse<String> room = TestServer.get(cookie, "/room990/");
        assertEquals(200, room.statusCode(), room.body());
        assertTrue(room.body().contains("<status code=\"ok\"/>") && room.body().contains("<sco-id>" + m.group(1) + "</sco-id>"), room.body());
        HttpResponse<String> none = TestServer.get(cookie, "/no-such-room990/");
        // An unknown room still answers HTTP 200; the failure shows only in the XML
        // display-status.
        assertEquals(200, none.statusCode(), none.body());
        assertTrue(none.body().contains("<display-status><status code=\"no-data\"/></display-status>"), none.body());
    }
}
