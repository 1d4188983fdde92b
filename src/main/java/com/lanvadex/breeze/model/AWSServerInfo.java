/*
 * Describes one PPS_AWS_INSTANCES row as a field list with two coded char enums, health and
 * status, for the shared Info row code to read and write. Each public constant holds the name
 * returned by its field or enum registration. The static block adds the status codes once those
 * fields exist.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** A pooled cloud server host, one row of PPS_AWS_INSTANCES. */
public class AWSServerInfo extends Info
{
    private static final Fields fields = new Fields("PPS_AWS_INSTANCES");

    public static final String
        ID = fields.primaryKey("aws-host-id"),
        NAME = fields.addString("name", 0, 255),
        EXTERNAL_NAME = fields.addString("external-name", 0, 255),
        TYPE = fields.addLong("type"),
        HEALTH_STATUS = fields.addChar("health-status"),
        STATUS = fields.addChar("status"),
        SEMINAR_ID = fields.addId("seminar-id"),
        SEMINAR_SESSION_ID = fields.addId("seminar-session-id"),
        AWS_INSTANCE_ID = fields.addString("aws-instance-id", 0, 255),
        DATE_ACQUIRED = fields.addDate("date-acquired"),
        DATE_END = fields.addDate("date-end"),
        DATE_MEETING_END = fields.addDate("date-meeting-end");

    public static final Enum ENUM_HEALTH_STATUS = fields.addEnum(ID, HEALTH_STATUS);
    /**
     * Health codes are chars widened to int, so 'A' is registered as 65 and 'X' as 88.
     */
    public static final String
        HEALTH_STATUS_ACTIVE = ENUM_HEALTH_STATUS.add((int) 'A', "active"),
        HEALTH_STATUS_FAILED = ENUM_HEALTH_STATUS.add((int) 'X', "failed");

    public static final Enum ENUM_STATUS = fields.addEnum(ID, STATUS);
    @Override protected Fields getFields() { return fields; }

    public AWSServerInfo() { }
    public AWSServerInfo(Row row) { super(row); }
    public AWSServerInfo(Context ctx, Row row) { super(ctx, row); }
    public AWSServerInfo(Id id) throws StatusException { set(ID, id); }

    /**
     * Runs after the field initializers above, so ENUM_STATUS already exists here; the returned
     * names are not kept in constants.
     */
    static
    {
        // Busy servers are held by a seminar session; callers compare the status by these names.
        ENUM_STATUS.add('A', "active");
        ENUM_STATUS.add('B', "busy");
        ENUM_STATUS.add('C', "completed");
        ENUM_STATUS.add('D', "deleted");
        ENUM_STATUS.add('M', "maintenance");
    }

    /**
     * Adds no checks, so any row passes validation.
     */
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
