/*
 * Database tests for purging an acl, through ACLDAL.purgeAcl and through AclManager.purgeAcl,
 * against the started TestServer. Each test inserts an acl, a second acl and an action that
 * targets the first acl and has the same id as the second. It then purges the first acl and counts
 * what remains. The two tests use separate id ranges. AfterAll deletes any leftover rows, in case
 * a test fails before its purge.
 */
package com.adobe.connect.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.TestServer;
import com.lanvadex.breeze.acl.AclManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Acl rows removed with everything that hangs on them (ids 974101-974104). */
class ACLDALTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the server once for the class; both tests use its database.
        TestServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Removes rows a failed test may have left: email details first, then actions, then acls.
        TestServer.sql("DELETE FROM pps_email_details WHERE action_id = 974102", "DELETE FROM pps_actions WHERE action_id IN (974102, 974104)", "DELETE FROM pps_acls WHERE acl_id BETWEEN 974101 AND 974104");
        TestServer.stop();
    }

    @Test
    void purgingAnAclRemovesTheAclsOfTheActionsAimedAtIt() throws Exception {
        // an acl and a mail action on it whose own acl sits under the account, as a batch action's does
        TestServer.sql("INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (974101, 7, 8), (974102, 7, 8)",
                "INSERT INTO pps_actions (action_id, action_type_id, status, target_acl_id, date_scheduled) VALUES (974102, 1, 'C', 974101, now())",
                "INSERT INTO pps_email_details (action_id, email_alias_id) VALUES (974102, 974199)");
        Context ctx = new Context("test");
        try {
            // The acl to purge is given as a lambda returning its id, 974101.
            ACLDAL.purgeAcl(ctx, () -> 974101L);
        } finally {
            // Closed in finally so the context is released even if the purge throws.
            ctx.close();
        }
        assertEquals("0", TestServer.one("SELECT count(*) FROM pps_email_details WHERE action_id = 974102"));
        assertEquals("0", TestServer.one("SELECT count(*) FROM pps_actions WHERE action_id = 974102"));
        // The target acl and the action's own acl, 974102, must both be gone.
        assertEquals("0", TestServer.one("SELECT count(*) FROM pps_acls WHERE acl_id BETWEEN 974101 AND 974102"));
    }

    @Test
    void theAclManagersPurgeAlsoRemovesTheAclsOfTheActionsAimedAtIt() throws Exception {
        TestServer.sql("INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (974103, 7, 8), (974104, 7, 8)",
                "INSERT INTO pps_actions (action_id, action_type_id, status, target_acl_id, date_scheduled) VALUES (974104, 1, 'C', 974103, now())");
        Context ctx = new Context("test");
        try {
            // The same case through AclManager, here with no email details on the action, so the
            // purge must also work without them.
            AclManager.purgeAcl(ctx, () -> 974103L);
        } finally {
            ctx.close();
        }
        assertEquals("0", TestServer.one("SELECT count(*) FROM pps_actions WHERE action_id = 974104"));
        assertEquals("0", TestServer.one("SELECT count(*) FROM pps_acls WHERE acl_id BETWEEN 974103 AND 974104"));
    }
}
