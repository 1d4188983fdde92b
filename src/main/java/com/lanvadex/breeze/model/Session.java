/*
 * Maps rows of PPS_USER_SESSIONS, each tying a session id to a user id, with a name, a challenge
 * string, a numeric tracking value and a creation date added by addCreated. All instances share
 * the static schema through getFields, and the Id constructor fills only the primary key.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class Session
    extends Info
{
    private static final Logger logger = Logger.getLogger(Session.class);

    private static final Fields fields = new Fields("PPS_USER_SESSIONS");
    public static final String ID = fields.primaryKey("session-id");
    public static final String USER_ID = fields.addId("user-id");
    public static final String NAME = fields.addString("name",0,60);
    public static final String DATE_CREATED = fields.addCreated();
    public static final String CHALLENGE = fields.addString("challenge",0,64);
    public static final String TRACKING = fields.addLong("tracking");

    protected Fields getFields() {
        return fields;
    }
    
    public Session() {}
    public Session(Row row) { super(row); }
    /**
     * Sets only the session id; the other columns stay unset.
     */
    public Session(Id id)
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
