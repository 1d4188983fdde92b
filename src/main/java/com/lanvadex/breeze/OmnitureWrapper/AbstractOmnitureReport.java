package com.lanvadex.breeze.OmnitureWrapper;

import com.lanvadex.airspeed.StatusException;
import com.omniture.www.ReportDescription;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One way of running analytics reports and setting up a report suite's eVars and events; the subclasses speak
 * one API version each.
 */
public abstract class AbstractOmnitureReport {

    protected OmnitureFunctionCaller m_functionCaller;

    protected AbstractOmnitureReport(OmnitureFunctionCaller caller) {
        m_functionCaller = caller;
    }

    /** Queues a report and returns its id. */
    public abstract int reporQueue(ReportDescription reportDesc) throws IOException, JSONException,
            InterruptedException, StatusException;

    /** The report of a queued id in the v1.4 layout, or null when it is not ready. */
    public abstract JSONObject getReport(int id) throws IOException, JSONException, InterruptedException,
            StatusException;

    public abstract Boolean populateEvars(String reportSuiteId, OmnitureFunctionCaller targetCaller, String lang);

    public abstract Boolean populateEvents(String reportSuiteId, OmnitureFunctionCaller targetCaller, String lang);

    public abstract String getEvars(String reportSuiteId) throws StatusException;

    public abstract Boolean copyEvars(String srcReportSuite, String targetReportSuite,
            OmnitureFunctionCaller targetCaller) throws StatusException;

    public abstract String getEvents(String reportSuiteId) throws StatusException;

    public abstract Boolean copyEvents(String srcReportSuite, String targetReportSuite,
            OmnitureFunctionCaller targetCaller) throws StatusException;
}
