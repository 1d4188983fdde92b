/*
 * Maps PPS_SCO_INTERACTIONS rows that pair a sco id with an interaction id; the static block
 * passes INTERACTION_ID to setKey once both constants exist, and every instance shares the one
 * static Fields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_SCO_INTERACTIONS. */
public class ScoInteraction extends Info
{
    private static final Fields fields = new Fields("PPS_SCO_INTERACTIONS");

    public static final String
        SCO_ID = fields.primaryKey("sco-id"),
        INTERACTION_ID = fields.addId("interaction-id");

    static
    {
        fields.setKey(INTERACTION_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public ScoInteraction() { }
    public ScoInteraction(Row row) { super(row); }
    public ScoInteraction(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets only SCO_ID; INTERACTION_ID, the field given to setKey, must be set separately.
     */
    public ScoInteraction(Id id) throws StatusException { set(SCO_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
