/*
 * Builds the X-WSSE UsernameToken header value. A UTC creation time and a subclass-supplied nonce
 * are hashed with the shared secret using SHA-1. The digest and the nonce are then sent
 * base64-encoded beside the user name and time. Subclasses only supply newNonce. Each getHeader
 * call makes a new timestamp and nonce, so a header should not be reused across requests.
 */
package com.lanvadex.breeze.OmnitureWrapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

/** The X-WSSE UsernameToken header the v1.3/v1.4 method-call API signs each request with. */
public abstract class AbstractWSSEHeader {

    /**
     * Shared by all instances, so subclasses can draw nonce bytes from one generator.
     */
    protected static final SecureRandom RANDOM = new SecureRandom();
    protected final String m_userName;
    protected final String m_sharedSecret;
    protected final String m_endPoint;

    protected AbstractWSSEHeader(String userName, String sharedSecret, String endPoint) {
        m_userName = userName;
        m_sharedSecret = sharedSecret;
        m_endPoint = endPoint;
    }

    /** The nonce bytes that are digested and, base64-encoded, sent. */
    protected abstract byte[] newNonce() throws Exception;

    public String getHeader() {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The literal 'Z' is only correct because the next line sets the zone to UTC.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            String created = f.format(new Date());
            byte[] nonce = newNonce();
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // Under the UsernameToken scheme the digest is SHA-1 of the nonce, then the created
            // time, then the secret. Changing this order makes a digest the server will not match.
            sha1.update(nonce);
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            sha1.update(m_sharedSecret.getBytes(StandardCharsets.UTF_8));
            Base64.Encoder b64 = Base64.getEncoder();
            // The nonce is sent as base64 of the same raw bytes that were hashed, not of their
            // encoded form.
            return "UsernameToken Username=\"" + m_userName + "\", PasswordDigest=\"" + b64.encodeToString(sha1.digest())
                    + "\", Nonce=\"" + b64.encodeToString(nonce) + "\", Created=\"" + created + "\"";
        } catch (Exception e) {
            // Any failure, such as from newNonce or a missing SHA-1 provider, is rethrown
            // unchecked, so callers declare no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
