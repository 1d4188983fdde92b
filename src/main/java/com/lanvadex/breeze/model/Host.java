/*
 * Declares the column schema of the pps_enum_data_hosts table for host records, held in one static
 * Fields registry shared by every Host. Each constant registers a column and keeps the name that
 * registration returns, and the enums tie stored codes to names. The static block at the end flags
 * the NAME and TYPE entries once all columns exist. Instances wrap a Row or an Id, and their
 * validate adds no errors.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Maps pps_enum_data_hosts, the only lowercase table name among these models.
 */
public class Host extends Info {
    private final static Logger logger = Logger.getLogger(Host.class);
    /**
     * getFields returns this single static registry, so every Host instance works against the same
     * column set.
     */
    private static final Fields fields = new Fields("pps_enum_data_hosts");

    protected Fields getFields()
    {
        return fields;
    }

    public Host()
    {
    }

    public Host(Row row)
    {
        super(row);
    }

    /**
     * ID is declared further down, but it is static, so it is assigned before any instance exists.
     */
    public Host(Id id) throws StatusException
    {
        set(ID, id);
    }

    /**
     * Adds nothing to es, so a Host never fails its own validation here.
     */
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
    {
    }


    /**
     * Static initializers run in textual order, so fields is already built when these
     * registrations run. Moving the Fields declaration below them would leave it null and fail
     * class initialization.
     */
    public static final String ID = fields.primaryKey("host-id");
    public static final String TYPE = fields.addLong("type");
    public static final String NAME = fields.addString("name", 1, 60);
    public static final String EXTERNAL_NAME = fields.addString("external-name", 0, 60);
    public static final String RTMP_SEQUENCE = fields.addString("rtmp-sequence", 0, 512);
    public static final String LICENSE = fields.addString("license", 0, 60);
    public static final String TICKET = fields.addString("ticket", 0, 30);
    public static final String STATUS = fields.addChar("status");
    public static final String ZONE_ID = fields.addId("zone-id");
    public static final String POOL_ID = fields.addLong("pool-id");
    public static final String CONNECTIONS = fields.addLong("connections");
    public static final String LOAD_FACTOR = fields.addLong("load-factor");
    public static final String DATE_EXPIRED = fields.addDate("date-expired");
    public static final String CONFIG_UPDATE_REQUIRED = fields.addBoolean("config-update-required");
    public static final String IS_DEDICATED_FOR_SEMINAR = fields.addBoolean("is-dedicated-for-seminar");
    public static final String DESIGNATED_FUNCTION = fields.addLong("designated-function");

    /** What a host is kept for; a null designated-function counts as generic. */
    public static final Enum ENUM_DESIGNATED_FUNCTION = fields.addEnum(ID, DESIGNATED_FUNCTION);
    /**
     * Code 0 maps to "designated-generic", so a row whose designated-function is 0 reads as
     * generic.
     */
    public static final String DESIGNATED_FUNCTION_GENERIC = ENUM_DESIGNATED_FUNCTION.add(0, "designated-generic");
    public static final String DESIGNATED_FUNCTION_MEETING = ENUM_DESIGNATED_FUNCTION.add(1, "designated-meeting");
    public static final String DESIGNATED_FUNCTION_WEBINAR = ENUM_DESIGNATED_FUNCTION.add(2, "designated-webinar");
    
    /**
     * The type codes skip 2. The codes in use are 0, 1, 3, 4, 5 and 6.
     */
    public static final Enum ENUM_TYPE = fields.addEnum(ID, TYPE);
    /**
     * Keyed by ID like the other two enums here, and each code is stored in the TYPE column.
     */
    public static final String TYPE_STD = ENUM_TYPE.add(0, "standard");
    public static final String TYPE_SCHEDULER = ENUM_TYPE.add(1, "scheduler");
    public static final String TYPE_WEB = ENUM_TYPE.add(3, "web");
    public static final String TYPE_EDGE = ENUM_TYPE.add(4, "edge");
    public static final String TYPE_FMG = ENUM_TYPE.add(5, "fmg");
	public static final String TYPE_TELEPHONY = ENUM_TYPE.add(6, "telephony");

    /**
     * Status is a single char. Failed is 'X', not 'F'.
     */
    public static final Enum ENUM_STATUS = fields.addEnum(ID, STATUS);
    /**
     * Codes are chars rather than longs; for example, a stored 'X' maps to "failed".
     */
    public static final String STATUS_ACTIVE = ENUM_STATUS.add('A', "active");
    public static final String STATUS_BUSY = ENUM_STATUS.add('B', "busy");
    public static final String STATUS_FAILED = ENUM_STATUS.add('X', "failed");
    public static final String STATUS_MAINTENANCE = ENUM_STATUS.add('M', "maintenance");
    public static final String STATUS_REQUESTING = ENUM_STATUS.add('R', "requesting");
    public static final String STATUS_DELETED = ENUM_STATUS.add('D', "deleted");
    public static final String STATUS_TEST = ENUM_STATUS.add('T', "test");

    /**
     * NAME and TYPE must already be assigned when this block runs, so it has to stay below their
     * declarations.
     */
    static
    {
    	// Looks up entries by the strings that addString and addLong returned, then sets special
    	// to 1 for NAME and 2 for TYPE.
    	fields.fields.get(NAME).special = 1; 
    	fields.fields.get(TYPE).special = 2; 
    }
}
