/*
 * Turns the LDAP_ entries of the shared property map into what the LDAP client needs. That means
 * trimmed values with defaults, user and group attribute mappings, paged user and group searches,
 * and an authentication model. Each search and the model builds its connection through base() from
 * the URL, bind DN, password and auth type. The map is read on every call rather than once.
 */
package com.lanvadex.breeze.ldap.auth;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.ldap.client.authentication.AuthenticationModel;
import com.lanvadex.ldap.client.authentication.AuthenticationModelFactory;
import com.lanvadex.ldap.client.entry.AuthType;
import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.entry.LDAPGroup;
import com.lanvadex.ldap.client.entry.LDAPUser;
import com.lanvadex.ldap.client.search.BaseSearch;
import com.lanvadex.ldap.client.search.Search;
import com.lanvadex.ldap.client.search.SearchFactory;
import com.lanvadex.ldap.client.search.filter.Filter;

import java.util.Map;

/**
 * The directory settings, read from the LDAP_* settings (config file or config rows "config-ldap-..."):
 * where the server is, how to bind, where users and groups live and which attributes hold their fields.
 */
public class LDAPConfigReader {
    public static final String FIRST_NAME_KEY = "first-name", LAST_NAME_KEY = "last-name", EMAIL_KEY = "email";
    private final Map<String, String> props;

    private LDAPConfigReader(Map<String, String> props) {
        this.props = props;
    }

    public static LDAPConfigReader getConfigSettings(Context ctx) {
        return new LDAPConfigReader(ConfigProperty.getPropertyMap());
    }

    private String get(String key, String def) {
        String v = props.get(key);
        // Blank input counts as unset, and other input is trimmed. For example, " uid " gives uid
        // and " " gives def.
        return v == null || v.trim().isEmpty() ? def : v.trim();
    }

    public boolean isLDAPAuthEnabled() {
        String v = get("LDAP_AUTH_ENABLED", "false").toLowerCase();
        // Only the first letter is checked, ignoring case. So true, Yes and t enable it, while 1
        // or on do not.
        return v.startsWith("t") || v.startsWith("y");
    }

    /**
     * Gives null when unset, and that null goes unchanged into base() and the authentication
     * model.
     */
    public String getURL() { return get("LDAP_URL", null); }

    public LDAPEntryConfig getUserConfig() {
        LDAPEntryConfig c = new LDAPEntryConfig();
        // Maps the keys the client reads to directory attribute names. The defaults are uid,
        // givenName, sn and mail.
        c.setValue(LDAPUser.USERNAME_KEY, get("LDAP_USER_LOGIN_ATTR", "uid"));
        c.setValue(FIRST_NAME_KEY, get("LDAP_USER_FIRST_NAME_ATTR", "givenName"));
        c.setValue(LAST_NAME_KEY, get("LDAP_USER_LAST_NAME_ATTR", "sn"));
        c.setValue(EMAIL_KEY, get("LDAP_USER_EMAIL_ATTR", "mail"));
        return c;
    }

    public LDAPEntryConfig getGroupConfig() {
        LDAPEntryConfig c = new LDAPEntryConfig();
        c.setValue(LDAPGroup.USERNAME_KEY, get("LDAP_GROUP_NAME_ATTR", "cn"));
        c.setValue(LDAPGroup.MEMBERS_KEY, get("LDAP_GROUP_MEMBER_ATTR", "member"));
        return c;
    }

    private BaseSearch base() {
        // An unset bind DN or password becomes an empty string. The auth type defaults to simple.
        return SearchFactory.createBaseSearch(getURL(), get("LDAP_BIND_DN", ""), get("LDAP_BIND_PASSWORD", ""),
                AuthType.fromName(get("LDAP_AUTH_TYPE", "simple")));
    }

    public Search createUserSearch() {
        // The base DN defaults to empty and the filter to objectClass=person. Results are paged by
        // ConfigProperty.ldapMaxPageSize.
        return SearchFactory.createEntrySearch(base(), false, get("LDAP_USER_BASE_DN", ""),
                new Filter(get("LDAP_USER_FILTER", "objectClass=person")), getUserConfig(), true, ConfigProperty.ldapMaxPageSize);
    }

    /** Null when no group branch is set: groups are then not synced. */
    public Search createGroupSearch() {
        // Since get() trims, a whitespace-only base DN also counts as unset and gives null.
        String dn = get("LDAP_GROUP_BASE_DN", null);
        return dn == null ? null : SearchFactory.createEntrySearch(base(), true, dn,
                new Filter(get("LDAP_GROUP_FILTER", "objectClass=groupOfNames")), getGroupConfig(), true, ConfigProperty.ldapMaxPageSize);
    }

    /** Checks a user's password by finding the user's entry and binding as it. */
    public AuthenticationModel createAuthenticationModel() {
        // Builds a new user search and user mapping on each call, so the model finds users the
        // same way createUserSearch does.
        return AuthenticationModelFactory.createAdminBasedAuthenticationModel(getURL(), createUserSearch(), getUserConfig(),
                AuthType.fromName(get("LDAP_AUTH_TYPE", "simple")));
    }
}
