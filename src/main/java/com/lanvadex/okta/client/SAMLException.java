package com.lanvadex.okta.client;

/** A SAML message was malformed, unsigned, expired, replayed or not meant for this service provider. */
public class SAMLException extends Exception {
    private static final long serialVersionUID = 1L;

    public SAMLException(String msg) {
        super(msg);
    }

    public SAMLException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
