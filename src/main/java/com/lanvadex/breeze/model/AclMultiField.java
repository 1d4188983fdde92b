package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_ACL_MULTI_FIELDS: a value of a field with many values per acl (e.g. an account's cost centers), keyed by df-id. */
public class AclMultiField extends Info
{
    private static final Fields fields = new Fields("PPS_ACL_MULTI_FIELDS");

    public static final String
        ID = fields.primaryKey("df-id"),
        ACL_ID = fields.addId("acl-id"),
        FIELD_ID = fields.addId("field-id"),
        VALUE = fields.addString("value", 0, 4000),
        DESCRIPTION = fields.addString("description", 0, 4000),
        DISABLED = fields.addDisabled();

    @Override protected Fields getFields() { return fields; }

    public AclMultiField() { }
    public AclMultiField(Row row) { super(row); }
    public AclMultiField(Context ctx, Row row) { super(ctx, row); }
    public AclMultiField(Id id) throws StatusException { set(ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
