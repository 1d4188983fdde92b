/*
 * Describes one row of PPS_IDP_SOCIAL_PROVIDER, keyed by social-id and holding a name and a scope
 * string. The static Fields schema declares them, and getFields hands that schema to Info.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_IDP_SOCIAL_PROVIDER. */
public class IDPSocialProvider extends Info
{
    private static final Fields fields = new Fields("PPS_IDP_SOCIAL_PROVIDER");

    /**
     * NAME is the only column here declared with 1 rather than 0 as the first of its two numbers.
     */
    public static final String
        SOCIAL_ID = fields.primaryKey("social-id"),
        NAME = fields.addString("name", 1, 255),
        SCOPE = fields.addString("scope", 0, 1024);

    @Override protected Fields getFields() { return fields; }

    public IDPSocialProvider() { }
    public IDPSocialProvider(Row row) { super(row); }
    public IDPSocialProvider(Context ctx, Row row) { super(ctx, row); }
    public IDPSocialProvider(Id id) throws StatusException { set(SOCIAL_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
