package com.lanvadex.ldap.client.authentication;

/** Checks a username and password against the directory; gives the DN that was bound. */
public interface AuthenticationModel {
    String authenticate(String username, String password) throws AuthenticationException;
}
