/*
 * Describes one row of PPS_NAMEDVC_ROOMS, tying a room id to a license id and a principal id. Info
 * reads and writes the row through the static schema returned by getFields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_NAMEDVC_ROOMS. */
public class NamedVCRoom extends Info
{
    private static final Fields fields = new Fields("PPS_NAMEDVC_ROOMS");

    public static final String
        ID = fields.primaryKey("room-id"),
        LICENSE_ID = fields.addId("license-id"),
        PRINCIPAL_ID = fields.addId("principal-id");

    @Override protected Fields getFields() { return fields; }

    public NamedVCRoom() { }
    public NamedVCRoom(Row row) { super(row); }
    public NamedVCRoom(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets ID, the room-id primary key, and nothing else.
     */
    public NamedVCRoom(Id id) throws StatusException { set(ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
