/*
 * Turns PEM text into Java security objects. body strips the armour lines and base64-decodes what
 * is left. getCertificateFromPEM hands those bytes to an X.509 certificate factory.
 * getPrivateKeyFromPEM reads them as PKCS#8, trying RSA first and EC second.
 */
package com.lanvadex.okta.client;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/** Reads PEM certificates and PKCS#8 private keys. */
public class SAMLUtils {
    public static Certificate getCertificateFromPEM(String pem) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(body(pem)));
    }

    /** A PKCS#8 key (BEGIN PRIVATE KEY), RSA or EC. */
    public static PrivateKey getPrivateKeyFromPEM(String pem) throws Exception {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(body(pem));
        // The RSA factory rejects an EC key's PKCS#8 bytes with InvalidKeySpecException, which
        // sends them to the EC factory; any other exception propagates to the caller.
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (java.security.spec.InvalidKeySpecException e) {
            return KeyFactory.getInstance("EC").generatePrivate(spec);
        }
    }

    private static byte[] body(String pem) {
        // The regex removes every -----BEGIN ...----- and -----END ...----- line, and the MIME
        // decoder skips the line breaks left inside the body.
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "").trim());
    }
}
