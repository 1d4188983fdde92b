/*
 * Maps rows of PPS_TELE_PROVIDER_CONF_NUMBERS: conference numbers a telephony provider offers,
 * each with a location. provider-id is the primary key, and the static block marks conf-number and
 * location with setKey after both are registered. The three-argument constructor fills every
 * column, and the Row constructors load an existing row through Info.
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
 * Class used to access the telephony provider conference numbers
 *
 ******************************************************************************/
public class TeleProviderConfNumber
    extends Info
{
    private static final Logger logger =
        Logger.getLogger(TeleProviderConfNumber.class);

    private static final Fields fields =
        new Fields("PPS_TELE_PROVIDER_CONF_NUMBERS");

    public static final String PROVIDER_ID =
        fields.primaryKey("provider-id");

    public static final String CONF_NUMBER =
        fields.addString("conf-number",1,64);
    
    public static final String LOCATION =
            fields.addString("location",1,64);

    static {
        // Needs the CONF_NUMBER and LOCATION constants assigned first, which textual order
        // guarantees.
        fields.setKey(CONF_NUMBER);
        fields.setKey(LOCATION);
    }


    protected Fields getFields() {
        return fields;
    }

    public TeleProviderConfNumber() { super(); }
    public TeleProviderConfNumber(Context ctx, Row row) {
        super(ctx, row);
    }
    public TeleProviderConfNumber(Row row) {
        super(row);
    }
    /**
     * teleNumber is stored in CONF_NUMBER; a StatusException from any set leaves later columns
     * unset.
     */
    public TeleProviderConfNumber(Id providerId, String teleNumber, String location)
        throws StatusException
    {
        super();
        set(PROVIDER_ID,providerId);
        set(CONF_NUMBER, teleNumber);
        set(LOCATION, location);
    }

    protected void validate(Context ctx, List<StatusException> es)
        throws StatusException.Invalid
    {}
}
