package com.lanvadex.ldap.client.connection;

/** A failure tied to an LDAP connection; the connection, if any, travels with it so the catcher can close it. */
public class ConnectionRelatedException extends Exception {
    private static final long serialVersionUID = 1L;
    private final transient LDAPConnection conn;

    public ConnectionRelatedException(String msg, Throwable cause, LDAPConnection conn) {
        super(msg, cause);
        this.conn = conn;
    }

    public LDAPConnection getConnection() {
        return conn;
    }
}
