/*
 * Drives the program's event, notification, threshold, learning-path, poll, analytics and admin
 * actions over its XML API with an administrator session cookie. Replies are checked by status
 * code and attributes, and database effects by direct SQL reads. start() cleans, starts the
 * server, opens the session, raises ConfigProperty.apiAccessLevel, and points SMTP, the CQ URLs
 * and the analytics settings at GreenMail and at a local HttpServer that records every request in
 * calls; stop() undoes this and cleans again. cleanup() finds rows through made-under subqueries
 * and e940 name and login marks, so it also removes rows the program itself created.
 */
package com.lanvadex.breeze.event;

import static com.lanvadex.airspeed.main.TestServer.one;
import static com.lanvadex.airspeed.main.TestServer.sql;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the events, notifications, thresholds, training, tracking, analytics and admin part, run over
 * HTTP against the started program in an administrator session the test data makes (the licence check stays).
 * The CQ author server and the analytics report API are local stand-ins (an HttpServer here), mail goes to
 * GreenMail. Actions of access level 5 are reached with API_ACCESS_LEVEL 5, as a hosted set-up has it.
 * Test data ids 940000-949999; scos, principals and actions the program makes are found through them.
 */
class EventsJobsTest {
    /**
     * Stored with SESSION by TestServer.session in start(); api() sends it with every call.
     */
    private static final String COOKIE = "nabreezeevents940002";
    /**
     * These initializers run when the class loads, before start(), so the ALIAS_GROUP query needs
     * the database reachable by then. TRANSCRIPT and ASSET are fixed ids inside the test range.
     */
    private static final long SESSION = 940002, EVENTS = TestServer.tree(9), COURSES = TestServer.tree(1),
            ALIAS_GROUP = TestServer.id("SELECT group_id FROM pps_email_alias_groups WHERE account_id = 7 AND alias_group_type = 'event'"),
            TRANSCRIPT = 940040, ASSET = 940500;
    /**
     * SQL text placed after IN in cleanup, covering every id made under the events and courses
     * trees.
     */
    private static final String UNDER_TREES = TestServer.madeUnder(EVENTS, COURSES);
    /**
     * Every request the HttpServer receives, as "uri body". Server threads add to it, so reads and
     * writes lock on it. It is never cleared, so checks search all requests made so far in the
     * run.
     */
    private static final List<String> calls = new ArrayList<>();
    private static GreenMail smtp;
    private static HttpServer standIn;
    /**
     * The configured level, kept so that stop() can restore it.
     */
    private static int apiAccessLevel;
    /**
     * The account's notifications-email-id value before any test runs, or null; the threshold test
     * restores it.
     */
    private static String thresholdEmail;

    @BeforeAll
    static void start() throws Exception {
        // Removes leftovers of an aborted earlier run before fixed-id rows are inserted again.
        cleanup();
        TestServer.start();
        TestServer.session(SESSION, COOKIE);
        // Read before the threshold test overwrites it.
        thresholdEmail = one("SELECT value FROM pps_acl_fields f, pps_field_names n WHERE f.acl_id = 7 AND f.field_id = n.field_id "
                + "AND n.xml_name = 'notifications-email-id'");
        apiAccessLevel = ConfigProperty.apiAccessLevel;
        ConfigProperty.apiAccessLevel = 5;

        int port;
        // Binding port 0 picks a free port; the socket is closed before GreenMail binds that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        smtp.start();
        ConfigProperty.smtpHosts = "127.0.0.1";
        // mail.smtp.port is the standard JavaMail property for the SMTP port; stop() clears it
        // again.
        System.setProperty("mail.smtp.port", String.valueOf(port));

        // the CQ author/publish server and the analytics report API
        standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path: it records the request, then answers with a JSON
        // report-suite list for Company.GetReportSuites, "true" for any other URI containing
        // method=, and an ok status document otherwise.
        standIn.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            synchronized (calls) {
                calls.add(uri + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] b = (uri.endsWith("Company.GetReportSuites") ? "{\"report_suites\":[{\"rsid\":\"other\"}]}"
                    : uri.contains("method=") ? "true" : "<results><status>ok</status></results>").getBytes(StandardCharsets.UTF_8);
            // The length must be sent before the body is written; the exchange is closed after
            // writing.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        standIn.start();
        // The server bound an ephemeral port; CQ author, publish and the analytics endpoint all
        // use this base, while the tracking server is given as host:port only.
        String base = "http://127.0.0.1:" + standIn.getAddress().getPort();
        ConfigProperty.cqAuthorServerURL = base;
        ConfigProperty.cqPublishServerURL = base;
        ConfigProperty.cqServerMicrositesLocation = "content/microsites";
        ConfigProperty.cqServerConnectActionPath = "/bin/connect";
        ConfigProperty.analyticsApiVersion = "1.4";
        ConfigProperty.defaultEndPoint = base + "/admin/1.4/rest/";
        ConfigProperty.defaultSiteCatalystSharedSecret = "secret";
        ConfigProperty.defaultUserName = "user:company";
        ConfigProperty.defaultTrackingServer = "127.0.0.1:" + standIn.getAddress().getPort();
    }

    @AfterAll
    static void stop() throws Exception {
        // Undoes start() in reverse: access level, HttpServer (stopped without delay), GreenMail,
        // the mail port property, then the program, then the rows.
        ConfigProperty.apiAccessLevel = apiAccessLevel;
        standIn.stop(0);
        smtp.stop();
        System.clearProperty("mail.smtp.port");
        TestServer.stop();
        cleanup();
    }

    private static void cleanup() throws Exception {
        // Actions aimed at anything under the trees, account 7's monthly quota report actions
        // (template 30 and the report body prefix), and the share mails sent with the body 'Have a
        // look.'.
        String actions = "(SELECT action_id FROM pps_actions WHERE target_acl_id IN " + UNDER_TREES
                + " OR (target_acl_id = 7 AND template_id = 30 AND body LIKE 'Monthly quota report%') OR (template_id = 4 AND body = 'Have a look.'))";
        String tracked = "(SELECT principal_id FROM pps_principals WHERE account_id = -11 AND login LIKE '%.e940@example.com')";
        // CQ templates of account 7 named e940… or stored under en/events/.
        String templates = "(SELECT template_id FROM pps_cq_templates WHERE account_id = 7 AND (name LIKE 'e940%' OR path LIKE 'en/events/%'))";
        // Acls of the shortcut rows for scos under the trees.
        String groups = "(SELECT acl_id FROM pps_sco_shortcuts WHERE sco_id IN " + UNDER_TREES + ")";
        String aliases = "(SELECT email_alias_id FROM pps_email_aliases WHERE group_id = " + ALIAS_GROUP + ")";
        String interactions = "(SELECT interaction_id FROM pps_asset_interactions WHERE asset_id IN (" + ASSET + ", " + (ASSET + 1) + "))";
        // The users made by the registration test and the classroom-manager test.
        TestServer.dropUser("guest.e940");
        TestServer.dropUser("vc.e940");
        // Rows that refer to acls, actions, principals, templates, transcripts and assets are
        // deleted before those rows. The subqueries are evaluated again on each statement, so
        // their source tables (actions, shortcuts, scos) are deleted only after every row found
        // through them.
        sql("DELETE FROM pps_user_sessions WHERE session_id IN (" + SESSION + ", 940003)",
            "DELETE FROM pps_acl_fields WHERE acl_id IN " + actions + " OR acl_id IN " + aliases,
            "DELETE FROM pps_email_details WHERE action_id IN " + actions,
            "DELETE FROM pps_acls WHERE acl_id IN " + actions + " OR acl_id IN " + templates + " OR acl_id IN " + aliases + " OR acl_id IN " + groups,
            "DELETE FROM pps_actions WHERE action_id IN " + actions,
            "DELETE FROM pps_sco_receipts WHERE sco_id IN " + UNDER_TREES,
            "DELETE FROM pps_users WHERE user_id IN " + tracked,
            "DELETE FROM pps_acl_preferences WHERE acl_id IN " + tracked,
            "DELETE FROM pps_acl_rollup WHERE acl_id IN " + tracked,
            "DELETE FROM pps_acls WHERE acl_id IN " + tracked,
            "DELETE FROM pps_principals WHERE principal_id IN " + tracked,
            "DELETE FROM pps_acl_entries WHERE acl_id IN " + templates,
            "DELETE FROM pps_cq_templates WHERE template_id IN " + templates,
            "DELETE FROM pps_acl_fields WHERE acl_id = 7 AND field_id = 312", // the account's microsite mark
            "DELETE FROM pps_email_aliases WHERE group_id = " + ALIAS_GROUP,
            "DELETE FROM pps_group_members WHERE group_id IN " + groups,
            "DELETE FROM pps_acl_preferences WHERE acl_id IN " + groups + " OR acl_id IN " + UNDER_TREES,
            "DELETE FROM pps_acl_rollup WHERE acl_id IN " + groups,
            "DELETE FROM pps_principals WHERE principal_id IN " + groups,
            "DELETE FROM pps_sco_shortcuts WHERE sco_id IN " + UNDER_TREES,
            "DELETE FROM pps_acl_quotas WHERE acl_id = 7 AND quota_id = 11",
            "DELETE FROM pps_threshold_exceeded WHERE threshold_record_id IN (940030, 940031)",
            "DELETE FROM pps_transcript_details WHERE transcript_id = " + TRANSCRIPT,
            "DELETE FROM pps_resume_data WHERE transcript_id = " + TRANSCRIPT,
            "DELETE FROM pps_transcripts WHERE transcript_id = " + TRANSCRIPT,
            "DELETE FROM pps_asset_responses WHERE interaction_id IN " + interactions,
            "DELETE FROM pps_asset_interactions WHERE interaction_id IN " + interactions,
            "DELETE FROM pps_sco_assets WHERE asset_id IN (" + ASSET + ", " + (ASSET + 1) + ")",
            "DELETE FROM pps_assets WHERE asset_id IN (" + ASSET + ", " + (ASSET + 1) + ")",
            "DELETE FROM pps_learning_path WHERE curriculum_id IN " + UNDER_TREES,
            "DELETE FROM pps_event_details WHERE event_id IN " + UNDER_TREES,
            "DELETE FROM pps_acl_entries WHERE acl_id IN " + UNDER_TREES,
            "DELETE FROM pps_acl_fields WHERE acl_id IN " + UNDER_TREES,
            "DELETE FROM pps_scos WHERE sco_id IN " + UNDER_TREES,
            "DELETE FROM pps_acls WHERE acl_id IN " + UNDER_TREES,
            "DELETE FROM pps_acl_rollup WHERE acl_id IN " + TestServer.madeUnder(EVENTS, COURSES, ALIAS_GROUP),
            "DELETE FROM pps_omniture_account WHERE account_id = 7",
            "DELETE FROM pps_actions WHERE action_type_id = 9 AND target_acl_id = 7 AND status = 'N'");
    }

    private static String api(String action, String... params) throws Exception {
        return TestServer.api(COOKIE, action, params);
    }

    /**
     * The status code attribute of the reply, or null when there is none.
     */
    private static String code(String xml) {
        return find(xml, "<status code=\"([^\"]+)\"");
    }

    /** The first value of attribute name in xml. */
    private static String attr(String xml, String name) {
        return find(xml, " " + name + "=\"([^\"]*)\"");
    }

    /**
     * Returns the first capture group of the first match, or null, so a failed assertion shows
     * null together with the reply.
     */
    private static String find(String xml, String regex) {
        Matcher m = Pattern.compile(regex).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** A new sco of type in folder; its id. */
    private static String sco(long folder, String type, String name, String... more) throws Exception {
        List<String> p = new ArrayList<>(List.of("folder-id", String.valueOf(folder), "type", type, "name", name));
        p.addAll(List.of(more));
        String xml = api("sco-update", p.toArray(new String[0]));
        assertEquals("ok", code(xml), xml);
        return attr(xml, "sco-id");
    }

    /** An event in the events tree with its group, text and details, as the event wizard makes it. */
    private static String event(String name) throws Exception {
        String id = sco(EVENTS, "event", name, "date-begin", "2027-01-10T10:00", "date-end", "2027-01-10T12:00");
        assertEquals("ok", code(api("sco-principal-update", "sco-id", id, "name", name, "type", "event-group", "has-children", "1")));
        assertEquals("ok", code(api("acl-field-update", "acl-id", id, "field-id", "event-info", "value", "About " + name)));
        assertEquals("ok", code(api("event-details-update", "event-id", id, "event-status", "not-cancelled", "event-category", "live",
                "registration-type", "advance-and-intime", "speaker-name", "Dr Ray")));
        return id;
    }

    @Test
    void eventsAreListedShownCancelledAndTheirCQTemplatesKept() throws Exception {
        String launch = event("Launch " + SESSION), review = event("Review " + SESSION);
        String info = api("event-info", "sco-id", launch);
        assertEquals("ok", code(info), info);
        assertTrue(info.contains("<event-info>About Launch " + SESSION + "</event-info>"), info);
        String list = api("event-list", "get-unpublished", "true");
        assertTrue(list.contains("sco-id=\"" + launch + "\"") && list.contains("sco-id=\"" + review + "\""), list);
        // Sco 1 is not an event this session may read.
        assertEquals("no-access", code(api("event-info", "sco-id", "1")));

        assertEquals("ok", code(api("events-cancel", "sco-id", review)));
        // After events-cancel the stored event_status is 1.
        assertEquals("1", one("SELECT event_status FROM pps_event_details WHERE event_id = " + review));
        assertEquals("ok", code(api("events-attendance", "sco-id", launch)));

        String page = api("cq-template-update", "name", "e940a", "display-name", "Launch page", "path", "/content/e940/launch",
                "template-type", "template-type-event", "access", "shared", "is-shared", "true");
        String mail = api("cq-template-update", "name", "e940b", "display-name", "Launch mail", "path", "/content/e940/mail",
                "template-type", "template-type-email", "access", "owner", "is-shared", "false");
        String pageId = attr(page, "template-id");
        assertNotNull(attr(mail, "template-id"), mail);
        assertTrue(api("cq-template-info", "template-id", pageId).contains("<display-name>Launch page</display-name>"));
        // Deleting a template disables it: the row remains and its disabled column is set.
        assertEquals("ok", code(api("cq-template-delete", "template-id", pageId)));
        assertNotNull(one("SELECT disabled FROM pps_cq_templates WHERE template_id = " + pageId));

        assertEquals("ok", code(api("create-or-update-microsite", "account-id", "7")));
        // The microsite call goes to the configured CQ action path with the microsites location as
        // tgt-parent-path and the account id.
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("/bin/connect?action=create-or-update-microsite&tgt-parent-path=/content/microsites&account-id=7")), calls.toString());
        assertEquals("1.0", one("SELECT value FROM pps_acl_fields WHERE acl_id = 7 AND field_id = 312"));
    }

    /**
     * Registration runs without any session cookie, through TestServer.get.
     */
    @Test
    void guestRegistersForAnEventOpenToThePublicUpToTheLicenceCheck() throws Exception {
        String event = event("Open " + SESSION);
        String register = "/api/xml?action=event-register&sco-id=" + event + "&login=guest.e940@example.com&password=Secret123"
                + "&password-verify=Secret123&first-name=Gina&last-name=Guest";
        // a guest may register only where the public (the shipped public-access principal) may
        assertEquals("no-login", attr(TestServer.get(register).body(), "subcode"));
        assertEquals("ok", code(api("permissions-update", "acl-id", event, "principal-id", "public-access", "permission-id", "register")));
        assertEquals("no-license-file", attr(TestServer.get(register).body(), "subcode"));
        assertEquals("13", one("SELECT type FROM pps_principals WHERE account_id = 7 AND login = 'guest.e940@example.com'"));
    }

    @Test
    void notificationsAndAliasesAreKeptAndSupportMailIsSent() throws Exception {
        String event = event("Notify " + SESSION);
        // Each field-id/value pair that follows sets one field of the notification: template,
        // subject, recipient type and address.
        String xml = api("notify-update", "target-acl-id", event, "template-id", "event-custom", "date-scheduled", "2027-01-09T10:00",
                "body", "See you at {name}", "field-id", "email-template", "value", "event-custom", "field-id", "email-subject",
                "value", "Launch news", "field-id", "recipient-type", "value", "32", "field-id", "email-to", "value", "news.e940@example.com");
        assertEquals("ok", code(xml), xml);
        String list = api("notification-list", "target-acl-id", event);
        assertTrue(list.contains("template-id=\"event-custom\"") && list.contains("<body>See you at {name}</body>"), list);
        assertEquals("event-custom", attr(api("notify-info", "target-acl-id", event), "template-id"));

        assertEquals("ok", code(api("email-alias-update", "name", "Events", "email", "events.e940@example.com", "alias-group-type", "event")));
        assertEquals("ok", code(api("email-alias-update", "name", "Desk", "email", "desk.e940@example.com", "alias-group-type", "event")));
        String aliases = api("email-alias-list", "alias-group-type", "event");
        assertTrue(aliases.contains("<email>events.e940@example.com</email>") && aliases.contains("<name>Desk</name>"), aliases);
        // Takes Desk's id from the list reply; the pattern relies on email-alias-id coming right
        // before group-id and the name element.
        String desk = find(aliases, "email-alias-id=\"(\\d+)\" group-id=\"\\d+\"><name>Desk");
        assertEquals("ok", code(api("email-alias-delete", "email-alias-id", desk)));
        assertFalse(api("email-alias-list", "alias-group-type", "event").contains("Desk"));
        String bad = api("email-alias-update", "name", "Bad", "email", "no-at-sign", "alias-group-type", "event");
        assertTrue(bad.contains("field=\"email\"") && bad.contains("subcode=\"format\""), bad);
        // typed with spaces around them, kept without
        assertEquals("ok", code(api("email-alias-update", "name", " Help ", "email", " help.e940@example.com ", "alias-group-type", "event")));
        aliases = api("email-alias-list", "alias-group-type", "event");
        assertTrue(aliases.contains("<name>Help</name>") && aliases.contains("<email>help.e940@example.com</email>"), aliases);

        ConfigProperty.support_email = "support.e940@example.com";
        assertEquals("ok", code(api("send-support-email", "email-subject", "Help\nneeded", "email-body", "Body text", "user-email", "u.e940@example.com")));
        // The newline in the subject arrives as a space.
        MimeMessage m = received("Help needed");
        assertEquals("support.e940@example.com", m.getAllRecipients()[0].toString());
        assertEquals("u.e940@example.com", m.getFrom()[0].toString());
        assertEquals("Body text", String.valueOf(m.getContent()).trim());

        String shared = sco(COURSES, "content", "Shared " + SESSION);
        assertEquals("ok", code(api("sco-tracking-update", "sco-id", shared, "login", "share.e940@example.com", "body", "Have a look.")));
        String text = String.valueOf(received("Content shared with you").getContent());
        // The shared mail body is the note, then a link whose path is t, six word characters, a
        // dot, six more and a slash.
        assertTrue(text.matches("(?s)Have a look\\.\\s+http\\S+/t\\w{6}\\.\\w{6}/\\s*"), text);
        // A second address joined by a semicolon, without an @, is refused as format.
        assertEquals("format", attr(api("sco-tracking-update", "sco-id", shared, "login", "share.e940@example.com;nowhere", "body", "x"), "subcode"));
    }

    /** The message with this subject GreenMail received, waiting up to 30 s for the scheduler to send it. */
    private static MimeMessage received(String subject) throws Exception {
        // 60 polls of 500 ms make 30 s. Every received message is scanned each time, so an earlier
        // mail with the same subject in the run would be returned first.
        for (int i = 0; i < 60; i++) {
            for (MimeMessage m : smtp.getReceivedMessages())
                if (subject.equals(m.getSubject()))
                    return m;
            Thread.sleep(500);
        }
        throw new AssertionError("no mail " + subject);
    }

    @Test
    void aDailyNotificationIsScheduledAgainByTheScheduler() throws Exception {
        String content = sco(COURSES, "content", "Daily " + SESSION);
        // A due daily action in the builder zone, scheduled one minute ago, with field 69 set to
        // meeting-reminder.
        sql("INSERT INTO pps_actions (action_id, action_type_id, zone_id, status, target_acl_id, schedule, date_scheduled) VALUES (940050, 3, "
                + ConfigProperty.builderZone + ", 'N', " + content + ", 'daily', now() - interval '1 minute')",
            "INSERT INTO pps_acl_fields (acl_id, field_id, value) VALUES (940050, 69, 'meeting-reminder')");
        // Waits until the scheduler has completed the action and left its status at N.
        assertEquals("N", TestServer.await("SELECT status FROM pps_actions WHERE action_id = 940050 AND date_completed IS NOT NULL", "N"));
        // Rescheduling a daily action moves it at least 23 hours ahead.
        assertEquals("t", one("SELECT date_scheduled > now() + interval '23 hours' FROM pps_actions WHERE action_id = 940050"));
    }

    @Test
    void thresholdsAreKeptAndTheMonthlyReportIsMailedByTheScheduler() throws Exception {
        // Quota 11 of account 7 at 45 of 50 used, with two earlier 80 % records, three and ten
        // days old.
        sql("INSERT INTO pps_acl_quotas (acl_id, quota_id, \"LIMIT\", used) VALUES (7, 11, 50, 45)",
            "INSERT INTO pps_threshold_exceeded (threshold_record_id, acl_id, quota_id, record_date, peak_used, threshold_pct, count) VALUES "
                + "(940030, 7, 11, now() - interval '3 days', 45, 80, 1), (940031, 7, 11, now() - interval '10 days', 42, 80, 1)");
        try {
            assertEquals("ok", code(api("threshold-email-id-update", "threshold-email", "ops.e940@example.com")));
            assertTrue(api("threshold-email-id-info").contains("<value>ops.e940@example.com</value>"));
            assertEquals("format", attr(api("threshold-email-id-update", "threshold-email", "not-an-address"), "subcode"));
            assertEquals("ok", code(api("quota-threshold-update", "acl-id", "7", "quota-id", "training-user-quota", "threshold-pct", "80",
                    "email-notif", "true", "login-notif", "false", "monthly-emails", "true")));
            assertEquals("format", attr(api("quota-threshold-update", "acl-id", "7", "quota-id", "training-user-quota", "threshold-pct", "lots",
                    "email-notif", "true", "login-notif", "false", "monthly-emails", "true"), "subcode"));
            String quotas = api("quota-threshold-info", "acl-id", "7");
            assertTrue(quotas.contains("quota-id=\"training-user-quota\" threshold-pct=\"80\""), quotas);
            String records = api("quota-threshold-exceeded", "acl-id", "7", "quota-id", "training-user-quota");
            // Counts the records by splitting on "<Record "; both inserted rows come back, so
            // training-user-quota names quota 11 here.
            assertEquals(2, records.split("<Record ").length - 1, records);
            assertEquals("ok", code(api("expiry-settings-update", "expiry-num-of-days", "21")));
            assertTrue(api("expiry-settings-info").contains("<value>21</value>"));
            // A value that is not a number is refused, and the stored 21 stays.
            assertNotEquals("ok", code(api("expiry-settings-update", "expiry-num-of-days", "soon")));
            assertTrue(api("expiry-settings-info").contains("<value>21</value>"));
            assertEquals("7", attr(api("account-expiry-info"), "account-id"));

            assertEquals("ok", code(api("send-monthly-mail")));
            MimeMessage m = received("Monthly quota report");
            assertEquals("ops.e940@example.com", m.getAllRecipients()[0].toString());
            assertTrue(String.valueOf(m.getContent()).contains("Concurrent learners reached the threshold on: "), String.valueOf(m.getContent()));
        } finally {
            // Restores the earlier threshold address or, when there was none, deletes account 7's
            // field 180.
            if (thresholdEmail != null)
                api("threshold-email-id-update", "threshold-email", thresholdEmail);
            else
                sql("DELETE FROM pps_acl_fields WHERE acl_id = 7 AND field_id = 180");
        }
    }

    @Test
    void learningPathsAndSelfEnrolment() throws Exception {
        String path = sco(COURSES, "curriculum", "Onboarding " + SESSION);
        String one = sco(Long.parseLong(path), "content", "Step one"), two = sco(Long.parseLong(path), "content", "Step two");
        String course = sco(COURSES, "content", "Safety " + SESSION), catalog = sco(COURSES, "content", "Catalog " + SESSION);

        // A completion-required path from step two to step one; a path from a step to itself is
        // refused as illegal-operation.
        assertEquals("ok", code(api("learning-path-update", "curriculum-id", path, "current-sco-id", two, "target-sco-id", one,
                "path-type", "completion-required")));
        assertEquals("illegal-operation", attr(api("learning-path-update", "curriculum-id", path, "current-sco-id", one,
                "target-sco-id", one, "path-type", "completion-required"), "subcode"));
        String paths = api("learning-path-info", "curriculum-id", path, "sco-id", path);
        assertTrue(paths.contains("current-sco-id=\"" + two + "\" target-sco-id=\"" + one + "\" path-type=\"completion-required\""), paths);
        assertEquals("ok", code(api("learning-path-options", "curriculum-id", path, "sco-id", two)));
        assertEquals("ok", code(api("learning-path-delete", "curriculum-id", path, "sco-id", two)));
        // Deleting by sco-id two leaves the curriculum with no learning-path element.
        assertFalse(api("learning-path-info", "curriculum-id", path, "sco-id", path).contains("<learning-path "));

        // Both calls are refused until the catalog settings below enable self-enrolment.
        assertEquals("no-access", code(api("self-enroll", "sco-id", course)));
        assertEquals("no-access", code(api("self-enroll-info", "sco-id", course)));
        assertEquals("ok", code(api("training-catalog-settings-update", "sco-id", course, "self-enroll-enabled", "true",
                "training-catalog-shortcut-sco-id", catalog, "req-registration-approval", "false", "registration-email-notify", "false")));
        assertTrue(api("self-enroll-info", "sco-id", course).contains("<req-registration-approval>false</req-registration-approval>"));
        assertEquals("ok", code(api("self-enroll", "sco-id", course)));
        assertEquals("ok", code(api("training-feature-info")));

        String vc = sco(COURSES, "meeting", "Classroom " + SESSION, "icon", "virtual-classroom");
        String vcCourse = sco(COURSES, "content", "Course " + SESSION, "icon", "course");
        assertEquals("ok", code(api("virtual-classroom-course-update", "sco-id", vc, "source-sco-id", vcCourse)));
        String vcInfo = api("virtual-classroom-course-info", "sco-id", vc);
        // Linking creates a sco of type link with the course icon inside the classroom and records
        // the course as its source; a plain content sco as source is refused as format.
        assertTrue(vcInfo.contains("folder-id=\"" + vc + "\" type=\"link\" icon=\"course\"")
                && vcInfo.contains("<virtual-classroom-source-course sco-id=\"" + vcCourse + "\""), vcInfo);
        assertEquals("format", attr(api("virtual-classroom-course-update", "sco-id", vc, "source-sco-id", catalog), "subcode"));

        // a manager of the classroom alone reads and links none of the account's other items through it
        TestServer.user(COOKIE, "vc.e940");
        String manager = one("SELECT principal_id FROM pps_principals WHERE login = 'vc.e940@example.com'");
        sql("INSERT INTO pps_user_sessions (session_id, user_id, session_cookie, ip_address, date_created, disabled, client_type) VALUES (940003, "
                + manager + ", 'nabreezeevents940003', '127.0.0.1', now(), now() + interval '1 day', 0)",
                "INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (" + vc + ", " + manager + ", 3)");
        // course, vcCourse and path all lie outside the classroom, so each of the three calls is
        // refused.
        assertEquals("no-access", code(TestServer.api("nabreezeevents940003", "set-active-virtual-classroom-course", "sco-id", vc, "course-sco-id", course)));
        assertEquals("no-access", code(TestServer.api("nabreezeevents940003", "virtual-classroom-course-update", "sco-id", vc, "source-sco-id", vcCourse)));
        assertEquals("no-access", code(TestServer.api("nabreezeevents940003", "learning-path-info", "curriculum-id", path, "sco-id", vc)));
    }

    @Test
    void pollResultsAreTrackedForTheMeetingAsset() throws Exception {
        String meeting = sco(COURSES, "content", "Poll room " + SESSION);
        // Asset ASSET + 1 is attached to the meeting sco as asset type 3, and a transcript with
        // ticket e940poll ties principal 8 and SESSION to that meeting.
        sql("INSERT INTO pps_assets (asset_id, physical_path, byte_count, file_count, date_created) VALUES (" + (ASSET + 1) + ", '/e940/', 0, 0, now())",
            "INSERT INTO pps_sco_assets (sco_id, version, asset_type, asset_id) VALUES (" + meeting + ", 0, 3, " + (ASSET + 1) + ")",
            "INSERT INTO pps_transcripts (transcript_id, principal_id, session_id, sco_id, ticket, status, date_created, permission_id) VALUES ("
                + TRANSCRIPT + ", 8, " + SESSION + ", " + meeting + ", 'e940poll', 'I', now(), 2)");
        for (String answer : new String[] {"a", "b"}) {
            String xml = api("update-poll-results", "is-event", "false", "ticket", "e940poll", "caller-ticket", "e940poll", "sco-id", meeting,
                    "interaction-type", "choice", "question-description", "Favourite tool?", "score", "0", "response", answer,
                    "answer-description", "Tool " + answer, "display-seq", "1", "user-answer-response", answer, "user-answer-ticket", "e940poll",
                    "no-upgrade-principalID", "0", "podType", "poll", "featureName", "poll", "featureValue", "1");
            assertEquals("ok", code(xml), xml);
        }
        // Each of the two answers stores its own interaction for the asset.
        assertEquals("2", one("SELECT count(*) FROM pps_asset_interactions WHERE asset_id = " + (ASSET + 1)));

        // the meeting server's quiz results: the question's options and the participant's answer, under the quiz
        String quiz = api("update-quiz-results", "ticket", "e940poll", "caller-ticket", "e940poll", "sco-id", meeting, "name", "Quiz",
                "no-upgrade-principalID", "0", "quiz-participants-ticket", "[e940poll]", "quiz-participants-resp-time", "[1500]",
                "native-quiz-is-timed", "false", "duration", "0", "startTime", "1797480000000", "display-seq", "1", "description", "Colour?",
                "interaction-type", "multiple-choice", "options", "[a,b]", "options-description", "[Red,Blue]", "option-seq", "[1,2]",
                "native-quiz-correct-answer", "[true,false]", "question-participants-resp", "[b]", "question-participants-ticket", "[e940poll]",
                "question-participants-score", "[0]", "time-spent-on-question", "[900]");
        assertEquals("ok", code(quiz), quiz);
        String question = "(SELECT interaction_id FROM pps_asset_interactions WHERE description = 'Colour?' AND source_interaction_id IS NOT NULL "
                + "AND asset_id = " + (ASSET + 1) + ")";
        // string_agg ordered by response joins each option with its description, giving "a Red,b
        // Blue".
        assertEquals("a Red,b Blue", one("SELECT string_agg(response || ' ' || description, ',' ORDER BY response) FROM pps_asset_responses "
                + "WHERE interaction_id = " + question));
        assertEquals("b", one("SELECT response FROM pps_transcript_details WHERE transcript_id = " + TRANSCRIPT + " AND interaction_id = " + question));
        // Without the quiz's fields the call is refused as missing.
        assertEquals("missing", attr(api("update-quiz-results", "ticket", "e940poll", "sco-id", meeting), "subcode"));
        // Sco 1 is refused before any poll result is stored.
        assertEquals("no-access", code(api("update-poll-results", "is-event", "false", "ticket", "e940poll", "sco-id", "1",
                "interaction-type", "choice", "question-description", "x", "score", "0")));
    }

    @Test
    void analyticsAccountIsSetUpAgainstTheReportApi() throws Exception {
        // the 2.0 API with no global report suite set sets nothing up, and says so
        ConfigProperty.analyticsApiVersion = "2.0";
        try {
            assertEquals("no-omniture-account", code(api("event-analytics-add", "account-id", "7", "analytics", "adobe")));
        } finally {
            ConfigProperty.analyticsApiVersion = "1.4";
        }
        assertEquals("ok", code(api("event-analytics-add", "account-id", "7", "analytics", "adobe")));
        // Under 1.4 the setup calls ReportSuite.Create on the report API.
        assertTrue(calls.stream().anyMatch(c -> c.contains("method=ReportSuite.Create")), calls.toString());
        String details = api("event-analytics-details", "account-id", "7");
        assertTrue(details.contains("<TestResult") && details.contains("processing"), details);
        assertEquals("false", attr(api("omniture-access-info"), "IsApi20"));
        assertEquals("format", attr(api("event-analytics-add", "account-id", "no-such-account", "analytics", "adobe"), "subcode"));

        // a poll question of an event and its answer, as two beacons to the tracking server; the type named by the language file
        String event = event("Polled " + SESSION);
        // the report suite the confirmation action records once the report API lists it
        sql("UPDATE pps_omniture_account SET adobe_provided_report_suite_id = 'rs940' WHERE account_id = 7");
        // Sends two beacons to the tracking server, one for the question and one for the answer.
        assertEquals("ok", code(api("track-poll-reporting", "sco-id", event, "interaction-id", "940600", "interaction-type", "choice",
                "description", "Favourite tool?", "response", "Hammer", "ticket", "e940none")));
        List<String> beacons;
        synchronized (calls) {
            // Copied under the lock because the server thread may still be adding calls.
            beacons = calls.stream().filter(c -> c.startsWith("/b/ss/")).toList();
        }
        assertEquals(2, beacons.size(), beacons.toString());
        // The first beacon carries the type (choice), its label (Choice) and the URL-encoded
        // question; the second carries the interaction id, the question and the response.
        assertTrue(beacons.get(0).contains("&v4=choice&v5=Choice&v6=Favourite+tool%3F"), beacons.get(0));
        assertTrue(beacons.get(1).contains("&v3=940600&v6=Favourite+tool%3F&v7=Hammer"), beacons.get(1));
    }

    @Test
    void adminActionsListLogAndConsent() throws Exception {
        String list = api("action-list", "access", "all");
        // Actions from each area tested here must all appear in the full list.
        for (String a : new String[] {"event-info", "notify-update", "quota-threshold-update", "learning-path-update",
                "aicc-put-param", "update-quiz-results", "omniture-access-info", "log-update", "cq-template-update" })
            assertTrue(list.contains(">" + a + "</action>"), a);
        assertEquals("ok", code(api("log-update", "module", "EVENT", "status", "EA_TEST", "access-user", "admin",
                "access-request", "GET /x", "access-time", "1", "msg-param-1", "one")));
        // A status with no further parameters is accepted; EX_TEST is refused as format.
        assertEquals("ok", code(api("log-update", "module", "EVENT", "status", "ES_TEST")));
        assertEquals("format", attr(api("log-update", "module", "EVENT", "status", "EX_TEST"), "subcode"));
        assertEquals("ok", code(api("log-disclaimer-consent", "disclaimer-consent", "true")));
        // Without disclaimer-consent the call is refused as missing.
        assertEquals("missing", attr(api("log-disclaimer-consent"), "subcode"));
    }
}
