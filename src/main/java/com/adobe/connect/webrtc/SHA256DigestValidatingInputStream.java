package com.adobe.connect.webrtc;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Reads a download while hashing it; validate() fails unless the SHA-256 of everything read
 * (after finish() drains the rest) equals the expected Base64 digest.
 */
public class SHA256DigestValidatingInputStream extends DigestInputStream {
    private final String expected;

    public SHA256DigestValidatingInputStream(InputStream in, String expected) throws Exception {
        super(in, MessageDigest.getInstance("SHA-256"));
        this.expected = expected;
    }

    /** Reads to the end so the digest covers the whole stream. */
    public void finish() throws IOException {
        byte[] buf = new byte[4096];
        while (read(buf) >= 0) { }
    }

    public void validate() throws IOException {
        String actual = Base64.getEncoder().encodeToString(getMessageDigest().digest());
        if (expected == null || !expected.trim().equals(actual)) {
            throw new IOException("SHA-256 digest mismatch: expected " + expected + ", got " + actual);
        }
    }
}
