/*
 * Maps a PPS_TAGS row: a tag id primary key, a group id added through addKey, a name, a
 * description and a disabled flag, all on a static Fields shared by every instance via getFields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_TAGS. */
public class Tag extends Info
{
    private static final Fields fields = new Fields("PPS_TAGS");

    public static final String
        TAG_ID = fields.primaryKey("tag-id"),
        GROUP_ID = fields.addKey("group-id"),
        TAG_NAME = fields.addString("tag-name", 1, 255),
        TAG_DESCRIPTION = fields.addString("tag-description", 0, 1000),
        DISABLED = fields.addDisabled();

    @Override protected Fields getFields() { return fields; }

    public Tag() { }
    public Tag(Row row) { super(row); }
    public Tag(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets only TAG_ID; GROUP_ID and TAG_NAME are left for the caller to set.
     */
    public Tag(Id id) throws StatusException { set(TAG_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
