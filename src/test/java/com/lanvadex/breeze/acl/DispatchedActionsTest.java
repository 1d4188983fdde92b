package com.lanvadex.breeze.acl;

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
        // a meetings tree and the account's "not-assigned" chargebacks value, which a room entry falls back to
        TestServer.meetingsTree(MEETINGS);
        TestServer.sql("INSERT INTO pps_acl_multi_fields (acl_id, field_id, value, df_id) VALUES (7, 166, 'not-assigned', " + NOT_ASSIGNED + ")");
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        cleanup();
    }

    private static void cleanup() throws Exception {
        TestServer.dropMeetingsTree(MEETINGS);
        TestServer.sql("DELETE FROM pps_acl_multi_fields WHERE df_id = " + NOT_ASSIGNED + " OR value LIKE 'tst912-%'",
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
        HttpResponse<String> room = TestServer.get(cookie, "/room912/");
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
