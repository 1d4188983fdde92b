/*
 * Holds back Set-Cookie headers written by later filters and servlets, then passes them to the
 * real response, adding a Secure attribute to selected session cookies. Login URIs, API paths and
 * requests that carry both login and password parameters skip the wrapper. The other requests run
 * the chain with a wrapper that collects cookies until output starts, an error or redirect is
 * sent, or the chain returns. Then each cookie is written out, gaining "; Secure" only when the
 * secureFlag config is on, the request attribute isEnhancedSecurityEnabled is true and the
 * cookie's own flag allows it.
 */
package com.lanvadex.airspeed.servlet.filter;

import com.lanvadex.airspeed.servlet.APIRequestType;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * This filter is used to set secure flag on Adobe Connect Cookies while setting the cookie.
 */
public class ConnectCookieFilter implements Filter {

    /**
     * Each switch defaults to true; init replaces it only when its parameter is present, and
     * Boolean.parseBoolean turns any value other than "true", in any case, into false.
     */
    private boolean enforceSecureConfig = true;
    private boolean breezeSessionConfig = true;
    private boolean refreshSessionConfig = true;
    private boolean breezeCCookieConfig = true;


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        String secureParam = filterConfig.getInitParameter("secureFlag");
        String breezeSessionParam = filterConfig.getInitParameter("breezeSession");
        String refreshSessionParam = filterConfig.getInitParameter("refreshSession");
        String breezeCCookieParam = filterConfig.getInitParameter("BreezeCCookie");

        if (secureParam != null) {
            this.enforceSecureConfig = Boolean.parseBoolean(secureParam);
        }
        if (breezeSessionParam != null) {
            this.breezeSessionConfig = Boolean.parseBoolean(breezeSessionParam);
        }
        if (refreshSessionParam != null) {
            this.refreshSessionConfig = Boolean.parseBoolean(refreshSessionParam);
        }
        if (breezeCCookieParam != null) {
            this.breezeCCookieConfig = Boolean.parseBoolean(breezeCCookieParam);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String loginParam = httpRequest.getParameter("login");
        String passwordParam = httpRequest.getParameter("password");
        boolean isMeetingLoginApi = (loginParam != null && passwordParam != null);

        String uri = httpRequest.getRequestURI();

        // These requests use the unwrapped response, so their cookies are never changed.
        if (uri.startsWith("/system/login") || uri.contains("/event/login.html") || isMeetingLoginApi || APIRequestType.isAPIPath(uri)){
            chain.doFilter(request, response);
            return;
        }

        ConnectSecurityResponseWrapper responseWrapper =
                new ConnectSecurityResponseWrapper(httpResponse, httpRequest);

        try {
            chain.doFilter(httpRequest, responseWrapper);
        } finally {
            // Runs even when the chain throws, so captured cookies still reach the real response.
            responseWrapper.releaseSetCookieHeaders();
        }
    }

    private class ConnectSecurityResponseWrapper extends HttpServletResponseWrapper {

        private final List<String> enforcedSetCookieHeaders = new ArrayList<>();
        private final HttpServletResponse original;
        private final ServletRequest request;
        /**
         * Set by the first release; after it, each new cookie is written at once, because the
         * response may already be sending its body.
         */
        private boolean streaming;

        public ConnectSecurityResponseWrapper(HttpServletResponse response, ServletRequest request) {
            super(response);
            this.original = response;
            this.request = request;
        }

        @Override
        public void addHeader(String name, String value) {
            if ("Set-Cookie".equalsIgnoreCase(name)) {
                enforcedSetCookieHeaders.add(value);
                if (streaming) {
                    releaseSetCookieHeaders();
                }
            } else {
                super.addHeader(name, value);
            }
        }

        @Override
        public void setHeader(String name, String value) {
            // Unlike a plain setHeader, earlier captured cookies are kept; the value is added to
            // the list just as addHeader does.
            if ("Set-Cookie".equalsIgnoreCase(name)) {
                enforcedSetCookieHeaders.add(value);
                if (streaming) {
                    releaseSetCookieHeaders();
                }
            } else {
                super.setHeader(name, value);
            }
        }

        public void enforceSetCookieHeaders(boolean isEnhancedSecurityEnabled) {
            for (String header : enforcedSetCookieHeaders) {
                String updatedHeader = header;

                if (enforceSecureConfig && isEnhancedSecurityEnabled && shouldSecure(header)) {
                    updatedHeader = ensureSecureFlag(header);
                }

                original.addHeader("Set-Cookie", updatedHeader);
            }
            // Clearing the list means a later release writes only cookies added after this one,
            // with no repeats.
            enforcedSetCookieHeaders.clear();
        }

        /**
         * Reads the attribute at release time, so a value set earlier in the chain is seen; a
         * missing attribute counts as false, and a non-Boolean value fails the cast.
         */
        private void releaseSetCookieHeaders() {
            streaming = true;
            Object enhanced = request.getAttribute("isEnhancedSecurityEnabled");
            enforceSetCookieHeaders(enhanced != null && (Boolean) enhanced);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            // Headers must be added before the body is written, so held cookies go out before the
            // stream is handed over; the same holds for the writer, flush, error and redirect
            // below.
            releaseSetCookieHeaders();
            return super.getOutputStream();
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            releaseSetCookieHeaders();
            return super.getWriter();
        }

        @Override
        public void flushBuffer() throws IOException {
            releaseSetCookieHeaders();
            super.flushBuffer();
        }

        @Override
        public void sendError(int sc) throws IOException {
            releaseSetCookieHeaders();
            super.sendError(sc);
        }

        @Override
        public void sendError(int sc, String msg) throws IOException {
            releaseSetCookieHeaders();
            super.sendError(sc, msg);
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            releaseSetCookieHeaders();
            super.sendRedirect(location);
        }

        private boolean shouldSecure(String header) {
            // Prefix match, case-sensitive, on the cookie name at the start of the header, e.g.
            // "BREEZESESSION=abc; Path=/".
            return (header.startsWith("BreezeCCookie") && breezeCCookieConfig) ||
                    (header.startsWith("BREEZESESSION") && breezeSessionConfig) ||
                    (header.startsWith("REFRESHSESSION") && refreshSessionConfig);
        }

        private String ensureSecureFlag(String header) {
            // Case-insensitive search anywhere in the header, so "secure" in a value or path also
            // counts; e.g. "BREEZESESSION=x; HttpOnly" becomes "BREEZESESSION=x; HttpOnly;
            // Secure".
            if (!header.toLowerCase().contains("secure")) {
                return header + "; Secure";
            }
            return header;
        }
    }

}
