/*
 * Keeps two signature strings per sco in PPS_OMNITURE_SCO_TRACKING_DETAILS, one for reports
 * tracking and one for reports fetching, with sco-id as the primary key. The static Fields schema
 * declares both columns for Info.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_OMNITURE_SCO_TRACKING_DETAILS. */
public class OmnitureScoTrackingDetails extends Info
{
    private static final Fields fields = new Fields("PPS_OMNITURE_SCO_TRACKING_DETAILS");

    public static final String
        SCO_ID = fields.primaryKey("sco-id"),
        REPORTS_TRACKING_SIGNATURE = fields.addString("reports-tracking-signature", 0, 4000),
        REPORTS_FETCHING_SIGNATURE = fields.addString("reports-fetching-signature", 0, 4000);

    @Override protected Fields getFields() { return fields; }

    public OmnitureScoTrackingDetails() { }
    public OmnitureScoTrackingDetails(Row row) { super(row); }
    public OmnitureScoTrackingDetails(Context ctx, Row row) { super(ctx, row); }
    /**
     * Takes a sco id, because SCO_ID is the primary key, and sets nothing else.
     */
    public OmnitureScoTrackingDetails(Id id) throws StatusException { set(SCO_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
