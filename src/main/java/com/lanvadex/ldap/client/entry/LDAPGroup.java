package com.lanvadex.ldap.client.entry;

import java.util.List;
import java.util.Map;

/** A group entry; its members' DNs are under MEMBERS_KEY. */
public class LDAPGroup extends LDAPEntry {
    public static final String MEMBERS_KEY = "members";

    public LDAPGroup(String dn, Map<String, List<String>> attributes) {
        super(dn, attributes);
    }

    public List<String> getMemberDNs() {
        return getValues(MEMBERS_KEY);
    }
}
