/*
 * Supplies the nonce for an AbstractWSSEHeader: the decimal text of a random long is MD5-hashed,
 * and the UTF-8 bytes of its hex form are returned.
 */
package com.lanvadex.breeze.OmnitureWrapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** v1.3 header: the nonce is the hex MD5 of a random number. */
public class WSSEHeader13 extends AbstractWSSEHeader {

    public WSSEHeader13(String userName, String sharedSecret, String endPoint) {
        super(userName, sharedSecret, endPoint);
    }

    protected byte[] newNonce() throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Long.toString(RANDOM.nextLong()).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // Each digest byte gives two lowercase hex digits, so the 16-byte MD5 becomes a
        // 32-character nonce.
        for (byte b : md5) hex.append(String.format("%02x", b));
        return hex.toString().getBytes(StandardCharsets.UTF_8);
    }
}
