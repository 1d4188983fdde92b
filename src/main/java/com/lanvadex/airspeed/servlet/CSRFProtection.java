package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.util.TextUtil;

import java.util.Set;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Protection against cross-site request forgery. A logged-in session's token is a digest of its
 * session cookie; setCsrfCookie hands it to the pages in the OWASP_CSRFTOKEN cookie, and a
 * protected request must send it back as the OWASP_CSRFTOKEN parameter or OWASP-CSRFTOKEN header.
 * Protected are the UI's posts and, when the account protects its API, API posts outside the
 * account's exempt paths; such an account's writing actions are refused on GET.
 */
final class CSRFProtection {
    private static final Logger logger = LogManager.getLogger(CSRFProtection.class);
    static final String TOKEN_NAME = "OWASP_CSRFTOKEN";
    private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS", "TRACE");

    private CSRFProtection() {
    }

    static boolean isProtected(HttpServletRequest req, Context ctx) throws Exception {
        if (ctx.getCookie() == null || !ctx.isLoggedIn())
            return false;
        String uri = req.getRequestURI();
        boolean post = !SAFE_METHODS.contains(req.getMethod().toUpperCase());
        // AICC content posts its HACP commands to /servlet/verify without a token: not a UI post
        if (!APIRequestType.isAPIPath(uri))
            return post && !uri.toLowerCase().startsWith("/servlet/verify");
        if (!ctx.isAccountAPICsrfProtected() || ctx.isCSRFExemptAPIPath(uri))
            return false;
        String action = req.getParameter("action");
        if (!post && action != null && ActionDispatcher.getActionNames().contains(action)
                && ActionDispatcher.getUpdate(action) != 0)
            ctx.setProtectedAPIOnUnprotectedMethod(true);
        return post;
    }

    static boolean isTokenVerified(HttpServletRequest req, Context ctx, HttpServletResponse resp) throws Exception {
        String token = req.getParameter(TOKEN_NAME);
        return isTokenVerified(req, ctx, resp, token != null ? token : req.getHeader("OWASP-CSRFTOKEN"));
    }

    /** A missing or wrong token is answered with 403 Forbidden, and false returned. */
    static boolean isTokenVerified(HttpServletRequest req, Context ctx, HttpServletResponse resp, String token)
            throws Exception {
        if (ctx.getCookie() != null && token(ctx.getCookie()).equals(token))
            return true;
        logger.warn("CSRF token " + (token == null ? "missing" : "invalid") + " for " + req.getMethod() + " "
                + req.getRequestURI());
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        return false;
    }

    /** Makes the session's token known to the context (for redirects) and, when it changed, to the browser. */
    static void setCsrfCookie(HttpServletRequest req, HttpServletResponse resp, Context ctx) throws Exception {
        if (ctx.getCookie() == null)
            return;
        String token = token(ctx.getCookie());
        ctx.setCsrfToken(token);
        if (req.getCookies() != null)
            for (Cookie c : req.getCookies())
                if (TOKEN_NAME.equals(c.getName()) && token.equals(c.getValue()))
                    return;
        Cookie c = new Cookie(TOKEN_NAME, token);
        c.setPath("/");
        c.setSecure(req.isSecure());
        resp.addCookie(c);
    }

    private static String token(String session) throws Exception {
        return TextUtil.generateMessageDigest("csrf " + session, "SHA-256");
    }
}
