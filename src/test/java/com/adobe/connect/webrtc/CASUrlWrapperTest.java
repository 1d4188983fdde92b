/*
 * Tests two CAS pieces: back-off of a discovery url after a failed post, and SHA-256 checking of a
 * downloaded stream. The first test sets ConfigProperty.webRTCCASDiscoveryUrls and expects
 * getBestDiscoveryUrl to return the same wrapper object that getUrlWrapper gives for the chosen
 * url.
 */
package com.adobe.connect.webrtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class CASUrlWrapperTest {
    @Test
    void failedDiscoveryUrlBacksOffUntilAPostSucceeds() {
        ConfigProperty.webRTCCASDiscoveryUrls = new String[] {"http://cas-a.test/api/cps", "http://cas-b.test/api/cps"};
        CASUrlWrapper a = CASUrlWrapper.getUrlWrapper("http://cas-a.test/api/cps");
        // With neither url failing, the first listed url is expected to be chosen.
        assertEquals(a, CASUrlWrapper.getBestDiscoveryUrl());
        a.recordPostFailure();
        assertTrue(a.millisecondsUntilPostAllowed() > 0);
        // While cas-a waits out its back-off, the second listed url is picked.
        assertEquals("http://cas-b.test/api/cps", CASUrlWrapper.getBestDiscoveryUrl().url);
        a.recordPostSuccess();
        // A success clears the back-off at once, and cas-a becomes the preferred url again.
        assertEquals(0, a.millisecondsUntilPostAllowed());
        assertEquals(a, CASUrlWrapper.getBestDiscoveryUrl());
    }

    @Test
    void downloadDigestMustMatch() throws Exception {
        byte[] data = "client zip".getBytes(StandardCharsets.UTF_8);
        // The expected digest is the Base64 text of the SHA-256 hash of the whole data.
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
        try (SHA256DigestValidatingInputStream in = new SHA256DigestValidatingInputStream(new ByteArrayInputStream(data), digest)) {
            // Only three bytes are read, so finish must consume the rest for the digest to cover
            // all the data and validate to pass.
            in.read(new byte[3]);
            in.finish();
            in.validate();
        }
        SHA256DigestValidatingInputStream bad = new SHA256DigestValidatingInputStream(new ByteArrayInputStream(data), "AAAA");
        bad.finish();
        // A digest string that does not match the data makes validate throw IOException.
        assertThrows(IOException.class, bad::validate);
    }
}
