/*
 * Holds one allocation row of PPS_NAMED_WEBINAR_LICENSE_ALLOCATION. The principal id is the
 * primary key, and the license, group and sco ids and a disabled flag are columns. The license id
 * is also registered as a further key.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_NAMED_WEBINAR_LICENSE_ALLOCATION. */
public class NamedWebinarLicenseAllocation extends Info
{
    private static final Fields fields = new Fields("PPS_NAMED_WEBINAR_LICENSE_ALLOCATION");

    /**
     * ID names the principal-id column, not a separate allocation id.
     */
    public static final String
        ID = fields.primaryKey("principal-id"),
        LICENSE_ID = fields.addId("license-id"),
        GROUP_ID = fields.addId("group-id"),
        SCO_ID = fields.addId("sco-id"),
        DISABLED = fields.addDisabled();

    /**
     * Runs after LICENSE_ID is assigned above, following the textual order of static
     * initialization.
     */
    static
    {
        fields.setKey(LICENSE_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public NamedWebinarLicenseAllocation() { }
    public NamedWebinarLicenseAllocation(Row row) { super(row); }
    public NamedWebinarLicenseAllocation(Context ctx, Row row) { super(ctx, row); }
    public NamedWebinarLicenseAllocation(Id id) throws StatusException { set(ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
