package com.lanvadex.breeze.meeting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connectpro.components.cache.CacheStatistics;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.standin.MediaServicesStandIn;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The meeting part's jobs over HTTP against the started program, with the media services stand-in as
 * meeting server, streaming/gateway/telephony hosts, CAS platform and custom pod catalogue (hosted.ini of
 * a copied application home points the settings at it). Host-to-host actions go the cluster path with this
 * host's ticket; the meeting server's own calls (RTMPHandler) go over a running room's service connection.
 */
class MeetingManagerTest {
    /**
     * MEETINGS and SEMINARS are the ids TestServer.tree returns for two seeded trees; rooms made
     * under SEMINARS report themselves as seminars. ASSET is a fixed id shared by row inserts, the
     * content folder and cleanup.
     */
    private static final long MEETINGS = TestServer.tree(4), SEMINARS = TestServer.tree(11), ASSET = 920310;
    private static final Path ASSET_DIR = Path.of("run/content/7/" + ASSET);
    private static MediaServicesStandIn services;
    /**
     * This is the session cookie every api() call is sent with; it is registered as session 920002
     * in start.
     */
    private static String cookie;

    @BeforeAll
    static void start() throws Exception {
        // Cleanup runs first as well, to clear rows left by an earlier run that stopped before its
        // own cleanup.
        cleanup();
        services = new MediaServicesStandIn(0, 0);
        String port = String.valueOf(services.httpPort()), http = "http://localhost:" + port;
        TestServer.home("DISABLE_FCS=false", "FCS_ORIGIN_PORT=" + services.rtmpPort(),
                "MEETING_CONNECT_BACK_TIME=0", "STREAMING_FMS_ADMIN_PORT=" + port, "FMG_ADMIN_PORT=" + port,
                "TELEPHONY_SERVICE_HTTP_PORT=" + port, "CUSTOM_POD_CDN_PATH=" + http + "/", "ENABLE_WEB_RTC_FEATURES=true",
                "WEB_RTCCAS_DISCOVERY_URLS=" + http + "/api/cps", "WEB_RTCCAS_SHARED_SECRET=s3cret", "edge.9=1", "VERY_LARGE_SEMINAR_CONFIG_URL=" + http,
                "ENABLE_VERY_LARGE_SEMINAR=true", "ENABLE_VERY_LARGE_SEMINAR_RESOURCE_RESERVATION=true", "LICENSE_QUOTA_BASED_SESSION_TYPE=true");
        TestServer.start();
        cookie = ConfigProperty.dbPrefix + "breezmtg920002";
        TestServer.session(920002, cookie);
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        services.stop();
        cleanup();
    }

    private static void cleanup() throws Exception {
        for (long tree : new long[] {MEETINGS, SEMINARS}) {
            // madeUnder gives a parenthesised id list that follows IN in each statement. The
            // deletes run in the order given, clearing quotas, preferences, fields and entries
            // before pps_scos and pps_acls.
            String made = TestServer.madeUnder(tree);
            TestServer.sql("DELETE FROM pps_acl_quotas WHERE acl_id IN " + made, "DELETE FROM pps_acl_preferences WHERE acl_id IN " + made,
                    "DELETE FROM pps_ccapp_provider WHERE sco_id IN " + made, "DELETE FROM pps_acl_fields WHERE acl_id IN " + made,
                    "DELETE FROM pps_acl_entries WHERE acl_id IN " + made, "DELETE FROM pps_scos WHERE sco_id IN " + made,
                    "DELETE FROM pps_acls WHERE acl_id IN " + made, "DELETE FROM pps_acl_rollup WHERE acl_id IN " + made);
        }
        // These are the fixed ids used elsewhere: session 920002, the guest sessions 921011 and
        // 921012 with their transcripts 921021 and 921022, and the localhost service hosts from
        // the registration test. They also include edge920, the history rows of the bulk access
        // test and the two pods' tracking rows.
        TestServer.sql("DELETE FROM pps_user_sessions WHERE session_id IN (920002, 921011, 921012)",
                "DELETE FROM pps_transcripts WHERE transcript_id IN (921021, 921022)", "DELETE FROM pps_sco_assets WHERE asset_id = " + ASSET,
                "DELETE FROM pps_asset_hosts WHERE asset_id = " + ASSET,
                "DELETE FROM pps_assets WHERE asset_id = " + ASSET, "DELETE FROM pps_service_hosts WHERE name = 'localhost'",
                "DELETE FROM pps_enum_data_hosts WHERE name = 'edge920'",
                "DELETE FROM pps_account_history WHERE account_id = 7 AND change_list LIKE 'Bulk modified %'",
                "DELETE FROM pps_custom_pods_tracking_details WHERE custom_pod_id IN ('pod-notes', 'pod-timer')");
        if (Files.exists(ASSET_DIR))
            try (var files = Files.walk(ASSET_DIR)) {
                // Files.walk lists a directory before its contents, so sorting in reverse deletes
                // files before the directories that hold them.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
    }

    private static String api(String action, String... kv) throws Exception {
        return TestServer.api(cookie, action, kv);
    }

    /** An action sent the way another host of the cluster sends it: /api/cluster with this host's ticket. */
    private static String cluster(String action, String... kv) throws Exception {
        // Only the values are URL-encoded; the action and the keys are used as given. The ticket
        // is this host's own, so the request passes as coming from the cluster.
        StringBuilder q = new StringBuilder("/api/cluster?action=" + action + "&ticket=" + ConfigProperty.hostTicket);
        // kv holds key, value pairs; an odd length makes kv[i + 1] throw.
        for (int i = 0; i < kv.length; i += 2)
            q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        // The body is returned whatever the HTTP status, and callers inspect the XML.
        return TestServer.get(q.toString()).body();
    }

    private static boolean ok(String xml) {
        return xml.contains("<status code=\"ok\"/>");
    }

    private static String scoId(String xml) {
        Matcher m = Pattern.compile("sco-id=\"(\\d+)\"").matcher(xml);
        // The first sco-id attribute is taken; if there is none, the assertion fails and shows the
        // whole response.
        assertTrue(m.find(), xml);
        return m.group(1);
    }

    private static String room(long folder, String name, String... more) throws Exception {
        // The six fixed entries (type, name, folder-id) come first, then any extra pairs such as
        // source-sco-id.
        String[] kv = new String[6 + more.length];
        System.arraycopy(new String[] {"type", "meeting", "name", name, "folder-id", String.valueOf(folder)}, 0, kv, 0, 6);
        System.arraycopy(more, 0, kv, 6, more.length);
        return scoId(api("sco-update", kv));
    }

    /** Waits up to 20 s for a request to the stand-in that matches. */
    private static boolean seen(Predicate<String> request) throws Exception {
        // The check runs 100 polls 200 ms apart, 20 s in all, and covers requests the server sends
        // after the triggering action has returned.
        for (int i = 0; i < 100; i++) {
            if (services.requests.stream().anyMatch(request))
                return true;
            Thread.sleep(200);
        }
        return false;
    }

    /** A room running on the meeting server (a call to it starts its instance, which connects back); its instance name. */
    private static String running(String room) throws Exception {
        assertTrue(ok(api("meeting-layout", "sco-id", room)));
        return "meetingas3app/7/" + room;
    }

    /** A guest's room entry: a session and its not yet attempted transcript under ticket tk<id>. */
    private static void guestEntry(long id, String room) throws Exception {
        // For id 921011 this inserts session 921011 valid for a day, and transcript 921021 with
        // ticket tk921011 and status N.
        TestServer.sql("INSERT INTO pps_user_sessions (session_id, name, session_cookie, ip_address, date_created, disabled, client_type) VALUES ("
                + id + ", 'Guest', '" + ConfigProperty.dbPrefix + "guest" + id + "', '127.0.0.1', now(), now() + interval '1 day', 0)",
                "INSERT INTO pps_transcripts (transcript_id, sco_id, session_id, ticket, status, bytes_up, bytes_down, date_created) VALUES ("
                        + (id + 10) + ", " + room + ", " + id + ", 'tk" + id + "', 'N', 0, 0, now())");
    }

    @Test
    void userEnteringARunningRoomIsCountedAgainstTheLiveUserLicenceAndRefusedOverIt() throws Exception {
        String room = room(MEETINGS, "Registered"), app = running(room);
        // The only quota unit is 1 with 0 used, so exactly one guest can be admitted.
        TestServer.sql("INSERT INTO pps_acl_quotas (acl_id, quota_id, \"LIMIT\", used, date_begin, date_end) VALUES (" + room
                + ", 14, 1, 0, now() - interval '1 day', now() + interval '1 day')");
        guestEntry(921011, room);
        guestEntry(921012, room);
        String used = "SELECT used FROM pps_acl_quotas WHERE acl_id = " + room + " AND quota_id = 14";
        // The meeting server's call runs over the running room's service connection. The first
        // guest takes the unit, raising used to 1 and moving its transcript from N to I.
        Map<?, ?> first = (Map<?, ?>) services.callProgram(app, "action", Map.of("action", "meeting-register", "sco_id", room, "ticket", "tk921011"));
        assertEquals("ok", first.get("code"), String.valueOf(first));
        assertEquals("1", TestServer.one(used));
        assertEquals("I", TestServer.one("SELECT status FROM pps_transcripts WHERE transcript_id = 921021"));
        // The second guest is refused: used stays at 1 and its transcript stays at N.
        Map<?, ?> second = (Map<?, ?>) services.callProgram(app, "action", Map.of("action", "meeting-register", "sco_id", room, "ticket", "tk921012"));
        assertEquals("no-access/no-quota/live-user-quota", second.get("code") + "/" + second.get("subcode") + "/" + second.get("type"));
        assertEquals("1", TestServer.one(used));
        assertEquals("N", TestServer.one("SELECT status FROM pps_transcripts WHERE transcript_id = 921022"));
    }

    @Test
    void chatEventOfTheMeetingServerGoesToTheRoomsChatTranscriptAsSent() throws Exception {
        String room = room(MEETINGS, "Chatting");
        Path transcript = Path.of("run/content/transcripts/" + room + ".xml");
        try {
            Map<?, ?> r = (Map<?, ?>) services.callProgram(running(room), "action", Map.of("action", "chat-event-notify",
                    "eventObject", Map.of("sco-id", room, "user_name", "Guest", "text", "hello")));
            assertEquals("ok", r.get("code"), String.valueOf(r));
            String text = "";
            // The check polls up to 50 times 100 ms apart, 5 s in all, until the chat line appears
            // in the file.
            for (int i = 0; i < 50 && !text.contains("hello"); i++, Thread.sleep(100))
                text = Files.exists(transcript) ? Files.readString(transcript) : "";
            assertTrue(text.contains("<text>hello</text>") && text.contains("<user_name>Guest</user_name>"), text);
        } finally {
            Files.deleteIfExists(transcript);
        }
    }

    @Test
    void roomIsLaidOutFromItsTemplateOnTheMeetingServerAndItsSessionEnds() throws Exception {
        // The room is created with the template as its source-sco-id, and idle is never started.
        String template = room(MEETINGS, "Template"), room = room(MEETINGS, "Room", "source-sco-id", template), idle = room(MEETINGS, "Idle");
        // a template that holds a saved layout
        TestServer.sql("UPDATE pps_scos SET version = 1 WHERE sco_id = " + template);
        assertTrue(ok(cluster("meeting-initialize", "sco-id", room, "account-id", "7")));
        // Recorded strings are "<instance> <method>": the layout is read from the template's
        // instance and written to the room's instance.
        assertTrue(services.requests.contains("meetingas3app/7/" + template + " meeting-layout"));
        assertTrue(services.requests.contains("meetingas3app/7/" + room + " meeting-layout-update"));
        // a room made without a template is laid out from the account's default template (the seed's sco -8888)
        String plain = room(MEETINGS, "Plain");
        assertTrue(ok(cluster("meeting-initialize", "sco-id", plain, "account-id", "7")));
        assertTrue(services.requests.contains("meetingas3app/7/-8888 meeting-layout"), services.requests.toString());
        assertTrue(services.requests.contains("meetingas3app/7/" + plain + " meeting-layout-update"));
        // the meeting API list routes by name; a room not running has no statistics
        assertTrue(ok(api("meeting-layout", "sco-id", room)));
        // The idle room was never started, so it has no statistics to give.
        assertTrue(api("meeting-get-stats", "sco-id", idle).contains("subcode=\"not-available\""));
        // The same action that succeeded on the cluster path is refused when sent through the user
        // API.
        assertTrue(api("meeting-initialize", "sco-id", room, "account-id", "7").contains("subcode=\"not-available\""));
        assertTrue(ok(cluster("meeting-session-end", "sco-id", room)));
        assertTrue(ok(cluster("flush-transcripts")));
    }

    @Test
    void roomInTheSeminarTreeIsASeminarWithLicenceListAndLoadCheck() throws Exception {
        String seminar = room(SEMINARS, "Seminar"), meeting = room(MEETINGS, "Meeting");
        assertTrue(api("seminar-info", "sco-id", seminar).contains("<is-seminar>true</is-seminar>"));
        assertTrue(api("seminar-info", "sco-id", meeting).contains("<is-seminar>false</is-seminar>"));
        assertTrue(api("sco-seminar-licenses-list", "sco-id", String.valueOf(SEMINARS)).contains("sco-id=\"" + seminar + "\""));
        assertTrue(api("sco-seminar-sessions-list", "sco-id", seminar).contains("<sessionkind>seminar</sessionkind>"));
        String[] when = {"sco-id", seminar, "date-begin", "2030-01-01T10:00", "date-end", "2030-01-01T11:00"};
        // Without an expected load, validation fails and names the missing field.
        assertTrue(api("validate-seminar-load", when).contains("field=\"seminar-expected-load\" type=\"string\" subcode=\"missing\""));
        // copyOf extends the array by two nulls, which are then filled with the load pair.
        String[] load = java.util.Arrays.copyOf(when, 8);
        load[6] = "seminar-expected-load";
        load[7] = "50";
        assertTrue(ok(api("validate-seminar-load", load)));
        // a session of a very large seminar (licence quota at VERY_LARGE_SEMINAR_QUOTA) reserves its load with the
        // webinar config service, and a second update patches the reservation
        TestServer.sql("INSERT INTO pps_acl_quotas (acl_id, quota_id, \"LIMIT\", date_begin, date_end) VALUES (" + seminar
                + ", 19, 5000, now() - interval '1 day', now() + interval '1 year')");
        String session = scoId(api("sco-update", "type", "seminarsession", "name", "Session", "folder-id", seminar));
        String[] update = {"sco-id", session, "source-sco-id", seminar, "date-begin", "2030-01-02T10:00", "date-end", "2030-01-02T11:00"};
        assertTrue(ok(api("seminar-session-sco-update", update)));
        // The expected body has the session and its seminar as ids, times converted to UTC, and a
        // capacity of 600; that 600 is also stored on the session below.
        assertTrue(services.requests.contains("POST /api/config/webinar {\"accountId\":7,\"scoId\":" + session + ",\"sourceId\":" + seminar
                + ",\"zoneId\":1,\"startTime\":\"2030-01-02T10:00:00Z\",\"endTime\":\"2030-01-02T11:00:00Z\",\"plannedCapacity\":600,\"registeredCapacity\":600}"));
        assertEquals("600", TestServer.one("SELECT value FROM pps_acl_fields WHERE acl_id = " + session + " AND field_id = 1237"));
        assertTrue(ok(api("seminar-session-sco-update", update)));
        // The path segments 1 and 7 match zoneId and accountId in the POST body.
        assertTrue(services.requests.stream().anyMatch(r -> r.startsWith("PATCH /api/config/webinar/1/7/" + session + " ")));
        // below the very-large quota the reservation is given up
        TestServer.sql("UPDATE pps_acl_quotas SET \"LIMIT\" = 100 WHERE acl_id = " + seminar);
        assertTrue(ok(api("seminar-session-sco-update", update)));
        assertTrue(services.requests.stream().anyMatch(r -> r.startsWith("DELETE /api/config/webinar/1/7/" + session + "?ts=")));
        // A session whose source is a plain meeting is refused, with the error naming
        // source-sco-id.
        update[3] = meeting;
        assertTrue(api("seminar-session-sco-update", update).contains("field=\"source-sco-id\""));
    }

    @Test
    void clusterPathDeploysAndInstallsAnAssetAndRegistersAnEdge() throws Exception {
        // The asset is created on disk and as a row before deploy, so deploy has files to act on.
        Files.createDirectories(ASSET_DIR.resolve("output"));
        Files.writeString(ASSET_DIR.resolve("output/index.html"), "<html/>");
        TestServer.sql("INSERT INTO pps_assets (asset_id, physical_path, byte_count, file_count, date_created) VALUES (" + ASSET
                + ", '/7/" + ASSET + "/', 7, 1, now())");
        assertTrue(ok(cluster("asset-deploy", "asset-id", String.valueOf(ASSET))));
        assertEquals("R", TestServer.one("SELECT status FROM pps_asset_hosts WHERE asset_id = " + ASSET));
        assertTrue(cluster("asset-install", "asset-id", String.valueOf(ASSET)).contains("cached=\"true\""));
        assertTrue(ok(cluster("asset-verify")));
        // The same cluster action with a wrong ticket is refused.
        assertTrue(TestServer.get("/api/cluster?action=asset-verify&ticket=wrong").body().contains("no-access"));
        assertTrue(ok(api("edge-register", "name", "edge920", "cluster-id", "9", "expiration-time", "60000")));
        assertEquals("4", TestServer.one("SELECT type FROM pps_enum_data_hosts WHERE name = 'edge920'"));
        // The same edge name with cluster id 8 is refused and names the cluster-id field.
        assertTrue(api("edge-register", "name", "edge920", "cluster-id", "8", "expiration-time", "60000").contains("field=\"cluster-id\""));
        // a meeting's mirrored files (create, write, close) land in its content folder
        String room = room(MEETINGS, "Mirrored");
        // The room is linked to the asset, so its mirrored files are written into the asset's
        // folder.
        TestServer.sql("INSERT INTO pps_sco_assets (sco_id, version, asset_type, asset_id) VALUES (" + room + ", 1, 3, " + ASSET + ")");
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(body);
        byte[] name = ("content/7/" + ASSET + "/mirror.txt").getBytes(StandardCharsets.UTF_8), data = "hello".getBytes(StandardCharsets.UTF_8);
        // Each record is a length int, a command byte, a short name length, the name and, for
        // command 3, a data length and the data. For the 27-byte name this gives 30 for create and
        // close, and 30 + 4 + 5 = 39 for the write.
        for (int cmd : new int[] {1, 3, 2}) {
            out.writeInt(3 + name.length + (cmd == 3 ? 4 + data.length : 0));
            out.writeByte(cmd);
            out.writeShort(name.length);
            out.write(name);
            if (cmd == 3) {
                out.writeInt(data.length);
                out.write(data);
            }
        }
        // The PUT carries the host ticket, and its response is discarded; the result is checked on
        // disk instead.
        java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://localhost:"
                + ConfigProperty.httpPort + "/servlet/mirror?sco-id=" + room + "&ticket=" + ConfigProperty.hostTicket))
                .PUT(java.net.http.HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), java.net.http.HttpResponse.BodyHandlers.discarding());
        assertEquals("hello", Files.readString(ASSET_DIR.resolve("mirror.txt")));
    }

    @Test
    void registeredServiceHostsAreHealthCheckedAndHandedOut() throws Exception {
        assertTrue(ok(cluster("fms-host-register", "fms-host-name", "localhost")));
        assertTrue(ok(cluster("fmg-register", "fmg-host-name", "localhost")));
        assertTrue(ok(cluster("telephony-host-register", "telephony-host-name", "localhost")));
        // A name containing '_' and '!' is refused with a format error.
        assertTrue(cluster("fms-host-register", "fms-host-name", "bad_name!").contains("subcode=\"format\""));
        assertTrue(seen(r -> r.startsWith("GET /admin/getServerStats")));
        assertTrue(seen(r -> r.startsWith("GET /admin/getFMGStatus")));
        // a newly registered gateway is sent this server's gateway settings
        assertTrue(seen(r -> r.startsWith("GET /admin/changePluginConf") && r.contains("args=FMG_SERVER_TIMEOUT")));
        assertTrue(seen(r -> r.startsWith("GET /api/xml?action=get-health")));
        assertTrue(cluster("get-fms-service").contains("<StreamingFMSConfig"));
        String[] service = {"instance-name", "testTelephony/instances/7/8", "fms-host-name", "localhost", "adaptor-id", "none"};
        String answer = "";
        // The request is retried up to 100 times 200 ms apart until an ok answer arrives.
        for (int i = 0; i < 100 && !ok(answer); i++, Thread.sleep(200))
            answer = api("get-telephony-service", service);
        assertTrue(answer.contains("<name>localhost</name>"), answer);
        service[1] = "testTelephony/instances/7/9";
        // Only the last path segment differs from the accepted instance, yet it is refused on
        // instance-name.
        assertTrue(api("get-telephony-service", service).contains("field=\"instance-name\""));
    }

    @Test
    void deletedCASRecordingIsAnnouncedThroughTheEventQueue() throws Exception {
        // The archive icon makes this content a recording, and the acl field set next marks it as
        // delivered through CAS.
        String recording = scoId(api("sco-update", "type", "content", "name", "Recording", "folder-id", String.valueOf(MEETINGS), "icon", "archive"));
        assertTrue(ok(api("acl-field-update", "acl-id", recording, "field-id", "cas-delivered-recording", "value", "true")));
        assertTrue(ok(api("sco-delete", "sco-id", recording)));
        // The delete is announced asynchronously by a POST to the CAS discovery URL that names the
        // recording.
        assertTrue(seen(r -> r.startsWith("POST /api/cps") && r.contains("deleteCASDeliveredRecording") && r.contains(recording)));
        assertTrue(ok(cluster("webrtc-info", "sco-id", recording)));
        // The CAS event is refused when channelTicket is missing.
        assertTrue(api("process-cas-event", "eventId", "meetingClusterSelected").contains("field=\"channelTicket\""));
        // a ticket as the code makes them ("LS-" and 64 characters) is looked up as text: this one is unknown
        assertTrue(api("process-cas-event", "eventId", "meetingClusterSelected", "channelTicket", "LS-" + "a1".repeat(32)).contains("status code=\"no-data\""));
    }

    @Test
    void restrictingEntryByUrlAndPublicRecordingsLowersTheAccountsRoomsAndRecordings() throws Exception {
        String open = room(MEETINGS, "Open one"), other = room(MEETINGS, "Open two"), guarded = room(MEETINGS, "Registered only");
        String recording = scoId(api("sco-update", "type", "content", "name", "Public recording", "folder-id", String.valueOf(MEETINGS), "icon", "archive"));
        // anyone with the URL enters the first two rooms (public-access view-hidden), registered users only the third (denied);
        // anyone sees the recording (public-access view)
        for (String[] access : new String[][] {{open, "view-hidden"}, {other, "view-hidden"}, {guarded, "denied"}, {recording, "view"}})
            assertTrue(ok(api("permissions-update", "acl-id", access[0], "principal-id", "public-access", "permission-id", access[1])));
        // These two features of account 7 are present only for the internal call and are removed
        // in finally.
        TestServer.sql("INSERT INTO pps_account_features (account_id, feature_id) VALUES (7, 22), (7, 4)");
        try {
            String restricted = TestServer.internal(cookie, "restrict-access-level");
            // Both open rooms and the one public recording are counted; the guarded room is not.
            assertTrue(restricted.contains("<bulk-modify-meetings-access-level meeting-count=\"2\"/><bulk-modify-recordings-access-level recording-count=\"1\"/>"), restricted);
        } finally {
            TestServer.sql("DELETE FROM pps_account_features WHERE account_id = 7 AND feature_id IN (22, 4)");
        }
        // This lists the negative-principal entries of the four objects in a fixed order, so the
        // result can be compared as one string.
        String entries = "SELECT string_agg(acl_id || ':' || principal_id || ':' || permission_id, ' ' ORDER BY acl_id, principal_id) FROM pps_acl_entries WHERE principal_id < 0 AND acl_id IN ("
                + String.join(", ", open, other, guarded, recording) + ")";
        // The open rooms have no negative-principal entries left. The guarded room keeps its
        // entry, and the recording's entry moved to principal -12.
        assertEquals(guarded + ":-10:1 " + recording + ":-12:2", TestServer.one(entries));
        assertEquals("Bulk modified 2 meetings access level: anyone=>accepted-guests", TestServer.one("SELECT change_list FROM pps_account_history WHERE account_id = 7 ORDER BY history_id LIMIT 1"));
        // back to public with a passcode, stored encrypted with its init vector
        assertTrue(api("bulk-modify-recordings-access-level", "source-access-level", "account-members-only", "target-access-level", "public", "password", "Pass1234")
                .contains("recording-count=\"1\""));
        // Moving recordings back to public puts the recording's entry back under principal -10,
        // next to the guarded room.
        assertEquals(guarded + ":-10:1 " + recording + ":-10:2", TestServer.one(entries));
        // The passcode is stored encrypted in one field, with the init vector kept in a second
        // field; decrypting with both gives the passcode back.
        assertEquals("Pass1234", CryptoUtil.decryptAESString(TestServer.one("SELECT value FROM pps_acl_fields WHERE field_id = 223 AND acl_id = " + recording),
                TestServer.one("SELECT value FROM pps_acl_fields WHERE field_id = 406 AND acl_id = " + recording)));
        // Equal source and target levels are answered with an internal error.
        assertTrue(api("bulk-modify-meetings-access-level", "source-access-level", "anyone", "target-access-level", "anyone").contains("internal-error"));
    }

    @Test
    void nccIsRedirectedToTheClusterVersionOfTheDiscoveredCAS() throws Exception {
        java.net.http.HttpResponse<String> r = TestServer.get("/ncc");
        assertEquals(302, r.statusCode());
        assertEquals("http://localhost:" + services.httpPort() + "/cluster/version", r.headers().firstValue("Location").orElse(null));
    }

    @Test
    void customPodCatalogueListsPodsTheAdministratorEnabled() throws Exception {
        assertTrue(api("custom-pod-list", "include-all", "true").contains("<id>pod-notes</id>"));
        assertTrue(ok(api("enable-custom-pods", "enable", "true", "custom-pod-id", "pod-notes", "custom-pod-version-id", "1",
                "custom-pod-version-string", "1.0")));
        String list = api("custom-pod-list", "include-all", "true");
        String cdn = "http://localhost:" + services.httpPort() + "/";
        // The enabled pod is listed with the catalogue's version string 1.0.0 rather than the 1.0
        // sent, and its download link is the CDN base plus id/id.zip.
        assertTrue(list.contains("<id>pod-notes</id><name>Notes</name><type>pod</type><summary/><description/><releaseNotes/><version><id>pod-notes-1</id>"
                + "<versionString>1.0.0</versionString><publishedAt/></version><eula/><privacyPolicy/><downloadLink>" + cdn + "pod-notes/pod-notes.zip</downloadLink>"
                + "<enabled>true</enabled>"), list);
        assertTrue(list.contains("<id>pod-timer</id><name>Timer</name>") && list.contains("pod-timer.zip</downloadLink><enabled>false</enabled>"), list);
        // Enabling without a pod id is refused, naming custom-pod-id.
        assertTrue(api("enable-custom-pods", "enable", "true").contains("field=\"custom-pod-id\""));
        String meeting = room(MEETINGS, "Captioned");
        // The token comes back as exactly 30 word characters, along with the principal it was made
        // for.
        assertTrue(cluster("ccapp-create-token", "sco-id", meeting, "principal-id", "8").matches("(?s).*<ccapp-create-token [^>]*principal-id=\"8\"[^>]*><token>\\w{30}</token>.*"));
        assertTrue(cluster("ccapp-create-token", "sco-id", meeting).contains("field=\"principal-id\""));
    }

    @Test
    void customPodOfTheCatalogueIsDescribedAndAddedToARoomFromItsPackage() throws Exception {
        String info = api("custom-pod-info", "pod-id", "pod-timer");
        assertTrue(info.contains("<pod><id>pod-timer</id><name>Timer</name>") && info.contains("<version><id>pod-timer-1</id><versionString>1.0.0</versionString>")
                && info.contains("<downloadLink>http://localhost:" + services.httpPort() + "/pod-timer/pod-timer.zip</downloadLink>"), info);
        String room = room(MEETINGS, "Podded");
        // the room's disk quota, which the upload of the pod's package counts against
        TestServer.sql("INSERT INTO pps_acl_quotas (acl_id, quota_id, \"LIMIT\", used, date_begin, date_end) VALUES (" + room
                + ", 2, 1000000, 0, now() - interval '1 day', now() + interval '1 day')");
        // The disk quota row lets the pod's package be uploaded into the room.
        String pod = api("create-custom-pod-content", "parent-acl-id", room, "pod-id", "pod-timer");
        assertTrue(pod.contains("icon=\"pod-html\"") && pod.contains("<name>Timer</name>"), pod);
        // A tracking row ties the new content to its room and to the catalogue version it came
        // from.
        assertEquals(room + " pod-timer-1 1.0.0", TestServer.one("SELECT parent_id || ' ' || custom_pod_version_id || ' ' || custom_pod_version_string"
                + " FROM pps_custom_pods_tracking_details WHERE content_id = " + scoId(pod)));
    }

    @Test
    void endingASessionLooksTheMeetingUpInTheMonitoringCache() throws Exception {
        // The cache is read as CacheStatistics so its miss count can be compared before and after.
        CacheStatistics meetings = (CacheStatistics) LocalCacheManager.getCache("MEETINGS");
        long misses = meetings.getCacheMisses();
        assertTrue(ok(cluster("meeting-session-end", "sco-id", room(MEETINGS, "Ended"))));
        // The freshly made room is not in the cache, so ending its session adds at least one miss.
        assertTrue(meetings.getCacheMisses() > misses);
    }
}
