/*
 * Maps PPS_USER_SESSIONS rows: a session id primary key with a user id, name, cookie, IP address,
 * challenge, numeric client type and created date, where the client type Enum is registered on the
 * same static Fields after ID and CLIENT_TYPE exist.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** A login session, one row of PPS_USER_SESSIONS. */
public class UserSession extends Info
{
    private static final Fields fields = new Fields("PPS_USER_SESSIONS");

    /**
     * COOKIE is the only field in these models declared through addSensitiveString rather than
     * addString.
     */
    public static final String
        ID = fields.primaryKey("session-id"),
        USER_ID = fields.addId("user-id"),
        NAME = fields.addString("name", 0, 60),
        COOKIE = fields.addSensitiveString("session-cookie", 0, 2048),
        IP_ADDRESS = fields.addString("ip-address", 0, 2048),
        CHALLENGE = fields.addString("challenge", 0, 64),
        CLIENT_TYPE = fields.addLong("client-type"),
        DATE_CREATED = fields.addCreated();

    /**
     * Client types are the longs 0 to 2, so other is 0, mobile 1 and desktop 2.
     */
    public static final Enum ENUM_CLIENT_TYPE = fields.addEnum(ID, CLIENT_TYPE);
    public static final String
        CLIENT_TYPE_OTHER = ENUM_CLIENT_TYPE.add(0, "other"),
        CLIENT_TYPE_MOBILE = ENUM_CLIENT_TYPE.add(1, "mobile"),
        CLIENT_TYPE_DESKTOP = ENUM_CLIENT_TYPE.add(2, "desktop");

    @Override protected Fields getFields() { return fields; }

    public UserSession() { }
    public UserSession(Row row) { super(row); }
    public UserSession(Context ctx, Row row) { super(ctx, row); }
    public UserSession(Id id) throws StatusException { set(ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
