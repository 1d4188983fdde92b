/*
 * Maps rows of pps_service_hosts, each one host with a type, name, status, connection counts, load
 * factor, expiry date and a config-update flag. Columns are registered on a shared static Fields
 * schema in declaration order. Two enums then map stored codes to names: numbers 5 to 10 for TYPE
 * and single characters for STATUS. getFields exposes the schema to the Info base, and the Id
 * constructor sets only the primary key.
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
* Class used to Access the PPS_SERVICE_HOSTS table
*
******************************************************************************/
public class ServiceHost
    extends Info
{
    private static final Logger logger = Logger.getLogger(ServiceHost.class);

    private static final Fields fields = new Fields("pps_service_hosts");
    public static final String ID = fields.primaryKey("service-host-id");
    public static final String TYPE = fields.addLong("type");
    public static final String NAME = fields.addString("name",1,60);
    public static final String EXTERNAL_NAME = fields.addString("external-name",0,60);
    public static final String STATUS = fields.addChar("status");
    public static final String CONNECTIONS = fields.addLong("connections");
    public static final String REQUESTED_CONNECTIONS = fields.addLong("requested-connections");
    public static final String LOAD_FACTOR = fields.addLong("load-factor");
    public static final String DATE_EXPIRED = fields.addDate("date-expired");
    public static final String CONFIG_UPDATE_REQUIRED = fields.addBoolean("config-update-required");


    /**
     * Registered with both ID and TYPE; each add pairs a stored number with a name and returns the
     * String kept in the constant, e.g. TYPE_FMG for stored 5.
     */
    public static final Enum ENUM_TYPE = fields.addEnum(ID,TYPE);
    public static final String TYPE_FMG = ENUM_TYPE.add(5,"fmg");
    public static final String TYPE_TELEPHONY = ENUM_TYPE.add(6,"telephony");
    public static final String TYPE_FMS = ENUM_TYPE.add(7,"fms");
    public static final String TYPE_ACTS_STANDARD = ENUM_TYPE.add(8,"acts-standard");
    public static final String TYPE_ACTS_WEBRTC = ENUM_TYPE.add(9,"acts-webrtc");
    public static final String TYPE_CLOUD_STOR = ENUM_TYPE.add(10,"cloud-stor");

    public static final Enum ENUM_STATUS = fields.addEnum(ID,STATUS);
    /**
     * Status codes are single characters held in the addChar column, e.g. 'A' for active and 'X'
     * for failed.
     */
    public static final String STATUS_ACTIVE = ENUM_STATUS.add('A',"active");
    public static final String STATUS_BUSY = ENUM_STATUS.add('B',"busy");
    public static final String STATUS_FAILED = ENUM_STATUS.add('X',"failed");
    public static final String STATUS_MAINTENANCE = ENUM_STATUS.add('M',"maintenance");
    public static final String STATUS_DELETED = ENUM_STATUS.add('D',"deleted");

    static {
        // Runs after every field initializer above it, in textual order, so NAME and TYPE are
        // already registered when looked up; placed above them, the lookups would use names that
        // are still null.
        fields.fields.get(NAME).special = 1;
        fields.fields.get(TYPE).special = 2;
    }

    protected Fields getFields() {
        return fields;
    }

    public ServiceHost() {}
    public ServiceHost(Row row) { super(row); }
    public ServiceHost(Id id)
        throws StatusException
    {
        set(ID, id);
    }

    /**
     * Empty, so this record adds nothing to es.
     */
    protected void validate(Context ctx, List<StatusException> es)
        throws StatusException.Invalid
    {
    }
}
