package com.lanvadex.breeze.meeting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Entering a meeting room by its URL path renders the /system/content feature's page over HTTP. */
class MeetingRoomPageTest {
    private static final long MEETINGS = 990100;
    private static String cookie;

    @BeforeAll
    static void start() throws Exception {
        cleanup();
        TestServer.start();
        cookie = ConfigProperty.dbPrefix + "breezmtg990002";
        TestServer.session(990002, cookie);
        // a meetings tree of account 7 with a bandwidth quota, which entering a room checks
        TestServer.sql("INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (" + MEETINGS + ", 7, 8)",
                "INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) VALUES (" + MEETINGS + ", " + MEETINGS + ", 0), (" + MEETINGS + ", 7, 1)",
                "INSERT INTO pps_trees (tree_id, account_id, type, name) VALUES (" + MEETINGS + ", 7, 4, 'tree')",
                "INSERT INTO pps_scos (sco_id, account_id, type, icon, name, version, date_created, date_modified) VALUES ("
                        + MEETINGS + ", 7, -3, -1, 'tree', 0, now(), now())",
                "INSERT INTO pps_acl_quotas (acl_id, quota_id, \"LIMIT\", used, date_begin, date_end) VALUES (" + MEETINGS
                        + ", 1, 1000000, 0, now() - interval '1 day', now() + interval '1 day')");
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        cleanup();
    }

    private static void cleanup() throws Exception {
        String rooms = "(SELECT acl_id FROM pps_acl_rollup WHERE parent_acl_id = " + MEETINGS + ")";
        TestServer.sql("DELETE FROM pps_transcripts WHERE sco_id IN " + rooms, "DELETE FROM pps_acl_entries WHERE acl_id IN " + rooms,
                "DELETE FROM pps_acl_preferences WHERE acl_id IN " + rooms, "DELETE FROM pps_acl_quotas WHERE acl_id IN " + rooms,
                "DELETE FROM pps_scos WHERE sco_id IN " + rooms, "DELETE FROM pps_acls WHERE acl_id IN " + rooms,
                "DELETE FROM pps_acl_rollup WHERE acl_id IN " + rooms, "DELETE FROM pps_trees WHERE tree_id = " + MEETINGS,
                "DELETE FROM pps_user_sessions WHERE session_id = 990002");
    }

    private static HttpResponse<String> enter(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + ConfigProperty.httpPort + path))
                .header("Cookie", "BREEZESESSION=" + cookie).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void roomUrlGivesTheRoomsPageAndAnUnknownUrlTheNoDataStatus() throws Exception {
        // a url-path given at creation is stored in the form the room is entered by
        Matcher m = Pattern.compile("sco-id=\"(\\d+)\"").matcher(TestServer.api(cookie, "sco-update", "type", "meeting",
                "name", "Room", "folder-id", String.valueOf(MEETINGS), "url-path", "Room990"));
        assertTrue(m.find());
        HttpResponse<String> room = enter("/room990/");
        assertEquals(200, room.statusCode(), room.body());
        assertTrue(room.body().contains("<status code=\"ok\"/>") && room.body().contains("<sco-id>" + m.group(1) + "</sco-id>"), room.body());
        HttpResponse<String> none = enter("/no-such-room990/");
        assertEquals(200, none.statusCode(), none.body());
        assertTrue(none.body().contains("<display-status><status code=\"no-data\"/></display-status>"), none.body());
    }
}
