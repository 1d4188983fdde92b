/*
 * Gets a bearer token by POSTing a client-credentials form to the sign-in service, and keeps it in
 * memory until a minute before it expires. getToken is synchronized, so concurrent callers wait on
 * one request and then share the cached token. Every failure reaches the caller as
 * AuthenticationException. A failed call leaves the earlier token and expiry unchanged.
 */
package com.lanvadex.breeze.OmnitureWrapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Gets and caches the bearer token of the analytics sign-in service (client-credentials grant). */
public class ImsTokenProvider {

    /**
     * Wraps every getToken failure. The cause is null when the service answered with a non-200
     * status.
     */
    public static class AuthenticationException extends Exception {
        public AuthenticationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final String m_clientId, m_clientSecret, m_orgId, m_tokenUrl;
    /**
     * Null until the first success. It is read and written only under the instance lock, together
     * with m_expiresAt.
     */
    private String m_token;
    /**
     * An epoch time in milliseconds, taken from the local clock when the token arrived.
     */
    private long m_expiresAt;

    public ImsTokenProvider(String clientId, String clientSecret, String orgId, String tokenUrl) {
        m_clientId = clientId;
        m_clientSecret = clientSecret;
        m_orgId = orgId;
        m_tokenUrl = tokenUrl;
    }

    public synchronized String getToken() throws AuthenticationException {
        // Renewed a minute before it runs out.
        if (m_token != null && System.currentTimeMillis() < m_expiresAt - 60000) return m_token;
        // Example: a token fetched at time t with expires_in 3600 is reused until t + 3,540,000
        // ms; the next call after that fetches a new one.
        try {
            // Each value is form-encoded. A null client id or secret is sent as an empty value.
            String body = "grant_type=client_credentials&client_id=" + enc(m_clientId) + "&client_secret=" + enc(m_clientSecret)
                    + "&scope=" + enc("openid,AdobeID,additional_info.projectedProductContext");
            // The fixed token path is appended to the base URL given to the constructor.
            HttpURLConnection c = (HttpURLConnection) new URL(m_tokenUrl + "/ims/token/v3").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Only connecting is time-limited; no read timeout is set here.
            c.setConnectTimeout(30000);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("x-gw-ims-org-id", m_orgId);
            // The body is written and the stream closed before the response code is read, which is
            // the order HttpURLConnection needs.
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 fails, including other 2xx codes. The second
            // getResponseCode call returns the code already read.
            if (c.getResponseCode() != 200) throw new AuthenticationException("token request returned HTTP " + c.getResponseCode(), null);
            JSONObject json;
            try (InputStream in = c.getInputStream()) {
                json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // getString throws if access_token is missing. The generic catch turns that into
            // AuthenticationException before any field changes.
            m_token = json.getString("access_token");
            // expires_in is in seconds and defaults to 3600 when absent: 3600 × 1000 = 3,600,000
            // ms added to the current time.
            m_expiresAt = System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000L;
            return m_token;
        } catch (AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            throw new AuthenticationException("token request failed: " + e.getMessage(), e);
        }
    }

    /**
     * Form-encodes in UTF-8 and treats null as an empty string.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
