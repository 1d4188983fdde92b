/*
 * Builds event reports for one sco, and sets up or copies a report suite's eVars and events. Each
 * Get*Report method calls run. run fills a ReportDescription with the sco's creation day to today,
 * one metric per event, and a search element for the sco's signature; runReport then queues it and
 * polls until it is ready. If API 2.0 was configured at construction, every API method forwards to
 * an OmnitureReport20. Otherwise it sends hand-built JSON to the method-call API through the
 * function caller. Most failures in the suite-setup methods are logged and turned into false or an
 * empty string.
 */
package com.lanvadex.breeze.OmnitureWrapper;

import com.adobe.connect.omniture.OmnitureManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Sco;
import com.omniture.www.ReportDefinitionElement;
import com.omniture.www.ReportDefinitionMetric;
import com.omniture.www.ReportDefinitionSearch;
import com.omniture.www.ReportDescription;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event reports of one sco: each searches eVar1 for the sco's fetching signature and, where the report has
 * a second element, breaks the counts down by it. Speaks the v1.3/v1.4 method-call API itself and hands queueing
 * and fetching to {@link OmnitureReport20} when API 2.0 is set.
 */
public class OmnitureReports extends AbstractOmnitureReport {

    private static final Logger logger = LogManager.getLogger(OmnitureReports.class);
    /**
     * The number of breakdown rows to ask for; it becomes the second element's top value.
     */
    private static final int BREAKDOWN_TOP = 200;
    /**
     * With the 2000 ms default interval, runReport waits about 30 × 2 s = 60 s before it gives up.
     */
    private static final int MAX_REPORT_POLLS = 30;
    /**
     * Not final and package-visible, so code in this package can change the wait between polls.
     */
    static long pollIntervalMillis = 2000;
    /**
     * A name's position sets its number: index 0 becomes evar1 and index 7 becomes evar8.
     */
    private static final String[] EVAR_NAMES = {"Event Name", "User Name", "Key", "Type Id", "Type", "Question", "Answer", "Value"};
    /**
     * A name's position sets its number: Login is event1 and Registration Questions is event14.
     */
    private static final String[] EVENT_NAMES = {"Login", "Attendee Status", "Chat", "File Download", "Poll Question",
            "Poll Answer", "QnA Asked", "QnA Answered", "Engagement Index", "Attendance Count", "Landing Page View",
            "Registration Page View", "Registration Completed", "Registration Questions"};

    /**
     * Null unless API 2.0 was configured when this object was built. The setting is read only
     * once, so a later change needs a new instance.
     */
    private final AbstractOmnitureReport m_v20;

    public OmnitureReports(OmnitureFunctionCaller caller) {
        super(caller);
        m_v20 = ConfigProperty.isAnalyticsApi20() ? new OmnitureReport20(caller) : null;
    }

    public JSONObject GetAttendeeStatusReport(Context ctx, String rsid, String scoId) throws Exception {
        return run(ctx, rsid, scoId, OmnitureManager.EVAR_TYPE, OmnitureManager.EVENT_ATTENDEE_STATUS);
    }

    /**
     * No breakdown: counts of the four funnel steps for each matching eVar1 value.
     */
    public JSONObject GetConversionFunnelReport(Context ctx, String rsid, String scoId) throws Exception {
        return run(ctx, rsid, scoId, null, OmnitureManager.EVENT_LANDING_PAGE_VIEW, OmnitureManager.EVENT_REGISTRATION_PAGE_VIEW,
                OmnitureManager.EVENT_REGISTRATION_COMPLETED, OmnitureManager.EVENT_LOGIN);
    }

    /**
     * The same four funnel events, broken down by campaign id.
     */
    public JSONObject GetCampaignReport(Context ctx, String rsid, String scoId) throws Exception {
        return run(ctx, rsid, scoId, OmnitureManager.EVAR_CAMPAIGN_ID, OmnitureManager.EVENT_LANDING_PAGE_VIEW,
                OmnitureManager.EVENT_REGISTRATION_PAGE_VIEW, OmnitureManager.EVENT_REGISTRATION_COMPLETED, OmnitureManager.EVENT_LOGIN);
    }

    public JSONObject GetFileDownloadReport(Context ctx, String rsid, String scoId) throws Exception {
        return run(ctx, rsid, scoId, OmnitureManager.EVAR_TYPE, OmnitureManager.EVENT_FILE_DOWNLOAD);
    }

    public JSONObject GetPerMinuteAttendanceReport(Context ctx, String rsid, String scoId) throws Exception {
        return run(ctx, rsid, scoId, OmnitureManager.EVAR_VALUE, OmnitureManager.EVENT_ATTENDANCE_COUNT);
    }

    public JSONObject GetPerMinuteEngagementReport(Context ctx, String rsid, String scoId) throws Exception {
        return run(ctx, rsid, scoId, OmnitureManager.EVAR_VALUE, OmnitureManager.EVENT_ENGAGEMENT_INDEX);
    }

    public JSONObject GetTotalAttendanceReport(Context ctx, String rsid, String scoId) throws Exception {
        // Logins only, with no breakdown.
        return run(ctx, rsid, scoId, null, OmnitureManager.EVENT_LOGIN);
    }

    public JSONObject GetChatReport(Context ctx, String rsid, String scoId) throws Exception {
        return run(ctx, rsid, scoId, OmnitureManager.EVAR_TYPE_ID, OmnitureManager.EVENT_CHAT);
    }

    public JSONObject GetPollReport(Context ctx, String rsid, String scoId) throws Exception {
        // Two metrics, poll questions added and poll answers, broken down by key.
        return run(ctx, rsid, scoId, OmnitureManager.EVAR_KEY, OmnitureManager.EVENT_POLL_POD_ADD_QUESTION, OmnitureManager.EVENT_POLL_POD_ANSWER);
    }

    public JSONObject GetQnAReport(Context ctx, String rsid, String scoId) throws Exception {
        // Questions asked and answered, broken down by question.
        return run(ctx, rsid, scoId, OmnitureManager.EVAR_QUESTION, OmnitureManager.EVENT_QA_ASKED, OmnitureManager.EVENT_QA_ANSWERED);
    }

    public JSONObject GetRegistrationQuestionReport(Context ctx, String rsid, String scoId) throws Exception {
        return run(ctx, rsid, scoId, OmnitureManager.EVAR_KEY, OmnitureManager.EVENT_REGISTRATION_QUESTIONS);
    }

    /** Runs the report over the sco's life (creation day to today); breakdownId null gives counts per eVar1 value. */
    private JSONObject run(Context ctx, String rsid, String scoId, String breakdownId, String... events) throws Exception {
        // scoId must be a decimal number. Otherwise parseLong throws NumberFormatException, which
        // reaches the caller.
        long scoDbId = Long.parseLong(scoId);
        // Id is written as a lambda, so it has a single abstract method; here it returns the
        // parsed database id.
        Id id = () -> scoDbId;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        ReportDescription desc = new ReportDescription();
        desc.setReportSuiteID(rsid);
        // Fetches the sco so the report starts on its creation day. The formatter uses the default
        // time zone.
        desc.setDateFrom(day.format(ctx.fetch(new Sco(id)).getDate(Sco.DATE_CREATED)));
        desc.setDateTo(day.format(new Date()));
        ReportDefinitionMetric[] metrics = new ReportDefinitionMetric[events.length];
        // One metric per event, in the order given; the report's columns follow this order.
        for (int i = 0; i < events.length; i++) metrics[i] = new ReportDefinitionMetric(events[i]);
        desc.setMetrics(metrics);
        // This element keeps only rows whose value matches the sco's fetching signature, so other
        // scos' events are not counted.
        ReportDefinitionElement sco = new ReportDefinitionElement(OmnitureManager.EVAR_EVENT_NAME, null,
                new ReportDefinitionSearch(OmnitureManager.getSCReportsFetchingSignature(ctx, id)));
        // For API 2.0 with a breakdown, the sco-only report runs first and its result is ignored.
        // The same description is then run again with two elements, so such a report costs two
        // queue-and-poll cycles.
        if (breakdownId != null && m_v20 != null) {
            // API 2.0 needs the searched item's id before a breakdown can be filtered by it.
            desc.setElements(new ReportDefinitionElement[]{sco});
            runReport(desc);
        }
        // The search element comes first and the breakdown second, capped at BREAKDOWN_TOP rows.
        // The breakdown applies to the first element's rows, so the order matters.
        desc.setElements(breakdownId == null ? new ReportDefinitionElement[]{sco}
                : new ReportDefinitionElement[]{sco, new ReportDefinitionElement(breakdownId, BREAKDOWN_TOP, null)});
        return runReport(desc);
    }

    private JSONObject runReport(ReportDescription desc) throws Exception {
        int id = reporQueue(desc);
        // At most MAX_REPORT_POLLS attempts, with a sleep after each miss. The first non-null
        // report ends the loop. An interrupt during sleep propagates as InterruptedException.
        for (int i = 0; i < MAX_REPORT_POLLS; i++) {
            JSONObject report = getReport(id);
            if (report != null) return report;
            Thread.sleep(pollIntervalMillis);
        }
        // Reached only when every poll returned null.
        throw new IOException("analytics report " + id + " not ready after " + MAX_REPORT_POLLS + " polls");
    }

    public int reporQueue(ReportDescription reportDesc) throws IOException, JSONException, InterruptedException, StatusException {
        if (m_v20 != null) return m_v20.reporQueue(reportDesc);
        // Copies the suite, dates, metric ids and elements into the JSON layout that Report.Queue
        // takes.
        JSONObject d = new JSONObject().put("reportSuiteID", reportDesc.getReportSuiteID())
                .put("dateFrom", reportDesc.getDateFrom()).put("dateTo", reportDesc.getDateTo());
        JSONArray metrics = new JSONArray();
        // Metrics must be set, as run always does; a null array would throw NullPointerException
        // here.
        for (ReportDefinitionMetric m : reportDesc.getMetrics()) metrics.put(new JSONObject().put("id", m.getId()));
        d.put("metrics", metrics);
        JSONArray elements = new JSONArray();
        for (ReportDefinitionElement e : reportDesc.getElements()) {
            JSONObject el = new JSONObject().put("id", e.getId());
            // top and search are added only when they are set. The breakdown element gets top 200
            // and no search; the signature element gets search keywords and no top.
            if (e.getTop() != null) el.put("top", e.getTop());
            if (e.getSearch() != null) el.put("search", new JSONObject().put("keywords", new JSONArray(e.getSearch().getKeywords())));
            elements.put(el);
        }
        d.put("elements", elements);
        String response = m_functionCaller.callMethod("Report.Queue", new JSONObject().put("reportDescription", d).toString());
        // The answer must hold an integer reportID, or getInt throws JSONException.
        return new JSONObject(response).getInt("reportID");
    }

    public JSONObject getReport(int id) throws IOException, JSONException, InterruptedException, StatusException {
        if (m_v20 != null) return m_v20.getReport(id);
        try {
            return new JSONObject(m_functionCaller.callMethod("Report.Get", new JSONObject().put("reportID", id).toString()));
        } catch (StatusException e) {
            // A StatusException propagates as a real failure; only an IOException counts as not
            // yet ready.
            throw e;
        } catch (IOException e) {
            // The API answers an error status while the queued report is still being built.
            logger.info("analytics report " + id + " not ready: " + e.getMessage());
            return null;
        }
    }

    public Boolean populateEvars(String reportSuiteId, OmnitureFunctionCaller targetCaller, String lang) {
        if (m_v20 != null) return m_v20.populateEvars(reportSuiteId, targetCaller, lang);
        JSONArray evars = new JSONArray();
        for (int i = 0; i < EVAR_NAMES.length; i++) {
            // Each eVar is a text string that keeps the most recent value and expires at the page
            // view.
            evars.put(new JSONObject().put("id", "evar" + (i + 1)).put("name", EVAR_NAMES[i]).put("enabled", true)
                    .put("allocation_type", "most_recent_last").put("expiration_type", "page_view").put("type", "text_string"));
        }
        // All eight are saved in one call through targetCaller, which may differ from this
        // object's caller.
        return save(targetCaller, "ReportSuite.SaveEvars", reportSuiteId, "evars", evars);
    }

    public Boolean populateEvents(String reportSuiteId, OmnitureFunctionCaller targetCaller, String lang) {
        if (m_v20 != null) return m_v20.populateEvents(reportSuiteId, targetCaller, lang);
        JSONArray events = new JSONArray();
        for (int i = 0; i < EVENT_NAMES.length; i++) {
            // All fourteen events are created as counters, numbered from event1.
            events.put(new JSONObject().put("id", "event" + (i + 1)).put("name", EVENT_NAMES[i]).put("type", "counter"));
        }
        // Saved in a single call to the target suite. The result is whatever save parses from the
        // answer.
        return save(targetCaller, "ReportSuite.SaveEvents", reportSuiteId, "events", events);
    }

    public String getEvars(String reportSuiteId) throws StatusException {
        // On the method-call path, an IOException yields an empty string. copyEvars then cannot
        // parse it and returns false.
        return m_v20 != null ? m_v20.getEvars(reportSuiteId) : get("ReportSuite.GetEvars", reportSuiteId);
    }

    public Boolean copyEvars(String srcReportSuite, String targetReportSuite, OmnitureFunctionCaller targetCaller) throws StatusException {
        if (m_v20 != null) return m_v20.copyEvars(srcReportSuite, targetReportSuite, targetCaller);
        // Reads from the source suite through this object's caller and writes through
        // targetCaller.
        return copy(getEvars(srcReportSuite), "evars", "ReportSuite.SaveEvars", targetReportSuite, targetCaller);
    }

    public String getEvents(String reportSuiteId) throws StatusException {
        return m_v20 != null ? m_v20.getEvents(reportSuiteId) : get("ReportSuite.GetEvents", reportSuiteId);
    }

    public Boolean copyEvents(String srcReportSuite, String targetReportSuite, OmnitureFunctionCaller targetCaller) throws StatusException {
        if (m_v20 != null) return m_v20.copyEvents(srcReportSuite, targetReportSuite, targetCaller);
        // Same flow as copyEvars, with the events list and SaveEvents.
        return copy(getEvents(srcReportSuite), "events", "ReportSuite.SaveEvents", targetReportSuite, targetCaller);
    }

    private String get(String method, String rsid) throws StatusException {
        try {
            // rsid_list takes an array; here it holds one suite.
            return m_functionCaller.callMethod(method, new JSONObject().put("rsid_list", new JSONArray().put(rsid)).toString());
        } catch (IOException e) {
            logger.error(method + " failed for " + rsid, e);
            // An empty string signals failure. A StatusException is not caught and reaches the
            // caller.
            return "";
        }
    }

    // The Get* answer is [{"rsid":..., "<key>":[...]}]; its list is saved to the target suite.
    private Boolean copy(String got, String key, String saveMethod, String targetRsid, OmnitureFunctionCaller targetCaller) {
        try {
            // Only the first suite's entry is read. An empty array, a missing key or non-JSON text
            // throws JSONException.
            JSONArray list = new JSONArray(got).getJSONObject(0).getJSONArray(key);
            return save(targetCaller, saveMethod, targetRsid, key, list);
        } catch (JSONException e) {
            logger.error("cannot copy " + key + " to " + targetRsid + ": " + got, e);
            return false;
        }
    }

    private static Boolean save(OmnitureFunctionCaller caller, String method, String rsid, String key, JSONArray list) {
        try {
            String response = caller.callMethod(method, new JSONObject().put("rsid_list", new JSONArray().put(rsid)).put(key, list).toString());
            // Only the text "true", in any case and after trimming, gives true; any other answer
            // gives false.
            return Boolean.parseBoolean(response.trim());
        } catch (Exception e) {
            // Every exception is caught here, so the populate and copy methods return false
            // instead of throwing from a save.
            logger.error(method + " failed for " + rsid, e);
            return false;
        }
    }
}
