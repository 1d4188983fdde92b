/*
 * Maps one grant in PPS_ACL_ENTRIES, the permission a principal holds on an acl. The record is
 * addressed by acl id and principal id. The permission id column is tied to an enum, so its
 * numeric codes pair with names such as view or host.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** The permission one principal holds on one acl, a row of PPS_ACL_ENTRIES. */
public class AclEntry extends Info
{
    private static final Fields fields = new Fields("PPS_ACL_ENTRIES");

    public static final String
        ID = fields.primaryKey("acl-id"),
        PRINCIPAL_ID = fields.addId("principal-id"),
        PERMISSION = fields.addId("permission-id");

    /**
     * The enum is registered on the acl id and permission columns. Each add pairs a stored code
     * with its name; for example, permission-id 3 pairs with manage and 22 with mini-host. Codes
     * 13 and 15 through 21 have no name here.
     */
    public static final Enum ENUM_PERM = fields.addEnum(ID, PERMISSION);
    public static final String
        DENIED = ENUM_PERM.add(1, "denied"),
        VIEW = ENUM_PERM.add(2, "view"),
        MANAGE = ENUM_PERM.add(3, "manage"),
        AUTHOR = ENUM_PERM.add(4, "author"),
        ADMIN_AUTHOR = ENUM_PERM.add(5, "admin-author"),
        REGISTER = ENUM_PERM.add(6, "register"),
        PRESENTER = ENUM_PERM.add(7, "presenter"),
        USER_REPORTS = ENUM_PERM.add(8, "user-reports"),
        EVIL_HOST = ENUM_PERM.add(9, "evil-host"),
        HOST = ENUM_PERM.add(10, "host"),
        INVITED = ENUM_PERM.add(11, "invited"),
        PENDING = ENUM_PERM.add(12, "pending"),
        VIEW_HIDDEN = ENUM_PERM.add(14, "view-hidden"),
        MINI_HOST = ENUM_PERM.add(22, "mini-host");

    static
    {
        // The principal id becomes the second key column, after the acl id.
        fields.setKey(PRINCIPAL_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public AclEntry() { }
    public AclEntry(Row row) { super(row); }
    public AclEntry(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the acl id only and leaves the principal unset.
     */
    public AclEntry(Id id) throws StatusException { set(ID, id); }
    /**
     * Sets both key columns, acl first and principal second. Both parameters are Id, so swapping
     * the arguments would still compile.
     */
    public AclEntry(Id acl, Id principal) throws StatusException { set(ID, acl); set(PRINCIPAL_ID, principal); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
