/*
 * Exception for a failed LDAP authentication; each constructor hands its message, optional cause
 * and optional connection straight to ConnectionRelatedException.
 */
package com.lanvadex.ldap.client.authentication;

import com.lanvadex.ldap.client.connection.ConnectionRelatedException;
import com.lanvadex.ldap.client.connection.LDAPConnection;

import org.apache.log4j.Logger;

/**
 * thrown whenever authentication fails. returns the conn as well.
 */
public class AuthenticationException extends ConnectionRelatedException {

  private static final Logger logger = Logger.getLogger(AuthenticationException.class);

  final static long serialVersionUID = 1L;

  /**
   * For failures with no connection at hand, such as a user not found, cause and connection are
   * both null.
   */
  public AuthenticationException(String msg) {
    super( msg, null, null );
  }

  public AuthenticationException(String msg, LDAPConnection conn) {
    super(msg, null, conn);
  }

  public AuthenticationException(String msg, Throwable cause,
      LDAPConnection conn) {
    super(msg, cause, conn);
  }
}
