package com.lanvadex.breeze.event;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.TestServer;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Notification settings, thresholds, logging and the action list, run in the started program as the administrator
 * (account 7) whose session row the test data makes, so the login's licence check stays in force.
 */
class EventsJobsTest {
    private static final String DB = System.getenv().getOrDefault("AIRSPEED_DB_URL", "jdbc:postgresql://127.0.0.1:5432/airspeed");
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);
    private static String cookie;


    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        cookie = "breezevents" + SUFFIX;
        Context c = ctx();
        long session = c.getSession().getDatabaseId();
        c.close();
        try (Connection db = DriverManager.getConnection(DB, "airspeed", "");
             PreparedStatement ps = db.prepareStatement("UPDATE pps_user_sessions SET user_id = 8 WHERE session_id = ?")) {
            ps.setLong(1, session);
            ps.executeUpdate();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        if (!org.postgresql.Driver.isRegistered())
            org.postgresql.Driver.register();
    }

    private static Context ctx() throws Exception {
        return new Context("/api/xml", cookie, "localhost", "127.0.0.1", "http://localhost", "GET", null, null, false, "localhost", null, 0);
    }

    private static ActionResponse run(String action, String... kv) throws Exception {
        Map<String, String[]> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.merge(kv[i], new String[] { kv[i + 1] }, (a, b) -> { String[] r = Arrays.copyOf(a, a.length + 1); r[a.length] = b[0]; return r; });
        Context c = ctx();
        try {
            ActionResponse r = new ActionResponse();
            ActionDispatcher.dispatch(action, c, new ActionRequest(m, c), r, false);
            return r;
        } finally {
            c.close();
        }
    }

    private static String status(ActionResponse r) {
        return r.getStatus() instanceof StatusException ? r.getStatus().toString() : "ok";
    }

    @SuppressWarnings("unchecked")
    private static String field(ActionResponse r, String element, String name) throws Exception {
        return String.valueOf(((Map<String, Object>) r.getResultMap().get(element)).get(name));
    }

    @Test
    void thresholdNoticeAddressAndExpirySettings() throws Exception {
        String mail = "t" + SUFFIX + "@airspeed.test";
        assertEquals("ok", status(run("threshold-email-id-update", "threshold-email", mail)));
        assertEquals(mail, field(run("threshold-email-id-info"), "notifications-email-id", "value"));
        assertTrue(status(run("threshold-email-id-update", "threshold-email", "not-an-address")).contains("format"));
        assertEquals(mail, field(run("threshold-email-id-info"), "notifications-email-id", "value"));
        assertEquals("ok", status(run("expiry-settings-update", "expiry-num-of-days", "21")));
        assertEquals("21", field(run("expiry-settings-info"), "expiry-num-of-days", "value"));
        assertEquals("7", field(run("account-expiry-info"), "Account", "account-id"));
    }

    /** Runs body with ConfigProperty's SMTP host pointed at a fresh GreenMail server. */
    private static void withSmtp(java.util.function.Consumer<com.icegreen.greenmail.util.GreenMail> body) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        com.icegreen.greenmail.util.GreenMail smtp = new com.icegreen.greenmail.util.GreenMail(new com.icegreen.greenmail.util.ServerSetup(port, "127.0.0.1", "smtp"));
        smtp.start();
        com.lanvadex.airspeed.main.ConfigProperty.smtpHosts = "127.0.0.1";
        System.setProperty("mail.smtp.port", String.valueOf(port));
        try {
            body.accept(smtp);
        } finally {
            smtp.stop();
            System.clearProperty("mail.smtp.port");
        }
    }

    @Test
    void accountExpiryNoticeIsQueuedAndDeliveredByTheScheduler() throws Exception {
        // The scheduler builds the mail from the shipped language file's default mail template.
        String to = "x" + SUFFIX + "@airspeed.test";
        withSmtp(smtp -> assertDoesNotThrow(() -> {
            assertEquals("ok", status(run("threshold-email-id-update", "threshold-email", to)));
            assertEquals("ok", status(run("send-account-expiry-mail")));
            assertTrue(smtp.waitForIncomingEmail(30000, 1), "no mail delivered");
            assertEquals(to, smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
        }));
    }

    @Test
    void supportMailIsSentFromTheDefaultTemplate() throws Exception {
        com.lanvadex.airspeed.main.ConfigProperty.support_email = "support" + SUFFIX + "@airspeed.test";
        withSmtp(smtp -> assertDoesNotThrow(() -> {
            assertEquals("ok", status(run("send-support-email", "email-subject", "Help\nneeded", "email-body", "Body text", "user-email", "u@airspeed.test")));
            javax.mail.internet.MimeMessage m = smtp.getReceivedMessages()[0];
            assertEquals("support" + SUFFIX + "@airspeed.test", m.getAllRecipients()[0].toString());
            assertEquals("u@airspeed.test", m.getFrom()[0].toString());
            assertEquals("Help needed", m.getSubject());
            assertEquals("Body text", String.valueOf(m.getContent()).trim());
        }));
    }

    @Test
    void quotaThresholdsAreStoredAndChecked() throws Exception {
        try (Connection db = DriverManager.getConnection(DB, "airspeed", "")) {
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO pps_acl_quotas (acl_id, quota_id, \"LIMIT\", used) VALUES (?, ?, ?, 0)")) {
                ps.setLong(1, 7);
                ps.setLong(2, 2);
                ps.setLong(3, 1_000_000_000_000L);
                ps.executeUpdate();
            }
            try {
                assertEquals("ok", status(run("quota-threshold-update", "acl-id", "7", "quota-id", "hard-disk-quota", "threshold-pct", "80",
                        "email-notif", "true", "login-notif", "false", "monthly-emails", "true")));
                assertTrue(status(run("quota-threshold-update", "acl-id", "7", "quota-id", "hard-disk-quota", "threshold-pct", "lots",
                        "email-notif", "true", "login-notif", "false", "monthly-emails", "true")).contains("format"));
                try (PreparedStatement ps = db.prepareStatement("SELECT threshold_pct, email_notif, login_notif FROM pps_acl_quotas WHERE acl_id = ? AND quota_id = ?")) {
                    ps.setLong(1, 7);
                    ps.setLong(2, 2);
                    java.sql.ResultSet rs = ps.executeQuery();
                    assertTrue(rs.next());
                    assertEquals(80, rs.getLong(1));
                    assertEquals(1, rs.getInt(2));
                    assertEquals(0, rs.getInt(3));
                }
            } finally {
                try (PreparedStatement ps = db.prepareStatement("DELETE FROM pps_acl_quotas WHERE acl_id = ? AND quota_id = ?")) {
                    ps.setLong(1, 7);
                    ps.setLong(2, 2);
                    ps.executeUpdate();
                }
            }
        }
    }

    @Test
    void emailAliasesAreChecked() throws Exception {
        String bad = status(run("email-alias-update", "name", "A", "email", "no-at-sign", "alias-group-type", "event"));
        assertTrue(bad.contains("email") && bad.contains("format"), bad);
        assertTrue(status(run("email-alias-update", "name", " ", "email", "a@airspeed.test")).contains("name"));
    }

    @Test
    void logUpdateTakesAccessAndErrorEntriesOnly() throws Exception {
        assertEquals("ok", status(run("log-update", "module", "EVENT", "status", "EA_TEST", "access-user", "admin",
                "access-request", "GET /x", "access-time", "1", "msg-param-1", "one")));
        assertEquals("ok", status(run("log-update", "module", "EVENT", "status", "ES_TEST")));
        assertTrue(status(run("log-update", "module", "EVENT", "status", "EX_TEST")).contains("format"));
    }

    @Test
    void analyticsAccountIsSetUpAgainstTheReportApi() throws Exception {
        java.util.List<String> calls = new java.util.ArrayList<>();
        com.sun.net.httpserver.HttpServer api = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", ex -> {
            String method = ex.getRequestURI().getQuery();
            calls.add(method + " " + new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            byte[] b = (method.endsWith("Company.GetReportSuites") ? "{\"report_suites\":[{\"rsid\":\"other\"}]}" : "true").getBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        api.start();
        com.lanvadex.airspeed.main.ConfigProperty.analyticsApiVersion = "1.4";
        com.lanvadex.airspeed.main.ConfigProperty.defaultEndPoint = "http://127.0.0.1:" + api.getAddress().getPort() + "/admin/1.4/rest/";
        com.lanvadex.airspeed.main.ConfigProperty.defaultSiteCatalystSharedSecret = "secret";
        com.lanvadex.airspeed.main.ConfigProperty.defaultUserName = "user:company";
        try {
            assertEquals("ok", status(run("event-analytics-add", "account-id", "7", "analytics", "adobe")));
            assertTrue(calls.get(1).startsWith("method=ReportSuite.Create"), calls.toString());
            assertEquals("processing", field(run("event-analytics-details", "account-id", "7"), "TestResult", "account-status"));
            assertTrue(status(run("event-analytics-add", "account-id", "no-such-account", "analytics", "adobe")).contains("invalid"));
        } finally {
            api.stop(0);
            try (Connection db = DriverManager.getConnection(DB, "airspeed", "");
                 PreparedStatement ps = db.prepareStatement("DELETE FROM pps_omniture_account WHERE account_id = ?");
                 PreparedStatement pa = db.prepareStatement("DELETE FROM pps_actions WHERE action_type_id = ? AND target_acl_id = ? AND status = ?")) {
                ps.setLong(1, 7);
                ps.executeUpdate();
                // the suite-creation confirmation the add scheduled
                pa.setLong(1, 9);
                pa.setLong(2, 7);
                pa.setString(3, "N");
                pa.executeUpdate();
            }
        }
    }

    @Test
    void actionListNamesThisPartsActions() throws Exception {
        String list = new org.jdom2.output.XMLOutputter().outputString((org.jdom2.Element) run("action-list", "access", "all").getResultMap().get("actions"));
        for (String a : new String[] { "event-info", "notify-update", "quota-threshold-update", "learning-path-update",
                "aicc-put-param", "update-quiz-results", "omniture-access-info", "log-update", "cq-template-update" })
            assertTrue(list.contains(">" + a + "</action>"), a);
    }
}
