package com.lanvadex.ldap.client.connection;

/** Connecting or binding to the LDAP server failed. */
public class LDAPConnectionException extends ConnectionRelatedException {
    private static final long serialVersionUID = 1L;

    public LDAPConnectionException(String msg, Throwable cause, LDAPConnection conn) {
        super(msg, cause, conn);
    }
}
