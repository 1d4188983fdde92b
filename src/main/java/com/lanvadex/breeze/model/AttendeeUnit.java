/*
 * Models one row of PPS_ATTENDEE_UNITS_USAGE as an Info record keyed by consumption-id. Each row
 * links an asset and a user, with session and sco subkeys and a creation date registered through
 * addCreated. validate adds no errors, and the constructors build an empty record, one from a Row,
 * or one holding only the primary key.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class AttendeeUnit extends Info {

    private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(AttendeeUnit.class);
    private static final Info.Fields fields = new Info.Fields("PPS_ATTENDEE_UNITS_USAGE");

    public static final String ID = fields.primaryKey("consumption-id");
    public static final String ASSET_ID = fields.addId("asset-id");
    public static final String USER_ID = fields.addId("user-id");
    public static final String SESSION_ID = fields.addSubkey("session-id");
    public static final String SCO_ID = fields.addSubkey("sco-id");
    public static final String DATE_CREATED = fields.addCreated();

    @Override
    protected Fields getFields() {
        return fields;
    }

    public AttendeeUnit()
    {
        super();
    }

    public AttendeeUnit(Row row)
    {
        super(row);
    }

    /**
     * Only the primary key is set; a StatusException from set is passed on.
     */
    public AttendeeUnit(Id id) throws StatusException
    {
        set(ID, id);
    }

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {

    }
}
