/*
 * Exercises OmnitureReports and OmnitureFunctionCaller against an in-process HTTP server on a
 * loopback port, for the two API versions chosen through ConfigProperty.analyticsApiVersion. Each
 * test gets a fresh server and fresh rate-limit and custom-header settings, with retries set to
 * zero. The handler records every request body in order plus the latest request's auth headers,
 * and answers by URL or body content. Version 1.4 is checked for queueing, polling, WSSE signing
 * and the evar save; version 2.0 for token sign-in, bearer auth and a two-phase breakdown.
 */
package com.lanvadex.breeze.OmnitureWrapper;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.omniture.www.ReportDefinitionElement;
import com.omniture.www.ReportDefinitionMetric;
import com.omniture.www.ReportDefinitionSearch;
import com.omniture.www.ReportDescription;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The report calls against a local stand-in of the analytics report API and its sign-in service. */
class OmnitureReportsTest {
    private HttpServer server;
    private String base;
    /**
     * Request bodies in arrival order; tests read index 0 for the first request or the last index
     * for the latest.
     */
    private final List<String> bodies = new ArrayList<>();
    /**
     * Holds only the latest request's X-WSSE and Authorization values, overwritten on each call
     * and null when a header is absent.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * reportGets counts Report.Get calls within a test; tokenStatus is the status of the token
     * endpoint, and getStatus is the status of every Report.Get after the first. Tests change
     * these before their first call.
     */
    private int reportGets, tokenStatus = 200, getStatus = 200;

    @BeforeEach
    void start() throws Exception {
        // These static settings are read by the code under test, so they are reset before each
        // test.
        ConfigProperty.customAnalyticsHeaders = new HashMap<>();
        ConfigProperty.analyticsRateLimitMaxRequests = 100;
        ConfigProperty.analyticsRateLimitWindowMillis = 1000;
        ConfigProperty.analyticsRateLimitMaxRetries = 0;
        ConfigProperty.analyticsRateLimitMaxExpectedRetryDelayMillis = 60000;
        // Port 0 lets the OS choose a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * Synchronized so the shared list, map and counter change for one request at a time while the
     * test thread reads them.
     */
    private synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        bodies.add(body);
        headers.put("wsse", ex.getRequestHeaders().getFirst("X-WSSE"));
        headers.put("auth", ex.getRequestHeaders().getFirst("Authorization"));
        String uri = ex.getRequestURI().toString();
        int status = 200;
        String out;
        // Version 1.4 methods are matched by URI suffix and the token endpoint by exact path; any
        // other request is a 2.0 report call, told apart by its body.
        if (uri.endsWith("method=Report.Queue")) out = "{\"reportID\":42}";
        else if (uri.endsWith("method=Report.Get")) {
            // Not ready on the first poll, as the API answers while a queued report is being built.
            status = ++reportGets == 1 ? 400 : getStatus;
            out = status == 200 ? "{\"report\":{\"data\":[{\"name\":\"x\",\"counts\":[3]}]}}" : "{\"error\":\"report_not_ready\"}";
        } else if (uri.endsWith("method=ReportSuite.SaveEvars")) out = "true";
        else if (uri.equals("/ims/token/v3")) {
            status = tokenStatus;
            out = "{\"access_token\":\"tok\",\"expires_in\":3600}";
        } else if (body.contains("CONTAINS")) out = "{\"rows\":[{\"itemId\":\"777\",\"value\":\"Sco (5)\",\"data\":[4.0]}]}";
        else out = "{\"rows\":[{\"value\":\"public\",\"data\":[2.0]},{\"value\":\"private\",\"data\":[1.0]}]}";
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        // Giving the exact length sends a fixed Content-Length instead of a chunked body.
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /**
     * Builds a request for suite rs1 with metric event3 and an eVar1 element searched for "(5)";
     * with breakdown true it adds eVar4 with a top of 200.
     */
    private static ReportDescription desc(boolean breakdown) {
        ReportDescription d = new ReportDescription();
        d.setReportSuiteID("rs1");
        d.setDateFrom("2026-01-01");
        d.setDateTo("2026-01-31");
        d.setMetrics(new ReportDefinitionMetric[]{new ReportDefinitionMetric("event3")});
        ReportDefinitionElement sco = new ReportDefinitionElement("eVar1", null, new ReportDefinitionSearch("(5)"));
        d.setElements(breakdown ? new ReportDefinitionElement[]{sco, new ReportDefinitionElement("eVar4", 200, null)}
                : new ReportDefinitionElement[]{sco});
        return d;
    }

    @Test
    void methodApiQueuesPollsAndSignsEachCall() throws Exception {
        ConfigProperty.analyticsApiVersion = "1.4";
        OmnitureReports reports = new OmnitureReports(new OmnitureFunctionCaller("user:co", "secret", base + "/admin/1.4/rest/"));
        // The queued body must carry the search keyword and the top value, and 42 comes from the
        // Queue response.
        assertEquals(42, reports.reporQueue(desc(true)));
        JSONObject queued = new JSONObject(bodies.get(0)).getJSONObject("reportDescription");
        assertEquals("(5)", queued.getJSONArray("elements").getJSONObject(0).getJSONObject("search").getJSONArray("keywords").getString(0));
        assertEquals(200, queued.getJSONArray("elements").getJSONObject(1).getInt("top"));
        // The first poll is answered 400 and getReport returns null for it; the second poll
        // returns the data.
        assertNull(reports.getReport(42));
        assertEquals(3, reports.getReport(42).getJSONObject("report").getJSONArray("data").getJSONObject(0).getJSONArray("counts").getInt(0));

        // headers holds the latest call's X-WSSE, so this checks the second poll's signature.
        Matcher m = Pattern.compile("Username=\"user:co\", PasswordDigest=\"([^\"]+)\", Nonce=\"([^\"]+)\", Created=\"([^\"]+)\"")
                .matcher(headers.get("wsse"));
        assertTrue(m.find(), headers.get("wsse"));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Base64.getDecoder().decode(m.group(2)));
        sha1.update((m.group(3) + "secret").getBytes(StandardCharsets.UTF_8));
        // The digest is recomputed from the header's own nonce and timestamp, as SHA-1 over the
        // decoded nonce bytes followed by Created plus the secret, in Base64; a change in order or
        // encoding fails the match.
        assertEquals(m.group(1), Base64.getEncoder().encodeToString(sha1.digest()));
    }

    @Test
    void rejectedCredentialsAreNotTakenForANotReadyReport() throws Exception {
        ConfigProperty.analyticsApiVersion = "1.4";
        // The first poll still gets 400, but the second gets 401.
        getStatus = 401;
        OmnitureReports reports = new OmnitureReports(new OmnitureFunctionCaller("u", "s", base + "/rest/"));
        assertNull(reports.getReport(1));
        // A 401 must raise PasswordExpired rather than being read as not ready like the 400 of the
        // first poll.
        assertThrows(StatusException.NoAccess.PasswordExpired.class, () -> reports.getReport(1));
    }

    @Test
    void populateEvarsNamesTheEightEvars() throws Exception {
        ConfigProperty.analyticsApiVersion = "1.4";
        OmnitureFunctionCaller caller = new OmnitureFunctionCaller("u", "s", base + "/rest/");
        // The single request is the SaveEvars call, so its body is bodies[0].
        assertTrue(new OmnitureReports(caller).populateEvars("rs1", caller, "en"));
        JSONObject saved = new JSONObject(bodies.get(0));
        assertEquals("rs1", saved.getJSONArray("rsid_list").getString(0));
        assertEquals(8, saved.getJSONArray("evars").length());
    }

    @Test
    void api20BreakdownIsFilteredByTheItemTheSearchFound() throws Exception {
        ConfigProperty.analyticsApiVersion = "2.0";
        // The six-argument constructor takes the token sign-in path; both base arguments point at
        // the local server.
        OmnitureReports reports = new OmnitureReports(new OmnitureFunctionCaller("cid", "csecret", "org", base, "CO1", base));
        reports.getReport(reports.reporQueue(desc(false)));
        // The last body sent is the breakdown phase, whose metric filter carries itemId 777 from
        // the search phase's row; the breakdown holds the two rows, public and private.
        JSONObject breakdown = reports.getReport(reports.reporQueue(desc(true)));
        // The access_token tok from the token response comes back as a bearer header.
        assertEquals("Bearer tok", headers.get("auth"));
        JSONObject phase2 = new JSONObject(bodies.get(bodies.size() - 1));
        assertEquals("777", phase2.getJSONObject("metricContainer").getJSONArray("metricFilters").getJSONObject(0).getString("itemId"));
        assertEquals(2, breakdown.getJSONObject("report").getJSONArray("data").getJSONObject(0).getJSONArray("breakdown").length());
    }

    @Test
    void api20SignInFailureIsPasswordExpired() {
        ConfigProperty.analyticsApiVersion = "2.0";
        // The token endpoint answers 401, so the very first call, the queueing, must fail with
        // PasswordExpired.
        tokenStatus = 401;
        OmnitureReports reports = new OmnitureReports(new OmnitureFunctionCaller("cid", "bad", "org", base, "CO1", base));
        assertThrows(StatusException.NoAccess.PasswordExpired.class, () -> reports.reporQueue(desc(false)));
    }
}
