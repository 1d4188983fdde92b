/*
 * Builds report queries from XML with the factory classes, adds the account filter that
 * report-dw-query adds, transpiles the SQL and runs it on PostgreSQL. createWarehouse copies the
 * warehouse part of schema.sql into a scratch schema with a few rows for two accounts, and sets a
 * UTC date format on ReportQueryFactory for all tests. run is the shared path: it parses the XML,
 * adds account_id = 1, builds the statement, binds any parameters and returns each row as its
 * values joined with "|". The tests compare those strings or expect QueryException or
 * IllegalArgumentException.
 */
package com.lanvadex.breeze.reporting.dw.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.connect.transpiler.sqltranspiler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Report queries read from their XML, built into SQL by the factories and run on PostgreSQL
 * against the warehouse tables of schema.sql, as report-dw-query runs them (with the account
 * filter it adds).
 */
class ReportQueryFactoryTest {
    /**
     * The schema is dropped and created again on each run, so leftovers from an aborted run do not
     * matter.
     */
    private static final String SCHEMA = "report_dw_test";
    private static Connection db;

    @BeforeAll
    static void createWarehouse() throws Exception {
        // AIRSPEED_DB_URL overrides the local default database URL.
        String url = System.getenv().getOrDefault("AIRSPEED_DB_URL", "jdbc:postgresql://127.0.0.1:5432/airspeed");
        db = DriverManager.getConnection(url, "airspeed", "");
        String schema = Files.readString(Path.of("src/main/resources/sql/schema.sql"));
        // Only the text between the two markers runs. If either marker is missing, indexOf returns
        // -1 and substring throws before anything is created.
        String warehouse = schema.substring(schema.indexOf("-- BEGIN reporting warehouse"), schema.indexOf("-- END reporting warehouse"));
        try (Statement st = db.createStatement()) {
            // search_path applies to this connection only, so every later statement must use db
            // for the unqualified warehouse tables to resolve into the scratch schema.
            st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA + "; SET search_path TO " + SCHEMA);
            st.execute(warehouse);
            // Account 1 has sco 10 in two versions and sco 11 in one; account 2's rows (sco 20,
            // Eve, 40 users) must never show in results, since run filters on account 1.
            st.execute("INSERT INTO reporting_fact_scos (dim_sco_details_sco_id, dim_sco_details_sco_version, views, account_id) VALUES"
                    + " (10, 1, 4, 1), (10, 2, 6, 1), (11, 1, 1, 1), (20, 1, 9, 2);"
                    + "INSERT INTO reporting_dim_sco_details (sco_id, sco_version, sco_name, sco_type, storage_bytes_kb, sco_start_date, account_id) VALUES"
                    + " (10, 1, 'Alpha', 'content', 100, '2026-03-01', 1), (10, 2, 'Alpha', 'content', 50, NULL, 1),"
                    + " (11, 1, 'Beta', 'course', 30, '2025-01-01', 1), (20, 1, 'Gamma', 'content', 999, '2026-03-01', 2);"
                    + "INSERT INTO reporting_dim_users (user_id, login, first_name, account_id) VALUES"
                    + " (1, 'ann@x', 'Ann', 1), (2, 'bob@x', 'Bob', 1), (3, 'eve@x', 'Eve', 2);"
                    + "INSERT INTO reporting_view_concurrent_cumulative_users (date_created, meeting_type, transcript_count, account_id) VALUES"
                    + " ('2026-05-01 09:00', 'meeting', 3, 1), ('2026-05-01 10:00', 'meeting', 7, 1), ('2026-05-02 09:00', 'meeting', 5, 1),"
                    + " ('2026-05-02 11:00', 'meeting', 40, 2)");
        }
        // This replaces a static field for every test in the run. The pattern matches the filter
        // values the tests send, such as 2026-01-01T00:00:00.000, read in UTC.
        ReportQueryFactory.DATE_FORMAT = ThreadLocal.withInitial(() -> {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f;
        });
    }

    @AfterAll
    static void dropWarehouse() throws Exception {
        try (Statement st = db.createStatement()) {
            st.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        }
        db.close();
    }

    /** Reads the XML, adds the account filter as report-dw-query does, builds and runs the SQL. */
    private static List<String> run(ReportQueryFactory factory, String report, String body) throws Exception {
        // Unknown report names and broken XML fail here, which the refusal tests rely on.
        ReportQuery query = factory.constructQueryFromXMLString("<connect-reporting-query><report name=\"" + report + "\">" + body
                + "</report></connect-reporting-query>");
        query.addFilter(new ReportFilter("account_id", "=", 1));
        // Builds the command text and, for the prepared factory, fills getParameters with the
        // values to bind.
        factory.buildReportQueryStatement(null, query);
        List<String> rows = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement(sqltranspiler.transpile(query.getCommandText(), "postgresql"))) {
            for (int i = 0; i < query.getParameters().size(); i++) {
                // JDBC parameters are 1-based, so list index i binds to position i + 1, in the
                // order the factory added them.
                ps.setObject(i + 1, query.getParameters().get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int c = 1; c <= n; c++) {
                        // getString returns null for SQL NULL, and StringBuilder writes that as
                        // the text null.
                        row.append(c > 1 ? "|" : "").append(rs.getString(c));
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    @Test
    void scoReportJoinsDimensionAndSumsPerScoOfTheAccount() throws Exception {
        // Alpha's versions sum 100 + 50 = 150 and Beta gives 30; Gamma belongs to account 2 and
        // drops out.
        assertEquals(List.of("Alpha|150", "Beta|30"), run(new ReportQueryStringFactory(), "sco-report",
                "<select name=\"sco-name\"/><select name=\"aggregate-storage-bytes-kb\"/><order-by name=\"sco-name\"/>"
                        + "<orientation order=\"ascending\"/>"));
    }

    @Test
    void dateFilterAlsoKeepsRowsWithoutDateAndComplexFilterOrs() throws Exception {
        // Alpha version 1 is dated 2026-03-01 but fails the version filter. Version 2 has no date
        // and is kept. Beta's 2025 date fails.
        assertEquals(List.of("Alpha|2"), run(new ReportQueryStringFactory(), "sco-report",
                "<select name=\"sco-name\"/><select name=\"sco-version\"/><filter field=\"sco-start-date\" type=\"amp;gt;=\""
                        + " value=\"2026-01-01T00:00:00.000\"/><filter field=\"sco-version\" type=\"&gt;\" value=\"1\"/>"));
        // The OR keeps Alpha version 2 (version 2, 6 views) and Beta (1 view); Alpha version 1 has
        // 4 views and version 1, so it fails both.
        assertEquals(List.of("Alpha|6", "Beta|1"), run(new ReportQueryStringFactory(), "sco-report",
                "<select name=\"sco-name\"/><select name=\"views\"/><order-by name=\"sco-name\"/><complex-filter operator=\"OR\">"
                        + "<filter field=\"views\" type=\"&lt;\" value=\"2\"/><filter field=\"sco-version\" type=\"&gt;\" value=\"1\"/>"
                        + "</complex-filter>"));
    }

    @Test
    void aggregateStorageAloneJoinsTheDimension() throws Exception {
        // 100 + 50 + 30 = 180 over account 1, without Gamma's 999.
        assertEquals(List.of("180"), run(new ReportQueryStringFactory(), "sco-report", "<select name=\"aggregate-storage-bytes-kb\"/>"));
    }

    @Test
    void complexFilterWithBothSidesOnOneFieldKeepsBoth() throws Exception {
        // Only Alpha version 1, with 4 views, lies between 2 and 5.
        assertEquals(List.of("Alpha|4"), run(new ReportQueryStringFactory(), "sco-report",
                "<select name=\"sco-name\"/><select name=\"views\"/><complex-filter operator=\"AND\">"
                        + "<filter field=\"views\" type=\"&gt;\" value=\"2\"/><filter field=\"views\" type=\"&lt;\" value=\"5\"/></complex-filter>"));
    }

    @Test
    void peakUsersPerDayUsesAnOuterSelect() throws Exception {
        // 2026-05-01 peaks at max(3, 7) = 7; on 2026-05-02 only account 1's 5 counts, because the
        // 40 belongs to account 2.
        assertEquals(List.of("2026-05-01|7", "2026-05-02|5"), run(new ReportQueryStringFactory(), "peak-concurrent-users-per-day-report",
                "<select name=\"day-date\"/><select name=\"peak-concurrent-meeting-users\"/>"));
    }

    @Test
    void preparedFactoryBindsFilterValuesAsParameters() throws Exception {
        ReportQueryFactory factory = new ReportQueryPreparedStatementFactory();
        // The quote-laden value is bound as one parameter, so it must equal a login exactly and no
        // row matches.
        assertEquals(List.of(), run(factory, "user-report", "<select name=\"first-name\"/><filter field=\"login\" type=\"=\""
                + " value=\"x' OR '1'='1\"/>"));
        // The comma list matches three logins, but eve@x is in account 2, which leaves Ann and
        // Bob.
        assertEquals(List.of("Ann", "Bob"), run(factory, "user-report", "<select name=\"first-name\"/><order-by name=\"first-name\"/>"
                + "<filter field=\"login\" type=\"IN\" value=\"ann@x, bob@x, eve@x\"/>"));
    }

    @Test
    void everyReportAndShippedQueryRunsOnTheWarehouseSchema() throws Exception {
        // Selects every column of every known report. run throws on any SQL the transpiler or
        // PostgreSQL rejects, which fails the test.
        for (String report : ReportQueryFactory.reportObjectsMap.keySet()) {
            StringBuilder body = new StringBuilder();
            for (ColumnConditions c : ReportQueryFactory.getReport(null, report).getAllColumnConditions()) {
                body.append("<select name=\"").append(c.getName()).append("\"/>");
            }
            run(new ReportQueryStringFactory(), report, body.toString());
        }
        try (var files = Files.list(Path.of("src/main/resources/reports"))) {
            for (Path file : files.toList()) {
                String xml = Files.readString(file);
                // The first pattern keeps only the report name and the second only the XML between
                // the report tags.
                run(new ReportQueryPreparedStatementFactory(), xml.replaceAll("(?s).*<report name=\"([^\"]+)\">.*", "$1"),
                        xml.replaceAll("(?s).*<report name=\"[^\"]+\">(.*)</report>.*", "$1"));
            }
        }
    }

    @Test
    void filterOfAnUnknownTypeIsRefused() throws Exception {
        QueryException e = assertThrows(QueryException.class, () -> run(new ReportQueryPreparedStatementFactory(), "user-report",
                "<select name=\"first-name\"/><filter field=\"login\" type=\"contains\" value=\"ann\"/>"));
        assertEquals("Invalid filter type.", e.getMessage());
        assertThrows(QueryException.class, () -> run(new ReportQueryPreparedStatementFactory(), "user-report",
                "<select name=\"first-name\"/><complex-filter operator=\"OR\"><filter field=\"login\" type=\"=\" value=\"ann@x\"/>"
                        + "<filter field=\"login\" type=\"starts-with\" value=\"bob\"/></complex-filter>"));
    }

    @Test
    void queryWithoutKnownSelectOrReportIsRefused() throws Exception {
        QueryException e = assertThrows(QueryException.class,
                () -> run(new ReportQueryStringFactory(), "user-report", "<select name=\"no-such-column\"/>"));
        assertEquals("Query has no valid select fields.", e.getMessage());
        // An unknown report name raises IllegalArgumentException rather than QueryException.
        assertThrows(IllegalArgumentException.class, () -> run(new ReportQueryStringFactory(), "no-such-report", "<select name=\"x\"/>"));
        // An unclosed root element fails XML parsing and is reported as QueryException.
        assertThrows(QueryException.class, () -> new ReportQueryStringFactory().constructQueryFromXMLString("<connect-reporting-query>"));
    }
}
