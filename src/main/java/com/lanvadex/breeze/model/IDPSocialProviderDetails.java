/*
 * Links an account id, the primary key of PPS_IDP_SOCIAL_PROVIDER_DETAILS, to a social provider id
 * and an event id. Both of those ids are registered as extra keys of the schema.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_IDP_SOCIAL_PROVIDER_DETAILS. */
public class IDPSocialProviderDetails extends Info
{
    private static final Fields fields = new Fields("PPS_IDP_SOCIAL_PROVIDER_DETAILS");

    public static final String
        ACCOUNT_ID = fields.primaryKey("account-id"),
        SOCIAL_ID = fields.addId("social-id"),
        EVENT_ID = fields.addId("event-id");

    /**
     * Both setKey calls run once, at class load, after SOCIAL_ID and EVENT_ID have been assigned
     * above.
     */
    static
    {
        fields.setKey(SOCIAL_ID);
        fields.setKey(EVENT_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public IDPSocialProviderDetails() { }
    public IDPSocialProviderDetails(Row row) { super(row); }
    public IDPSocialProviderDetails(Context ctx, Row row) { super(ctx, row); }
    /**
     * The given id is an account id, because ACCOUNT_ID is this table's primary key.
     */
    public IDPSocialProviderDetails(Id id) throws StatusException { set(ACCOUNT_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
