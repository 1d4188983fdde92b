/*
 * Drives account administration actions through TestServer.api under a seeded session cookie and
 * reads their XML answers with the status and attr helpers. Every login, name and key the tests
 * create carries the suffix S, so cleanUp can find and delete those rows by pattern along with the
 * fixed-id rows. cleanUp runs both before seeding and after all tests. Actions of access level 5
 * and the CSV import go through console instead, which posts to the console port with a CSRF
 * header derived from the cookie.
 */
package com.lanvadex.breeze.principal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Users, groups, sign-in, permissions, access keys, identity providers, tags and account customization over HTTP,
 * in sessions of the administrator (account 7) that the test data makes behind the login's licence check.
 * Test rows: sessions 910001-910003; acls 910100 (a tag group), 910300 (a folder in the seed's account-custom tree);
 * telephony providers 910400 and 910410 of the account (adaptor classes test.AdaptorOne and test.AdaptorTwo) with their
 * fields 910401-910403 and 910411.
 */
class PrincipalJobsTest {
    /**
     * System.nanoTime in base 36 differs between runs, so names built from it do not clash with
     * rows a previous run left behind.
     */
    private static final String S = Long.toString(System.nanoTime(), 36);
    private static final String COOKIE = "nabreezusers" + S;
    /**
     * Computed when the class loads, before start() runs; it is the parent of folder 910300, and
     * the scos filed under it are deleted as themes in cleanUp.
     */
    private static final long CUSTOM = TestServer.tree(7);

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Clearing first means fixed-id rows left by a run that stopped early cannot break the
        // inserts below.
        cleanUp();
        TestServer.session(910001, COOKIE);
        // Each rollup row links an ancestor acl to a descendant with its depth: 910100 sits one
        // level below account 7, and 910300 sits one level below CUSTOM and two below 7.
        TestServer.sql("INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (910100, 7, 8), (910300, " + CUSTOM + ", 8)",
                "INSERT INTO pps_acl_rollup VALUES (910100, 910100, 0), (7, 910100, 1), (910300, 910300, 0), (" + CUSTOM + ", 910300, 1), (7, 910300, 2)",
                "INSERT INTO pps_tag_group VALUES (910100, 7, 'g" + S + "', '{g" + S + "}', null)",
                "INSERT INTO pps_scos (sco_id, account_id, folder_id, type, icon, name, version, date_created, date_modified) VALUES "
                        + "(910300, 7, " + CUSTOM + ", -1, -1, 'f" + S + "', 0, now(), now())",
                "INSERT INTO pps_account_shared_secrets VALUES (7, 's" + S + "', now())",
                // the disk-space quota a licence would give, for the login page's image upload
                "INSERT INTO pps_acl_quotas (acl_id, quota_id, \"LIMIT\", used, date_begin, date_end) VALUES (" + CUSTOM + ", 2, 1000000000, 0, now() - interval '1 day', '9999-12-31')",
                "INSERT INTO pps_tele_providers (provider_id, class_name, adaptor_id, name, provider_type, provider_status) VALUES "
                        + "(910400, 'test.AdaptorOne', 'adaptor-one', 'One', 0, 'E'), (910410, 'test.AdaptorTwo', 'adaptor-two', 'Two', 0, 'E')",
                "INSERT INTO pps_acl_tele_providers (acl_id, provider_id, provider_status) VALUES (7, 910400, 'E'), (7, 910410, 'E')",
                "INSERT INTO pps_field_names (field_id, xml_name, version) VALUES (910401, 'x-tel-one-pin', 1), (910402, 'x-tel-one-id', 1), "
                        + "(910403, 'x-tel-one-number', 1), (910411, 'x-tel-two-code', 1)",
                // the user fills in the PIN and the code, the id is hidden, the number is read-only
                "INSERT INTO pps_tele_provider_fields (field_id, provider_id, required, user_specified, is_hidden, name) VALUES "
                        + "(910401, 910400, 1, 1, 0, '{x-tel-one-pin}'), (910402, 910400, 0, 0, 1, '{x-tel-one-id}'), "
                        + "(910403, 910400, 0, 0, 0, '{x-tel-one-number}'), (910411, 910410, 0, 1, 0, '{x-tel-two-code}')");
    }

    @AfterAll
    static void stop() throws Exception {
        cleanUp();
        TestServer.stop();
    }

    private static void cleanUp() throws Exception {
        // Themes are the scos whose folder is CUSTOM; their entries, preferences and rollups are
        // deleted before their acls.
        String themes = "SELECT sco_id FROM pps_scos WHERE folder_id = " + CUSTOM;
        TestServer.sql("DELETE FROM pps_acl_entries WHERE acl_id IN (" + themes + ")", "DELETE FROM pps_acl_preferences WHERE acl_id IN (" + themes + ")",
                "DELETE FROM pps_acl_rollup WHERE acl_id IN (" + themes + ")",
                "DELETE FROM pps_acls WHERE acl_id IN (" + themes + ")");
        // Principals of this run are those whose login or name contains S; the subquery is reused
        // so each dependent table is cleared before pps_principals.
        String mine = "SELECT principal_id FROM pps_principals WHERE account_id = 7 AND (login LIKE '%" + S + "%' OR name LIKE '%" + S + "%')";
        String profiles = "SELECT profile_id FROM pps_tele_user_profiles WHERE provider_id IN (910400, 910410)";
        // Telephony user profiles are acls too, so their fields and rollups go first, then the
        // profiles, then the providers' fields, field names and account links, and the providers
        // last.
        TestServer.sql("DELETE FROM pps_acl_fields WHERE acl_id IN (" + profiles + ")", "DELETE FROM pps_acl_rollup WHERE acl_id IN (" + profiles + ")",
                "DELETE FROM pps_acls WHERE acl_id IN (" + profiles + ")", "DELETE FROM pps_tele_user_profiles WHERE provider_id IN (910400, 910410)",
                "DELETE FROM pps_tele_provider_fields WHERE provider_id IN (910400, 910410)",
                "DELETE FROM pps_field_names WHERE field_id IN (910401, 910402, 910403, 910411)",
                "DELETE FROM pps_acl_tele_providers WHERE provider_id IN (910400, 910410)", "DELETE FROM pps_tele_providers WHERE provider_id IN (910400, 910410)");
        // Rows are deleted before the rows they point to: tags before their group, entries,
        // memberships, fields and preferences before the principals' acls, users before
        // principals. The account-7 customization fields are cleared as well, so the customization
        // test starts from the same state each run.
        TestServer.sql("DELETE FROM pps_acl_tags WHERE tag_id IN (SELECT tag_id FROM pps_tags WHERE group_id = 910100)",
                "DELETE FROM pps_tags WHERE group_id = 910100", "DELETE FROM pps_tag_group WHERE group_id = 910100",
                "DELETE FROM pps_acl_rollup WHERE acl_id IN (SELECT acl_id FROM pps_acls WHERE parent_acl_id = 910100)",
                "DELETE FROM pps_acls WHERE parent_acl_id = 910100",
                "DELETE FROM pps_acl_entries WHERE acl_id = 910300 OR principal_id IN (" + mine + ")",
                "DELETE FROM pps_group_members WHERE principal_id IN (" + mine + ") OR group_id IN (" + mine + ")",
                "DELETE FROM pps_acl_fields WHERE acl_id IN (" + mine + ") OR acl_id = 7 AND field_id IN (SELECT field_id FROM pps_field_names "
                        + "WHERE xml_name IN ('account-background-color', 'login-text-color', 'login-guest-entry-text-color', 'connect-default-theme', 'custom-default-theme'))",
                "DELETE FROM pps_idp_fields WHERE idp_id IN (" + mine + ") OR value LIKE 'idp" + S + "%'",
                "DELETE FROM pps_acl_preferences WHERE acl_id IN (" + mine + ")", "DELETE FROM pps_acl_rollup WHERE acl_id IN (" + mine + ")",
                "DELETE FROM pps_acls WHERE acl_id IN (" + mine + ")",
                "DELETE FROM pps_users WHERE user_id IN (" + mine + ")", "DELETE FROM pps_principals WHERE principal_id IN (" + mine + ")",
                "DELETE FROM pps_scos WHERE folder_id = " + CUSTOM + " OR sco_id = 910300", "DELETE FROM pps_acl_quotas WHERE acl_id = " + CUSTOM,
                "DELETE FROM pps_acl_rollup WHERE acl_id IN (910100, 910300)", "DELETE FROM pps_acls WHERE acl_id IN (910100, 910300)",
                "DELETE FROM pps_access_keys WHERE access_key LIKE '%" + S + "'", "DELETE FROM pps_account_shared_secrets WHERE shared_secret = 's" + S + "'",
                "DELETE FROM pps_user_sessions WHERE session_id BETWEEN 910001 AND 910003");
    }

    private static String api(String action, String... kv) throws Exception {
        // kv alternates names and values; a name may repeat, as in the batched updates below.
        return TestServer.api(COOKIE, action, kv);
    }

    private static String status(String xml) {
        // Example: <status code="no-access" subcode="no-license-file"> gives
        // "no-access/no-license-file", while an answer without a subcode gives only the code, such
        // as "ok".
        Matcher m = Pattern.compile("<status code=\"([^\"]*)\"(?: subcode=\"([^\"]*)\")?").matcher(xml);
        assertTrue(m.find(), xml);
        return m.group(2) != null ? m.group(1) + "/" + m.group(2) : m.group(1);
    }

    private static String attr(String xml, String name) {
        // Only the first match is taken, so the wanted attribute must be the first of that name in
        // the answer.
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
        assertTrue(m.find(), xml);
        return m.group(1);
    }

    private static String user(String login, String password) throws Exception {
        // has-children 0 makes a user, where the groups below pass 1; the new id is read from the
        // principal-id attribute.
        return attr(api("principal-update", "type", "user", "has-children", "0", "login", login, "first-name", "F" + login, "last-name", "L",
                "email", login + "@example.com", "password", password), "principal-id");
    }

    private static String sha256(String s) throws Exception {
        // Lower-case hex of the UTF-8 digest; both the CSRF header and the trusted-login response
        // are built with it.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void signInKeepsTheAccountChecksAndLogoutEndsTheSession() throws Exception {
        user("in" + S, "Secret123");
        // the account signs in by e-mail address
        assertEquals("no-data", status(api("login", "login", "in" + S + "@example.com", "password", "Wrong123")));
        // account 7 has no licence file: the right password is still refused
        assertEquals("no-access/no-license-file", status(api("login", "login", "in" + S + "@example.com", "password", "Secret123")));
        // A second session lets the test log out without ending the session the other tests share.
        String other = "nabreezusers2" + S;
        TestServer.session(910002, other);
        assertTrue(TestServer.api(other, "common-info").contains("<login>admin</login>"));
        assertEquals("ok", status(TestServer.api(other, "logout")));
        // After logout the same cookie no longer belongs to the administrator, so principal-list
        // asks for a login.
        assertFalse(TestServer.api(other, "common-info").contains("<login>admin</login>"));
        assertEquals("no-access/no-login", status(TestServer.api(other, "principal-list")));
    }

    @Test
    void usersGroupsAndMembership() throws Exception {
        String a = user("a" + S, "Secret123"), b = user("b" + S, "Secret123");
        // The password x is refused as invalid, so no user c is created.
        assertTrue(status(api("principal-update", "type", "user", "has-children", "0", "login", "c" + S, "first-name", "C", "last-name", "C",
                "email", "c" + S + "@example.com", "password", "x")).startsWith("invalid"));
        String g = attr(api("principal-update", "type", "group", "has-children", "1", "name", "G" + S), "principal-id");
        // Two triples in one call add both users to the group.
        assertEquals("ok", status(api("group-membership-update", "group-id", g, "principal-id", a, "is-member", "true",
                "group-id", g, "principal-id", b, "is-member", "true")));
        String members = api("principal-list", "group-id", g, "filter-is-member", "true");
        assertTrue(members.contains("a" + S) && members.contains("b" + S), members);
        // A verification that does not match is refused; the matching pair then succeeds.
        assertTrue(status(api("user-update-pwd", "user-id", a, "password", "Newer1234", "password-verify", "Other1234")).startsWith("invalid"));
        assertEquals("ok", status(api("user-update-pwd", "user-id", a, "password", "Newer1234", "password-verify", "Newer1234")));
        // The new password passes: the login reaches the licence refusal, where a wrong password
        // gives no-data.
        assertEquals("no-access/no-license-file", status(api("login", "login", "a" + S + "@example.com", "password", "Newer1234")));
        assertEquals("ok", status(api("principals-delete", "principal-id", b)));
        assertEquals("no-data", status(api("principal-info", "principal-id", b)));
        String info = api("principal-info", "principal-id", a);
        assertTrue(info.contains("<name>Fa" + S + " L</name>") && info.contains("<email>a" + S + "@example.com</email>"), info);
        // principal-update wrote the e-mail and first name where the filters read them
        assertTrue(api("principal-list", "filter-email", "a" + S + "@example.com").contains("principal-id=\"" + a + "\""));
        String named = api("principal-list", "filter-first-name", "Fa" + S, "sort-name", "asc");
        // Splitting on the element opening gives one more piece than there are principals, so a
        // count of 1 means exactly one principal matched.
        assertEquals(1, named.split("<principal ").length - 1, named);
        assertTrue(named.contains("principal-id=\"" + a + "\""), named);
    }

    @Test
    void permissionsAccessFieldsAndPreferences() throws Exception {
        String a = user("f" + S, "Secret123");
        String g = attr(api("principal-update", "type", "group", "has-children", "1", "name", "P" + S), "principal-id");
        assertEquals("ok", status(api("acl-field-update", "acl-id", a, "field-id", "2", "value", "Faye", "acl-id", a, "field-id", "3", "value", "Fields")));
        // Numeric field ids are accepted, but a value that is not a field id is refused.
        assertTrue(status(api("acl-field-update", "acl-id", a, "field-id", "not-a-field", "value", "x")).startsWith("invalid"));
        String fields = api("acl-field-info", "acl-id", a);
        assertTrue(fields.contains("<value>Faye</value>") && fields.contains("<value>Fields</value>"), fields);
        // The language set here is read back below from principal-info's lang attribute.
        assertEquals("ok", status(api("acl-preference-update", "acl-id", a, "lang", "fr", "time-zone-id", "4")));
        assertEquals("fr", attr(api("principal-info", "principal-id", a), "lang"));
        // The user gets view and the group gets manage on folder 910300; each is read back below
        // through filter-principal-id.
        assertEquals("ok", status(api("permissions-update", "acl-id", "910300", "principal-id", a, "permission-id", "view",
                "acl-id", "910300", "principal-id", g, "permission-id", "manage")));
        assertTrue(status(api("permissions-update", "acl-id", "910300", "principal-id", a, "permission-id", "bogus")).startsWith("invalid"));
        assertEquals("view", attr(api("permissions-info", "acl-id", "910300", "filter-principal-id", a), "permission-id"));
        assertEquals("manage", attr(api("permissions-info", "acl-id", "910300", "filter-principal-id", g), "permission-id"));
    }

    /** restrict-access-level is internal (access level 5): refused over the API, served on the console port. */
    @Test
    void restrictAccessLevelOnlyOnTheConsolePort() throws Exception {
        assertEquals("no-access/not-available", status(api("restrict-access-level")));
        assertEquals("ok", status(console("action=restrict-access-level")));
    }

    /** POSTs a form body to the console port, where actions of access level 5 answer, in the administrator's session. */
    private static String console(String body) throws Exception {
        // The console port is a separate listener; the token header is the SHA-256 of "csrf "
        // followed by the cookie value.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ConfigProperty.consolePort + "/api/xml"))
                .header("Cookie", "BREEZESESSION=" + COOKIE).header("OWASP-CSRFTOKEN", sha256("csrf " + COOKIE))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void telephonyInfoHoldsTheFieldsOfEachAdaptorRegisteredOnThePrincipal() throws Exception {
        String a = user("tel" + S, "Secret123");
        // Field 75 lists the user's adaptor classes separated by a semicolon, and 910401 is
        // AdaptorOne's PIN field, set to 1234.
        TestServer.sql("INSERT INTO pps_acl_fields (acl_id, field_id, value) VALUES (" + a + ", 75, 'test.AdaptorOne;test.AdaptorTwo'), (" + a + ", 910401, '1234')");
        String info = api("principal-telephony-info", "principal-id", a);
        // AdaptorOne's element holds the PIN with its value and then two empty fields, the id and
        // the number; AdaptorTwo's element follows with its code field.
        assertTrue(info.matches("(?s).*<telephony-adaptor class-name=\"test.AdaptorOne\" adaptor-id=\"adaptor-one\"><field [^>]*field-id=\"910401\"[^>]*>1234</field>"
                + "(<field [^>]*/>){2}</telephony-adaptor><telephony-adaptor class-name=\"test.AdaptorTwo\" adaptor-id=\"adaptor-two\"><field [^>]*field-id=\"910411\".*"), info);
        // a single adaptor must be one registered on the principal
        assertTrue(api("principal-telephony-info", "principal-id", a, "telephony-adaptor", "test.AdaptorThree").contains("subcode=\"no-such-item\""));
    }

    @Test
    void telephonyInfoOfAnAdaptorForAPrincipalWithoutAdaptorsIsNoSuchItem() throws Exception {
        String a = user("nt" + S, "Secret123");
        // The adaptor is registered for the account, but this user has none of their own.
        assertTrue(api("principal-telephony-info", "principal-id", a, "telephony-adaptor", "test.AdaptorOne").contains("subcode=\"no-such-item\""));
    }

    @Test
    void csvImportGivesAUserATelephonyProfileWithTheProvidersFields() throws Exception {
        Path csv = Files.createTempFile("users", ".csv");
        // telephony-field-1 takes a name=value pair that must name a field of the row's provider.
        String head = "login,first-name,last-name,email,password,provider-id,telephony-field-1\n";
        Files.writeString(csv, head + "csv" + S + ",C,V,csv" + S + "@example.com,Secret123,910400,x-tel-one-pin=4321\n");
        // The import reads the file from the path passed as tempfile, and it goes through the
        // console port.
        assertEquals("ok", status(console("action=csv-import&import-task=import-users&tempfile=" + csv)));
        // Joins the user's profile with its fields to expect profile name One, status E and field
        // 910401 set to 4321.
        assertEquals("One/E/910401=4321", TestServer.one("SELECT p.profile_name || '/' || p.profile_status || '/' || f.field_id || '=' || f.value "
                + "FROM pps_tele_user_profiles p, pps_acl_fields f, pps_principals u WHERE u.login LIKE 'csv" + S + "%' AND p.principal_id = u.principal_id AND f.acl_id = p.profile_id"));
        // a field of another provider fails the line
        Files.writeString(csv, head + "bad" + S + ",B,V,bad" + S + "@example.com,Secret123,910400,x-tel-two-code=9\n");
        // The refused row comes back under invalid-data.
        assertTrue(console("action=csv-import&import-task=import-users&tempfile=" + csv).contains("<invalid-data><row><data>bad" + S));
        Files.delete(csv);
    }

    @Test
    void accessKeysOpenHigherLevelActionsAndKeyUpdateNeedsRotation() throws Exception {
        // the key's own "action" field shares its name with the API's, which then goes as api-action
        assertEquals("ok", status(api("api-xml-super-user&api-action=accesskey-update", "acl-id", "7", "access-key", "super" + S)));
        // A second key, of the API type, for the same account.
        assertEquals("ok", status(api("api-xml&api-action=accesskey-update", "acl-id", "7", "access-key", "api" + S)));
        assertTrue(api("accesskey-info", "acl-id", "7").contains("super" + S));
        // ncui-enable-check is of access level 4: a super-user key of the account opens it, an API key does not
        assertTrue(status(api("ncui-enable-check")).startsWith("no-access"));
        // An API key is not enough, so the action stays unavailable.
        assertEquals("no-access/not-available", status(api("ncui-enable-check", "accesskey", "api" + S)));
        assertEquals("ok", status(api("ncui-enable-check", "accesskey", "super" + S)));

        // without ENABLE_KEYS_ROTATION (com.adobe.connect.key.KeyRotationTest starts with it)
        assertEquals("not-supported", status(api("encryption-key-update", "operation", "create-new-active-key", "algorithm", "AES")));
    }

    @Test
    void identityProvidersAndTrustedLogin() throws Exception {
        assertTrue(api("oauth-fields").contains("field-id=\"oauth-consumer-key\""));
        // Different names give different ids, and creating a name again returns the id it got the
        // first time.
        String one = attr(api("idp-create", "field-id", "idp-name", "value", "idp" + S + "a"), "idp-id");
        String two = attr(api("idp-create", "field-id", "idp-name", "value", "idp" + S + "b"), "idp-id");
        assertFalse(one.equals(two));
        assertEquals(one, attr(api("idp-create", "field-id", "idp-name", "value", "idp" + S + "a"), "idp-id"));
        // An empty name is refused.
        assertTrue(status(api("idp-create", "field-id", "idp-name", "value", "")).startsWith("invalid"));

        user("t" + S, "Secret123");
        String login = "t" + S + "@example.com";
        // An account id other than the seeded account 7 is refused.
        assertEquals("no-access/not-available", status(api("initiate-trusted-login", "account-id", "1", "login", login)));
        // This first challenge is discarded, and the wrong response below fails with no-login.
        api("initiate-trusted-login", "account-id", "7", "login", login);
        assertEquals("no-access/no-login", status(api("trusted-login", "account-id", "7", "login", login, "response", "wrong")));
        // A fresh challenge is pulled from the answer. The response the server checks is the
        // SHA-256 hex of the login, the challenge and the account's seeded shared secret s plus S,
        // joined by bars.
        String challenge = api("initiate-trusted-login", "account-id", "7", "login", login).replaceAll("(?s).*<challenge>([^<]*)</challenge>.*", "$1");
        // the right answer signs the user in, up to the account's licence check
        assertEquals("no-access/no-license-file", status(api("trusted-login", "account-id", "7", "login", login,
                "response", sha256(login + "|" + challenge + "|s" + S))));
    }

    @Test
    void tagsThemesAndLoginCustomization() throws Exception {
        String a = user("tag" + S, "Secret123");
        // Both tags go into the seeded group, found by its type name g plus S.
        assertEquals("ok", status(api("tag-update", "group-type", "g" + S, "tag-name", "one" + S, "group-type", "g" + S, "tag-name", "two" + S)));
        // a tag goes only into a group of the account that has that type
        assertEquals("no-data", status(api("tag-update", "group-type", "none" + S, "tag-name", "three" + S)));
        String tags = api("tag-list", "group-type", "g" + S);
        // three was refused, so it must not appear in the listing.
        assertTrue(tags.contains("one" + S) && tags.contains("two" + S) && !tags.contains("three" + S), tags);
        Matcher ids = Pattern.compile("tag-id=\"(\\d+)\"").matcher(tags);
        assertTrue(ids.find());
        String t1 = ids.group(1);
        assertTrue(ids.find());
        // The first two tag ids in the listing are attached to the user in a single update.
        assertEquals("ok", status(api("update-acl-tags", "acl-id", a, "tag-id", t1, "acl-id", a, "tag-id", ids.group(1))));
        String aclTags = api("list-acl-tags", "acl-id", a);
        assertTrue(aclTags.contains("one" + S) && aclTags.contains("two" + S), aclTags);

        // the first listing makes the standard theme in the account-custom tree
        String standard = attr(api("list-themes"), "sco-id");
        // A custom theme is copied from the standard one; the same call without a name is refused.
        assertEquals("ok", status(api("new-custom-theme", "name", "Blue" + S, "source-sco-id", standard)));
        assertTrue(status(api("new-custom-theme", "source-sco-id", standard)).startsWith("invalid"));
        String themes = api("list-themes");
        assertTrue(themes.contains("<name>Standard Theme</name>") && themes.contains("<name>Blue" + S + "</name>"), themes);

        // Colours are passed as six hex digits; cleanUp deletes these account fields so the next
        // run starts without them.
        assertEquals("ok", status(api("login-customization-update", "account-id", "7", "login-guest-entry-text-color", "112233", "login-text-color", "445566",
                "account-background-color", "778899")));
        String custom = api("account-customization-info", "account-id", "7");
        assertTrue(custom.contains("<login-text-color>445566</login-text-color>") && custom.contains("<account-background-color>778899"), custom);
    }
}
