/*
 * Seeds a reader with a session cookie, a folder holding a source sco and a link sco whose
 * source_sco_id is that source, a view entry for the reader on the link only, and an action aimed
 * at the source's acl. It then asks action-info about the link, first directly and then through
 * its source. The reader may read the link's actions but not the source's, so the second call must
 * be refused without naming the action. clean() deletes the whole id range before start and after
 * stop.
 */
package com.lanvadex.breeze.builder;

import static com.lanvadex.airspeed.main.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanvadex.airspeed.main.TestServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * action-info in the started program: a reader of a link (944112) whose source (944111) holds an action
 * (ids 944100-944199).
 */
class ActionManagerTest {
    private static final String READER = "nabreezreader944";
    /**
     * Appended to each DELETE's id column so that clean() removes only this test's rows.
     */
    private static final String IDS = " BETWEEN 944100 AND 944199";

    @BeforeAll
    static void start() throws Exception {
        // Clearing first removes rows an aborted earlier run left behind, which would otherwise
        // clash with the fixed ids inserted below.
        clean();
        TestServer.start();
        // The acl rollup lists each acl with itself at depth 0 and its ancestors above it: for the
        // source and the link, folder 944110 at 1 and acl 7 at 2.
        TestServer.sql("INSERT INTO pps_principals (principal_id, account_id, name, type, has_children, login) VALUES (944101, 7, 'Reader', 0, 0, 'reader944@example.com')",
                "INSERT INTO pps_group_member_rollup (group_id, principal_id, depth) VALUES (944101, 944101, 0)",
                "INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (944101, 7, 8), (944110, 7, 8), (944111, 944110, 8), (944112, 944110, 8)",
                "INSERT INTO pps_acl_rollup (parent_acl_id, acl_id, depth) VALUES (944110, 944110, 0), (944111, 944111, 0), (944112, 944112, 0), "
                        + "(7, 944110, 1), (944110, 944111, 1), (944110, 944112, 1), (7, 944111, 2), (7, 944112, 2)",
                "INSERT INTO pps_scos (sco_id, account_id, folder_id, type, icon, name, url_path, version, source_sco_id, date_created, date_modified) VALUES "
                        + "(944110, 7, NULL, -1, -1, 'Folder 944', '/f944/', 1, NULL, now(), now()), (944111, 7, 944110, 0, 1, 'Source 944', '/s944/', 1, NULL, now(), now()), "
                        + "(944112, 7, 944110, 15, 1, 'Link 944', '/l944/', 1, 944111, now(), now())",
                // view on the link only
                "INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (944112, 944101, 2)",
                "INSERT INTO pps_actions (action_id, action_type_id, status, target_acl_id, date_scheduled) VALUES (944120, 1, 'N', 944111, now())",
                "INSERT INTO pps_user_sessions (session_id, user_id, session_cookie, ip_address, date_created, disabled, client_type) VALUES "
                        + "(944101, 944101, '" + READER + "', '127.0.0.1', now(), now() + interval '1 day', 0)");
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        clean();
    }

    private static void clean() throws Exception {
        // Dependent rows (sessions, actions, entries) go before the scos, acls and principals they
        // refer to.
        TestServer.sql("DELETE FROM pps_user_sessions WHERE session_id" + IDS, "DELETE FROM pps_actions WHERE action_id" + IDS,
                "DELETE FROM pps_acl_entries WHERE acl_id" + IDS, "DELETE FROM pps_scos WHERE sco_id" + IDS,
                "DELETE FROM pps_acl_rollup WHERE acl_id" + IDS, "DELETE FROM pps_acls WHERE acl_id" + IDS,
                "DELETE FROM pps_group_member_rollup WHERE principal_id" + IDS, "DELETE FROM pps_principals WHERE principal_id" + IDS);
    }

    @Test
    void theSourceOfALinkIsReadOnlyWithViewOnTheSource() throws Exception {
        assertHas(TestServer.internal(READER, "action-info", "target-acl-id", "944112"), "code=\"ok\"");
        // With source-sco the request is about 944111, where the reader has no entry.
        String viaLink = TestServer.internal(READER, "action-info", "target-acl-id", "944112", "source-sco", "true");
        assertHas(viaLink, "no-access");
        assertFalse(viaLink.contains("944120"), viaLink);
    }
}
