/*
 * Maps rows of PPS_TELE_PROVIDER_DIAL_IN_INFO, each holding a provider id, a sequence number, a
 * field id, an optional name, a value and a step type. STEP_TYPE is a long column coded by a
 * three-value enum. The full constructors fill a whole row in one call, while the Row constructors
 * load an existing one; all share the static schema returned by getFields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

/******************************************************************************
 *
 * Class used to access the PPS_TELE_PROVIDER_DIAL_IN_INFO table
 *
 ******************************************************************************/
public class TeleDialInInfo
    extends Info
{
    private static final Logger logger =
        Logger.getLogger(TeleDialInInfo.class);

    private static final Fields fields =
        new Fields("PPS_TELE_PROVIDER_DIAL_IN_INFO");

    public static final String PROVIDER_ID =
        fields.primaryKey("provider-id");

    public static final String SEQUENCE_NUMBER =
        fields.addLong("sequence-number");

    public static final String FIELD_ID =
        fields.addId("field-id");

    public static final String NAME =
            fields.addString("name", 0, 64);

    public static final String VALUE =
        fields.addString("value",0,256);

    public static final String STEP_TYPE =
        fields.addLong("step-type");
    public static final Enum ENUM_STEP_TYPE =
        fields.addEnum(STEP_TYPE);
    /**
     * Codes 0, 1 and 2; these String constants are what callers pass as the type argument of the
     * constructors below.
     */
    public static final String TYPE_CONF_NUM = ENUM_STEP_TYPE.add(0,"conf-num");
    public static final String TYPE_DTMF = ENUM_STEP_TYPE.add(1,"dtmf");
    public static final String TYPE_DELAY  = ENUM_STEP_TYPE.add(2,"delay");

    static {
        // Runs after the field initializers above, so SEQUENCE_NUMBER is already registered when
        // looked up.
        fields.fields.get(SEQUENCE_NUMBER).special = 2;
    }

    protected Fields getFields() {
        return fields;
    }

    public TeleDialInInfo() { super(); }
    public TeleDialInInfo(Context ctx, Row row) {
        super(ctx, row);
    }
    public TeleDialInInfo(Row row) {
        super(row);
    }
    /**
     * Sets only the provider id, leaving the step columns unset.
     */
    public TeleDialInInfo(Id providerId)
        throws StatusException
    {
        super();
        set(PROVIDER_ID,providerId);
    }
    /**
     * Sets every column except NAME; type is a String even though STEP_TYPE was declared with
     * addLong, matching the TYPE_ constants defined above.
     */
    public TeleDialInInfo(Id providerId, long sequenceNumber, Id fieldId, String value, String type)
        throws StatusException
    {
        super();
        set(PROVIDER_ID,providerId);
        set(SEQUENCE_NUMBER,sequenceNumber);
        set(FIELD_ID,fieldId);
        set(VALUE,value);
        set(STEP_TYPE,type);
    }
    
    /**
     * Same as the five-argument constructor plus NAME; the set order differs, but each column is
     * set once.
     */
    public TeleDialInInfo(Id providerId, long sequenceNumber, Id fieldId, String value, String type, String name)
        throws StatusException
    {
        super();
        set(PROVIDER_ID,providerId);
        set(SEQUENCE_NUMBER,sequenceNumber);
        set(NAME,name);
        set(FIELD_ID,fieldId);
        set(VALUE,value);
        set(STEP_TYPE,type);
    }

    protected void validate(Context ctx, List<StatusException> es)
        throws StatusException.Invalid
    {}
}
