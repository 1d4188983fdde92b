/*
 * Redirects a request to the account's SAML identity provider when no one is signed in, the
 * provider row has no DISABLED date and its AUTO_REDIRECT flag is set. The original path and query
 * are passed along as the relay state. Any failure is logged at debug level and leaves the
 * response untouched.
 */
package com.lanvadex.okta.util;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.breeze.model.SAMLIDPProvider;
import com.lanvadex.breeze.saml.samltemplateimplementation.SAMLTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Sends a signed-out visitor of an account whose identity provider has auto-redirect on to that provider. */
public class OktaUtils {
    private static final Logger logger = LogManager.getLogger(OktaUtils.class);

    public static void sendRedirectToOkta(Context ctx, HttpServletRequest req, HttpServletResponse resp) {
        try {
            // A committed response can no longer be redirected, and a signed-in user needs no
            // sign-in.
            if (resp.isCommitted() || ctx.isLoggedIn(false))
                return;
            Id account = ctx.getAccount();
            Row idp = ctx.fetch(new SAMLIDPProvider(account));
            if (idp.getDate(SAMLIDPProvider.DISABLED) != null || !idp.getBoolean(SAMLIDPProvider.AUTO_REDIRECT))
                return;
            // For /meeting?x=1 the relay is "/meeting?x=1"; with no query string it is the bare
            // path, with no trailing "?".
            String relay = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
            BaseServlet.sendRedirect(resp, new SAMLTemplate().getSPRedirectURL(idp, req.getScheme(), req.getServerName(), relay));
        } catch (Exception e) {
            logger.debug("No SAML auto-redirect: " + e);
        }
    }
}
