/*
 * Sets an Expires header on every request passing through: months ahead for large binary and gzip
 * assets, hours ahead otherwise. It then forwards the request, swapping in a
 * StaticContentRequestWrapper when the path info contains "meetingHTML", so later stages see
 * "meetinghtml". Both expiry lengths are read from ConfigProperty once, when the class loads.
 */
package com.lanvadex.airspeed.servlet.filter;

import com.lanvadex.airspeed.main.ConfigProperty;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;

public class StaticContentFilter implements Filter
{
    private static final String WASM = ".wasm";
    private static final String TFLITE = ".tflite";
    private static final String DATA = ".data";
    private static final String CLIENT_MIN_JS_GZ = "client.min.js.gz";
    private static final String GZ = ".gz";
    /**
     * Set once in the static block below, so later changes to the ConfigProperty fields do not
     * reach this filter.
     */
    private static final int COMMON_STATIC_CONTENT_EXPIRE_LONG_MONTHS;
    private static final int COMMON_STATIC_CONTENT_EXPIRE_HOURS;
    private static final String MEETING_HTML_UPPER = "meetingHTML";
    private static final String MEETING_HTML_LOWER = "meetinghtml";
    private static final String EXPIRES = "Expires";
    private static final String UTF_8 = "utf-8";

    static
    {
        COMMON_STATIC_CONTENT_EXPIRE_LONG_MONTHS = ConfigProperty.commonStaticContentExpireLongMonths;
        COMMON_STATIC_CONTENT_EXPIRE_HOURS = ConfigProperty.commonStaticContentExpireHours;
    }

    /**
     * Sets the Expires header for static content and normalizes the case of the meeting HTML path
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        final HttpServletRequest httpServletRequest = (HttpServletRequest)request;
        final HttpServletResponse httpServletResponse = (HttpServletResponse)response;

        String requestURI;
        try
        {
            // The decoded URI is used only for suffix tests. For example, "/x%2Egz" decodes to
            // "/x.gz" and gets the long expiry. Malformed escapes fall back to the raw URI.
            requestURI = URLDecoder.decode(httpServletRequest.getRequestURI(), UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            requestURI = httpServletRequest.getRequestURI();
        }

        setHeaders(httpServletResponse, requestURI);

        final String pathInfo = httpServletRequest.getPathInfo();
        // replace rewrites every occurrence, and only getPathInfo changes; getRequestURI
        // downstream still shows the original case.
        if (pathInfo.contains(MEETING_HTML_UPPER))
        {
            final String pathWithStandardizedHtml = pathInfo.replace(
                MEETING_HTML_UPPER, MEETING_HTML_LOWER);
            final HttpServletRequest wrappedRequest = new StaticContentRequestWrapper(
                httpServletRequest, pathWithStandardizedHtml);
            chain.doFilter(wrappedRequest, response);
        }
        else
        {
            chain.doFilter(request, response);
        }

    }

    private static void setHeaders(final HttpServletResponse resp, final String requestURI)
            throws IOException
    {
        final boolean shouldBeLongExpire = checkIfLongExpireStaticContent(requestURI);
        final long staticContentExpire = getStaticContentExpire(shouldBeLongExpire);
        resp.setDateHeader(EXPIRES, staticContentExpire);
    }

    private static boolean checkIfLongExpireStaticContent(final String requestURI)
    {
        boolean isStaticContentExpireLong = false;

        // && binds tighter than ||, so any .wasm, .tflite or .data file qualifies, and so does any
        // .gz file except client.min.js.gz. For example, "app.js.gz" gets months and
        // "client.min.js.gz" gets hours; the tests are case-sensitive, so ".GZ" gets hours.
        if (requestURI.endsWith(WASM) || requestURI.endsWith(TFLITE) || requestURI.endsWith(DATA)
                || requestURI.endsWith(GZ) && !requestURI.endsWith(CLIENT_MIN_JS_GZ))
        {
            isStaticContentExpireLong = true;
        }

        return isStaticContentExpireLong;
    }

    /**
     * Adds the configured months or hours to the current time in the default time zone and returns
     * epoch milliseconds for setDateHeader. For example, 12 months gives a date one year ahead,
     * and 0 gives the current time.
     */
    private static long getStaticContentExpire(final boolean isStaticContentLongExpire)
    {
        final Date currentTime = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);

        if (isStaticContentLongExpire)
            calendar.add(Calendar.MONTH, COMMON_STATIC_CONTENT_EXPIRE_LONG_MONTHS);
        else
            calendar.add(Calendar.HOUR, COMMON_STATIC_CONTENT_EXPIRE_HOURS);

        final long staticContentExpire = calendar.getTimeInMillis();
        return staticContentExpire;
    }
}
