/*
 * Maps a PPS_TAG_GROUP row, a group id primary key with an account id added through addKey, a
 * type, a description and a disabled flag, where GROUP_TYPE is passed to setKey in the static
 * block after every field constant is assigned.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_TAG_GROUP. */
public class TagGroup extends Info
{
    private static final Fields fields = new Fields("PPS_TAG_GROUP");

    public static final String
        GROUP_ID = fields.primaryKey("group-id"),
        ACCOUNT_ID = fields.addKey("account-id"),
        GROUP_TYPE = fields.addString("group-type", 0, 255),
        GROUP_DESCRIPTION = fields.addString("group-description", 0, 1000),
        DISABLED = fields.addDisabled();

    static
    {
        // an account has one group of each type: tag actions fetch it by account and type
        fields.setKey(GROUP_TYPE);
    }

    @Override protected Fields getFields() { return fields; }

    public TagGroup() { }
    public TagGroup(Row row) { super(row); }
    public TagGroup(Context ctx, Row row) { super(ctx, row); }
    public TagGroup(Id id) throws StatusException { set(GROUP_ID, id); }

    /**
     * No checks run here, so this method does not enforce one group per account and type.
     */
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
