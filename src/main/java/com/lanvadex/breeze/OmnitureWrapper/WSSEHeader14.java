/*
 * Supplies the AbstractWSSEHeader nonce as 16 raw random bytes, not as hex text like WSSEHeader13.
 */
package com.lanvadex.breeze.OmnitureWrapper;

/** v1.4 header: the nonce is 16 random bytes. */
public class WSSEHeader14 extends AbstractWSSEHeader {

    public WSSEHeader14(String userName, String sharedSecret, String endPoint) {
        super(userName, sharedSecret, endPoint);
    }

    protected byte[] newNonce() {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        return nonce;
    }
}
