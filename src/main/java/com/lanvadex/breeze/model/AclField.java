package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;

import java.util.List;

/**
 * The value of one named field (a FieldName) of an acl, a row of PPS_ACL_FIELDS. Made before IDPField
 * in Init, it is the field enum that writes and reads the extra fields of principals and actions.
 */
public class AclField extends Dictionary.FieldEnum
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
    public AclField(Id id) throws StatusException { set(ID, id); }
    public AclField(Id acl, String fieldName) throws StatusException { set(ID, acl); set(FIELD_ID, fieldName); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }

    /** The field's value for the acl pk (an id or a column), named as the field. */
    @Override public String getSelect(String fieldName, String pk) throws Exception
    {
        return "(SELECT af.value FROM pps_acl_fields af WHERE af.field_id=" + getFieldId(fieldName) + " AND af.acl_id=" + pk + ") AS " + Dictionary.xmlToDb(fieldName);
    }

    @Override public long getFieldId(String fieldName) throws Exception { return Row.parseLong(fieldName, FIELD_ID); }

    // Both bind value, acl id, field id.
    @Override public String getInsert() { return "INSERT INTO pps_acl_fields (value, acl_id, field_id) VALUES (?, ?, ?)"; }
    @Override public String getUpdate() { return "UPDATE pps_acl_fields SET value=? WHERE acl_id=? AND field_id=?"; }
}
