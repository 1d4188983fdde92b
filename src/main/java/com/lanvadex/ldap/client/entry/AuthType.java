package com.lanvadex.ldap.client.entry;

/** How a connection authenticates to the LDAP server (the JNDI authentication name). */
public enum AuthType {
    AUTH_NONE("none"), AUTH_SIMPLE("simple"), AUTH_DIGEST_MD5("DIGEST-MD5");

    private final String jndiName;

    AuthType(String jndiName) {
        this.jndiName = jndiName;
    }

    public String getJndiName() {
        return jndiName;
    }

    /** The type named by a setting value ("simple", "none", "digest-md5"); anything else is simple. */
    public static AuthType fromName(String name) {
        for (AuthType t : values())
            if (t.jndiName.equalsIgnoreCase(name))
                return t;
        return AUTH_SIMPLE;
    }
}
