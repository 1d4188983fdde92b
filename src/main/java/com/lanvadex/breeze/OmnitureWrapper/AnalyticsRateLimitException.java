package com.lanvadex.breeze.OmnitureWrapper;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.IOException;

/**
 * Thrown when Analytics 2.0 returns a rate-limit HTTP response. It carries the time
 * at which the request may be retried.
 */
public class AnalyticsRateLimitException extends IOException
{
    private static final long serialVersionUID = 1L;

    private final int m_statusCode;
    private final String m_url;
    private final String m_retryAfter;
    private final String m_responseBody;
    private final long m_retryAtMillis;

    public AnalyticsRateLimitException(String url, int statusCode, String retryAfter, String responseBody)
    {
        super("Analytics API rate limit: HTTP " + statusCode + " for " + url);
        m_url = url;
        m_statusCode = statusCode;
        m_retryAfter = retryAfter;
        m_responseBody = responseBody;
        // The retry time is fixed when the exception is built, not when it is read.
        m_retryAtMillis = calculateRetryAtMillis(retryAfter, System.currentTimeMillis());
    }

    /**
     * @return the HTTP status code returned by the Analytics API.
     */
    public int getStatusCode()
    {
        return m_statusCode;
    }

    /**
     * @return the URL that returned the rate-limit response.
     */
    public String getUrl()
    {
        return m_url;
    }

    /**
     * @return the raw Retry-After value, or null when absent.
     */
    public String getRetryAfter()
    {
        return m_retryAfter;
    }

    /**
     * @return the response body returned with the rate-limit response, or null when unavailable.
     */
    public String getResponseBody()
    {
        return m_responseBody;
    }

    /**
     * @return epoch millis when the request may be tried again.
     */
    public long getRetryAtMillis()
    {
        return m_retryAtMillis;
    }

    /**
     * Only the delta-seconds form of Retry-After is parsed; an HTTP-date, a negative number or
     * null falls back to the configured maximum delay. For example "30" with now = 1,000,000 gives
     * 1,030,000.
     */
    private static long calculateRetryAtMillis(String retryAfter, long now)
    {
        if (retryAfter != null)
        {
            try
            {
                long seconds = Long.parseLong(retryAfter.trim());
                if (seconds >= 0)
                {
                    return now + (seconds * 1000L);
                }
            }
            catch (NumberFormatException e)
            {
                // not a number of seconds; fall back to the configured delay
            }
        }

        return now + ConfigProperty.analyticsRateLimitMaxExpectedRetryDelayMillis;
    }
}
