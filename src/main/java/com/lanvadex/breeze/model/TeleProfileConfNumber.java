/*
 * Maps rows of PPS_TELE_PROFILE_CONF_NUMBERS: conference numbers attached to a telephony profile,
 * each with a location and a number type. profile-id is the primary key, and the static block
 * marks conf-number and location with setKey once both are registered. The four-argument
 * constructor fills every column, and the Row constructors load an existing row.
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
 * Class used to access the telephony profile conference numbers
 *
 ******************************************************************************/
public class TeleProfileConfNumber
    extends Info
{
    private static final Logger logger =
        Logger.getLogger(TeleProfileConfNumber.class);

    private static final Fields fields =
        new Fields("PPS_TELE_PROFILE_CONF_NUMBERS");

    public static final String PROFILE_ID =
        fields.primaryKey("profile-id");

    public static final String CONF_NUMBER =
        fields.addString("conf-number",1,64);
    
    public static final String LOCATION =
            fields.addString("location",1,64);
    
    public static final String NUMBER_TYPE =
            fields.addString("number-type",0,64);

    static {
        // Needs the CONF_NUMBER and LOCATION constants assigned first, which textual order
        // guarantees; NUMBER_TYPE is not passed to setKey.
        fields.setKey(CONF_NUMBER);
        fields.setKey(LOCATION);
    }


    protected Fields getFields() {
        return fields;
    }

    public TeleProfileConfNumber() { super(); }
    public TeleProfileConfNumber(Context ctx, Row row) {
        super(ctx, row);
    }
    public TeleProfileConfNumber(Row row) {
        super(row);
    }
    /**
     * teleNumber is stored in CONF_NUMBER; each of the four set calls may throw StatusException,
     * leaving later columns unset.
     */
    public TeleProfileConfNumber(Id profileId, String teleNumber, String location, String numberType)
        throws StatusException
    {
        super();
        set(PROFILE_ID,profileId);
        set(CONF_NUMBER, teleNumber);
        set(LOCATION, location);
        set(NUMBER_TYPE, numberType);
    }

    protected void validate(Context ctx, List<StatusException> es)
        throws StatusException.Invalid
    {}
}
