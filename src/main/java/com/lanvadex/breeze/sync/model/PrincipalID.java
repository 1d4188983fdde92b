package com.lanvadex.breeze.sync.model;

/** The key a synced principal is known by in the directory. */
public interface PrincipalID {
    String getID();
}
