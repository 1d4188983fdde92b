/*
 * Runs one LDAP search for user or group entries and reads every result into memory before
 * returning. listEntries binds a fresh connection, then searches baseDN with the filter, scope,
 * limits and the attributes the entry config names. When a page size is set, it repeats the search
 * with the server's paged-results cookie until the cookie comes back empty. Each result becomes an
 * LDAPUser or LDAPGroup keyed by the config's keys. The iterator flags where each page began.
 */
package com.lanvadex.ldap.client.search;

import com.lanvadex.ldap.client.connection.LDAPConnection;
import com.lanvadex.ldap.client.connection.LDAPConnectionException;
import com.lanvadex.ldap.client.entry.LDAPEntry;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.LDAPGroup;
import com.lanvadex.ldap.client.entry.LDAPUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/** Lists the user or group entries under a base DN that match the filter, page by page when a page size is set. */
public class EntrySearch extends BaseEntrySearch {
    private final boolean groups;

    public EntrySearch(BaseSearch search, boolean groups) {
        super(search);
        this.groups = groups;
    }

    public EntrySearch(EntrySearch search) {
        super(search);
        this.groups = search.groups;
        this.pageSize = search.pageSize;
    }

    public Search createCopy() throws SearchException {
        return new EntrySearch(this);
    }

    public LDAPEntryIterator listEntries() throws SearchException {
        // Any connection left from an earlier listing is closed first, because conn is reassigned
        // just below.
        closeSearchConnections();
        final List<LDAPEntry> entries = new ArrayList<>();
        final List<Integer> pageStarts = new ArrayList<>();
        try {
            conn = new LDAPConnection(ldapURL, userDN, password, authType);
            conn.bind();
            LdapContext ctx = conn.getLdapContext();
            SearchControls sc = new SearchControls();
            sc.setSearchScope(isSearchRecursive ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
            sc.setCountLimit(resultSizeLimit);
            sc.setTimeLimit((int) ldapConnectionTimeout);
            // Only the LDAP attributes mapped in the entry config are requested, so toEntry never
            // sees other attributes.
            sc.setReturningAttributes(entryConfig.getValues().values().toArray(new String[0]));
            byte[] cookie = null;
            do {
                if (pageSize > 0)
                    ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });
                // Records the list index where this page's entries start; for example, two full
                // pages of 100 record starts 0 and 100.
                pageStarts.add(entries.size());
                NamingEnumeration<SearchResult> res = ctx.search(baseDN, filter == null ? "(objectClass=*)" : filter.toString(), sc);
                while (res.hasMore())
                    entries.add(toEntry(res.next()));
                // Resetting the cookie means a response without a paged-results control ends the
                // loop instead of repeating the previous page.
                cookie = null;
                Control[] rc = pageSize > 0 ? ctx.getResponseControls() : null;
                if (rc != null)
                    for (Control c : rc)
                        if (c instanceof PagedResultsResponseControl)
                            cookie = ((PagedResultsResponseControl) c).getCookie();
            } while (cookie != null && cookie.length > 0);
        } catch (LDAPConnectionException e) {
            throw new SearchException("Error connecting to LDAP server", e, conn);
        } catch (NamingException | java.io.IOException e) {
            throw new SearchException("Error searching " + baseDN, e, conn);
        } finally {
            // This runs on success too: every entry is already in the list, so the returned
            // iterator needs no open connection.
            closeSearchConnections();
        }
        final Iterator<LDAPEntry> it = entries.iterator();
        return new LDAPEntryIterator() {
            int index = 0;
            boolean newPage = false;

            public boolean hasNext() {
                return it.hasNext();
            }

            public LDAPEntry next() throws SearchException {
                if (!it.hasNext())
                    throw new SearchException("No more entries exist in this result set");
                // newPage is true when the entry being returned sits at a recorded page start.
                // Index 0 is always recorded, so the first entry is always flagged.
                newPage = pageStarts.contains(index++);
                return it.next();
            }

            public boolean isNewPage() {
                return newPage;
            }

            public void setNewPage(boolean setting) {
                newPage = setting;
            }
        };
    }

    private LDAPEntry toEntry(SearchResult r) throws NamingException {
        Map<String, List<String>> attrs = new HashMap<>();
        for (Map.Entry<String, String> e : entryConfig.getValues().entrySet()) {
            // A config key whose attribute name is null, or whose attribute the result lacks, gets
            // no map entry, so getValue returns null for it.
            Attribute a = e.getValue() == null ? null : r.getAttributes().get(e.getValue());
            if (a == null)
                continue;
            List<String> vals = new ArrayList<>();
            for (NamingEnumeration<?> ne = a.getAll(); ne.hasMore();)
                vals.add(String.valueOf(ne.next()));
            attrs.put(e.getKey(), vals);
        }
        // The entry's DN is its full name in the namespace, not its name relative to baseDN.
        return groups ? new LDAPGroup(r.getNameInNamespace(), attrs) : new LDAPUser(r.getNameInNamespace(), attrs);
    }
}
