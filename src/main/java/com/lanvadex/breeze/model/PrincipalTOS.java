/*
 * Stores, per principal and keyed by principal-id in PPS_PRINCIPAL_TOS, a version-acceptance
 * string, an acceptance date and a creation date. The schema in fields is what getFields gives
 * Info.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** The terms-of-use version a principal accepted, one row of PPS_PRINCIPAL_TOS. */
public class PrincipalTOS extends Info
{
    private static final Fields fields = new Fields("PPS_PRINCIPAL_TOS");

    /**
     * DATE_ACCEPTED is declared with plain addDate, while DATE_CREATED comes from addCreated.
     */
    public static final String
        PRINCIPAL_ID = fields.primaryKey("principal-id"),
        VERSION_ACCEPTANCE = fields.addString("version-acceptance", 0, 60),
        DATE_ACCEPTED = fields.addDate("date-accepted"),
        DATE_CREATED = fields.addCreated();

    @Override protected Fields getFields() { return fields; }

    public PrincipalTOS() { }
    public PrincipalTOS(Row row) { super(row); }
    public PrincipalTOS(Context ctx, Row row) { super(ctx, row); }
    public PrincipalTOS(Id id) throws StatusException { set(PRINCIPAL_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
