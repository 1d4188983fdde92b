package com.lanvadex.ldap.client.entry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An entry read from the directory: its DN and its attribute values, by the config's keys. */
public abstract class LDAPEntry {
    public static final String USERNAME_KEY = "username";
    protected final String dn;
    protected final Map<String, List<String>> attributes;

    protected LDAPEntry(String dn, Map<String, List<String>> attributes) {
        this.dn = dn;
        this.attributes = attributes == null ? new HashMap<>() : attributes;
    }

    public String getDn() {
        return dn;
    }

    /** The first value under a key, or null. */
    public String getValue(String key) {
        List<String> v = attributes.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public List<String> getValues(String key) {
        return attributes.get(key);
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }

    public String getUsername() {
        return getValue(USERNAME_KEY);
    }

    public String toString() {
        return getClass().getSimpleName() + " " + dn + " " + attributes;
    }
}
