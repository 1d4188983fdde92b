/*
 * Routes each Analytics administration call on ConfigProperty.isAnalyticsApi20(). In 2.0 mode,
 * report suites are listed through callV20Get, and the other three methods answer from
 * configuration without any remote call. Otherwise each method builds a parameter map, serializes
 * it with JSONObject and sends it to a named method through callMethod. The response is then
 * parsed or returned as is. All remote traffic passes through the function caller given to the
 * constructor.
 */
package com.lanvadex.breeze.OmnitureWrapper;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OmnitureAdministration
{

   /**
    * The caller is set only by the constructor, and every remote call in this class goes through
    * it.
    */
   OmnitureFunctionCaller m_functionCaller;
   private static final String COMPANY_GET_ENDPOINT = "Company.GetEndpoint"; 
   private static final String COMPANY_GET_REPORT_SUITES_METHOD = "Company.GetReportSuites";
   private static final String REPORT_SUITE_CREATE_METHOD = "ReportSuite.Create";
   private static final String COMPANY_GET_TRACKING_SERVER_DATA = "Company.GetTrackingServer";
	
    public OmnitureAdministration(OmnitureFunctionCaller caller)
    {
        m_functionCaller = caller;
    }


    /*
     * This function generates the list of available report suites.
     */
    public String[] GetReportSuites() throws StatusException
    {
        if (ConfigProperty.isAnalyticsApi20()) {
            try {
                // Sends one request with limit=1000 and returns only the suites in that response's
                // "content" array. A failed call, or an entry without "rsid", ends in an empty
                // array rather than an exception.
                String response = m_functionCaller.callV20Get("collections/suites?limit=1000");
                JSONObject jsonObj = new JSONObject(response);
                JSONArray content = jsonObj.getJSONArray("content");
                String[] reportSuites = new String[content.length()];
                for (int i = 0; i < content.length(); i++) {
                    reportSuites[i] = content.getJSONObject(i).getString("rsid");
                }
                return reportSuites;
            } catch (IOException | JSONException e) {
                return new String[0];
            }
        }
        try
        {
            // The legacy call asks for type "standard" with an empty search string; the String[]
            // becomes a JSON array when the map is serialized.
            String[] rsTypes = new String[1];
            rsTypes[0] = "standard";
            Map<String, Object> getReportSuitesParamMap = new HashMap<String, Object>();
            getReportSuitesParamMap.put("types", rsTypes);
            getReportSuitesParamMap.put("search", "");

            String response = m_functionCaller.callMethod(COMPANY_GET_REPORT_SUITES_METHOD, new JSONObject(getReportSuitesParamMap).toString());
            try
            {
                JSONObject jsonObj = new JSONObject(response);
                JSONArray rsVal = jsonObj.getJSONArray("report_suites");
                String[] reportSuites = new String[rsVal.length()];
                for (int i = 0; i < rsVal.length(); i++)
                {
                    reportSuites[i] = rsVal.getJSONObject(i).getString("rsid");
                }
                return reportSuites;
            }
            catch (JSONException e) { }
        }
        catch (IOException e){ }
        // An empty array here covers both a failed call or parse and a response listing no suites.
        // A StatusException still propagates.
        return new String[0];
	}

    /**
     * get tracking server data
     *
     * @return the tracking server data as a JSON string
     */
    public String getTrackingServerData(String rsid) throws IOException, StatusException
    {
        if (ConfigProperty.isAnalyticsApi20()) {
            try {
                // Use the configured visitor namespace and tracking server.
                JSONObject result = new JSONObject();
                // In 2.0 mode, rsid is ignored and no request is made; the JSON holds the
                // configured visitor namespace and tracking server.
                result.put("namespace", ConfigProperty.defaultVisitorNamespace);
                result.put("tracking_server", ConfigProperty.defaultTrackingServer);
                return result.toString();
            } catch (JSONException e) {
                return "{}";
            }
        }
        Map<String, Object> getTrackingServerDataParamMap = new HashMap<String, Object>();
        getTrackingServerDataParamMap.put("rsid", rsid);

        // The legacy response is returned as the raw string, unparsed.
        return m_functionCaller.callMethod(COMPANY_GET_TRACKING_SERVER_DATA, new JSONObject(getTrackingServerDataParamMap).toString());
    }
	
    /**
     * get EndPoint for configured company
     * 
     * @return the end point of the configured company.
     */
    public String getEndPointForCompany(String companyName) throws IOException, StatusException
    {
        if (ConfigProperty.isAnalyticsApi20()) {
            // 2.0 mode ignores companyName and returns the configured API base URL.
            return ConfigProperty.analyticsApiBaseUrl;
        }
        Map<String, Object> getTrackingServerDataParamMap = new HashMap<String, Object>();
        getTrackingServerDataParamMap.put("company", companyName);

        String szEndPoint = m_functionCaller.callMethod(COMPANY_GET_ENDPOINT, new JSONObject(getTrackingServerDataParamMap).toString());

        // The legacy method returns a JSON string literal, so escaped slashes and quotes are
        // stripped: a response of "a\/b", quotes included, becomes a/b. An empty response is
        // returned unchanged.
        if(szEndPoint.length() > 0)
        {
            // remove the escaped slashes and the quotes from the returned string
            return szEndPoint.replace("\\/", "/").replace("\"", "");
        }

        return szEndPoint;
    }

    /**
     * Create a new report suite.
     * The new report suite is based on the configured template report suite.
     * @param newReportSuiteName The name of the report suite for creation
     * @param reportSuiteTitle The title of the report suite for creation
     * @return A boolean which tells if the call is successful
     * @throws IOException
     */
    public boolean CreateNewReportSuite(String newReportSuiteName, String reportSuiteTitle) throws IOException, StatusException
    {
        if (ConfigProperty.isAnalyticsApi20()) {
            // 2.0 mode creates nothing and reports success only when a non-empty global report
            // suite ID is configured.
            return ConfigProperty.analyticsGlobalReportSuiteId != null
                    && !ConfigProperty.analyticsGlobalReportSuiteId.isEmpty();
        }

        Map<String, Object> createNewReportSuiteParamMap = new HashMap<String, Object>();
        createNewReportSuiteParamMap.put("rsid", newReportSuiteName);
        createNewReportSuiteParamMap.put("site_title", reportSuiteTitle);
        // duplicate_rsid is set to the configured template ID, while rsid and site_title come
        // straight from the arguments.
        createNewReportSuiteParamMap.put("duplicate_rsid", ConfigProperty.omnitureDefaultTemplateID);
        
        // Set the go-live date to be 2 days later than current date
        Calendar calendar = Calendar.getInstance();
        // go_live_date is two days after the current date in the JVM's default time zone,
        // formatted yyyy-MM-dd.
        calendar.add(Calendar.DATE, 2);
        Date goLiveDate = calendar.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = formatter.format(goLiveDate);
        createNewReportSuiteParamMap.put("go_live_date", dateStr);
        
        createNewReportSuiteParamMap.put("hits_per_day", 10000);      
       
        // the time_zone format depends on the api version
        if(ConfigProperty.analyticsApiVersion.equals("1.3"))
        {
            // time_zone differs by API version: "1.3" sends "4", "1.4" sends "US/Alaska", and any
            // other version omits the key.
            createNewReportSuiteParamMap.put("time_zone", "4");
        }
        else if(ConfigProperty.analyticsApiVersion.equals("1.4"))
        {
            createNewReportSuiteParamMap.put("time_zone", "US/Alaska");
        }

        createNewReportSuiteParamMap.put("base_currency", "USD");
        createNewReportSuiteParamMap.put("base_url", "");
        createNewReportSuiteParamMap.put("default_page", "");
        createNewReportSuiteParamMap.put("latin1", 0);

        String szParamString = new JSONObject(createNewReportSuiteParamMap).toString();
        String response = m_functionCaller.callMethod(REPORT_SUITE_CREATE_METHOD, szParamString);

        // parseBoolean yields true only for the text "true", in any letter case. Any other
        // response, including a quoted "\"true\"" or an error body, gives false.
        return Boolean.parseBoolean(response);
    }
  }
