/*
 * Holds one row of PPS_LAYOUT_INTERACTIONS, keyed by sco-id: an asset id and a layout data string
 * declared with 1000000 as its second number.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_LAYOUT_INTERACTIONS. */
public class LayoutInteraction extends Info
{
    private static final Fields fields = new Fields("PPS_LAYOUT_INTERACTIONS");

    public static final String
        SCO_ID = fields.primaryKey("sco-id"),
        ASSET_ID = fields.addId("asset-id"),
        LAYOUT_INTERACTION_DATA = fields.addString("layout-interaction-data", 0, 1000000);

    @Override protected Fields getFields() { return fields; }

    public LayoutInteraction() { }
    public LayoutInteraction(Row row) { super(row); }
    public LayoutInteraction(Context ctx, Row row) { super(ctx, row); }
    /**
     * The id passed here is a sco id, because SCO_ID is the primary key.
     */
    public LayoutInteraction(Id id) throws StatusException { set(SCO_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
