/*
 * Wraps one JNDI LdapContext. The constructor only stores the URL, DN, password and auth type;
 * bind builds the environment and opens the context; the getters expose it until close releases
 * it. getContext and getLdapContext give null before bind and after close. A failed bind throws an
 * LDAPConnectionException that carries this connection.
 */
package com.lanvadex.ldap.client.connection;

import com.lanvadex.ldap.client.entry.AuthType;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** One JNDI connection to an LDAP server, bound as the given DN. */
public class LDAPConnection {
    private static final Logger logger = LogManager.getLogger(LDAPConnection.class);
    private final String url, userDN, password;
    private final AuthType authType;
    private LdapContext ctx = null;

    public LDAPConnection(String url, String userDN, String password, AuthType authType) {
        this.url = url;
        this.userDN = userDN;
        this.password = password;
        // A null auth type falls back to simple, so bind can always read a JNDI name.
        this.authType = authType == null ? AuthType.AUTH_SIMPLE : authType;
    }

    /** Opens the connection and binds; a wrong password or an unreachable server throws. */
    public void bind() throws LDAPConnectionException {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, authType.getJndiName());
        if (authType != AuthType.AUTH_NONE) {
            // An empty password would make an anonymous bind succeed.
            if (password == null || password.isEmpty())
                throw new LDAPConnectionException("Empty password for " + userDN, null, this);
            env.put(Context.SECURITY_PRINCIPAL, userDN);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        // Asks JNDI to return objectGUID values as byte arrays instead of strings.
        env.put("java.naming.ldap.attributes.binary", "objectGUID");
        try {
            ctx = new InitialLdapContext(env, null);
        } catch (NamingException e) {
            throw new LDAPConnectionException("Unable to bind to " + url + " as " + userDN, e, this);
        }
    }

    public DirContext getContext() {
        return ctx;
    }

    public LdapContext getLdapContext() {
        return ctx;
    }

    public void close() {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                logger.debug("Closing LDAP connection: " + e);
            }
            // Clearing ctx means a second close does nothing. A failure while closing is only
            // logged at debug level, and ctx is cleared anyway.
            ctx = null;
        }
    }
}
