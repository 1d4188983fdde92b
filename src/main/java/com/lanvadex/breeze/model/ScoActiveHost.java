/*
 * Maps PPS_SCO_ACTIVE_HOSTS rows to a sco id, a host id, a one-character status and created and
 * modified dates; the field constants, the status Enum and the setKey call all register on the one
 * static Fields while the class loads, in textual order, and every instance returns that Fields
 * from getFields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** A meeting room held on a meeting server host, a row of PPS_SCO_ACTIVE_HOSTS. The status names are their stored letters, as SQL built from them needs. */
public class ScoActiveHost extends Info
{
    private static final Fields fields = new Fields("PPS_SCO_ACTIVE_HOSTS");

    public static final String
        ID = fields.primaryKey("sco-id"),
        HOST_ID = fields.addId("host-id"),
        STATUS = fields.addChar("status"),
        DATE_CREATED = fields.addCreated(),
        DATE_MODIFIED = fields.addModified();

    /**
     * Each status is stored as its character code, so (int) 'A' is 65 and 'X' is 88; deleted is
     * 'X' and edge backup is 'F', so the letters do not always match the constant names.
     */
    public static final Enum ENUM_STATUS = fields.addEnum(ID, STATUS);
    public static final String
        STATUS_ACTIVE = ENUM_STATUS.add((int) 'A', "A"),
        STATUS_BACKUP = ENUM_STATUS.add((int) 'B', "B"),
        STATUS_SHUTDOWN = ENUM_STATUS.add((int) 'S', "S"),
        STATUS_READY = ENUM_STATUS.add((int) 'R', "R"),
        STATUS_DELETED = ENUM_STATUS.add((int) 'X', "X"),
        STATUS_EDGE_ACTIVE = ENUM_STATUS.add((int) 'E', "E"),
        STATUS_EDGE_BACKUP = ENUM_STATUS.add((int) 'F', "F");

    static
    {
        fields.setKey(HOST_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public ScoActiveHost() { }
    public ScoActiveHost(Row row) { super(row); }
    public ScoActiveHost(Context ctx, Row row) { super(ctx, row); }
    public ScoActiveHost(Id id) throws StatusException { set(ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
