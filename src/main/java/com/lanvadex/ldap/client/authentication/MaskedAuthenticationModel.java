/*
 * Checks a password by building a DN from a fixed prefix and suffix around the username and then
 * binding a fresh connection as that DN. A successful bind proves the password, and the DN is
 * returned.
 */
package com.lanvadex.ldap.client.authentication;

import com.lanvadex.ldap.client.connection.LDAPConnection;
import com.lanvadex.ldap.client.connection.LDAPConnectionException;
import com.lanvadex.ldap.client.entry.AuthType;

import javax.naming.ldap.Rdn;

/** Binds as prefix + username + suffix (e.g. uid=jdoe,ou=people,dc=example) with the given password. */
class MaskedAuthenticationModel implements AuthenticationModel {
    private String ldapUrl = "", prefix = "", suffix = "";
    private AuthType authType = AuthType.AUTH_SIMPLE;

    public void setLdapUrl(String ldapUrl) { this.ldapUrl = ldapUrl; }
    public void setPrefix(String prefix) { this.prefix = prefix == null ? "" : prefix; }
    public void setSuffix(String suffix) { this.suffix = suffix == null ? "" : suffix; }
    public void setAuthType(AuthType authType) { this.authType = authType; }

    public String authenticate(String username, String password) throws AuthenticationException {
        // Rdn.escapeValue escapes DN special characters such as commas and plus signs, so the
        // username stays one attribute value inside the built DN.
        String dn = prefix + Rdn.escapeValue(username) + suffix;
        LDAPConnection conn = new LDAPConnection(ldapUrl, dn, password, authType);
        try {
            conn.bind();
            return dn;
        } catch (LDAPConnectionException e) {
            throw new AuthenticationException("Unable to authenticate user " + username, e, conn);
        } finally {
            // The connection only serves to prove the password, so it is closed after success as
            // well as after failure.
            conn.close();
        }
    }
}
