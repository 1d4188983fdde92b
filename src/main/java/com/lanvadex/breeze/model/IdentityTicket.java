package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** A one-time identity token handed out for a transcript, a row of PPS_IDENTITY_TICKETS. */
public class IdentityTicket extends Info
{
    private static final Fields fields = new Fields("PPS_IDENTITY_TICKETS");

    public static final String
        TRANSCRIPT_ID = fields.primaryKey("transcript-id"),
        TOKEN = fields.addSensitiveString("token", 1, 512),
        STATUS = fields.addChar("status"),
        DATE_CREATED = fields.addCreated();

    /** A ticket's status takes its transcript's codes: results that begin with transcript-id decode them alike. */
    public static final Enum ENUM_STATUS = Transcript.ENUM_STATUS;
    public static final String STATUS_NOT_ATTEMPTED = Transcript.STATUS_NOT_ATTEMPTED;

    @Override protected Fields getFields() { return fields; }

    public IdentityTicket() { }
    public IdentityTicket(Row row) { super(row); }
    public IdentityTicket(Context ctx, Row row) { super(ctx, row); }
    public IdentityTicket(Id id) throws StatusException { set(TRANSCRIPT_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
