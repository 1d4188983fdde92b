/*
 * Links an account to a cloud storage provider as one row of PPS_CLOUD_STOR_PROVIDER_DETAILS. The
 * record has no columns beyond the two ids.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_CLOUD_STOR_PROVIDER_DETAILS. */
public class CloudStorProviderDetails extends Info
{
    private static final Fields fields = new Fields("PPS_CLOUD_STOR_PROVIDER_DETAILS");

    public static final String
        ACCOUNT_ID = fields.primaryKey("account-id"),
        CLOUD_STOR_PROVIDER_ID = fields.addId("cloud-stor-provider-id");

    static
    {
        // The provider id becomes the second key column, after the account id, so the record is
        // addressed by the pair.
        fields.setKey(CLOUD_STOR_PROVIDER_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public CloudStorProviderDetails() { }
    public CloudStorProviderDetails(Row row) { super(row); }
    public CloudStorProviderDetails(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the account id only and leaves the provider unset.
     */
    public CloudStorProviderDetails(Id id) throws StatusException { set(ACCOUNT_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
