/*
 * Maps PPS_USER_DOWNLOAD_CONTENT rows, content names per transcript id, each with a sco id and
 * created date, where CONTENT_NAME is passed to setKey after all constants are assigned and every
 * instance returns the one static Fields from getFields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_USER_DOWNLOAD_CONTENT. */
public class UserDownloadContent extends Info
{
    private static final Fields fields = new Fields("PPS_USER_DOWNLOAD_CONTENT");

    public static final String
        TRANSCRIPT_ID = fields.primaryKey("transcript-id"),
        SCO_ID = fields.addId("sco-id"),
        CONTENT_NAME = fields.addString("content-name", 0, 1024),
        DATE_CREATED = fields.addCreated();

    static
    {
        fields.setKey(CONTENT_NAME);
    }

    @Override protected Fields getFields() { return fields; }

    public UserDownloadContent() { }
    public UserDownloadContent(Row row) { super(row); }
    public UserDownloadContent(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets only TRANSCRIPT_ID; CONTENT_NAME, the setKey field, is set separately.
     */
    public UserDownloadContent(Id id) throws StatusException { set(TRANSCRIPT_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
