/*
 * Describes one row of PPS_EMAIL_ALIAS_GROUPS for Info. A static Fields schema declares the
 * columns once per class, and getFields hands that schema to Info. The constructors fill an object
 * from a row or from a group id.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_EMAIL_ALIAS_GROUPS. */
public class EmailAliasGroup extends Info
{
    /**
     * Declared before the column constants because their initializers call it, and static
     * initializers run in textual order.
     */
    private static final Fields fields = new Fields("PPS_EMAIL_ALIAS_GROUPS");

    public static final String
        GROUP_ID = fields.primaryKey("group-id"),
        ACCOUNT_ID = fields.addKey("account-id"),
        ALIAS_GROUP_TYPE = fields.addString("alias-group-type", 0, 255),
        GROUP_DESCRIPTION = fields.addString("group-description", 0, 1000),
        DISABLED = fields.addDisabled();

    @Override protected Fields getFields() { return fields; }

    public EmailAliasGroup() { }
    public EmailAliasGroup(Row row) { super(row); }
    public EmailAliasGroup(Context ctx, Row row) { super(ctx, row); }
    public EmailAliasGroup(Id id) throws StatusException { set(GROUP_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
