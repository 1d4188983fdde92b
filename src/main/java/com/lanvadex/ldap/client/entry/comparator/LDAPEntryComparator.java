/*
 * Orders entries by username, ignoring case, and uses the DN to break ties.
 */
package com.lanvadex.ldap.client.entry.comparator;

import com.lanvadex.ldap.client.entry.LDAPEntry;

import java.util.Comparator;

/** Orders entries by username (case-insensitive), then by DN; merges sorted sub-searches. */
public class LDAPEntryComparator implements Comparator<LDAPEntry> {
    public int compare(LDAPEntry a, LDAPEntry b) {
        // A null username compares as the empty string, so such entries sort first.
        String ua = a.getUsername() == null ? "" : a.getUsername();
        String ub = b.getUsername() == null ? "" : b.getUsername();
        int c = ua.compareToIgnoreCase(ub);
        // A null DN compares as the text null.
        return c != 0 ? c : String.valueOf(a.getDn()).compareToIgnoreCase(String.valueOf(b.getDn()));
    }
}
