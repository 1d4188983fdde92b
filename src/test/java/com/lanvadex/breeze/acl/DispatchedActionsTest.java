package com.lanvadex.breeze.acl;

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

/** The actions the code dispatches by name: account-info, acl-multi-field-update/-list and their use on room entry. */
class DispatchedActionsTest {
    private static final long MEETINGS = 912100, NOT_ASSIGNED = 912010;
    private static String cookie;

    @BeforeAll
    static void start() throws Exception {
        cleanup();
        TestServer.start();
        cookie = ConfigProperty.dbPrefix + "breez912002";
        TestServer.session(912002, cookie);
        // a meetings tree of account 7 with a bandwidth quota (entering a room checks it) and the
        // account's "not-assigned" chargebacks value, which a room entry falls back to
        TestServer.sql("INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (" + MEETINGS + ", 7, 8)",
                "INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) VALUES (" + MEETINGS + ", " + MEETINGS + ", 0), (" + MEETINGS + ", 7, 1)",
                "INSERT INTO pps_trees (tree_id, account_id, type, name) VALUES (" + MEETINGS + ", 7, 4, 'tree')",
                "INSERT INTO pps_scos (sco_id, account_id, type, icon, name, version, date_created, date_modified) VALUES ("
                        + MEETINGS + ", 7, -3, -1, 'tree', 0, now(), now())",
                "INSERT INTO pps_acl_quotas (acl_id, quota_id, \"LIMIT\", used, date_begin, date_end) VALUES (" + MEETINGS
                        + ", 1, 1000000, 0, now() - interval '1 day', now() + interval '1 day')",
                "INSERT INTO pps_acl_multi_fields (acl_id, field_id, value, df_id) VALUES (7, 166, 'not-assigned', " + NOT_ASSIGNED + ")");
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
                "DELETE FROM pps_acl_multi_fields WHERE df_id = " + NOT_ASSIGNED + " OR value LIKE 'tst912-%'",
                "DELETE FROM pps_user_sessions WHERE session_id = 912002");
    }

    @Test
    void multiFieldValuesAreAddedOnceAndListedWithTheirDisabledDate() throws Exception {
        String a = TestServer.api(cookie, "acl-multi-field-update", "field-id", "cost-center", "value", "tst912-a", "description", "first");
        assertTrue(a.contains("<status code=\"ok\"/>") && a.contains("field-id=\"cost-center\""), a);
        TestServer.api(cookie, "acl-multi-field-update", "field-id", "cost-center", "value", "tst912-b");
        // an enabled value of the same field is a duplicate; the same value in another field is not
        assertTrue(TestServer.api(cookie, "acl-multi-field-update", "field-id", "cost-center", "value", "tst912-a")
                .contains("subcode=\"duplicate\""));
        assertTrue(TestServer.api(cookie, "acl-multi-field-update", "field-id", "chargebacks", "value", "tst912-a")
                .contains("<status code=\"ok\"/>"));
        TestServer.sql("UPDATE pps_acl_multi_fields SET disabled = now() WHERE value = 'tst912-b'");
        String list = TestServer.api(cookie, "acl-multi-field-list", "filter-field-id", "cost-center", "filter-like-value", "tst912");
        assertEquals(2, list.split("<acl-multi-field ").length - 1, list);
        assertTrue(list.contains("<value>tst912-a</value><description>first</description></acl-multi-field>")
                && list.matches("(?s).*<value>tst912-b</value><disabled>[^<]+</disabled>.*"), list);
    }

    @Test
    void enteringAMeetingChargesTheAccountsNotAssignedValue() throws Exception {
        Matcher m = Pattern.compile("sco-id=\"(\\d+)\"").matcher(TestServer.api(cookie, "sco-update", "type", "meeting",
                "name", "Room", "folder-id", String.valueOf(MEETINGS), "url-path", "room912"));
        assertTrue(m.find());
        HttpResponse<String> room = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:"
                + ConfigProperty.httpPort + "/room912/")).header("Cookie", "BREEZESESSION=" + cookie).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, room.statusCode(), room.body());
        assertEquals(String.valueOf(NOT_ASSIGNED), TestServer.one("SELECT data_field_id FROM pps_transcripts WHERE sco_id = " + m.group(1)));
    }

    @Test
    void accountInfoGivesTheAccountRow() throws Exception {
        String r = TestServer.api(cookie, "account-info", "account-id", "7");
        assertTrue(r.contains("<status code=\"ok\"/><account account-id=\"7\"") && r.contains("<name>"), r);
        assertTrue(TestServer.api(cookie, "account-info").contains("field=\"account-id\" type=\"string\" subcode=\"missing\""));
    }
}
