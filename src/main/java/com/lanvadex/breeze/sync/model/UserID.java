/*
 * Wraps a login as a principal key whose equality and hash go by its text, with a null login
 * treated like the text "null".
 */
package com.lanvadex.breeze.sync.model;

/** A user's key: its login. */
public class UserID implements PrincipalID {
    private final String id;

    public UserID(String id) { this.id = id; }

    public String getID() { return id; }

    public boolean equals(Object o) { return o instanceof UserID && String.valueOf(id).equals(((UserID) o).id); }

    public int hashCode() { return String.valueOf(id).hashCode(); }

    public String toString() { return "user " + id; }
}
