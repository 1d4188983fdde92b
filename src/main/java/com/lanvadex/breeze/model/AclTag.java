/*
 * Links an acl to a tag as one row of PPS_ACL_TAGS. The record has no columns beyond its two ids.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_ACL_TAGS. */
public class AclTag extends Info
{
    private static final Fields fields = new Fields("PPS_ACL_TAGS");

    public static final String
        ACL_ID = fields.primaryKey("acl-id"),
        TAG_ID = fields.addId("tag-id");

    static
    {
        // The tag id becomes the second key column, so the record is addressed by the acl and tag
        // pair.
        fields.setKey(TAG_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public AclTag() { }
    public AclTag(Row row) { super(row); }
    public AclTag(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the acl id only and leaves the tag unset.
     */
    public AclTag(Id id) throws StatusException { set(ACL_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
