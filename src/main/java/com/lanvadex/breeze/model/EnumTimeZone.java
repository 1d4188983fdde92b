/*
 * Describes one row of PPS_ENUM_TIME_ZONES, which has a language id, a name, a java-id string and
 * an active flag. At class load it registers the language id as an extra key of the schema.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_ENUM_TIME_ZONES. */
public class EnumTimeZone extends Info
{
    private static final Fields fields = new Fields("PPS_ENUM_TIME_ZONES");

    public static final String
        TIME_ZONE_ID = fields.primaryKey("time-zone-id"),
        LANG_ID = fields.addId("lang-id"),
        NAME = fields.addString("name", 0, 255),
        JAVA_ID = fields.addString("java-id", 0, 60),
        IS_ACTIVE = fields.addBoolean("is-active");

    /**
     * Runs after the constant initializers above, because static code runs in textual order, so
     * LANG_ID already holds its field name when setKey receives it.
     */
    static
    {
        fields.setKey(LANG_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public EnumTimeZone() { }
    public EnumTimeZone(Row row) { super(row); }
    public EnumTimeZone(Context ctx, Row row) { super(ctx, row); }
    public EnumTimeZone(Id id) throws StatusException { set(TIME_ZONE_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
