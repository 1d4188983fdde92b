package com.lanvadex.breeze.cache.key;

import com.adobe.connectpro.components.cache.key.Key;

/**
 * MEETINGENTRY key of a meeting's guest-entry permission: the meeting's SCO id and the
 * permission checked; equal when both match.
 */
public class GuestPermissionKey implements Key {
    private final long scoId;
    private final long permission;

    public GuestPermissionKey(long scoId, long permission) {
        this.scoId = scoId;
        this.permission = permission;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GuestPermissionKey && scoId == ((GuestPermissionKey) o).scoId
                && permission == ((GuestPermissionKey) o).permission;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "guestpermission-" + scoId + "-" + permission;
    }
}
