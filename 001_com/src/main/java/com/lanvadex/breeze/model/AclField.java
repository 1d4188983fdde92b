package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** The value of one named field (a FieldName) of an acl, a row of PPS_ACL_FIELDS. */
public class AclField extends Info
{
    private static final Fields fields = new Fields("PPS_ACL_FIELDS");

    public static final String
        ID = fields.primaryKey("acl-id"),
        FIELD_ID = fields.addId("field-id"),
        VALUE = fields.addString("value", 0, 4000);

    static
    {
        fields.setKey(FIELD_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public AclField() { }
    public AclField(Row row) { super(row); }
    public AclField(Context ctx, Row row) { super(ctx, row); }
    public AclField(Id id) throws StatusException { set(ID, id); }
    public AclField(Id acl, String fieldName) throws StatusException { set(ID, acl); set(FIELD_ID, fieldName); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
