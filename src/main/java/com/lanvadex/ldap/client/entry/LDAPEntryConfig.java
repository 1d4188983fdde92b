package com.lanvadex.ldap.client.entry;

import java.util.HashMap;
import java.util.Map;

/** Maps the keys of an entry kind (username, first-name, ...) to the LDAP attribute names holding them. */
public class LDAPEntryConfig {
    private final Map<String, String> map = new HashMap<>();

    public void setValue(String key, String attribute) {
        map.put(key, attribute);
    }

    public String getValue(String key) {
        return map.get(key);
    }

    public Map<String, String> getValues() {
        return map;
    }

    public String toString() {
        return map.toString();
    }
}
