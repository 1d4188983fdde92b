package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.search.filter.Filter;

/** A directory search that can be narrowed by a filter and copied before narrowing. */
public interface Search {
    Search narrow(Filter filter) throws SearchException;

    LDAPEntryIterator listEntries() throws SearchException;

    Search createCopy() throws SearchException;

    void setPageSize(int pageSize);

    void closeSearchConnections() throws SearchException;

    void searchDone(boolean done);

    boolean isSearchDone();
}
