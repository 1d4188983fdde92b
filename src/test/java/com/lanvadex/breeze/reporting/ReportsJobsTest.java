package com.lanvadex.breeze.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;
import com.lanvadex.standin.MediaServicesStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report jobs over HTTP in the started program on PostgreSQL: meeting, event and quiz reports, bulk and
 * dashboard reports with their CSV, the data-warehouse query, account, training and engagement reports, on a
 * folder with a meeting (two attendees of one session), an event on it and a quiz taken twice (ids 930000-939999).
 */
class ReportsJobsTest {
    /**
     * ANN equals the session_cookie of DATA's session 930043, which belongs to Ann and stays valid
     * for a day from setup; ADMIN is opened through TestServer.session in start before any call
     * uses it.
     */
    private static final String ADMIN = "nabreez930admin", ANN = "nabreez930ann";
    /**
     * Every fixture id lies in this range, so CLEAN removes only these rows. Ann and Bob get ids
     * from the program, which fall outside it, so their rows need the extra login match or
     * dropUsers.
     */
    private static final String IDS = " BETWEEN 930000 AND 939999";
    /**
     * Rows that refer to others are deleted before the rows they name, for example transcript
     * details before transcripts and sco_assets before assets. reporting_dim_users is also matched
     * on login, because the ids of Ann and Bob are not in the range.
     */
    private static final String[] CLEAN = { "DELETE FROM pps_transcript_details WHERE transcript_id" + IDS,
        "DELETE FROM pps_transcripts WHERE transcript_id" + IDS, "DELETE FROM pps_asset_interactions WHERE interaction_id" + IDS,
        "DELETE FROM pps_sco_assets WHERE sco_id" + IDS, "DELETE FROM pps_assets WHERE asset_id" + IDS,
        "DELETE FROM pps_user_sessions WHERE session_id" + IDS, "DELETE FROM pps_acl_entries WHERE acl_id" + IDS,
        "DELETE FROM pps_acl_fields WHERE acl_id" + IDS, "DELETE FROM pps_group_member_rollup WHERE principal_id" + IDS,
        "DELETE FROM pps_acl_preferences WHERE acl_id" + IDS, "DELETE FROM pps_event_details WHERE event_id" + IDS,
        "DELETE FROM pps_scos WHERE sco_id" + IDS, "DELETE FROM pps_users WHERE user_id" + IDS,
        "DELETE FROM pps_principals WHERE principal_id" + IDS, "DELETE FROM pps_acl_rollup WHERE acl_id" + IDS,
        "DELETE FROM pps_acls WHERE acl_id" + IDS, "DELETE FROM reporting_dim_users WHERE user_id" + IDS + " OR login LIKE '%930@example.com'",
        "DELETE FROM pps_report_export_template_columns WHERE template_id" + IDS, "DELETE FROM pps_report_export_templates WHERE template_id" + IDS };
    /**
     * Times are relative to now(): both meeting sessions and transcripts run from one day ago to
     * 23 hours ago, and asset 930015 lasts exactly one hour. Ann passes the quiz with 20 of 20 and
     * Bob fails with 10 of 20. The quiz has interactions q1, q2 and s1, and only Ann's attempt has
     * a detail row on s1. Eve's warehouse row belongs to another account, 930999.
     */
    private static final String DATA = """
        INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (930005, 7, 8),
         (930010, 930005, 8), (930011, 930005, 8), (930020, 930005, 8);
        INSERT INTO pps_acl_rollup (parent_acl_id, acl_id, depth) SELECT a, a, 0 FROM unnest(ARRAY[930005, 930010, 930011, 930020]) a
         UNION ALL SELECT 7, 930005, 1 UNION ALL SELECT 930005, a, 1 FROM unnest(ARRAY[930010, 930011, 930020]) a
         UNION ALL SELECT 7, a, 2 FROM unnest(ARRAY[930010, 930011, 930020]) a;
        INSERT INTO pps_scos (sco_id, account_id, folder_id, type, icon, name, url_path, version, lang, source_sco_id, date_begin, date_end, date_created, date_modified) VALUES
         (930005, 7, NULL, -1, -1, 'Report folder', '/rf930/', 1, 1, NULL, NULL, NULL, now() - interval '3 days', now()),
         (930010, 7, 930005, 3, 3, 'Report meeting', '/rm930/', 1, 1, NULL, now() - interval '2 days', now() + interval '1 day', now() - interval '3 days', now()),
         (930011, 7, 930005, 16, 16, 'Report event', '/re930/', 1, 1, 930010, now() - interval '2 days', now() + interval '1 day', now() - interval '3 days', now()),
         (930020, 7, 930005, 0, 1, 'Report quiz', '/rq930/', 1, 1, NULL, now() - interval '2 days', now() + interval '1 day', now() - interval '3 days', now());
        INSERT INTO pps_acl_preferences (acl_id, lang, time_zone_id) VALUES (930010, NULL, 0), (930011, NULL, 0);
        INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) SELECT a, tree_id, 2 FROM pps_trees, unnest(ARRAY[930010, 930020]) a
         WHERE account_id = 7 AND type = 1;
        INSERT INTO pps_event_details (event_id, event_status, password_bypass) VALUES (930011, 0, 1);
        INSERT INTO pps_assets (asset_id, physical_path, date_created, date_end) VALUES (930015, '/930015/', now() - interval '1 day', now() - interval '23 hours'),
         (930020, '/930020/', now() - interval '3 days', NULL);
        INSERT INTO pps_sco_assets (sco_id, version, asset_type, asset_id) VALUES (930010, 1, 1, 930015), (930020, 1, 0, 930020);
        INSERT INTO pps_user_sessions (session_id, user_id, name, session_cookie, ip_address, date_created, disabled, client_type) VALUES
         (930041, 930001, 'Ann Report', 'rep930a', '127.0.0.1', now() - interval '1 day', now() - interval '23 hours', 0),
         (930042, 930002, 'Bob Report', 'rep930b', '127.0.0.1', now() - interval '1 day', now() - interval '23 hours', 0),
         (930043, 930001, 'Ann Report', 'nabreez930ann', '127.0.0.1', now(), now() + interval '1 day', 0);
        INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (930010, 930001, 10), (930010, 930002, 2),
         (930011, 930001, 10), (930011, 930002, 2), (930020, 930001, 2), (930020, 930002, 2);
        INSERT INTO pps_asset_interactions (interaction_id, asset_id, name, interaction_type, display_seq, description, sco_id, version) VALUES
         (930021, 930020, 'q1', 1, 0, 'First question', 930020, 1), (930022, 930020, 'q2', 1, 1, 'Second question', 930020, 1),
         (930023, 930020, 's1', 10, 0, 'Slide one', 930020, 1);
        INSERT INTO pps_transcripts (transcript_id, asset_id, principal_id, session_id, sco_id, ticket, status, score, max_score, permission_id,
         date_created, date_closed, type, icon, name, attempt_count) VALUES
         (930031, 930015, 930001, 930041, 930010, 'tk930031', 'C', 0, 0, 7, now() - interval '1 day', now() - interval '23 hours', 3, 3, 'Report meeting', 1),
         (930032, 930015, 930002, 930042, 930010, 'tk930032', 'C', 0, 0, 7, now() - interval '1 day', now() - interval '23 hours', 3, 3, 'Report meeting', 1),
         (930033, 930020, 930001, 930041, 930020, 'tk930033', 'P', 20, 20, 7, now() - interval '1 day', now() - interval '23 hours', 0, 1, 'Report quiz', 1),
         (930034, 930020, 930002, 930042, 930020, 'tk930034', 'F', 10, 20, 7, now() - interval '1 day', now() - interval '23 hours', 0, 1, 'Report quiz', 1),
         (930035, 930015, 930001, 930041, 930011, 'tk930035', 'C', 0, 0, 10, now() - interval '1 day', now() - interval '23 hours', 16, 16, 'Report event', 1),
         (930036, 930015, 930002, 930042, 930011, 'tk930036', 'C', 0, 0, 2, now() - interval '1 day', now() - interval '23 hours', 16, 16, 'Report event', 1);
        INSERT INTO pps_transcript_details (transcript_id, interaction_id, score, response, date_created) VALUES
         (930033, 930021, 10, 'a', now() - interval '1430 minutes'), (930033, 930022, 10, 'b', now() - interval '1430 minutes'),
         (930033, 930023, 0, '', now() - interval '1 day'), (930034, 930021, 10, 'a', now() - interval '1 day'), (930034, 930022, 0, 'c', now() - interval '1 day');
        INSERT INTO reporting_dim_users (user_id, login, first_name, account_id) VALUES (930001, 'ann930@example.com', 'Ann', 7),
         (930002, 'bob930@example.com', 'Bob', 7), (930003, 'eve930@example.com', 'Eve', 930999);
        INSERT INTO pps_report_export_templates (template_id, account_id, report_type, template_name, exclude_header, is_default_template,
         is_system_defined_template) VALUES (930060, 7, 1, 'Event export', 0, 1, 1);
        INSERT INTO pps_report_export_template_columns (template_column_id, template_id, column_sequence_number, header_id, is_user_defined_column)
         VALUES (930061, 930060, 1, 3, 0), (930062, 930060, 2, 6, 0), (930063, 930060, 3, 8, 0)
        """;
    /**
     * Created in start and stopped first in stop; query-engagement-platform requests from the
     * program reach it through capQueryUrl.
     */
    private static MediaServicesStandIn cap;
    // Ann and Bob, made by principal-update; DATA names them 930001 and 930002
    private static String ann, bob;

    /**
     * The order matters: the server must run before any SQL, the ADMIN session must exist before
     * principal-update is called as ADMIN, and the users must exist before DATA can take their
     * ids.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        TestServer.sql(CLEAN);
        // Removes users left by an earlier run, so that principal-update can create the same
        // logins again.
        dropUsers();
        TestServer.session(930000, ADMIN);
        ann = user("ann930", "Ann");
        bob = user("bob930", "Bob");
        // Each replace swaps every occurrence of the fixed id for the real one, so Ann's and Bob's
        // sessions, ACL entries, transcripts and warehouse rows all point at the users the program
        // made.
        TestServer.sql(DATA.replace("930001", ann).replace("930002", bob));
        // the engagement platform's query service, which the program reaches through CAP_QUERY_URL
        cap = new MediaServicesStandIn(0, 0);
        cap.sharedSecret = ConfigProperty.webRTCCASSharedSecret = "test-secret";
        ConfigProperty.capQueryUrl = "http://127.0.0.1:" + cap.httpPort() + "/cap/query";
    }

    /**
     * The server is stopped before CLEAN runs, so no request is still using the fixture rows when
     * they are deleted.
     */
    @AfterAll
    static void stop() throws Exception {
        cap.stop();
        TestServer.stop();
        TestServer.sql(CLEAN);
        dropUsers();
    }

    /** A user made through principal-update, whose name, e-mail and rollup rows the program writes; its id. */
    private static String user(String login, String firstName) throws Exception {
        // Runs as ADMIN. Login and e-mail are both the same example.com address, which is what the
        // reports and CLEAN's login pattern match.
        String made = TestServer.api(ADMIN, "principal-update", "type", "user", "has-children", "0", "login", login + "@example.com",
            "first-name", firstName, "last-name", "Report", "email", login + "@example.com", "password", "Secret123");
        // (?s) lets . cross line breaks, so the whole answer collapses to the digits of the first
        // principal-id attribute. If there is none, the whole body comes back unchanged and lands
        // in DATA in place of an id.
        return made.replaceAll("(?s).*principal-id=\"(\\d+)\".*", "$1");
    }

    private static void dropUsers() throws Exception {
        TestServer.dropUser("ann930");
        TestServer.dropUser("bob930");
    }

    /**
     * Counts row elements by splitting at "<row" followed by a space, > or /, which skips closing
     * tags and longer names such as rows. A limit of -1 keeps trailing empty pieces, so the piece
     * count minus one equals the matches: "<a><row x=\"1\"/><row/></a>" gives 3 pieces and 2 rows.
     */
    private static int rows(String body) {
        return body.split("<row[ >/]", -1).length - 1;
    }

    /**
     * Checks the parts in order and stops at the first one missing, reporting that part together
     * with the whole body.
     */
    private static void assertHas(String body, String... parts) {
        for (String part : parts)
            assertTrue(body.contains(part), part + " in " + body);
    }

    @Test
    void meetingAndEventReportsListAttendeesAndSessions() throws Exception {
        // Meeting 930010 has two transcripts, Ann's and Bob's, which gives the two attendance rows
        // and the two participants of asset 930015.
        String attendance = TestServer.api(ADMIN, "report-meeting-attendance", "sco-id", "930010");
        assertEquals(2, rows(attendance), attendance);
        assertHas(attendance, "ann930@example.com", "bob930@example.com");
        assertHas(TestServer.api(ADMIN, "report-meeting-sessions", "sco-id", "930010"), "asset-id=\"930015\"", "num-participants=\"2\"");
        // the event report's permission and attendance columns come from the language file
        assertHas(TestServer.api(ADMIN, "report-event-participants-complete-information", "sco-id", "930011"),
            "principal_id=\"" + ann + "\" permission_id=\"Host\"", "permission_id=\"Participant\"", "attendance_status=\"Not attended\"");
        // its CSV export through the account's default export template, the column headings from the language file
        assertHas(TestServer.api(ADMIN, "report-event-participants-complete-information", "sco-id", "930011", "mode", "csv", "encoding", "utf-8"),
            "\"Name\",\"Login\",\"Attendance status\"", "\"Bob Report\",\"bob930@example.com\",\"Not attended\"");
        // the meeting URL joins two strings with +
        assertHas(TestServer.api(ADMIN, "report-meeting-servers"), "<status code=\"ok\"/>");
        // Without sco-id the job answers with status invalid and names the missing field.
        assertHas(TestServer.api(ADMIN, "report-meeting-attendance"), "code=\"invalid\"", "sco-id");
    }

    @Test
    void quizReportsSumScoresTimesAndAnswers() throws Exception {
        // Scores 20 and 10 give an average of 15, a low of 10 and a high of 20; num-questions
        // counts q1 and q2 but not s1.
        assertHas(TestServer.api(ADMIN, "report-quiz-summary", "sco-id", "930020"), "num-questions=\"2\" average-score=\"15\" low-score=\"10\" high-score=\"20\"");
        // a learner's second attempt counts in numtaken, not in numdistincttaken
        TestServer.sql("INSERT INTO pps_transcripts (transcript_id, asset_id, principal_id, session_id, sco_id, ticket, status, score, max_score, permission_id, "
            + "date_created, date_closed, type, icon, name, attempt_count) VALUES (930037, 930020, " + bob + ", 930042, 930020, 'tk930037', 'F', 10, 20, 7, "
            + "now() - interval '2 days', now() - interval '2 days', 0, 1, 'Report quiz', 1)");
        // Bob's extra attempt is dated two days ago, so it is older than his DATA attempt and
        // makes three taken with two distinct learners.
        String summary = TestServer.api(ADMIN, "report-quiz-summary", "sco-id", "930020");
        // The row is deleted before the assertion so that, even when the check fails, the extra
        // attempt does not leak into the other tests' counts.
        TestServer.sql("DELETE FROM pps_transcripts WHERE transcript_id = 930037");
        assertHas(summary, "numtaken=\"3\" numdistincttaken=\"2\"");
        // time taken: the last answer ten minutes after the start, a date difference cast to FLOAT, in ms
        String takers = TestServer.api(ADMIN, "report-quiz-takers", "sco-id", "930020");
        assertEquals(2, rows(takers), takers);
        // Ann's attempt starts 1440 minutes ago and her last answer is 1430 minutes ago: 10
        // minutes, or 600000 ms.
        assertHas(takers, "principal-id=\"" + ann + "\" status=\"user-passed\" score=\"20\"", "time-taken=\"600000\"");
        String answers = TestServer.api(ADMIN, "report-quiz-interactions", "sco-id", "930020");
        // Both attempts answer q1 and q2, which makes four rows. Bob's wrong answer to q2 is c.
        assertEquals(4, rows(answers), answers);
        assertHas(answers, "<response>c</response>");
        // The same request is refused with not-available through TestServer.api but answers ok
        // through TestServer.internal, as the next line shows.
        assertHas(TestServer.api(ADMIN, "report-asset-response-info", "sco-id", "930020", "interaction-id", "930021"), "code=\"no-access\" subcode=\"not-available\"");
        assertHas(TestServer.internal(ADMIN, "report-asset-response-info", "sco-id", "930020", "interaction-id", "930021"), "<status code=\"ok\"/>");
        // Without interaction-id the internal call is invalid and names that field.
        assertHas(TestServer.internal(ADMIN, "report-asset-response-info", "sco-id", "930020"), "code=\"invalid\"", "interaction-id");
    }

    @Test
    void bulkAndDashboardReportsAndTheirCsv() throws Exception {
        assertHas(TestServer.api(ADMIN, "report-bulk-objects"), "<url>/rm930/</url><name>Report meeting</name>", "<name>Report event</name>");
        String viewed = TestServer.api(ADMIN, "report-dashboard-most-viewed-scos", "sco-id", "930005");
        // Folder 930005 holds the meeting, the event and the quiz, one row each.
        assertEquals(3, rows(viewed), viewed);
        // With an explicit utf-8 encoding the CSV is comma separated with quoted cells. The quiz
        // counts two views, one for each of its transcripts.
        assertHas(TestServer.api(ADMIN, "report-dashboard-most-viewed-scos", "sco-id", "930005", "mode", "csv", "encoding", "utf-8"),
            "\"sco-id\",\"name\",\"icon\",\"views\"", "\"930020\",\"Report quiz\",\"course\",\"2\"");
        // without an encoding: tab separated UTF-16LE
        assertHas(TestServer.api(ADMIN, "report-bulk-users", "mode", "csv"), "principal-id\tlogin\tname", "ann930@example.com\tAnn Report");
        // passes in the last 30 days: a datetime minus a number of days
        assertHas(TestServer.api(ADMIN, "report-dashboard-user-course-status", "sco-id", "930005"), "sco-id=\"930020\" num-passed=\"1\" num-failed=\"1\"");
        // Without sco-id the job is invalid and names the field.
        assertHas(TestServer.api(ADMIN, "report-dashboard-most-viewed-scos"), "code=\"invalid\"", "sco-id");
        // Ann (host) and Bob (participant) of the event, through the depth 0 rollup rows principal-update gave them
        assertHas(TestServer.api(ADMIN, "report-dashboard-most-active-events", "sco-id", "930005"), "num-approved=\"2\"", "sco-id=\"930011\"");
    }

    @Test
    void dashboardAndBulkReportsKeepWhatHasNoViewsApprovalsOrEmail() throws Exception {
        // the meeting and the event have no slide views; the quiz's slide was seen in one of its two attempts
        assertHas(TestServer.api(ADMIN, "report-dashboard-most-effective-scos", "sco-id", "930005"), "sco-id=\"930020\"", "percentage-viewed=\"50");
        // These rows go outside the fixture. pps_fields is not in CLEAN, so the finally block
        // below is its only cleanup. The quiet event gets rollup rows but no pps_acl_entries.
        TestServer.sql("INSERT INTO pps_scos (sco_id, account_id, folder_id, type, icon, name, url_path, version, lang, date_begin, date_end, date_created, date_modified) "
            + "VALUES (930012, 7, 930005, 16, 16, 'Quiet event', '/qe930/', 1, 1, now() - interval '1 day', now() + interval '1 day', now() - interval '2 days', now())",
            "INSERT INTO pps_acl_rollup (parent_acl_id, acl_id, depth) VALUES (930012, 930012, 0), (930005, 930012, 1), (7, 930012, 2)",
            "INSERT INTO pps_fields (field_id, display_seq, account_id, name, object_type, is_primary) VALUES (930070, 1, 7, 'Team', 0, 0)",
            "INSERT INTO pps_principals (principal_id, account_id, name, type, has_children, login) VALUES (930050, 7, 'Nomail Report', 0, 0, 'nomail930')");
        try {
            // an event no one has a permission on
            assertHas(TestServer.api(ADMIN, "report-dashboard-most-active-events", "sco-id", "930005"), "sco-id=\"930012\"");
            // a user without an e-mail address, beside those with one
            assertHas(TestServer.api(ADMIN, "report-bulk-users", "custom-fields", "true"), "<login>nomail930</login>", "<login>ann930@example.com</login>");
        } finally {
            // Runs whether or not the assertions pass, so the extra event, field and principal do
            // not change other tests' counts.
            TestServer.sql("DELETE FROM pps_fields WHERE field_id = 930070", "DELETE FROM pps_principals WHERE principal_id = 930050",
                "DELETE FROM pps_acl_rollup WHERE acl_id = 930012", "DELETE FROM pps_scos WHERE sco_id = 930012");
        }
    }

    @Test
    void marketoBulkReportListsTheEventsOfMarketoAccounts() throws Exception {
        // Before the account has the linked fields, the report is an empty element.
        assertHas(TestServer.api(ADMIN, "report-bulk-marketo"), "<report-bulk-marketo/>");
        // the account linked to Marketo, and the capacity Marketo gave its event
        TestServer.sql("INSERT INTO pps_acl_fields (acl_id, field_id, value) VALUES (7, 1150, 'true'), (7, 1151, 'mkto-930'), (930011, 1238, '250')");
        try {
            assertHas(TestServer.api(ADMIN, "report-bulk-marketo"), "<result account-id=\"7\" sco-id=\"930011\" event-status=\"not-cancelled\">"
                + "<ref-marketo-account-id>mkto-930</ref-marketo-account-id><name>Report event</name><url-path>/re930/</url-path>",
                "<marketo-event-capacity>250</marketo-event-capacity></result>");
        } finally {
            // Only account 7's fields are deleted here, because acl 7 lies outside CLEAN's range.
            // The row on acl 930011 is inside it and is removed by CLEAN.
            TestServer.sql("DELETE FROM pps_acl_fields WHERE acl_id = 7 AND field_id IN (1150, 1151)");
        }
    }

    @Test
    void dataWarehouseQueryKeepsToTheAccountAndItsReportGroups() throws Exception {
        // The like filter matches Ann, Bob and Eve, but Eve's row belongs to account 930999, so
        // two rows remain in the caller's account.
        String query = "<connect-reporting-query><report name=\"user-report\"><select name=\"login\"/><select name=\"first-name\"/>"
            + "<filter field=\"login\" type=\"like\" value=\"%930@example.com\"/><order-by name=\"login\"/></report></connect-reporting-query>";
        String users = TestServer.internal(ADMIN, "report-dw-query", "xml-query", query);
        assertEquals(2, rows(users), users);
        assertHas(users, "<login>ann930@example.com</login><first-name>Ann</first-name>", "bob930@example.com");
        assertHas(TestServer.internal(ADMIN, "report-dw-query", "xml-query", query, "mode", "csv", "encoding", "utf-8"), "\"login\",\"first-name\"", "\"bob930@example.com\",\"Bob\"");
        // replaceAll turns both select elements into an unknown column. The query then has no
        // valid select, and the answer is invalid and names xml-query.
        assertHas(TestServer.internal(ADMIN, "report-dw-query", "xml-query", query.replaceAll("<select name=\"[a-z-]+\"/>", "<select name=\"no-such-column\"/>")), "code=\"invalid\"", "xml-query");
        // a learner is in none of the report's groups
        assertHas(TestServer.internal(ANN, "report-dw-query", "xml-query", query), "code=\"no-access\" subcode=\"denied\"");
        // an administrator runs the meeting reports too
        assertHas(TestServer.internal(ADMIN, "report-dw-query", "xml-query", "<connect-reporting-query><report name=\"active-meetings-report\">"
            + "<select name=\"sco-name\"/></report></connect-reporting-query>"), "<status code=\"ok\"/>");
        // Through TestServer.api this job is refused as not-available; the other checks use
        // TestServer.internal.
        assertHas(TestServer.api(ADMIN, "report-dw-query", "xml-query", query), "subcode=\"not-available\"");
        // the text values of a complex filter are compared as text
        String either = TestServer.internal(ADMIN, "report-dw-query", "xml-query", "<connect-reporting-query><report name=\"user-report\">"
            + "<select name=\"login\"/><complex-filter operator=\"OR\"><filter field=\"login\" type=\"=\" value=\"ann930@example.com\"/>"
            + "<filter field=\"login\" type=\"=\" value=\"bob930@example.com\"/></complex-filter><order-by name=\"login\"/></report></connect-reporting-query>");
        // The OR of two exact logins gives the same two rows as the like filter.
        assertEquals(2, rows(either), either);
    }

    @Test
    void trainingStatusCsvLeavesOutItsHiddenFirstColumn() throws Exception {
        // The training status row lies outside CLEAN, so the finally block is its only cleanup.
        TestServer.sql("INSERT INTO reporting_view_training_status (sco_id, user_id, login, current_status, account_id) VALUES (930020, " + ann
            + ", 'ann930@example.com', 'passed', 7)");
        try {
            String query = "<connect-reporting-query><report name=\"training-status-report\"><select name=\"user-id\" display=\"false\"/>"
                + "<select name=\"login\"/><select name=\"current-status\"/></report></connect-reporting-query>";
            // Without an encoding, the expected text starts with a byte order mark, uses tabs and
            // CRLF line ends, and has no user-id column because that select has display="false".
            assertHas(TestServer.internal(ADMIN, "report-dw-query", "xml-query", query, "mode", "csv"), "\ufefflogin\tcurrent-status\r\nann930@example.com\tpassed\r\n");
            // With utf-8 the expected text still starts with the mark, but cells are quoted,
            // separated by commas and ended with LF.
            assertHas(TestServer.internal(ADMIN, "report-dw-query", "xml-query", query, "mode", "csv", "encoding", "utf-8"),
                "\ufeff\"login\",\"current-status\"\n\"ann930@example.com\",\"passed\"\n");
        } finally {
            // Runs even when an assertion fails, so the row does not reach later runs.
            TestServer.sql("DELETE FROM reporting_view_training_status WHERE sco_id = 930020");
        }
    }

    @Test
    void accountTrainingAndEngagementReports() throws Exception {
        // Both quiz transcripts count as completed: Ann's P as passed and Bob's F as failed.
        assertHas(TestServer.api(ADMIN, "report-training-status", "sco-id", "930020"), "num-completed=\"2\" num-passed=\"1\" num-failed=\"1\"");
        assertHas(TestServer.api(ADMIN, "report-user-training-transcripts", "principal-id", ann), "Report quiz");
        // the meeting's host, with no rights on Bob, sees Bob's transcripts of that meeting alone
        String hosted = TestServer.api(ANN, "report-user-training-transcripts", "principal-id", bob, "sco-id", "930010");
        assertHas(hosted, "Report meeting");
        assertFalse(hosted.contains("Report quiz"), hosted);
        assertHas(TestServer.api(ADMIN, "report-active-meetings"), "<status code=\"ok\"/>");
        // Both attendees of asset 930015 are listed, and its one-hour span gives 60 minutes.
        assertHas(TestServer.api(ADMIN, "engagement-dashboard-report", "sco-id", "930010", "asset-id", "930015"),
            "<id>" + ann + "</id>", "<role>Host</role>", "<id>" + bob + "</id>", "<durationInMinutes>60</durationInMinutes>");
        // no polls, questions or quizzes: empty id lists in the event's queries
        assertHas(TestServer.api(ADMIN, "engagement-dashboard-report", "sco-id", "930011"), "<scoId>930011</scoId>", "<registrations>1</registrations>");
        assertHas(TestServer.api(ADMIN, "participant-profile-report", "principal-id", ann), "<scoId>930011</scoId>", "<firstName>Ann</firstName>");
        // asked for a sco that is not one of her events
        assertHas(TestServer.api(ADMIN, "participant-profile-report", "principal-id", ann, "sco-id", "930010"), "<firstName>Ann</firstName>");
        // Event 930011 has event_status 0 in DATA, and the report shows it as not-cancelled.
        assertHas(TestServer.api(ADMIN, "marketo-ondemand-event-report", "sco-id", "930011"), "<event-status>not-cancelled</event-status>");
        // a learner's latest attempt of each course and meeting; a meeting's attempts are SQL Server's '' read as 0
        assertHas(TestServer.api(ADMIN, "report-user-trainings-taken", "principal-id", ann), "sco-id=\"930020\" type=\"content\" icon=\"course\" status=\"user-passed\"",
            "attempts=\"1\"><name>Report quiz", "attempts=\"0\"><name>Report meeting");
        // Bob's only quiz attempt in DATA failed with 10 of 20.
        assertHas(TestServer.api(ADMIN, "report-user-trainings-taken", "principal-id", bob), "status=\"user-failed\" score=\"10\"", "attempts=\"0\"><name>Report meeting");
        // Without principal-id the job is invalid and names the field.
        assertHas(TestServer.api(ADMIN, "report-user-trainings-taken"), "code=\"invalid\"", "principal-id");
        // the platform answers only a request signed with the shared secret
        assertHas(TestServer.api(ADMIN, "query-engagement-platform", "sco-id", "930011", "subType", "score", "queryType", "raw"),
            "<scores>", "<scoId>930011</scoId>", "<score>2</score>");
        // Without subType the request is invalid.
        assertHas(TestServer.api(ADMIN, "query-engagement-platform", "sco-id", "930011", "queryType", "raw"), "code=\"invalid\"");
    }
}
