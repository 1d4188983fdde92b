/*
 * Checks sqltranspiler.transpile(sql, "postgresql") by running statements taken from the DAL
 * classes on a real PostgreSQL database. BeforeAll builds a throwaway schema with the tables, a
 * function, a view with an INSTEAD OF trigger and the seed rows the statements need. Each test
 * sends SQL Server text through prepare, which transpiles it, requires the text to change and
 * binds parameters by position. Several tests write to the shared seed rows. The last test checks
 * that statements the transpiler leaves alone come back unchanged.
 */
package com.adobe.connect.transpiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Statements from the DAL classes, transpiled and run on PostgreSQL in a schema of their own, with
 * their ? parameters bound in the order the DAL binds them.
 */
class sqltranspilerTest {
    /**
     * Dropped and recreated at the start of each run, so every run begins from the same seed rows.
     */
    private static final String SCHEMA = "sqltranspiler_test";
    private static Connection db;

    @BeforeAll
    static void createSchema() throws SQLException {
        // AIRSPEED_DB_URL overrides the local default database; the connection uses user airspeed
        // with an empty password.
        String url = System.getenv().getOrDefault("AIRSPEED_DB_URL", "jdbc:postgresql://127.0.0.1:5432/airspeed");
        db = DriverManager.getConnection(url, "airspeed", "");
        try (Statement st = db.createStatement()) {
            // search_path makes unqualified table names resolve to the test schema on this
            // connection. The UTC session time zone lines CURRENT_TIMESTAMP up with the seed times
            // written as now() AT TIME ZONE 'utc'.
            st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA + "; SET search_path TO " + SCHEMA
                    + "; SET TIME ZONE 'UTC'");
            // Tables hold only the columns the tested statements touch. LIMIT is quoted because it
            // is a reserved word in PostgreSQL. pps_add serves the EXEC test. if_branch_rows is a
            // view whose INSTEAD OF INSERT trigger returns NEW, so inserts into it succeed without
            // storing anything.
            st.execute("CREATE TABLE pps_scos (sco_id BIGINT, account_id BIGINT, folder_id BIGINT, source_sco_id BIGINT, type INT,"
                    + " name VARCHAR(255), description VARCHAR(255), url_path VARCHAR(255), version INT, date_begin TIMESTAMP, date_end TIMESTAMP,"
                    + " disabled TIMESTAMP);"
                    + "CREATE TABLE pps_acl_quotas (acl_id BIGINT, quota_id BIGINT, used BIGINT, \"LIMIT\" BIGINT, date_begin TIMESTAMP, date_end TIMESTAMP);"
                    + "CREATE TABLE pps_acl_rollup (acl_id BIGINT, parent_acl_id BIGINT);"
                    + "CREATE TABLE pps_acl_fields (acl_id BIGINT, field_id BIGINT, value VARCHAR(4000));"
                    + "CREATE TABLE pps_transcripts (transcript_id BIGINT, sco_id BIGINT, principal_id BIGINT, session_id BIGINT, status CHAR(1));"
                    + "CREATE TABLE pps_asset_interactions (asset_id BIGINT, display_seq INT);"
                    + "CREATE TABLE pps_config (name VARCHAR(255), section VARCHAR(255), value VARCHAR(255));"
                    + "CREATE TABLE pps_recording_conversion_jobs (job_id BIGINT, job_status CHAR(1), date_modified TIMESTAMP);"
                    + "CREATE TABLE pps_enum_data_hosts (name VARCHAR(255), status CHAR(1), date_expired TIMESTAMP, zone_id BIGINT);"
                    + "CREATE TABLE reporting_view_active_meeting_hosts (principal_id BIGINT, account_id BIGINT, date TIMESTAMP);"
                    + "CREATE TABLE reporting_view_active_seminar_hosts (principal_id BIGINT, account_id BIGINT, seminar_license BIGINT, date TIMESTAMP);"
                    + "CREATE TABLE pps_tele_providers (provider_id BIGINT);"
                    + "CREATE TABLE pps_tele_user_profiles (profile_id BIGINT, provider_id BIGINT);"
                    + "CREATE TABLE pps_tele_profile_conf_numbers (profile_id BIGINT);"
                    + "CREATE TABLE pps_sco_active_hosts (sco_id BIGINT, status CHAR(1));"
                    + "CREATE TABLE pps_sco_assets (sco_id BIGINT, asset_id BIGINT, asset_type INT, version INT DEFAULT 1);"
                    + "CREATE TABLE pps_assets (asset_id BIGINT, date_created TIMESTAMP, date_end TIMESTAMP, physical_path VARCHAR(255));"
                    + "CREATE TABLE pps_asset_entries (asset_id BIGINT, filename VARCHAR(255));"
                    + "CREATE TABLE pps_transcript_counts (acl_id BIGINT, date_created TIMESTAMP, transcript_count INT);"
                    + "CREATE TABLE pps_pod_interaction_detail (pod_interaction_detail_id BIGINT, sco_id BIGINT, asset_id BIGINT, pod_interaction_detail_data TEXT);"
                    + "CREATE TABLE pps_omniture_account (account_id BIGINT, adobe_provided INT, adobe_provided_report_suite_id VARCHAR(256), custom_report_suite_id "
                    + "VARCHAR(256), visitor_namespace TEXT, tracking_server TEXT, endpoint TEXT, is_in_use INT, company_name TEXT, user_name TEXT, opt_out_meeting INT, "
                    + "opt_out_login INT, account_status CHAR(1));"
                    + "CREATE FUNCTION pps_add(a BIGINT, b BIGINT) RETURNS BIGINT LANGUAGE SQL AS 'SELECT a + b';"
                    + "CREATE VIEW if_branch_rows AS SELECT 1 AS n WHERE false;"
                    + "CREATE FUNCTION if_branch_row() RETURNS TRIGGER LANGUAGE plpgsql AS 'BEGIN RETURN NEW; END';"
                    + "CREATE TRIGGER if_branch_rows INSTEAD OF INSERT ON if_branch_rows FOR EACH ROW EXECUTE FUNCTION if_branch_row()");
            // Scos 1 to 3 in folder 50 are named talk (2), talk (10) and talk (x). Scos 21 and 22
            // in folder 60 have sco 1 as their source and types 21 and 5. Acl 7's current quota 3
            // is used 14 against a limit of 10. Acl 1 rolls up to acls 7 and 8. Job 1 was modified
            // a minute before the current hour began, job 2 a second after it.
            st.execute("INSERT INTO pps_scos VALUES (1, 7, 50, NULL, 0, 'talk (2)', 'd1', 'talk/', 1, '2024-01-01', '2024-01-02', NULL),"
                    + " (2, 7, 50, NULL, 0, 'talk (10)', 'd2', 'talk2/', 1, NULL, NULL, NULL), (3, 7, 50, NULL, 0, 'talk (x)', NULL, 'x/', 1, NULL, NULL, NULL),"
                    + " (21, 7, 60, 1, 21, 'old', 'old', 'copy/', 1, NULL, NULL, NULL), (22, 7, 60, 1, 5, 'other', 'other', 'o/', 1, NULL, NULL, NULL);"
                    + "INSERT INTO pps_acl_quotas VALUES (7, 3, 14, 10, now() AT TIME ZONE 'utc' - INTERVAL '1 day', now() AT TIME ZONE 'utc' + INTERVAL '1 day'),"
                    + " (8, 4, 1, 10, now() AT TIME ZONE 'utc' - INTERVAL '1 day', now() AT TIME ZONE 'utc' + INTERVAL '1 day');"
                    + "INSERT INTO pps_acl_rollup VALUES (1, 7), (1, 8);"
                    + "INSERT INTO pps_acl_fields VALUES (1, 5, '01:02:03'), (1, 6, '00:00:09');"
                    + "INSERT INTO pps_transcripts VALUES (1, 1, 9, 100, 'R'), (2, 1, 9, 101, 'R'), (3, 1, 9, 102, 'C'), (4, 1, NULL, 103, 'I'), (5, 1, NULL, 103, 'I');"
                    + "INSERT INTO pps_asset_interactions VALUES (4, 2), (4, 5);"
                    + "INSERT INTO pps_config VALUES ('config-rs-queue-account-max', 'rec-services', '12');"
                    + "INSERT INTO pps_recording_conversion_jobs VALUES (1, 'P', date_trunc('hour', now() AT TIME ZONE 'utc') - INTERVAL '1 minute'),"
                    + " (2, 'P', date_trunc('hour', now() AT TIME ZONE 'utc') + INTERVAL '1 second');"
                    + "INSERT INTO pps_enum_data_hosts VALUES ('h1', 'A', NULL, 1), ('h2', 'M', NULL, 1);"
                    + "INSERT INTO reporting_view_active_meeting_hosts VALUES (1, 7, '2024-01-10'), (2, 7, '2024-01-20'), (1, 7, '2024-03-05'), (3, 8, '2024-01-05');"
                    + "INSERT INTO reporting_view_active_seminar_hosts VALUES (1, 7, NULL, '2024-02-10'), (2, 7, NULL, '2024-02-11');"
                    + "INSERT INTO pps_tele_providers VALUES (1), (2); INSERT INTO pps_tele_user_profiles VALUES (10, 1), (20, 2);"
                    + "INSERT INTO pps_tele_profile_conf_numbers VALUES (10), (20);"
                    + "INSERT INTO pps_sco_active_hosts VALUES (1, 'A'), (2, 'A'); INSERT INTO pps_sco_assets VALUES (1, 40, 4), (1, 41, 4), (2, 42, 4);"
                    + "INSERT INTO pps_assets VALUES (41, now() AT TIME ZONE 'utc' - INTERVAL '90 minutes', NULL), (42, now() AT TIME ZONE 'utc', now() AT TIME ZONE 'utc');"
                    + "INSERT INTO pps_assets VALUES (43, NULL, NULL, 'content/43/'); INSERT INTO pps_sco_assets VALUES (3, 43, 7);"
                    + "INSERT INTO pps_asset_entries VALUES (43, 'main.swf'), (43, '/common/players/flvplayer.swf');"
                    + "INSERT INTO pps_transcript_counts VALUES (7, now() AT TIME ZONE 'utc' - INTERVAL '2 days', 5), (7, now() AT TIME ZONE 'utc' - INTERVAL '10 days', 9);"
                    + "INSERT INTO pps_pod_interaction_detail VALUES (1, 5, 40, '{\"podType\":\"weblinks\"}'), (2, 5, 40, '{\"podType\":\"chat\"}');"
                    + "INSERT INTO pps_omniture_account (account_id, adobe_provided, adobe_provided_report_suite_id, custom_report_suite_id) VALUES (7, 0, 'a', 'c')");
        }
    }

    @AfterAll
    static void dropSchema() throws SQLException {
        try (Statement st = db.createStatement()) {
            // CASCADE also removes the function, view and trigger along with the tables.
            st.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
        }
        db.close();
    }

    /** Transpiles (the text must change), binds params in order and returns the rows, each column as text. */
    private static List<List<String>> query(String sql, Object... params) throws SQLException {
        // Every column is read with getString, so numbers, timestamps and JSON are compared as
        // PostgreSQL's text forms.
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<List<String>> rows = new ArrayList<>();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    private static int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        String pg = sqltranspiler.transpile(sql, "postgresql");
        // Every query and update fails here if the transpiler returns its input unchanged, so an
        // untouched statement cannot pass as translated.
        assertNotEquals(sql, pg, "not translated");
        PreparedStatement ps = db.prepareStatement(pg);
        for (int i = 0; i < params.length; i++) {
            // setObject lets the driver type each parameter from its Java class: Long, Double,
            // String or Timestamp.
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    private static String one(String sql, Object... params) throws SQLException {
        // First column of the first row; an empty result throws IndexOutOfBoundsException.
        return query(sql, params).get(0).get(0);
    }

    @Test
    void topTableHintsAndLimitColumn() throws SQLException {
        // Acl 1's parents are 7 and 8, but only acl 7 holds quota 3, so TOP 1 returns 7.
        assertEquals(List.of(List.of("7")), query("SELECT TOP 1 acl_id AS total FROM pps_acl_quotas WITH (NOLOCK) WHERE acl_id IN (SELECT parent_acl_id FROM "
                + "pps_acl_rollup WITH (NOLOCK) WHERE acl_id=?) AND quota_id = ? AND CURRENT_TIMESTAMP >= date_begin AND CURRENT_TIMESTAMP < date_end "
                + "ORDER BY acl_id", 1L, 3L));
        // The bare (nolock) hint after a table name; transcripts 1 and 2 are R for sco 1 and
        // principal 9, while 3 is C.
        assertEquals("2", one("select count(transcript_id) as thecount from pps_transcripts (nolock) where sco_id = ? and principal_id = ? and status = 'R'", 1L, 9L));
        // Square-bracket identifiers.
        assertEquals("talk (2)", one("SELECT [name] FROM [pps_scos] WHERE [sco_id] = ?", 1L));
        // ACLDAL: limit 10 with multiplier 1.5 allows 15, so used 14 may add 1 but not 2.
        String quota = "UPDATE PPS_ACL_QUOTAS SET USED = USED + ? WHERE USED + ? <= CEILING(LIMIT * CAST(? AS FLOAT)) AND QUOTA_ID = ? AND ACL_ID IN "
                + "     (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) WHERE acl_id=?) "
                + " AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END AND USED + ? >= 0";
        // The parameters bind in this order: amount, amount, multiplier, quota 3, acl 1, amount.
        // With 2, 14 + 2 = 16 exceeds CEILING(10 * 1.5) = 15, so no row changes.
        assertEquals(0, update(quota, 2L, 2L, 1.5, 3L, 1L, 2L));
        assertEquals(1, update(quota, 1L, 1L, 1.5, 3L, 1L, 1L));
        // Acl 7 now holds 15, and acl 8 keeps its seeded 1.
        assertEquals(List.of(List.of("15"), List.of("1")), query("SELECT TOP 2 used FROM pps_acl_quotas ORDER BY acl_id"));
    }

    @Test
    void functionsAndStringConcatenation() throws SQLException {
        // RecordingJobDAL: the highest number between the last '(' and ')' among names like the pattern.
        assertEquals("10", one("SELECT TOP 1 IDX FROM (SELECT REVERSE( SUBSTRING(REVERSE(NAME), 2, CHARINDEX('(', REVERSE(NAME))-2)) AS IDX FROM PPS_SCOS "
                + "WHERE FOLDER_ID = ? AND NAME LIKE ? AND LEN(NAME) <= LEN(?)+4 AND DISABLED IS NULL ) X WHERE ISNUMERIC(IDX) <> 0 "
                + "ORDER BY CAST(IDX AS INT) DESC", 50L, "talk (%)", "talk ("));
        assertEquals("5", one("SELECT   ISNULL(max(display_seq),0) as max_display_seq FROM pps_asset_interactions WITH (NOLOCK) WHERE asset_id = ? ", 4L));
        // Asset 4 has sequences 2 and 5, so its max is 5. Asset 5 has none, so max is NULL and
        // ISNULL turns it into 0.
        assertEquals("0", one("SELECT   ISNULL(max(display_seq),0) as max_display_seq FROM pps_asset_interactions WITH (NOLOCK) WHERE asset_id = ? ", 5L));
        // RecordingJobDAL/EventDAL: a varchar field or -1, as SQL Server's COALESCE gives it.
        assertEquals(List.of(List.of("01:02:03"), List.of("-1")), query("SELECT COALESCE(f.value, -1) AS variant FROM pps_scos s LEFT JOIN pps_acl_fields f "
                + "ON f.acl_id = s.sco_id AND f.field_id = ? WHERE s.sco_id IN (1, 2) ORDER BY s.sco_id", 5L));
        // The stored text '12' comes back converted to an integer.
        assertEquals("12", one("SELECT CONVERT(INT, VALUE) FROM PPS_CONFIG WHERE name='config-rs-queue-account-max' AND section = 'rec-services'"));
        // String + concatenates, and the bound 7L joins as text: '/_a' + 7 + 'talk/' + 'event/' +
        // 'd1'.
        assertEquals(List.of("/_a7talk/event/d1", "1"), query("SELECT CASE  WHEN s.description IS NOT NULL THEN '/_a' + ? + s.url_path + 'event/'+s.description "
                + "  END AS  event_logo, CONVERT(nvarchar(512), s.sco_id) FROM pps_scos s WHERE s.sco_id = ?", 7L, 1L).get(0));
        Timestamp from = Timestamp.valueOf("2024-01-01 12:00:00"), to = Timestamp.valueOf("2024-01-01 18:00:00");
        // Sco 1 begins at 2024-01-01 00:00, not after from, and ends 2024-01-02, not before to, so
        // IIF returns both bounds.
        assertEquals(List.of("2024-01-01 12:00:00", "2024-01-01 18:00:00"), query("SELECT IIF(date_begin > ?, date_begin, ?) AS date_created, "
                + "IIF(date_end < ?, date_end, ?) AS date_closed FROM pps_scos WHERE sco_id = 1", from, from, to, to).get(0));
        // MeetingDAL: "|| a + b" is read as SQL Server reads it, one string.
        assertEquals(List.of(List.of("3", "/content/43/main.swf", "43")), query("SELECT sc.sco_id, '/' || a.physical_path + e.filename AS path, sa.asset_id "
                + "FROM pps_scos sc, pps_sco_assets sa, pps_assets a, pps_asset_entries e WHERE (sc.folder_id = ? OR sc.sco_id = ?) AND sa.sco_id IN (sc.sco_id, "
                + "sc.source_sco_id) AND sa.asset_id = a.asset_id AND sa.asset_type = ? AND sa.version = sc.version AND a.asset_id = e.asset_id "
                + "AND e.filename <> '/common/players/flvplayer.swf'", -1L, 3L, 7L));
        // ReportingDAL: JSON_MODIFY 'append' makes the array, then adds to it; "?and" is split.
        String append = "UPDATE PPS_POD_INTERACTION_DETAIL SET ASSET_ID = ? ,POD_INTERACTION_DETAIL_DATA = JSON_MODIFY(POD_INTERACTION_DETAIL_DATA, "
                + "'append $.responses', JSON_QUERY(?)) WHERE SCO_ID = ? and  POD_INTERACTION_DETAIL_ID = ?";
        // Each update changes only detail row 1 of sco 5 and also moves it to asset 41.
        assertEquals(1, update(append, 41L, "{\"b\":2}", 5L, 1L));
        assertEquals(1, update(append, 41L, "{\"c\":[3]}", 5L, 1L));
        // The text comes back in jsonb's output spacing, with ": " and ", ".
        assertEquals(List.of(List.of("{\"podType\": \"weblinks\", \"responses\": [{\"b\": 2}, {\"c\": [3]}]}")), query("select JSON_Query("
                + "POD_INTERACTION_DETAIL_DATA, '$') as weblinkdata from PPS_POD_INTERACTION_DETAIL where sco_id = ?and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,"
                + "'$.podType') = 'weblinks'", 5L));
        // omniture DAL: a label in quotes names the column.
        try (PreparedStatement ps = prepare("SELECT  ACCOUNT_ID, case when ADOBE_PROVIDED = 1 then ADOBE_PROVIDED_REPORT_SUITE_ID else  CUSTOM_REPORT_SUITE_ID "
                + "end as 'report-suite-id' , VISITOR_NAMESPACE, TRACKING_SERVER, ENDPOINT, ADOBE_PROVIDED, IS_IN_USE, COMPANY_NAME, USER_NAME, OPT_OUT_MEETING, "
                + "OPT_OUT_LOGIN, ACCOUNT_STATUS FROM PPS_OMNITURE_ACCOUNT WHERE ACCOUNT_ID = ? ", new Object[] {7L}); ResultSet rs = ps.executeQuery()) {
            rs.next();
            // The quoted alias must become a column label that getString can look up. Account 7 is
            // not adobe provided, so its custom suite c is returned.
            assertEquals("c", rs.getString("report-suite-id"));
        }
    }

    @Test
    void caseMixingANumberWithEmptyString() throws SQLException {
        // training Reports: SQL Server reads '' next to a number as 0 (schema.sql's empty_string_as); next to a string it stays ''.
        try (Statement st = db.createStatement()) {
            // public joins the path for this test only; finally sets it back to the schema alone,
            // so later tests resolve names as before.
            st.execute("SET search_path TO " + SCHEMA + ", public");
            // Sco 1 is type 0 and gives version 1 and its name. Sco 22 is type 5: its '' beside
            // the integer version becomes 0, and beside the name it stays empty.
            assertEquals(List.of(List.of("1", "talk (2)"), List.of("0", "")), query("SELECT CASE WHEN s.type=0 THEN s.version ELSE '' END AS attempts, "
                    + "CASE WHEN s.type=0 THEN s.name ELSE '' END FROM pps_scos s WHERE s.sco_id IN (?, ?) ORDER BY s.sco_id", 1L, 22L));
        } finally {
            try (Statement st = db.createStatement()) {
                st.execute("SET search_path TO " + SCHEMA);
            }
        }
    }

    @Test
    void datesAsSqlServerCountsThem() throws SQLException {
        // RecordingJobDAL: DATEDIFF(hour) counts hour boundaries, so a job touched at hh:59 is an hour old at the next hh:00.
        assertEquals(List.of(List.of("1")), query("SELECT job_id FROM PPS_RECORDING_CONVERSION_JOBS J WHERE (J.JOB_STATUS IN ('P', 'D') "
                + "AND DATEDIFF(hour, J.DATE_MODIFIED, GETUTCDATE()) >= ?)", 1L));
        // Sco 1 ends 2024-01-02. Months counted from day 0 and added back give 2024-01-01 00:00.
        // Style 105 is dd-mm-yyyy, whose right seven characters are 01-2024.
        assertEquals(List.of("2024-01-01 00:00:00", "01-2024"), query("SELECT DATEADD(MONTH, DATEDIFF(MONTH, 0, date_end), 0), "
                + "RIGHT(CONVERT(VARCHAR(10), date_end, 105), 7) FROM pps_scos WHERE sco_id = ?", 1L).get(0));
        // '01:02:03' as seconds is 1*3600 + 2*60 + 3 = 3723; field 5 sorts first.
        assertEquals(List.of("5", "3723"), query("SELECT TOP 1 field_id, (datepart(hh, convert(datetime, value))*60*60 + datepart(mi, convert(datetime, value))*60 + "
                + "datepart(ss, convert(datetime, value))) as value  FROM pps_acl_fields WHERE acl_id = ? and ( field_id = 5 OR field_id = 6 ) "
                + "order by field_id asc ", 1L).get(0));
        // CommServerDAL: expiry 30000 ms from now, read back in the same transaction (same now).
        db.setAutoCommit(false);
        try {
            // 30000 / 1000 gives 30 seconds. h1 has status A and is updated, while h2 has status M
            // and is left alone.
            assertEquals(1, update("UPDATE pps_enum_data_hosts SET status = ?, date_expired = CURRENT_TIMESTAMP + (? / 1000) UNITS SECOND, zone_id = ?  "
                    + "WHERE name = ? AND status != 'M'", "A", 30000L, 2L, "h1"));
            // Exactly 30 holds only if GETUTCDATE reads the same transaction time as
            // CURRENT_TIMESTAMP did in the update.
            assertEquals("30", one("SELECT DATEDIFF(ss, GETUTCDATE(), date_expired) FROM pps_enum_data_hosts WHERE name = ?", "h1"));
            // One second back from midnight on 2024-03-01 lands on 29 February, one day boundary
            // earlier, so the result is -1.
            assertEquals("-1", one("SELECT DATEDIFF(dd, ?, DATEADD(SECOND, -?, ?))", Timestamp.valueOf("2024-03-01 00:00:00"), 1L,
                    Timestamp.valueOf("2024-03-01 00:00:00")));
            // TranscriptDAL: a number taken from the current time counts days.
            String counts = "SELECT top 1 transcript_count AS max_users, count(*) AS max_participants_freq FROM pps_transcript_counts WHERE acl_id = ? "
                    + "AND date_created > cast(current_timestamp -? as timestamp)GROUP BY transcript_count  ORDER BY transcript_count desc ";
            // A cutoff of 7 days keeps only the row from 2 days ago, with count 5. A cutoff of 30
            // keeps both rows, and the higher count, 9, sorts first.
            assertEquals(List.of(List.of("5", "1")), query(counts, 7L, 7L));
            assertEquals(List.of(List.of("9", "1")), query(counts, 7L, 30L));
        } finally {
            // Commits and restores autocommit, so later tests run each statement in its own
            // transaction.
            db.commit();
            db.setAutoCommit(true);
        }
    }

    @Test
    void declaredVariablesAndRecursiveQueries() throws SQLException {
        // AccountDAL.getActiveHostList, monthly: DECLARE/SET become a _v query, the self-naming WITH query gets RECURSIVE.
        String hosts = "declare @beginDate as datetime, @endDate as datetime; set @beginDate = ?; set @endDate = ?; declare @accountId as bigint; "
                + "set @accountId = ?; WITH required_period AS ( SELECT @beginDate AS DateValue UNION ALL SELECT    dateadd(mm,1, DateValue) FROM "
                + "required_period WHERE    dateadd(mm,1, DateValue) <= @endDate or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = "
                + "RIGHT(CONVERT(VARCHAR(10), @endDate, 105), 7) ) select RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) as period, COALESCE(value,0) as count "
                + "from required_period left join ( select login_date, count(*) as value from( select distinct principal_id,RIGHT(CONVERT(VARCHAR(10), date, 105), 7) "
                + "as login_date from REPORTING_VIEW_ACTIVE_MEETING_HOSTS WHERE date >= @beginDate and date <= @endDate and account_id = @accountId) as "
                + "active_period_report group by login_date) as active_period_counts on RIGHT(CONVERT(VARCHAR(10), required_period.datevalue, 105), 7) = "
                + "active_period_counts.login_date order by DateValue ";
        // January has hosts 1 and 2, February has none and gets 0 from COALESCE, and March has
        // host 1. The recursion stops at 2024-04-01, which is after 2024-03-15 and falls in a
        // different dd-mm-yyyy month.
        assertEquals(List.of(List.of("01-2024", "2"), List.of("02-2024", "0"), List.of("03-2024", "1")),
                query(hosts, Timestamp.valueOf("2024-01-01 00:00:00"), Timestamp.valueOf("2024-03-15 00:00:00"), 7L));
        // AccountDAL: a bare ? heading a recursive query is typed by the DATEADD below it.
        assertEquals(List.of(List.of("01-2024", "0"), List.of("02-2024", "2")), query("WITH required_period AS  ( SELECT ? AS DateValue UNION ALL "
                + "SELECT        dateadd(mm,1, DateValue) FROM            required_period WHERE        dateadd(mm,1, DateValue) <= ?  or "
                + "RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ? , 105), 7)   )   select "
                + "RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) as period, COALESCE(activeHosts,0) as count   from required_period left join  ( "
                + "select count(distinct principal_id) as activeHosts, RIGHT(CONVERT(VARCHAR(10), date, 105), 7) as month from "
                + "REPORTING_VIEW_ACTIVE_SEMINAR_HOSTS where account_id= ? and date between ? and ? group by RIGHT(CONVERT(VARCHAR(10), date, 105), 7) "
                + ") as active_period_counts on active_period_counts.month = RIGHT(CONVERT(VARCHAR(10), required_period.datevalue, 105), 7) "
                + "order by DateValue  ", Timestamp.valueOf("2024-01-01 00:00:00"), Timestamp.valueOf("2024-02-20 00:00:00"),
                Timestamp.valueOf("2024-02-20 00:00:00"), 7L, Timestamp.valueOf("2024-01-01 00:00:00"), Timestamp.valueOf("2024-02-20 00:00:00")));
    }

    @Test
    void updateAndDeleteThroughJoins() throws SQLException {
        // TrainingDAL: the target is named in FROM; PostgreSQL names it once, before SET.
        assertEquals(1, update("UPDATE DEST SET DEST.NAME=SRC.NAME, DEST.DESCRIPTION=SRC.DESCRIPTION, DEST.DATE_BEGIN=SRC.DATE_BEGIN, "
                + "DEST.DATE_END=SRC.DATE_END FROM PPS_SCOS DEST, PPS_SCOS SRC WHERE SRC.SCO_ID = DEST.SOURCE_SCO_ID AND SRC.SCO_ID=? AND + DEST.TYPE = 21", 1L));
        // Only sco 21 has type 21, so only it takes sco 1's name, and sco 22 keeps "other". The
        // unary + before DEST.TYPE must survive translation.
        assertEquals(List.of(List.of("21", "talk (2)"), List.of("22", "other")), query("SELECT TOP 5 sco_id, name FROM pps_scos WHERE folder_id = ? ORDER BY 1", 60L));
        // ACLDAL: the deleted table is the second and then the third of the join.
        assertEquals(1, update("DELETE tpcn FROM pps_tele_providers tp    JOIN pps_tele_user_profiles tup ON tp.provider_id=tup.provider_id "
                + "   JOIN pps_tele_profile_conf_numbers tpcn ON tpcn.profile_id = tup.profile_id WHERE tp.provider_id=?", 1L));
        // The conference numbers were deleted first because that delete reaches them through the
        // profile rows; now provider 1's profile 10 goes too.
        assertEquals(1, update("DELETE tup FROM pps_tele_providers tp    JOIN pps_tele_user_profiles tup ON tp.provider_id=tup.provider_id "
                + "WHERE tp.provider_id=?", 1L));
        // Only profile 20 remains in each table, so the cross join gives a single row.
        assertEquals(List.of(List.of("20", "20")), query("SELECT TOP 5 u.profile_id, n.profile_id FROM pps_tele_user_profiles u, pps_tele_profile_conf_numbers n"));
        // SQL Server's DELETE without FROM.
        assertEquals(1, update("DELETE PPS_ACL_FIELDS WHERE ACL_ID=? AND FIELD_ID = 6", 1L));
    }

    @Test
    void ifNotExistsRunsOneBranch() throws SQLException {
        // ACLDAL.tryAcquireRecordingProcessLock: insert when missing, else update while older than the expiry.
        String lock = "IF NOT EXISTS (SELECT * FROM PPS_ACL_FIELDS WHERE (ACL_ID=? AND FIELD_ID=?)) BEGIN   INSERT INTO PPS_ACL_FIELDS (ACL_ID, FIELD_ID, VALUE) "
                + "VALUES (?,?,?) END ELSE BEGIN   UPDATE PPS_ACL_FIELDS SET VALUE=?   WHERE ACL_ID=? AND FIELD_ID=? AND VALUE<? END ";
        // The parameters are: acl 30 and field 99 for the check, the insert values, then the new
        // value, acl, field and the comparison value. No row exists yet, so the INSERT branch
        // stores "100".
        assertEquals(1, update(lock, 30L, 99L, 30L, 99L, "100", "100", 30L, 99L, "050"));
        assertEquals("100", one("SELECT TOP 1 value FROM pps_acl_fields WHERE acl_id = ?", 30L));
        // "100" < "150" as text, so the UPDATE branch sets "200". Next, "200" is not below "150",
        // so no row changes and 0 is reported.
        assertEquals(1, update(lock, 30L, 99L, 30L, 99L, "200", "200", 30L, 99L, "150"));
        assertEquals(0, update(lock, 30L, 99L, 30L, 99L, "300", "300", 30L, 99L, "150"));
        // There is still exactly one row, so no branch inserted a second one.
        assertEquals(List.of(List.of("200")), query("SELECT TOP 5 value FROM pps_acl_fields WHERE acl_id = ?", 30L));
    }

    @Test
    void applyBecomesLateral() throws SQLException {
        // AccountDAL: active meetings with their newest open asset and live participants.
        String sql = "WITH sco (sco_id, name, url_path) AS (   SELECT DISTINCT s.sco_id, s.name, s.url_path       FROM pps_scos s "
                + "         JOIN pps_sco_active_hosts sah ON s.sco_id = sah.sco_id       WHERE s.account_id = ? \t        AND s.type = ? "
                + "\t        AND s.disabled IS NULL          AND sah.status = 'A') SELECT sco.*, ap.active_participants, asset.date_begin, "
                + "asset.length_minutes, asset.asset_id FROM sco    CROSS APPLY (SELECT TOP 1 asset_id FROM pps_sco_assets sa WHERE sa.sco_id = sco.sco_id "
                + "                   AND sa.asset_type = ? ORDER BY asset_id DESC) sa    CROSS APPLY (SELECT TOP 1 asset_id, date_created AS date_begin, "
                + "                   ROUND(CAST(CURRENT_TIMESTAMP - a.date_created AS FLOAT) * 24 * 60, 1) AS length_minutes "
                + "                   FROM pps_assets a WHERE a.asset_id = sa.asset_id AND a.date_end IS NULL) asset "
                + "   OUTER APPLY (SELECT ISNULL(COUNT(DISTINCT ISNULL(t.principal_id, -t.session_id)), 0)  AS active_participants "
                + "                   FROM pps_transcripts t WITH (NOLOCK)                    WHERE t.sco_id = sco.sco_id AND t.status = 'I') ap "
                + "WHERE 1=1 ORDER BY sco.name ";
        // the open asset began 90 minutes before this query, however long the tests before it took
        try (Statement s = db.createStatement()) {
            s.execute("UPDATE pps_assets SET date_created = now() AT TIME ZONE 'utc' - INTERVAL '90 minutes' WHERE asset_id = 41");
        }
        // The parameters are account 7, type 0 and asset type 4. Scos 1 and 2 are active. Sco 2's
        // newest asset, 42, has a date_end, so CROSS APPLY drops sco 2.
        List<List<String>> rows = query(sql, 7L, 0L, 4L);
        assertEquals(1, rows.size());
        // Sco 1 has one active participant: transcripts 4 and 5 have no principal and share
        // session 103, so -103 is counted once. Its asset 41 has been open 90.0 minutes.
        assertEquals(List.of("1", "1", "90.0", "41"), List.of(rows.get(0).get(0), rows.get(0).get(3), rows.get(0).get(5), rows.get(0).get(6)));
    }

    @Test
    void outputAndExecOnPostgresTerms() throws SQLException {
        // OUTPUT INSERTED.acl_id makes the insert return a row, read as a query result: 31.
        assertEquals("31", one("INSERT INTO pps_acl_fields (acl_id, field_id, value) OUTPUT INSERTED.acl_id VALUES (?, ?, ?)", 31L, 1L, "x"));
        // EXEC becomes a JDBC call escape, checked as exact text and then run with prepareCall,
        // where pps_add(2, 3) returns 5.
        assertEquals("{call pps_add(?, ?)}", sqltranspiler.transpile("EXEC pps_add ?, ?", "postgresql"));
        try (PreparedStatement call = db.prepareCall(sqltranspiler.transpile("EXEC pps_add ?, ?", "postgresql"))) {
            call.setLong(1, 2);
            call.setLong(2, 3);
            try (ResultSet rs = call.executeQuery()) {
                rs.next();
                assertEquals(5, rs.getLong(1));
            }
        }
    }

    @Test
    void untranslatableStatementsPassUnchanged() {
        // LDAPDAL's script, a JDBC call escape (DBUtilityQueries.getSqlForCommand), another target, and a TOP (?) that would move its parameter.
        for (String sql : List.of("if exists (select * from sysobjects where name = 'ldaptempdn') drop table ldaptempdn; \ngo",
                "{call ACLDAL_resetIncorrectLiveUserUsage(?, ?, ?, ?)}", "SELECT TOP (?) sco_id FROM pps_scos WHERE folder_id = ?")) {
            assertEquals(sql, sqltranspiler.transpile(sql, "postgresql"));
        }
        // The mssql target leaves the text unchanged, even a TOP that the postgresql target
        // rewrites.
        assertEquals("SELECT TOP 1 a FROM t", sqltranspiler.transpile("SELECT TOP 1 a FROM t", "mssql"));
    }
}
