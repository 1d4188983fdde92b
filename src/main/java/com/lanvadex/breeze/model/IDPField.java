/*
 * Maps field values stored in pps_idp_fields, one row for each pair of idp id and field id, as a
 * dictionary field enum. getSelect builds a subquery that reads one value column, while getInsert
 * and getUpdate supply the parameterized statements for writing it.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;

import java.util.List;

import org.apache.log4j.Logger;

public class IDPField extends Dictionary.FieldEnum {
    private final static Logger logger = Logger.getLogger(IDPField.class);
    private static final Fields fields = new Fields("PPS_IDP_FIELDS");
    
    public static final String ID = fields.primaryKey("idp-id");
    public static final String FIELD_ID = fields.addSubkey("field-id");
    public static final String VALUE = fields.addString("value", 0, 512);

    /**
     * Looked up from the fields map only after FIELD_ID is registered above. Its name is what
     * field names are parsed against to get a numeric field id.
     */
    private static final Info.Field m_field_id = fields.fields.get(FIELD_ID);

    protected Fields getFields()
    {
        return fields;
    }

    public IDPField()
    {
    }

    public IDPField(Id id) throws StatusException
    {
        set(ID, id);
    }

    public IDPField(Id id, String fieldId) throws StatusException
    {
        set(ID, id);
        set(FIELD_ID, fieldId);
    }

    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
    {
    }

    public String getSelect(String field_name, String pk) throws Exception
    {
        long field_id = Row.parseLong(field_name, m_field_id.name); 
        // For a parsed field id of 5 and a pk of 12, this yields a subquery matching field_id=5
        // AND idp_id=12, aliased to the database form of field_name.
        return "(SELECT af.value FROM pps_idp_fields af WHERE af.field_id=" +
                field_id + " AND af.idp_id=" + pk + ")" + " AS " +Dictionary.xmlToDb(field_name);
    }
    
    public long getFieldId(String field_name) throws Exception
    {
        return Row.parseLong(field_name, m_field_id.name);
    }

    private static final String INSERT_STMT = "INSERT INTO pps_idp_fields (value, idp_id, field_id) VALUES (?, ?, ?)";

    public String getInsert()
    {
        return INSERT_STMT;
    }

    /**
     * Takes value, idp_id and field_id in the same order as INSERT_STMT, so callers can bind
     * parameters to both statements the same way.
     */
    private static final String UPDATE_STMT = "UPDATE pps_idp_fields SET value=? WHERE idp_id=? AND field_id=?";

    public String getUpdate()
    {
        return UPDATE_STMT;
    }
}
