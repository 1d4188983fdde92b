/*
 * Sends requests to an analytics reporting API in one of two modes, chosen by which constructor
 * built the object. The three-argument constructor serves callMethod, which posts to a single
 * endpoint and authenticates with a WSSE header. The six-argument constructor serves callV20Post
 * and callV20Get, which send bearer-token REST calls under a company id. Each v2.0 entry point
 * runs its request inside a retry loop: AnalyticsRateLimiter gates every attempt, an HTTP 429
 * becomes AnalyticsRateLimitException, and that exception is retried up to a configured count. The
 * static fetchCompanyIdFromDiscovery follows the same loop to resolve the company id for the v2.0
 * constructor.
 */
package com.lanvadex.breeze.OmnitureWrapper;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OmnitureFunctionCaller {

    /**
     * Upper bound on the characters readErrorBody keeps, so a large error page cannot flood the
     * log or the exception.
     */
    private static final int MAX_ERROR_BODY_LOG_LENGTH = 4096;
    /**
     * HttpURLConnection defines no named constant for status 429, so the code keeps its own.
     */
    private static final int HTTP_TOO_MANY_REQUESTS = 429;

    /**
     * Set only by the v1.3/v1.4 constructor; these stay null in v2.0 mode.
     */
    private String m_userName;
    private String m_sharedSecret;
    private String m_endPoint;

    // v2.0 fields
    private String m_imsClientId;
    /**
     * These v2.0 fields are set only by the six-argument constructor and are null when the
     * v1.3/v1.4 constructor is used.
     */
    private String m_imsOrgId;
    private String m_companyId;
    /**
     * Joined with "/api/", the company id and the caller's path to form every v2.0 request URL.
     */
    private String m_apiBaseUrl;
    /**
     * Picked once at construction from the configured version, then asked for a fresh header on
     * each callMethod.
     */
    AbstractWSSEHeader wsseHeader;

    /**
     * Created only in v2.0 mode, and asked for a token before every v2.0 attempt.
     */
    private ImsTokenProvider m_imsTokenProvider;
    private static final Logger logger = LogManager.getLogger(OmnitureFunctionCaller.class);

    // Constructor for v1.3/v1.4
    public OmnitureFunctionCaller(String userName, String sharedSecret, String endPointURL) {
        m_userName = userName;
        m_sharedSecret = sharedSecret;
        m_endPoint = endPointURL;

        // The configured version is read only here, so a later change to the setting does not
        // switch the header type of an existing caller.
        if (ConfigProperty.analyticsApiVersion.equals("1.3")) {
            wsseHeader = new WSSEHeader13(m_userName, m_sharedSecret, m_endPoint);
        } else if (ConfigProperty.analyticsApiVersion.equals("1.4")) {
            wsseHeader = new WSSEHeader14(m_userName, m_sharedSecret, m_endPoint);
        }
    }

    // Constructor for v2.0 REST API
    public OmnitureFunctionCaller(String imsClientId, String imsClientSecret, String imsOrgId,
                                  String imsTokenUrl, String companyId, String apiBaseUrl) {
        // The client id is used three ways: as the x-api-key header, as the IMS credential, and as
        // the key for rate-limiter state shared by callers with the same id.
        m_imsClientId = imsClientId;
        m_imsOrgId = imsOrgId;
        m_companyId = companyId;
        m_apiBaseUrl = apiBaseUrl;
        // The client secret is handed to the token provider and not kept in a field of this class.
        m_imsTokenProvider = new ImsTokenProvider(imsClientId, imsClientSecret, imsOrgId, imsTokenUrl);
    }

    /**
     * Make a POST request to a v2.0 REST API v2 endpoint.
     */
    public String callV20Post(String path, String payload) throws IOException, StatusException {
        // Computed once and passed to every acquire in the loop, so all retries share one overall
        // time budget instead of each starting a fresh one.
        long deadline = AnalyticsRateLimiter.operationDeadline();

        // Attempts count from 0, so with analyticsRateLimitMaxRetries = 2 the request runs at most
        // three times: the 429s at attempts 0 and 1 are retried, and the one at attempt 2 is
        // rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                AnalyticsRateLimiter.acquire(m_imsClientId, deadline);
                return executeV20Post(path, payload);
            } catch (AnalyticsRateLimitException e) {
                if (attempt >= ConfigProperty.analyticsRateLimitMaxRetries) {
                    throw e;
                }
                // Only rate-limit exceptions are caught; other IOExceptions and StatusExceptions
                // leave at once. The retry time is recorded before looping so the next acquire for
                // this client id can honor it.
                AnalyticsRateLimiter.recordRateLimit(m_imsClientId, e.getRetryAtMillis());
                logger.info("Analytics 2.0 retry {} for {} after HTTP 429 (Retry-After={})",
                        attempt + 1, e.getUrl(), e.getRetryAfter());
            }
        }
    }

    /**
     * Runs one v2.0 POST attempt; the retry loop in callV20Post handles the rate-limit cases.
     */
    private String executeV20Post(String path, String payload) throws IOException, StatusException {
        String token;
        try {
            // The token is fetched again on each attempt, so a retry is not tied to the token used
            // by the earlier try.
            token = m_imsTokenProvider.getToken();
        } catch (ImsTokenProvider.AuthenticationException e) {
            // A token failure is reported the same way as an HTTP 401 or 403, so callers handle
            // every authentication failure through one exception type.
            throw new StatusException.NoAccess.PasswordExpired(null, null);
        }

        // The path is appended after a slash; for example, base URL B, company "abc" and path
        // "reports" give B/api/abc/reports.
        String urlStr = m_apiBaseUrl + "/api/" + m_companyId + "/" + path;
        logger.info("ANALYTICS 2.0 POST: " + urlStr);
        logger.info("ANALYTICS 2.0 REQUEST: " + payload);

        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Only the connect timeout is set, so reading the response uses the connection's default
        // read timeout.
        connection.setConnectTimeout(30000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("x-api-key", m_imsClientId);
        connection.setRequestProperty("x-gw-ims-org-id", m_imsOrgId);
        connection.setRequestProperty("x-proxy-global-company-id", m_companyId);
        connection.setRequestProperty("Content-Type", "application/json");

        // Closing the stream before readV20Response matters: the body must be fully written before
        // the connection is asked for its response.
        try (OutputStream os = connection.getOutputStream()) {
            os.write(payload.getBytes(StandardCharsets.UTF_8));
        }

        return readV20Response(connection, urlStr);
    }

    /**
     * Make a GET request to a v2.0 REST API v2 endpoint.
     */
    public String callV20Get(String path) throws IOException, StatusException {
        long deadline = AnalyticsRateLimiter.operationDeadline();

        for (int attempt = 0; ; attempt++) {
            try {
                AnalyticsRateLimiter.acquire(m_imsClientId, deadline);
                return executeV20Get(path);
            } catch (AnalyticsRateLimitException e) {
                if (attempt >= ConfigProperty.analyticsRateLimitMaxRetries) {
                    throw e;
                }
                AnalyticsRateLimiter.recordRateLimit(m_imsClientId, e.getRetryAtMillis());
                logger.info("Analytics 2.0 retry {} for {} after HTTP 429 (Retry-After={})",
                        attempt + 1, e.getUrl(), e.getRetryAfter());
            }
        }
    }

    /**
     * Runs one v2.0 GET attempt. It sends no body and no Content-Type, but uses the same URL form
     * and headers as the POST.
     */
    private String executeV20Get(String path) throws IOException, StatusException {
        String token;
        try {
            token = m_imsTokenProvider.getToken();
        } catch (ImsTokenProvider.AuthenticationException e) {
            throw new StatusException.NoAccess.PasswordExpired(null, null);
        }

        String urlStr = m_apiBaseUrl + "/api/" + m_companyId + "/" + path;
        logger.info("ANALYTICS 2.0 GET: " + urlStr);

        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(30000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("x-api-key", m_imsClientId);
        connection.setRequestProperty("x-gw-ims-org-id", m_imsOrgId);
        connection.setRequestProperty("x-proxy-global-company-id", m_companyId);

        return readV20Response(connection, urlStr);
    }

    /**
     * Joins the response lines with no separator. HttpURLConnection's getInputStream throws
     * IOException for error statuses, and that is the path into the status handling below.
     */
    private String readV20Response(HttpURLConnection connection, String urlStr)
            throws IOException, StatusException {
        StringBuilder response = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
        } catch (IOException e) {
            int responseCode = connection.getResponseCode();
            logger.info("Analytics 2.0 error: " + responseCode
                    + " for " + urlStr + " - " + connection.getResponseMessage());
            // Error details are read before the status checks, so the status, Retry-After and body
            // are logged for every failing status, not only for 429.
            V20ErrorDetails errorDetails = readV20ErrorDetails(connection, urlStr);
            if (responseCode == HTTP_TOO_MANY_REQUESTS) {
                // Carries the Retry-After value and retry time back to the caller's loop, which
                // decides whether to retry.
                throw new AnalyticsRateLimitException(urlStr, responseCode, errorDetails.retryAfter,
                        errorDetails.responseBody);
            }
            // Only these two statuses become PasswordExpired; any other failure rethrows the
            // original IOException.
            if (responseCode == 401 || responseCode == 403) {
                throw new StatusException.NoAccess.PasswordExpired(null, null);
            }
            throw e;
        }
        logger.info("ANALYTICS 2.0 RESPONSE: " + response.toString());
        return response.toString();
    }

    /**
     * Fetch companyId from the discovery endpoint, matching by company name when multiple exist.
     */
    public static String fetchCompanyIdFromDiscovery(String imsClientId, String imsClientSecret,
                                                      String imsOrgId, String imsTokenUrl,
                                                      String apiBaseUrl, String companyName)
            throws IOException {
        long deadline = AnalyticsRateLimiter.operationDeadline();
        // One token provider serves all retry attempts of this lookup.
        ImsTokenProvider tokenProvider = new ImsTokenProvider(imsClientId, imsClientSecret,
                imsOrgId, imsTokenUrl);

        for (int attempt = 0; ; attempt++) {
            try {
                AnalyticsRateLimiter.acquire(imsClientId, deadline);
                return executeCompanyIdDiscovery(tokenProvider, imsClientId, imsOrgId,
                        apiBaseUrl, companyName);
            } catch (AnalyticsRateLimitException e) {
                if (attempt >= ConfigProperty.analyticsRateLimitMaxRetries) {
                    throw e;
                }
                AnalyticsRateLimiter.recordRateLimit(imsClientId, e.getRetryAtMillis());
                logger.info("Analytics 2.0 discovery retry {} for {} after HTTP 429 (Retry-After={})",
                        attempt + 1, e.getUrl(), e.getRetryAfter());
            }
        }
    }

    /**
     * Returns null when the response lists no companies, when no company matches, or when any
     * failure other than a 429 occurs; only a 429 propagates, so the caller can retry.
     */
    private static String executeCompanyIdDiscovery(ImsTokenProvider tokenProvider,
                                                    String imsClientId, String imsOrgId,
                                                    String apiBaseUrl, String companyName)
            throws IOException {
        HttpURLConnection connection = null;
        try {
            // If getting the token fails, the catch at the end handles it while connection is
            // still null, so the method logs the error and returns null.
            String accessToken = tokenProvider.getToken();
            String urlStr = apiBaseUrl + "/discovery/me";
            logger.info("ANALYTICS 2.0 discovery/me: " + urlStr + " (matching company: " + companyName + ")");
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestProperty("x-api-key", imsClientId);
            connection.setRequestProperty("x-gw-ims-org-id", imsOrgId);

            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
            }
            String jsonStr = response.toString();
            logger.info("ANALYTICS 2.0 discovery/me response: " + jsonStr);

            JSONObject discoveryResponse = new JSONObject(jsonStr);

            // Flatten all companies from all imsOrgs
            JSONArray imsOrgs = discoveryResponse.optJSONArray("imsOrgs");
            List<JSONObject> allCompanies = new ArrayList<>();
            if (imsOrgs != null) {
                for (int i = 0; i < imsOrgs.length(); i++) {
                    JSONArray companies = imsOrgs.getJSONObject(i).optJSONArray("companies");
                    if (companies != null) {
                        for (int j = 0; j < companies.length(); j++) {
                            allCompanies.add(companies.getJSONObject(j));
                        }
                    }
                }
            }

            if (allCompanies.isEmpty()) {
                logger.warn("ANALYTICS 2.0 discovery/me: no companies found in response");
                return null;
            }

            // Match by company name if provided
            if (companyName != null && !companyName.isEmpty()) {
                for (JSONObject company : allCompanies) {
                    if (companyName.equalsIgnoreCase(company.optString("companyName"))) {
                        // getString throws if globalCompanyId is absent; the catch below then
                        // finds a non-429 status and returns null.
                        String companyId = company.getString("globalCompanyId");
                        logger.info("ANALYTICS 2.0 discovery/me: resolved companyId=" + companyId
                                + " for companyName=" + companyName);
                        return companyId;
                    }
                }
            }

            // Fall back to single company if only one exists
            if (allCompanies.size() == 1) {
                String companyId = allCompanies.get(0).getString("globalCompanyId");
                logger.info("ANALYTICS 2.0 discovery/me: single company, using companyId=" + companyId);
                return companyId;
            }

            logger.warn("ANALYTICS 2.0 discovery/me: no match for companyName=" + companyName
                    + " among " + allCompanies.size() + " companies");
            return null;
        } catch (Exception e) {
            // A non-null connection means a request may have been made, so its status is read to
            // spot a 429. An IOException thrown while reading those details leaves the method
            // instead of returning null.
            if (connection != null) {
                String urlStr = apiBaseUrl + "/discovery/me";
                V20ErrorDetails errorDetails = readV20ErrorDetails(connection, urlStr);
                if (errorDetails.responseCode == HTTP_TOO_MANY_REQUESTS) {
                    throw new AnalyticsRateLimitException(urlStr, errorDetails.responseCode,
                            errorDetails.retryAfter, errorDetails.responseBody);
                }
            }
            logger.error("ANALYTICS 2.0 discovery/me lookup failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Collects the status, the Retry-After header (null if absent) and the truncated error body,
     * and logs all three in one line.
     */
    private static V20ErrorDetails readV20ErrorDetails(HttpURLConnection connection, String urlStr)
            throws IOException {
        int responseCode = connection.getResponseCode();
        String retryAfter = connection.getHeaderField("Retry-After");
        String responseBody = readErrorBody(connection);
        logger.info("Analytics 2.0 error details for " + urlStr + ": status=" + responseCode + ": Retry-After="
                + (retryAfter != null ? retryAfter : "<not provided>") + ", body="
                + (responseBody.isEmpty() ? "<empty>" : responseBody));
        return new V20ErrorDetails(responseCode, retryAfter, responseBody);
    }

    /**
     * Immutable holder that lets readV20ErrorDetails return all three values in one object.
     */
    private static final class V20ErrorDetails {
        private final int responseCode;
        private final String retryAfter;
        private final String responseBody;

        private V20ErrorDetails(int responseCode, String retryAfter, String responseBody) {
            this.responseCode = responseCode;
            this.retryAfter = retryAfter;
            this.responseBody = responseBody;
        }
    }

    /**
     * Returns "" when there is no error stream. Otherwise it joins lines with '\n' and stops once
     * the limit is reached; for example, lines of 3000 and 2000 characters make 5001 characters,
     * which are cut to the first 4096.
     */
    private static String readErrorBody(HttpURLConnection connection) throws IOException {
        InputStream errorStream = connection.getErrorStream();
        if (errorStream == null) {
            return "";
        }

        StringBuilder body = new StringBuilder();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(errorStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (body.length() > 0) {
                    body.append('\n');
                }
                body.append(line);
                if (body.length() >= MAX_ERROR_BODY_LOG_LENGTH) {
                    return body.substring(0, MAX_ERROR_BODY_LOG_LENGTH);
                }
            }
        }
        return body.toString();
    }

    // v1.3/v1.4 method
    public String callMethod(String method, String data) throws IOException, StatusException {
        // The API method name goes in the query string and the request data goes in the POST body.
        URL url = new URL(m_endPoint + "?method=" + method);
        logger.info("OMNITURE REQUEST:" + data);
        logger.info("OMNITURE API METHOD:" + method);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Asks wsseHeader for a new header on every call instead of reusing one.
        connection.addRequestProperty("X-WSSE", wsseHeader.getHeader());

        // Configured custom headers are added only for version 1.3, and entries with empty values
        // are skipped.
        if (ConfigProperty.analyticsApiVersion.equals("1.3")) {
            for (Map.Entry<String, String> entry : ConfigProperty.customAnalyticsHeaders.entrySet()) {
                if(!entry.getValue().isEmpty()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                    logger.info("OMNITURE HEADER REQUEST:" + entry.getKey() + "=" + entry.getValue());
                }
            }
        }

        connection.setConnectTimeout(30000);
        connection.setDoOutput(true);
        logger.info("OMNITURE URL:" + url);
        // The writer is closed in the finally block before the response is read, so the request
        // body is complete even if the write fails partway.
        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(),"UTF-8");

        try {
            wr.write(data);
            wr.flush();
        } finally {
            wr.close();
        }

        StringBuffer sBuffer = new StringBuffer();

        try {
            InputStream in = connection.getInputStream();
            BufferedReader res = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {

                String inputLine = null;
                while ((inputLine = res.readLine()) != null) {
                    sBuffer.append(inputLine);
                }

            } finally {
                res.close();
            }
        } catch (IOException e) {
            logger.info("CheckingOmnitureCreds::Omniture returned response code: " + connection.getResponseCode() + " for API call: " + url + " Response message: " + connection.getResponseMessage());
            // Unlike the v2.0 path, only 401 maps to PasswordExpired here; a 403 or any other
            // status rethrows the original IOException.
            if (connection.getResponseCode() == 401) {
                throw new StatusException.NoAccess.PasswordExpired(null, null);
            } else {
                throw e;
            }
        }

        logger.info("OMNITURE RESPONSE:" + sBuffer.toString());
        return sBuffer.toString();
    }
}
