package com.lanvadex.ldap.client.authentication;

import com.lanvadex.ldap.client.entry.AuthType;
import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.search.Search;

import org.apache.log4j.Logger;

public class AuthenticationModelFactory {

  private static final Logger logger = Logger.getLogger(AuthenticationModelFactory.class);


  /**
   * mask the username with the following value: prefix + username + suffix,
   * and then connect to ldap using this new mask'ed value, and the supplied
   * password and quit. the query is made to the supplied ldap url, using the
   * default auth type (AUTH_SIMPLE).
   *
   * @param prefix string to be prefixed with the supplied user name.
   * @param suffix string to be suffixed with the supplied user name.
   * @return created AuthenticationModel
   */
  public static AuthenticationModel createMaskedAuthenticationModel(String ldapUrl,
      String prefix, String suffix) {
    // Uses AUTH_SIMPLE as the default authentication type.
    return createMaskedAuthenticationModel(ldapUrl, prefix, suffix, AuthType.AUTH_SIMPLE);
  }
  /**
   * mask the username with the following value: prefix + username + suffix,
   * and then connect to ldap using this new mask'ed value, and the supplied
   * password and quit. the query is made to the supplied ldap url, and using
   * the authType supplied.
   *
   * @param prefix string to be prefixed with the supplied user name.
   * @param suffix string to be suffixed with the supplied user name.
   * @param authType AuthType to be used to make the query to the supplied
   *          ldapUrl.
   * @return created AuthenticationModel
   */
  public static AuthenticationModel createMaskedAuthenticationModel(String ldapUrl,
      String prefix, String suffix, AuthType authType) {

    MaskedAuthenticationModel m = new MaskedAuthenticationModel();
    m.setLdapUrl(ldapUrl);
    m.setPrefix(prefix);
    m.setSuffix(suffix);
    m.setAuthType(authType);

    return m;
  }

  /**
   * find the user entry with the given username through the search and then
   * authenticate the user.  an ldapconnection is made to the supplied url to
   * the entry that represents the user with the given username/supplied
   * password.
   * @param ldapURL  the URL of the ldap server.
   * @param search   the search obj. that, narrowed by the username, lists the
   *                 users that match the given username.
   * @param entryConfig  a mapping of fields from an ldap entry from the above
   *                 search. entryConfig.getValue(LDAPUser.USERNAME_KEY) must
   *                 return the field that holds the username.
   * @param authType the authtype to be used to connect to the server and
   *                 verify the user password.
   * @return an AuthenticationModel
   */
  public static AuthenticationModel createAdminBasedAuthenticationModel(String ldapURL, Search search,
      LDAPEntryConfig entryConfig, AuthType authType) {

    // The setters store arguments as given. A null search or entryConfig is only noticed when
    // authenticate dereferences it.
    AdminBasedAuthenticationModel m = new AdminBasedAuthenticationModel();
    m.setLdapURL(ldapURL);
    m.setSearch(search);
    m.setEntryConfig(entryConfig);
    m.setAuthType(authType);

    return m;
  }
}
