/*
 * Maps one row of PPS_ACCOUNT_PERMISSIONS to a record. Its column names are registered once in a
 * static Fields table and exposed as string constants for get and set calls. The record is
 * addressed by account id plus permission id, and it holds granted and denied as longs.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_ACCOUNT_PERMISSIONS. */
public class AccountPermission extends Info
{
    /**
     * Shared by every instance through getFields. It must be declared above the constants, because
     * Java runs static initializers in textual order and each constant calls into it.
     */
    private static final Fields fields = new Fields("PPS_ACCOUNT_PERMISSIONS");

    public static final String
        ACCOUNT_ID = fields.primaryKey("account-id"),
        PERMISSION_ID = fields.addId("permission-id"),
        NAME = fields.addString("name", 0, 60),
        GRANTED = fields.addLong("permissions-granted"),
        DENIED = fields.addLong("permissions-denied");

    static
    {
        // This runs after the constants are assigned. Placed above them, PERMISSION_ID would still
        // be null at this point.
        fields.setKey(PERMISSION_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public AccountPermission() { }
    public AccountPermission(Row row) { super(row); }
    public AccountPermission(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the account id only and leaves the permission id unset.
     */
    public AccountPermission(Id id) throws StatusException { set(ACCOUNT_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
