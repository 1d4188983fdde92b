/*
 * Holds a token's claims, its expiry and whether its signature checked out, as JWebToken.decode
 * fills them in; the builder makes the same object for encoding and always marks the signature
 * valid.
 */
package com.adobe.connect.jwt;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

/** The claims of a JSON web token, its expiry and whether its signature was found valid. */
public final class JwtData
{
    private final Map<String, Object> data;
    private final Instant expiry;
    private final boolean signatureValid;

    JwtData(Map<String, Object> data, Instant expiry, boolean signatureValid)
    {
        // A null claim map becomes an empty map, so data() never returns null.
        this.data = data == null ? Collections.emptyMap() : data;
        this.expiry = expiry;
        this.signatureValid = signatureValid;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public Map<String, Object> data() { return data; }
    public Instant expiry() { return expiry; }
    public boolean signatureValid() { return signatureValid; }

    /** A token without an expiry never expires. */
    public boolean expired()
    {
        // The token counts as expired from the expiry instant itself, since isBefore is false when
        // the two are equal.
        return expiry != null && !Instant.now().isBefore(expiry);
    }

    public static final class Builder
    {
        private Map<String, Object> data;
        private Instant expiry;

        public Builder data(Map<String, Object> data) { this.data = data; return this; }
        public Builder expiry(Instant expiry) { this.expiry = expiry; return this; }
        /**
         * A built token was never read from outside, so there is no signature to doubt and it is
         * marked valid.
         */
        public JwtData build() { return new JwtData(data, expiry, true); }
    }
}
