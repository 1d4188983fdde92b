package com.lanvadex.ldap.client.manager.serverinfo;

/** The server's root DSE could not be read. */
public class LDAPServerInfoException extends Exception {
    private static final long serialVersionUID = 1L;

    public LDAPServerInfoException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
