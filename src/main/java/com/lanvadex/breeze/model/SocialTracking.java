/*
 * Maps a PPS_SOCIAL_TRACKING row: an id primary key linking an event id and a participant id to an
 * idp-source string, all on one static Fields that getFields returns, with no setKey call made for
 * this table.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_SOCIAL_TRACKING. */
public class SocialTracking extends Info
{
    private static final Fields fields = new Fields("PPS_SOCIAL_TRACKING");

    public static final String
        ID = fields.primaryKey("id"),
        EVENT_ID = fields.addId("event-id"),
        PARTICIPATNT_ID = fields.addId("participant-id"),
        IDP_SOURCE = fields.addString("idp-source", 0, 255);

    @Override protected Fields getFields() { return fields; }

    public SocialTracking() { }
    public SocialTracking(Row row) { super(row); }
    public SocialTracking(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets only the id primary key; the event and participant ids are set separately.
     */
    public SocialTracking(Id id) throws StatusException { set(ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
