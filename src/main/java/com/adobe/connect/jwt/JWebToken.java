package com.adobe.connect.jwt;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Makes and reads JSON web tokens signed with HMAC-SHA256 (HS256) under a shared secret; claim "exp" holds the expiry. */
public class JWebToken
{
    private static final String HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
    private static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DEC = Base64.getUrlDecoder();
    private final Gson gson;
    private final SecretKeySpec key;

    public JWebToken(Gson gson, String secret) throws GeneralSecurityException
    {
        if (secret == null || secret.isEmpty())
            throw new GeneralSecurityException("JWT secret is not set");
        this.gson = gson;
        this.key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        Mac.getInstance("HmacSHA256").init(key);
    }

    public String encode(JwtData jwt)
    {
        Map<String, Object> claims = new LinkedHashMap<>(jwt.data());
        if (jwt.expiry() != null)
            claims.put("exp", jwt.expiry().getEpochSecond());
        String body = ENC.encodeToString(HEADER.getBytes(StandardCharsets.UTF_8)) + "."
                + ENC.encodeToString(gson.toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            return body + "." + ENC.encodeToString(sign(body));
        } catch (GeneralSecurityException e) { // the key was checked when the token was made
            throw new IllegalStateException(e);
        }
    }

    /** Reads a token; a malformed one throws, a wrong signature or algorithm gives signatureValid() false. */
    @SuppressWarnings("unchecked")
    public JwtData decode(String token) throws GeneralSecurityException
    {
        String[] parts = splitToken(token);
        Map<String, Object> header = gson.fromJson(new String(DEC.decode(parts[0]), StandardCharsets.UTF_8), Map.class);
        Map<String, Object> claims = gson.fromJson(new String(DEC.decode(parts[1]), StandardCharsets.UTF_8), Map.class);
        boolean valid = "HS256".equals(header.get("alg"))
                && MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), DEC.decode(parts[2]));
        Object exp = claims.remove("exp");
        Instant expiry = exp instanceof Number ? Instant.ofEpochSecond(((Number) exp).longValue()) : null;
        return new JwtData(claims, expiry, valid);
    }

    /** The header and payload JSON of a token, its signature unchecked. */
    public String[] decodeWithoutCheck(String token)
    {
        String[] parts = splitToken(token);
        return new String[] { new String(DEC.decode(parts[0]), StandardCharsets.UTF_8),
                new String(DEC.decode(parts[1]), StandardCharsets.UTF_8) };
    }

    /** The three base64url parts of a token: header, payload, signature. */
    public String[] splitToken(String token)
    {
        String[] parts = token == null ? new String[0] : token.split("\\.", -1);
        if (parts.length != 3)
            throw new IllegalArgumentException("A JWT has three parts");
        return parts;
    }

    /** Checks a signature made with a public key (e.g. SHA256withRSA) over header "." payload. */
    public boolean verifySignature(String algorithm, PublicKey key, byte[] header, byte[] payload, byte[] signature)
            throws GeneralSecurityException
    {
        Signature s = Signature.getInstance(algorithm);
        s.initVerify(key);
        s.update(header);
        s.update((byte) '.');
        s.update(payload);
        return s.verify(signature);
    }

    private byte[] sign(String body) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        return mac.doFinal(body.getBytes(StandardCharsets.US_ASCII));
    }
}
