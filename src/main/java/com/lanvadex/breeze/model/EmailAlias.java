/*
 * Stores one named email address for a group as a row of PPS_EMAIL_ALIASES, under its own alias
 * id, with a disabled flag.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_EMAIL_ALIASES. */
public class EmailAlias extends Info
{
    private static final Fields fields = new Fields("PPS_EMAIL_ALIASES");

    /**
     * The group id is added through addKey rather than addId. The name and email both have lower
     * bound 0, so either may be empty.
     */
    public static final String
        EMAIL_ALIAS_ID = fields.primaryKey("email-alias-id"),
        GROUP_ID = fields.addKey("group-id"),
        NAME = fields.addString("name", 0, 255),
        EMAIL = fields.addString("email", 0, 255),
        DISABLED = fields.addDisabled();

    @Override protected Fields getFields() { return fields; }

    public EmailAlias() { }
    public EmailAlias(Row row) { super(row); }
    public EmailAlias(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the alias id, which is the primary key.
     */
    public EmailAlias(Id id) throws StatusException { set(EMAIL_ALIAS_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
