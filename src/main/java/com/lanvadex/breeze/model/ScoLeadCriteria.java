/*
 * Maps a PPS_SCO_LEAD_CRITERIA row, one criteria rule string per sco id with a modified date,
 * registered on a static Fields that getFields returns for every instance.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_SCO_LEAD_CRITERIA. */
public class ScoLeadCriteria extends Info
{
    private static final Fields fields = new Fields("PPS_SCO_LEAD_CRITERIA");

    /**
     * CRITERIA_RULE takes the bounds 0 and 1000000, far wider than any other string field in these
     * models.
     */
    public static final String
        SCO_ID = fields.primaryKey("sco-id"),
        CRITERIA_RULE = fields.addString("criteria-rule", 0, 1000000),
        DATE_MODIFIED = fields.addModified();

    @Override protected Fields getFields() { return fields; }

    public ScoLeadCriteria() { }
    public ScoLeadCriteria(Row row) { super(row); }
    public ScoLeadCriteria(Context ctx, Row row) { super(ctx, row); }
    public ScoLeadCriteria(Id id) throws StatusException { set(SCO_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
