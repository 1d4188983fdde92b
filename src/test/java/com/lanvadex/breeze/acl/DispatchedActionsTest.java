/*
 * Runs actions dispatched by name, plus a room entry over HTTP, against a running TestServer and
 * checks responses and database rows. Setup cleans leftovers, starts the server, opens session
 * 912002 for the administrator, gives the meetings tree its quota, adds the account's not-assigned
 * chargebacks value and builds a host user row by row with its own session. Teardown stops the
 * server and cleans again, dropping rooms and every row keyed by the fixed ids or tst912- values.
 * The tests share this data, and one of them raises the host's permission on the meetings folder.
 */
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

/**
 * The actions the code dispatches by name: account-info, acl-multi-field-update/-list, chargebacks-settings and their use on
 * room entry; permissions-check-sku-specific on making a default virtual classroom.
 */
class DispatchedActionsTest {
    /**
     * MEETINGS is the folder id from TestServer.tree(4); NOT_ASSIGNED and COST_CENTER are df_id
     * values of multi-field rows, which a room entry's transcript reports as its charge; HOST is
     * the host's principal, user and ACL id.
     */
    private static final long MEETINGS = TestServer.tree(4), NOT_ASSIGNED = 912010, COST_CENTER = 913011, HOST = 913001;
    private static String cookie, hostCookie;

    @BeforeAll
    static void start() throws Exception {
        cleanup();
        TestServer.start();
        cookie = ConfigProperty.dbPrefix + "breez912002";
        TestServer.session(912002, cookie);
        // the meetings tree's bandwidth quota and the account's "not-assigned" chargebacks value, which a room entry falls back to
        TestServer.meetingsQuota();
        TestServer.sql("INSERT INTO pps_acl_multi_fields (acl_id, field_id, value, df_id) VALUES (7, 166, 'not-assigned', " + NOT_ASSIGNED + ")");
        // a user in the live-admins and course-admins groups (as virtual classrooms ask) who manages the meetings tree
        hostCookie = ConfigProperty.dbPrefix + "breez913001";
        // The ACL rollup links HOST to itself at depth 0 and to account 7 at depth 1; the group
        // rollup holds HOST itself plus groups 11, 12 and 17 at depth 1, with comma-ended parent
        // strings; the session's disabled time is one day ahead.
        TestServer.sql("INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (" + HOST + ", 7, 8)",
                "INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) VALUES (" + HOST + ", " + HOST + ", 0), (" + HOST + ", 7, 1)",
                "INSERT INTO pps_principals (principal_id, account_id, name, type, has_children, login) VALUES (" + HOST + ", 7, 'Host', 3, 0, 'host913@x.test')",
                "INSERT INTO pps_users (user_id) VALUES (" + HOST + ")",
                "INSERT INTO pps_acl_preferences (acl_id, lang, time_zone_id) VALUES (" + HOST + ", 1, 0)",
                "INSERT INTO pps_group_member_rollup (principal_id, group_id, depth, parents) VALUES (" + HOST + ", " + HOST + ", 0, '" + HOST
                        + ",'), (" + HOST + ", 11, 1, '11,'), (" + HOST + ", 12, 1, '12,'), (" + HOST + ", 17, 1, '17,')",
                "INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (" + MEETINGS + ", " + HOST + ", 3)",
                "INSERT INTO pps_user_sessions (session_id, user_id, session_cookie, ip_address, date_created, disabled, client_type) VALUES (913002, "
                        + HOST + ", '" + hostCookie + "', '127.0.0.1', now(), now() + interval '1 day', 0)");
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        cleanup();
    }

    private static void cleanup() throws Exception {
        // Rooms are dropped first; the row deletes then run entries, rollups, users and principals
        // before the ACL row itself.
        TestServer.dropRooms();
        TestServer.sql("DELETE FROM pps_acl_multi_fields WHERE df_id = " + NOT_ASSIGNED + " OR value LIKE 'tst912-%'",
                "DELETE FROM pps_user_sessions WHERE session_id IN (912002, 913002)",
                "DELETE FROM pps_acl_multi_fields WHERE df_id = " + COST_CENTER, "DELETE FROM pps_acl_fields WHERE field_id = 166 AND acl_id = 7",
                "DELETE FROM pps_acl_fields WHERE acl_id = 8 AND field_id = 131", "DELETE FROM pps_acl_preferences WHERE acl_id = " + HOST,
                "DELETE FROM pps_acl_entries WHERE principal_id = " + HOST,
                "DELETE FROM pps_group_member_rollup WHERE principal_id = " + HOST, "DELETE FROM pps_users WHERE user_id = " + HOST,
                "DELETE FROM pps_principals WHERE principal_id = " + HOST, "DELETE FROM pps_acl_rollup WHERE acl_id = " + HOST,
                "DELETE FROM pps_acls WHERE acl_id = " + HOST);
    }

    @Test
    void multiFieldValuesAreAddedOnceAndListedWithTheirDisabledDate() throws Exception {
        // The first value carries a description, which the list must show later.
        String a = TestServer.api(cookie, "acl-multi-field-update", "field-id", "cost-center", "value", "tst912-a", "description", "first");
        assertTrue(a.contains("<status code=\"ok\"/>") && a.contains("field-id=\"cost-center\""), a);
        TestServer.api(cookie, "acl-multi-field-update", "field-id", "cost-center", "value", "tst912-b");
        // an enabled value of the same field is a duplicate; the same value in another field is not
        assertTrue(TestServer.api(cookie, "acl-multi-field-update", "field-id", "cost-center", "value", "tst912-a")
                .contains("subcode=\"duplicate\""));
        assertTrue(TestServer.api(cookie, "acl-multi-field-update", "field-id", "chargebacks", "value", "tst912-a")
                .contains("<status code=\"ok\"/>"));
        // Disabling tst912-b directly in the database lets the list be checked for its disabled
        // date.
        TestServer.sql("UPDATE pps_acl_multi_fields SET disabled = now() WHERE value = 'tst912-b'");
        String list = TestServer.api(cookie, "acl-multi-field-list", "filter-field-id", "cost-center", "filter-like-value", "tst912");
        // Splitting on the element opening gives one more piece than there are elements, so two
        // elements give three pieces; the chargebacks copy of tst912-a is left out by
        // filter-field-id.
        assertEquals(2, list.split("<acl-multi-field ").length - 1, list);
        assertTrue(list.contains("<value>tst912-a</value><description>first</description></acl-multi-field>")
                && list.matches("(?s).*<value>tst912-b</value><disabled>[^<]+</disabled>.*"), list);
    }

    /** Makes a room in the meetings tree and enters it as the administrator; the chargeback of the transcript ("df-id/audit-id"). */
    private static String enter(String urlPath) throws Exception {
        // sco-update returns the new room's sco-id, which later selects the transcript row that
        // the GET writes.
        Matcher m = Pattern.compile("sco-id=\"(\\d+)\"").matcher(TestServer.api(cookie, "sco-update", "type", "meeting",
                "name", urlPath, "folder-id", String.valueOf(MEETINGS), "url-path", urlPath));
        assertTrue(m.find());
        HttpResponse<String> room = TestServer.get(cookie, "/" + urlPath + "/");
        assertEquals(200, room.statusCode(), room.body());
        // Yields "df_id/audit_id" with "-" for a null audit id, for example 912010/-.
        return TestServer.one("SELECT data_field_id || '/' || COALESCE(audit_id::text, '-') FROM pps_transcripts WHERE sco_id = " + m.group(1));
    }

    @Test
    void enteringAMeetingChargesTheAccountsNotAssignedValue() throws Exception {
        // With no chargebacks setting for the account, the entry falls back to the not-assigned
        // value and has no audit id.
        assertEquals(NOT_ASSIGNED + "/-", enter("room912"));
    }

    @Test
    void theAccountsChargebacksSettingChargesARoomEntry() throws Exception {
        // enabled, billed to each attendee: the administrator's cost center
        TestServer.sql("INSERT INTO pps_acl_fields (acl_id, field_id, value) VALUES (7, 166, 'to-each-attendee'), (8, 131, '" + COST_CENTER + "')",
                "INSERT INTO pps_acl_multi_fields (acl_id, field_id, value, df_id) VALUES (7, 131, 'tst913-cc', " + COST_CENTER + ")");
        try {
            // With the setting enabled the entry is charged to the cost center with audit id 2;
            // once disabled it falls back to NOT_ASSIGNED with audit id 1.
            assertEquals(COST_CENTER + "/2", enter("room913a"));
            TestServer.sql("UPDATE pps_acl_fields SET value = 'disabled' WHERE acl_id = 7 AND field_id = 166");
            assertEquals(NOT_ASSIGNED + "/1", enter("room913b"));
        } finally {
            // Removes the setting whatever happens, so the fallback test sees none in any test
            // order.
            TestServer.sql("DELETE FROM pps_acl_fields WHERE field_id = 166 AND acl_id = 7");
        }
    }

    @Test
    void aDefaultVirtualClassroomNeedsAuthorPermissionOnItsFolder() throws Exception {
        String ok = defaultMeeting(cookie, "virtual-classroom", "vc913a");
        assertTrue(ok.contains("<status code=\"ok\"/>") && ok.contains("icon=\"virtual-classroom\""), ok);
        // a manager of the folder makes none; an author of it does
        assertTrue(defaultMeeting(hostCookie, "virtual-classroom", "vc913b").contains("<status code=\"no-access\" subcode=\"denied\">"));
        // The denied call must leave no room with that url path.
        assertEquals("0", TestServer.one("SELECT count(*) FROM pps_scos WHERE url_path = '/vc913b/'"));
        // Permission 4 replaces 3 on the host's entry, and this stays for the rest of the class
        // until cleanup deletes it by principal.
        TestServer.sql("UPDATE pps_acl_entries SET permission_id = 4 WHERE acl_id = " + MEETINGS + " AND principal_id = " + HOST);
        assertTrue(defaultMeeting(hostCookie, "virtual-classroom", "vc913c").contains("<status code=\"ok\"/>"));
    }

    /**
     * Sends create-default-meeting in the given session, with the url path also used as the name.
     */
    private static String defaultMeeting(String cookie, String icon, String urlPath) throws Exception {
        return TestServer.api(cookie, "create-default-meeting", "type", "meeting", "icon", icon, "folder-id", String.valueOf(MEETINGS),
                "name", urlPath, "url-path", urlPath);
    }

    @Test
    void accountInfoGivesTheAccountRow() throws Exception {
        String r = TestServer.api(cookie, "account-info", "account-id", "7");
        assertTrue(r.contains("<status code=\"ok\"/><account account-id=\"7\"") && r.contains("<name>"), r);
        // Without account-id the response names the missing field.
        assertTrue(TestServer.api(cookie, "account-info").contains("field=\"account-id\" type=\"string\" subcode=\"missing\""));
    }
}
