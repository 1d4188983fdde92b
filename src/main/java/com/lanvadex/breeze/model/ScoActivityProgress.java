/*
 * Maps a PPS_SCO_ACTIVITIES_PROGRESS row, a sco id primary key with a long progress value and a
 * modified date, all registered on one static Fields that getFields returns for every instance.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_SCO_ACTIVITIES_PROGRESS. */
public class ScoActivityProgress extends Info
{
    private static final Fields fields = new Fields("PPS_SCO_ACTIVITIES_PROGRESS");

    public static final String
        SCO_ID = fields.primaryKey("sco-id"),
        PROGRESS = fields.addLong("progress"),
        DATE_MODIFIED = fields.addModified();

    @Override protected Fields getFields() { return fields; }

    public ScoActivityProgress() { }
    public ScoActivityProgress(Row row) { super(row); }
    public ScoActivityProgress(Context ctx, Row row) { super(ctx, row); }
    /**
     * Declares StatusException because set can throw it; only SCO_ID is set here, and PROGRESS
     * must be set separately.
     */
    public ScoActivityProgress(Id id) throws StatusException { set(SCO_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
