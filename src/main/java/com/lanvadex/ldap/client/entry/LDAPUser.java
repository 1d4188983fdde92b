/*
 * A user entry holding its DN and attribute values; it adds nothing to LDAPEntry.
 */
package com.lanvadex.ldap.client.entry;

import java.util.List;
import java.util.Map;

/** A user entry. */
public class LDAPUser extends LDAPEntry {
    public LDAPUser(String dn, Map<String, List<String>> attributes) {
        super(dn, attributes);
    }
}
