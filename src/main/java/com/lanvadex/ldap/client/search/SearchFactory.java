/*
 * Static builders that create a search and fill in its settings through setters. createBaseSearch
 * holds only the URL, bind DN, password and auth type. createEntrySearch and createDNSearch each
 * take that base and then set their own fields. For createEntrySearch these are the base DN,
 * filter, entry config, scope and page size. For createDNSearch they are the DN list, the user and
 * group configs, and the searches over all users and all groups.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.entry.AuthType;
import com.lanvadex.ldap.client.entry.LDAPEntryConfig;
import com.lanvadex.ldap.client.search.filter.Filter;

import java.util.Collection;

/** Builds the searches: user or group entries under a base DN, and searches by a list of DNs. */
public class SearchFactory {
    public static BaseSearch createBaseSearch(String ldapURL, String userDN, String password, AuthType authType) {
        BaseSearch s = new EmptyBaseSearch();
        s.setLdapURL(ldapURL);
        s.setUserDN(userDN);
        s.setPassword(password);
        s.setAuthType(authType);
        return s;
    }

    public static Search createEntrySearch(BaseSearch base, boolean groups, String baseDN, Filter filter,
            LDAPEntryConfig config, boolean recursive, int pageSize) {
        EntrySearch s = new EntrySearch(base, groups);
        s.setBaseDN(baseDN);
        s.setFilter(filter);
        s.setEntryConfig(config);
        s.setSearchRecursive(recursive);
        s.setPageSize(pageSize);
        return s;
    }

    public static Search createDNSearch(BaseSearch base, Collection dnList, LDAPEntryConfig userConfig,
            LDAPEntryConfig groupConfig, Search allUserSearch, Search allGroupSearch) {
        DNSearch s = new DNSearch(base);
        s.setDNList(dnList);
        s.setUserConfig(userConfig);
        s.setGroupConfig(groupConfig);
        s.setAllUserSearch(allUserSearch);
        s.setAllGroupSearch(allGroupSearch);
        return s;
    }

    /** Holds only the connection settings that the real searches copy. */
    private static class EmptyBaseSearch extends BaseSearch {
        public Search narrow(Filter filter) {
            // Narrowing gives an EmptySearch and never reaches the directory.
            return new EmptySearch();
        }

        public com.lanvadex.ldap.client.entry.LDAPEntryIterator listEntries() throws SearchException {
            return new EmptySearch().listEntries();
        }

        public Search createCopy() {
            // Returns this same object rather than a new one, so settings changed on the "copy"
            // also change the original.
            return this;
        }
    }
}
