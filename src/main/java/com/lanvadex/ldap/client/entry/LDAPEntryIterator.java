package com.lanvadex.ldap.client.entry;

import com.lanvadex.ldap.client.search.SearchException;

/** Walks the entries of a search; a paged search marks the first entry of each new page. */
public interface LDAPEntryIterator {
    boolean hasNext() throws SearchException;

    LDAPEntry next() throws SearchException;

    boolean isNewPage();

    void setNewPage(boolean setting);
}
