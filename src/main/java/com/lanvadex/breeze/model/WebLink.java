/*
 * Maps PPS_WEBLINKS rows, a user id and modified date per sco id and weblink url, where
 * WEBLINK_URL is passed to setKey and the constructors build a row from a sco id alone, with a
 * url, or with a url and a user id.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_WEBLINKS. */
public class WebLink extends Info
{
    private static final Fields fields = new Fields("PPS_WEBLINKS");

    public static final String
        SCO_ID = fields.primaryKey("sco-id"),
        WEBLINK_URL = fields.addString("weblink-url", 1, 2048),
        USER_ID = fields.addId("user-id"),
        DATE_MODIFIED = fields.addModified();

    static
    {
        fields.setKey(WEBLINK_URL);
    }

    @Override protected Fields getFields() { return fields; }

    public WebLink() { }
    public WebLink(Row row) { super(row); }
    public WebLink(Context ctx, Row row) { super(ctx, row); }
    public WebLink(Id id) throws StatusException { set(SCO_ID, id); }
    public WebLink(Id scoId, String url) throws StatusException { set(SCO_ID, scoId); set(WEBLINK_URL, url); }
    /**
     * Delegates to the two-argument form first, so SCO_ID and WEBLINK_URL are set before USER_ID;
     * a StatusException from any set stops the constructor.
     */
    public WebLink(Id scoId, String url, Id userId) throws StatusException { this(scoId, url); set(USER_ID, userId); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
