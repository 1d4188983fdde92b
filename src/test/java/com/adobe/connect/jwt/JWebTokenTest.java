/*
 * Tests JWebToken with a shared secret. A fresh token verifies and is not expired. A token from
 * another secret, one with a swapped payload and one with an alg none header all fail
 * verification. A past expiry is flagged, a two-part token is rejected and an empty secret is
 * refused at construction. verifySignature is also checked with an RSA key pair.
 */
package com.adobe.connect.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JWebTokenTest {
    /**
     * LONG_OR_DOUBLE makes Gson read whole JSON numbers as Long, so pid decodes as 8L and equals
     * it; Gson's default policy would give 8.0.
     */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /**
     * Builds a token carrying pid and typ that expires secondsLeft from now; a negative value
     * gives a token that has already expired.
     */
    private static String token(JWebToken t, long secondsLeft) throws Exception {
        return t.encode(JwtData.builder().data(Map.of("pid", 8L, "typ", "CPS")).expiry(Instant.now().plusSeconds(secondsLeft)).build());
    }

    @Test
    void signedTokenReadsBackAndTamperingIsCaught() throws Exception {
        JWebToken t = new JWebToken(GSON, "s3cret");
        JwtData d = t.decode(token(t, 60));
        assertTrue(d.signatureValid());
        assertFalse(d.expired());
        assertEquals(8L, d.data().get("pid"));
        // A decoder with a different secret must not accept a token signed with this one.
        assertFalse(new JWebToken(GSON, "other").decode(token(t, 60)).signatureValid());
        String[] p = token(t, 60).split("\\.");
        String forged = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"pid\":9,\"typ\":\"BAMA\"}".getBytes(StandardCharsets.UTF_8));
        // The original header and signature are kept, but the payload is replaced by one with
        // another pid and typ, so the signature no longer matches.
        assertFalse(t.decode(p[0] + "." + forged + "." + p[2]).signatureValid());
        String none = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8));
        // A header declaring no algorithm must not get past the signature check.
        assertFalse(t.decode(none + "." + p[1] + "." + p[2]).signatureValid());
    }

    @Test
    void expiredAndMalformedTokens() throws Exception {
        JWebToken t = new JWebToken(GSON, "s3cret");
        assertTrue(t.decode(token(t, -5)).expired());
        // Only two dot-separated parts instead of three.
        assertThrows(IllegalArgumentException.class, () -> t.decode("a.b"));
        assertThrows(GeneralSecurityException.class, () -> new JWebToken(GSON, ""));
    }

    @Test
    void verifiesAnRsaSignatureOverHeaderAndPayload() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Two fixed ASCII segments, used as the header and the payload.
        byte[] h = "eyJhbGciOiJSUzI1NiJ9".getBytes(StandardCharsets.US_ASCII), b = "eyJhdWQiOiJ4In0".getBytes(StandardCharsets.US_ASCII);
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(kp.getPrivate());
        s.update(h);
        s.update((byte) '.');
        // Signs the header, a '.' byte and then the payload, the layout verifySignature must
        // rebuild from its separate header and payload arrays.
        s.update(b);
        byte[] sig = s.sign();
        JWebToken t = new JWebToken(GSON, "x");
        assertTrue(t.verifySignature("SHA256withRSA", kp.getPublic(), h, b, sig));
        // The same signature over a different payload segment must fail.
        assertFalse(t.verifySignature("SHA256withRSA", kp.getPublic(), h, "eyJhdWQiOiJ5In0".getBytes(StandardCharsets.US_ASCII), sig));
    }
}
