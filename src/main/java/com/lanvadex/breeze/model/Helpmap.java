/*
 * Maps help ids to url strings in PPS_HELPMAP. The schema's primary key is help-id, and the static
 * block adds lang as a further key.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** Help topic links by topic and language. */
public class Helpmap extends Info
{
    private static final Fields fields = new Fields("PPS_HELPMAP");

    public static final String
        HELP_ID = fields.primaryKey("help-id"),
        LANG = fields.addId("lang"),
        URL = fields.addString("url", 0, 2048);

    /**
     * Must stay below the constant declarations: moved above them, it would pass setKey a LANG
     * that is still null.
     */
    static
    {
        fields.setKey(LANG);
    }

    @Override protected Fields getFields() { return fields; }

    public Helpmap() { }
    public Helpmap(Row row) { super(row); }
    public Helpmap(Context ctx, Row row) { super(ctx, row); }
    public Helpmap(Id id) throws StatusException { set(HELP_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
