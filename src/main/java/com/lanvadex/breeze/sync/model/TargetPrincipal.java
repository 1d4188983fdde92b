package com.lanvadex.breeze.sync.model;

import java.util.Collections;
import java.util.Map;

/** A principal as the directory says it should be. */
public abstract class TargetPrincipal {
    private final String id;
    private final boolean isExternal;

    protected TargetPrincipal(String id, boolean isExternal) {
        this.id = id;
        this.isExternal = isExternal;
    }

    public String getID() { return id; }

    /** It signs in against the directory (type external-user) rather than with a local password. */
    public boolean isExternal() { return isExternal; }

    public abstract PrincipalID getPrincipalID();

    protected static Map<String, String> emptyIfNull(Map<String, String> m) {
        return m == null ? Collections.<String, String>emptyMap() : m;
    }

    public String toString() {
        return getClass().getSimpleName() + " " + id + (isExternal ? " (external)" : "");
    }
}
