/*
 * Runs the directory sync end to end against a running test server and an in-memory LDAP server
 * that holds two users and one group. The group's members are one of those users and a DN that has
 * no entry. The test makes a preview sync, a real sync through the build-input action over HTTP, a
 * repeat sync, a sync with a wrong bind password and a build against the stopped directory. It
 * checks counts, logs, group membership in the database and the returned XML. stop() removes every
 * row this run created, found by its suffix or by its place under the sync sco.
 */
package com.lanvadex.breeze.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.lanvadex.airspeed.main.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Directory users and groups synchronised into the administrator's account (7) from a served in-memory LDAP server. */
class SyncServiceTest {
    /**
     * JDBC URL for the direct queries in memberLogins: AIRSPEED_DB_URL if it is set, else a local
     * PostgreSQL database.
     */
    private static final String DB = System.getenv().getOrDefault("AIRSPEED_DB_URL", "jdbc:postgresql://127.0.0.1:5432/airspeed");
    /**
     * Run suffix: the nanosecond clock in base 36. It is appended to uids, the group name, the
     * filters and the cookie, so this run's entries and rows can be told apart from others and
     * deleted in stop().
     */
    private static final String S = Long.toString(System.nanoTime(), 36);
    private static InMemoryDirectoryServer ds;
    /**
     * Session cookie; start() registers it as session 910005, and ctx() and build() send it.
     */
    private static String cookie = "nabreezsync" + S;
    /** The account's directory-sync sco of the seed, whose build runs the sync. */
    private static long dsSync;


    private static Context ctx() throws Exception {
        // Request context carrying the test cookie, used for the direct SyncService calls and
        // closed in the test's finally block.
        return new Context("/api/xml", cookie, "localhost", "127.0.0.1", "http://localhost", "GET", null, null, false, "localhost", null, 0);
    }

    @BeforeAll
    static void start() throws Exception {
        // Starts the server, registers the cookie as session 910005 (the id stop() deletes), then
        // reads the sync sco id that build() posts and that stop() cleans under.
        TestServer.start();
        TestServer.session(910005, cookie);
        dsSync = Long.parseLong(TestServer.one("SELECT sco_id FROM pps_scos WHERE account_id = 7 AND name = '{ds-sync}'"));
        // The root is dc=example,dc=com, and cn=admin with secret is the extra bind credential,
        // matching the LDAP_BIND_* values set below.
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        cfg.addAdditionalBindCredentials("cn=admin", "secret");
        ds = new InMemoryDirectoryServer(cfg);
        ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ds.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ds.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        for (String u : new String[] { "ann", "bob" })
            ds.add("dn: uid=" + u + S + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + u + S, "cn: " + u,
                    "givenName: G" + u, "sn: S" + u, "mail: " + u + S + "@example.com");
        // The group lists ann and uid=nobody, a DN with no entry; the preview log counts 1 member,
        // and the later sync warns about the missing one.
        ds.add("dn: cn=team" + S + ",ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: team" + S,
                "member: uid=ann" + S + ",ou=people,dc=example,dc=com", "member: uid=nobody,ou=people,dc=example,dc=com");
        ds.startListening();
        // The port is read after listening starts, since the server picked it.
        ConfigProperty.getPropertyMap().put("LDAP_URL", "ldap://localhost:" + ds.getListenPort());
        ConfigProperty.getPropertyMap().put("LDAP_BIND_DN", "cn=admin");
        ConfigProperty.getPropertyMap().put("LDAP_BIND_PASSWORD", "secret");
        ConfigProperty.getPropertyMap().put("LDAP_USER_BASE_DN", "ou=people,dc=example,dc=com");
        // Both filters match only this run's entries: uid=*<suffix> finds ann and bob, and
        // cn=team<suffix> finds the one group.
        ConfigProperty.getPropertyMap().put("LDAP_USER_FILTER", "uid=*" + S);
        ConfigProperty.getPropertyMap().put("LDAP_GROUP_BASE_DN", "ou=groups,dc=example,dc=com");
        ConfigProperty.getPropertyMap().put("LDAP_GROUP_FILTER", "cn=team" + S);
    }

    @AfterAll
    static void stop() throws Exception {
        ds.shutDown(true);
        // mine selects this run's principals in account 7 by suffix, made selects the scos filed
        // under the sync sco, and assets selects the assets with ids from 100000 up of those scos
        // and of the sync sco itself.
        String mine = "SELECT principal_id FROM pps_principals WHERE account_id = 7 AND (login LIKE '%" + S + "%' OR name LIKE '%" + S + "%')";
        String made = "SELECT sco_id FROM pps_scos WHERE folder_id = " + dsSync;
        String assets = "SELECT asset_id FROM pps_sco_assets WHERE (sco_id = " + dsSync + " OR sco_id IN (" + made + ")) AND asset_id >= 100000";
        // Dependent rows go first: memberships, fields, preferences and rollups before acls, users
        // and principals. pps_assets is cleared before pps_sco_assets because the assets subquery
        // reads pps_sco_assets, and the made scos' acls are held back from the first acls delete
        // until their rollups are gone.
        TestServer.sql("DELETE FROM pps_group_members WHERE principal_id IN (" + mine + ") OR group_id IN (" + mine + ")",
                "DELETE FROM pps_acl_fields WHERE acl_id IN (" + mine + ")", "DELETE FROM pps_idp_fields WHERE idp_id IN (" + mine + ")",
                "DELETE FROM pps_acl_preferences WHERE acl_id IN (" + mine + ")", "DELETE FROM pps_acl_rollup WHERE acl_id IN (" + mine + ")",
                "DELETE FROM pps_acls WHERE acl_id IN (" + mine + ") AND acl_id NOT IN (" + made + ")",
                "DELETE FROM pps_users WHERE user_id IN (" + mine + ")", "DELETE FROM pps_principals WHERE principal_id IN (" + mine + ")",
                "DELETE FROM pps_assets WHERE asset_id IN (" + assets + ")",
                "DELETE FROM pps_sco_assets WHERE asset_id IN (" + assets + ")", "DELETE FROM pps_acl_rollup WHERE acl_id IN (" + made + ")",
                "DELETE FROM pps_acls WHERE acl_id IN (" + made + ")", "DELETE FROM pps_scos WHERE sco_id IN (" + made + ")",
                "DELETE FROM pps_user_sessions WHERE session_id = 910005");
        TestServer.stop();
        if (!org.postgresql.Driver.isRegistered())
            org.postgresql.Driver.register();
    }

    /**
     * Returns the group's member logins, sorted and comma-joined. string_agg yields NULL when the
     * group is absent or has no members, and this returns null then.
     */
    private static String memberLogins() throws Exception {
        try (Connection db = DriverManager.getConnection(DB, "airspeed", "");
                PreparedStatement ps = db.prepareStatement("SELECT string_agg(p.login, ',' ORDER BY p.login) FROM pps_principals g "
                        + "JOIN pps_group_members m ON m.group_id = g.principal_id JOIN pps_principals p ON p.principal_id = m.principal_id "
                        + "WHERE g.account_id = 7 AND g.name = ?")) {
            ps.setString(1, "team" + S);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getString(1);
        }
    }

    /** build-input (internal: the scheduler's, here over the console port) of the {ds-sync} sco runs the sync. */
    private static String build() throws Exception {
        // The CSRF header is the hex SHA-256 of "csrf " followed by the cookie. The request goes
        // to the console port with that token and the session cookie, and the raw XML body is
        // returned.
        String token = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256")
                .digest(("csrf " + cookie).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        return java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:" + ConfigProperty.consolePort + "/api/xml"))
                .header("Cookie", "BREEZESESSION=" + cookie).header("OWASP-CSRFTOKEN", token).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("action=build-input&sco-id=" + dsSync)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void syncsUsersAndGroupsOnceAndReportsUnknownMembers() throws Exception {
        File dir = Files.createTempDirectory("sync").toFile();
        Context c = ctx();
        try {
            // The preview (third argument true) reports 3 created objects, matching the two users
            // and one group the filters find, but writes no membership.
            SyncResult preview = SyncService.getSyncService(c).sync(c, dir, true);
            assertEquals(3, preview.getCreated());
            assertTrue(Files.readString(new File(preview.getLogPath()).toPath()).contains("group team" + S + ": 1 members"));
            assertEquals(null, memberLogins());
            // The build runs the real sync, after which ann is a member of the group in the
            // database.
            String built = build();
            assertTrue(built.contains("<status code=\"ok\"/>"), built);
            assertTrue(memberLogins().contains("ann" + S), memberLogins());
            // A repeat sync creates nothing, as the build made every object, and warns about
            // uid=nobody.
            SyncResult r = SyncService.getSyncService(c).sync(c, dir, false);
            assertEquals(0, r.getCreated());
            assertTrue(r.hasWarnings());
            assertTrue(Files.readString(new File(r.getWarningLogPath()).toPath()).contains("uid=nobody"));
            // With a wrong bind password the sync throws a SyncException whose message names
            // UserBranchError.
            ConfigProperty.getPropertyMap().put("LDAP_BIND_PASSWORD", "wrong");
            SyncException e = assertThrows(SyncException.class, () -> SyncService.getSyncService(c).sync(c, dir, false));
            assertTrue(e.getMessage().contains("UserBranchError"));
            // a build against a stopped directory is refused, and the shipped sco stays
            ConfigProperty.getPropertyMap().put("LDAP_BIND_PASSWORD", "secret");
            ds.shutDown(true);
            String refused = build();
            assertTrue(refused.contains("field=\"SyncSettings\" type=\"string\" subcode=\"illegal-operation\""), refused);
            // The sync sco row still exists, with disabled NULL, after the refused build.
            assertEquals(String.valueOf(dsSync), TestServer.one("SELECT sco_id FROM pps_scos WHERE sco_id = " + dsSync + " AND disabled IS NULL"));
        } finally {
            // Restored in finally so that a failed assertion leaves the right password in the
            // shared property map.
            ConfigProperty.getPropertyMap().put("LDAP_BIND_PASSWORD", "secret");
            c.close();
        }
    }
}
