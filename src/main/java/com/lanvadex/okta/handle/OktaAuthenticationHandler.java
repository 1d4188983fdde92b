package com.lanvadex.okta.handle;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.servlet.BaseServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** Signs a user in from the identity provider's SAML response posted to /saml/cps, then sends the browser on. */
public class OktaAuthenticationHandler {
    private final SamlAuthenticationHandler saml;

    public OktaAuthenticationHandler(HttpServletRequest req, Context ctx) throws Exception {
        saml = new SamlAuthenticationHandler(req, ctx);
    }

    /** Loads the XML security provider used to check and decrypt assertions. */
    public static void initialize() {
        org.apache.xml.security.Init.init();
    }

    public void handleRequest() throws Exception {
        try {
            saml.handleRequest();
        } finally {
            saml.closeContext();
        }
    }

    public void sendRedirect(HttpServletResponse resp) throws Exception {
        BaseServlet.sendRedirect(resp, saml.buildRedirectURL());
    }
}
