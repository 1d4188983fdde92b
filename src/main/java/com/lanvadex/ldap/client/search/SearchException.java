package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.connection.ConnectionRelatedException;
import com.lanvadex.ldap.client.connection.LDAPConnection;

/** A search failed or an iterator was read past its end. */
public class SearchException extends ConnectionRelatedException {
    private static final long serialVersionUID = 1L;

    public SearchException(String msg) {
        super(msg, null, null);
    }

    public SearchException(String msg, Throwable cause, LDAPConnection conn) {
        super(msg, cause, conn);
    }
}
