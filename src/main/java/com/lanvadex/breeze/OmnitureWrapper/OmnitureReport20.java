package com.lanvadex.breeze.OmnitureWrapper;

import com.adobe.connect.omniture.OmnitureManager;
import com.lanvadex.airspeed.StatusException;
import com.omniture.www.ReportDefinitionElement;
import com.omniture.www.ReportDefinitionMetric;
import com.omniture.www.ReportDescription;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs Analytics 2.0 reports synchronously and reshapes each response into the v1.4 report layout.
 * Queuing a report returns an id for a result that is already stored. Phase 1 for an rsid and
 * keyword must run before phase 2 so that phase 2 can find the cached itemId.
 */
public class OmnitureReport20 extends AbstractOmnitureReport {

    private static final Logger logger = LogManager.getLogger(OmnitureReport20.class);

    // Stores the normalized response of each call, keyed by report id
    private final ConcurrentHashMap<Integer, JSONObject> m_reportCache = new ConcurrentHashMap<>();
    private final AtomicInteger m_nextId = new AtomicInteger(0);

    // Stores the itemId from phase 1, keyed by "rsid:keyword"
    // Phase 2 uses this itemId as a breakdown filter
    private final ConcurrentHashMap<String, String> m_itemIdCache = new ConcurrentHashMap<>();

    public OmnitureReport20(OmnitureFunctionCaller caller) {
        super(caller);
    }

    @Override
    public int reporQueue(ReportDescription reportDesc) throws IOException, JSONException,
            InterruptedException, StatusException {
        String rsid = reportDesc.getReportSuiteID();
        // Covers both end days in full. For example, from "A" to "B" gives
        // "AT00:00:00/BT23:59:59".
        String dateRange = reportDesc.getDateFrom() + "T00:00:00/" + reportDesc.getDateTo() + "T23:59:59";
        ReportDefinitionElement[] elements = reportDesc.getElements();
        ReportDefinitionMetric[] metrics = reportDesc.getMetrics();

        // Keyword searched for in the first element
        String keyword = elements[0].getSearch().getKeywords()[0];
        String cacheKey = rsid + ":" + keyword;

        // A second element with a top limit marks the breakdown (phase 2) call
        boolean isBreakdownCall = elements.length > 1 && elements[1].getTop() != null;

        JSONObject normalized;

        if (!isBreakdownCall) {
            // Phase 1: search the first element's dimension by keyword to get its itemId
            String body = buildPhase1Request(rsid, dateRange, metrics, elements[0].getId(), keyword);
            String response = m_functionCaller.callV20Post("reports", body);
            normalized = normalizePhase1Response(response, metrics, keyword, cacheKey);
        } else {
            // Phase 2: get metrics by the second element's dimension, filtered to the cached itemId
            String itemId = m_itemIdCache.getOrDefault(cacheKey, "");
            String body = buildPhase2Request(rsid, dateRange, metrics, elements[0].getId(), elements[1].getId(), itemId);
            String response = m_functionCaller.callV20Post("reports", body);
            normalized = normalizePhase2Response(response, keyword);
        }

        // The counter starts at 0, so ids begin at 1 and are unique for this instance.
        int id = m_nextId.incrementAndGet();
        m_reportCache.put(id, normalized);
        return id;
    }

    /*
     * The report is fetched synchronously in reporQueue, so we just return it.
     */
    @Override
    public JSONObject getReport(int id) throws IOException, JSONException, InterruptedException,
            StatusException {
        // Each result can be read once. A second call with the same id, or an unknown id, returns
        // null.
        return m_reportCache.remove(id);
    }

    private String buildPhase1Request(
            String rsid,
            String dateRange,
            ReportDefinitionMetric[] metrics,
            String dimensionId,
            String keyword) throws JSONException {

        JSONObject body = new JSONObject();
        body.put("rsid", rsid);

        // Date range filter
        JSONArray globalFilters = new JSONArray();
        JSONObject dateFilter = new JSONObject();
        dateFilter.put("type", "dateRange");
        dateFilter.put("dateRange", dateRange);
        globalFilters.put(dateFilter);
        body.put("globalFilters", globalFilters);

        // Map v1.4 metric ids to v2.0 "metrics/<id>" format
        JSONObject metricContainer = new JSONObject();
        JSONArray metricsArray = new JSONArray();
        for (int i = 0; i < metrics.length; i++) {
            JSONObject m = new JSONObject();
            // Column ids are the metric positions as strings. Three metrics give "0", "1" and "2".
            m.put("columnId", String.valueOf(i));
            m.put("id", "metrics/" + metrics[i].getId());
            metricsArray.put(m);
        }
        metricContainer.put("metrics", metricsArray);
        body.put("metricContainer", metricContainer);

        // Map the dimension id to v2.0 "variables/<id>" format
        body.put("dimension", "variables/" + toV20DimensionId(dimensionId).toLowerCase());

        // Search clause uses "contains" operator with "'" quoting
        JSONObject search = new JSONObject();
        search.put("clause", "CONTAINS '" + keyword + "'");
        body.put("search", search);

        JSONObject settings = new JSONObject();
        // Phase 1 asks for at most 50 rows, and only the first one feeds the itemId cache.
        settings.put("limit", 50);
        body.put("settings", settings);

        return body.toString();
    }

    private String buildPhase2Request(
            String rsid,
            String dateRange,
            ReportDefinitionMetric[] metrics,
            String eVar1Id,
            String dimensionId,
            String itemId) throws JSONException {

        JSONObject body = new JSONObject();
        body.put("rsid", rsid);

        // Date range filter
        JSONArray globalFilters = new JSONArray();
        JSONObject dateFilter = new JSONObject();
        dateFilter.put("type", "dateRange");
        dateFilter.put("dateRange", dateRange);
        globalFilters.put(dateFilter);
        body.put("globalFilters", globalFilters);

        // Map v1.4 metric ids to v2.0 "metrics/<id>" format
        JSONObject metricContainer = new JSONObject();
        JSONArray metricsArray = new JSONArray();
        for (int i = 0; i < metrics.length; i++) {
            JSONObject m = new JSONObject();
            m.put("columnId", String.valueOf(i));
            m.put("id", "metrics/" + metrics[i].getId());
            metricsArray.put(m);
        }
        metricContainer.put("metrics", metricsArray);

        // Filter by itemId using a breakdown on the first element's dimension,
        // so the data is scoped to the searched keyword's itemId.
        if (itemId != null && !itemId.isEmpty()) {
            JSONArray metricFilters = new JSONArray();
            for (int i = 0; i < metrics.length; i++) {
                JSONObject filter = new JSONObject();
                // Filter id i matches columnId i, so each metric column references only its own
                // filter. With two metrics, column "0" gets filters ["0"] and column "1" gets
                // filters ["1"].
                filter.put("id", String.valueOf(i));
                filter.put("type", "breakdown");
                filter.put("dimension", "variables/" + toV20DimensionId(eVar1Id).toLowerCase());
                filter.put("itemId", itemId);
                metricFilters.put(filter);
                // attach each filter to its corresponding metric column
                metricContainer.getJSONArray("metrics").getJSONObject(i)
                        .put("filters", new JSONArray().put(String.valueOf(i)));
            }
            metricContainer.put("metricFilters", metricFilters);
        }

        body.put("metricContainer", metricContainer);

        // No search in phase 2 — the breakdown filter already scopes to the correct itemId
        body.put("dimension", "variables/" + toV20DimensionId(dimensionId).toLowerCase());

        JSONObject settings = new JSONObject();
        settings.put("limit", 200);
        body.put("settings", settings);

        return body.toString();
    }

    // Normalizes the phase 1 response to the v1.4 report structure:
    // {"report": {"metrics": [{"id":"xxx"},...], "data": [{"name":"value","counts":[N,...]},...]}}
    // Also caches the first row's itemId for phase 2 breakdown filtering.
    private JSONObject normalizePhase1Response(
            String response,
            ReportDefinitionMetric[] metrics,
            String keyword,
            String cacheKey) throws JSONException {

        // The response must be a JSON object. A missing "rows" array yields an empty data array,
        // not an error.
        JSONObject resp = new JSONObject(response);
        JSONArray rows = resp.optJSONArray("rows");

        JSONArray metricsArr = new JSONArray();
        for (ReportDefinitionMetric m : metrics) {
            JSONObject metricObj = new JSONObject();
            metricObj.put("id", m.getId());
            metricsArr.put(metricObj);
        }

        JSONArray data = new JSONArray();
        if (rows != null && rows.length() > 0) {
            JSONObject firstRow = rows.getJSONObject(0);
            // Only the first row's itemId is cached. Later rows go into the data but do not affect
            // phase 2.
            if (firstRow.has("itemId")) {
                m_itemIdCache.put(cacheKey, firstRow.getString("itemId"));
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject dataRow = new JSONObject();
                // A row with no value is named after the keyword.
                dataRow.put("name", row.optString("value", keyword));

                // v2.0 uses "data" array; v1.4 uses "counts" array
                JSONArray counts = new JSONArray();
                JSONArray rowData = row.optJSONArray("data");
                if (rowData != null) {
                    for (int j = 0; j < rowData.length(); j++) {
                        // The cast truncates toward zero, so 12.9 becomes 12. A non-numeric entry
                        // makes getDouble throw JSONException.
                        counts.put((int) rowData.getDouble(j));
                    }
                }

                dataRow.put("counts", counts);
                data.put(dataRow);
            }
        }

        JSONObject report = new JSONObject();
        report.put("metrics", metricsArr);
        report.put("data", data);

        JSONObject result = new JSONObject();
        result.put("report", report);

        // Logs the whole normalized report at info level on every phase 1 call.
        logger.info("ANALYTICS 2.0 PHASE1 NORMALIZED: " + result.toString());
        return result;
    }

    // Normalizes phase 2 response to the same v1.4 structure.
    // The response rows are put into the data[0].breakdown array.
    private JSONObject normalizePhase2Response(String response, String keyword) throws JSONException {
        JSONObject resp = new JSONObject(response);
        JSONArray rows = resp.optJSONArray("rows");

        // Build breakdown array (format: [{name: "value", counts: [N]}, ...])
        JSONArray breakdown = new JSONArray();
        if (rows != null) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject item = new JSONObject();
                // A row with no value gets an empty name.
                item.put("name", row.optString("value", ""));

                JSONArray counts = new JSONArray();
                JSONArray rowData = row.optJSONArray("data");
                if (rowData != null) {
                    for (int j = 0; j < rowData.length(); j++) {
                        counts.put((int) rowData.getDouble(j));
                    }
                }
                item.put("counts", counts);
                breakdown.put(item);
            }
        }

        // Wrap in data[0].breakdown, named after the keyword
        JSONObject dataRow = new JSONObject();
        // The phase 2 result has a single data row and no "metrics" key, unlike phase 1.
        dataRow.put("name", keyword);
        dataRow.put("breakdown", breakdown);

        JSONArray data = new JSONArray();
        data.put(dataRow);

        JSONObject report = new JSONObject();
        report.put("data", data);

        JSONObject result = new JSONObject();
        result.put("report", report);

        logger.info("ANALYTICS 2.0 PHASE2 NORMALIZED: " + result.toString());
        return result;
    }

    // Converts the campaign eVar id to its v2.0 equivalent; other ids pass through unchanged.
    private String toV20DimensionId(String dimensionId) {
        // Constant-first equals means a null id is returned as null rather than throwing here.
        if (OmnitureManager.EVAR_CAMPAIGN_ID.equals(dimensionId)) {
            return OmnitureManager.EVAR_CAMPAIGN_ID_V20;
        }
        return dimensionId;
    }

    @Override
    public Boolean populateEvars(
            String reportSuiteId,
            OmnitureFunctionCaller targetCaller,
            String lang)
    {
        // No-op; always reports success
        return true;
    }

    @Override
    public Boolean populateEvents(
            String reportSuiteId,
            OmnitureFunctionCaller targetCaller,
            String lang)
    {
        // No-op; always reports success
        return true;
    }

    @Override
    public String getEvars(String reportSuiteId) throws StatusException
    {
        // Always returns an empty string; no eVars are looked up.
        return "";
    }

    @Override
    public Boolean copyEvars(
            String srcReportSuite,
            String targetReportSuite,
            OmnitureFunctionCaller targetCaller)
            throws StatusException
    {
        // No-op; always reports success
        return true;
    }

    @Override
    public String getEvents(String reportSuiteId) throws StatusException
    {
        // Always returns an empty string; no events are looked up.
        return "";
    }

    @Override
    public Boolean copyEvents(
            String srcReportSuite,
            String targetReportSuite,
            OmnitureFunctionCaller targetCaller)
    {
        // No-op; always reports success
        return true;
    }

}
