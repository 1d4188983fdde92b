/*
 * Creates the redirect URL that starts SAML sign-on with the account's identity provider. It
 * builds an AuthnRequest that names this server's assertion consumer URL as both issuer and return
 * address. The request is compressed with raw DEFLATE, then Base64- and URL-encoded into
 * SAMLRequest on the provider's login URL. RelayState is appended when one is given.
 */
package com.lanvadex.breeze.saml.samltemplateimplementation;

import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.model.SAMLIDPProvider;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** Builds the SAML 2.0 AuthnRequest that sends a user to the account's identity provider (HTTP-Redirect binding). */
public class SAMLTemplate {
    /** The assertion consumer path of this service provider. */
    public static final String SP_ASSERTION = "/saml/cps";

    /** The IdP sign-in URL with a deflated, base64 AuthnRequest (and the relay state, when given). */
    public String getSPRedirectURL(Row idpDetail, String scheme, String serverName, String relayState) throws Exception {
        String loginUrl = idpDetail.getString(SAMLIDPProvider.LOGIN_URL);
        String acs = scheme + "://" + serverName + SP_ASSERTION;
        // The ID starts with an underscore because an XML ID may not begin with a digit, and a
        // random UUID can.
        String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\""
                + " IssueInstant=\"" + Instant.now() + "\" Destination=\"" + escape(loginUrl) + "\""
                + " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" AssertionConsumerServiceURL=\""
                + escape(acs) + "\"><saml:Issuer>" + escape(acs) + "</saml:Issuer></samlp:AuthnRequest>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // nowrap true gives raw DEFLATE, as the HTTP-Redirect binding expects. Closing the stream
        // in the try block flushes its last block before out is read.
        try (DeflaterOutputStream d = new DeflaterOutputStream(out, new Deflater(Deflater.DEFLATED, true))) {
            d.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        // Joins with & when the login URL already has a query string, and with ? otherwise.
        String url = loginUrl + (loginUrl.contains("?") ? "&" : "?") + "SAMLRequest="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(out.toByteArray()), "UTF-8");
        return relayState == null ? url : getUrlwithRelay(url, relayState);
    }

    public static String getUrlwithRelay(String loginUrl, String relayState) throws UnsupportedEncodingException {
        return loginUrl + (loginUrl.contains("?") ? "&" : "?") + "RelayState=" + URLEncoder.encode(relayState, "UTF-8");
    }

    private static String escape(String s) {
        // The ampersand is replaced first, so the entities added afterwards are not escaped a
        // second time.
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
