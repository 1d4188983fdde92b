/*
 * Lists one cloud storage provider as a row of PPS_CLOUD_STOR_PROVIDERS, with its id, name, URL
 * and disabled flag.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_CLOUD_STOR_PROVIDERS. */
public class CloudStorProvider extends Info
{
    private static final Fields fields = new Fields("PPS_CLOUD_STOR_PROVIDERS");

    /**
     * The name has lower bound 1 and the URL 0. No setKey call is made, so the provider id is the
     * only key.
     */
    public static final String
        CLOUD_STOR_PROVIDER_ID = fields.primaryKey("cloud-stor-provider-id"),
        CLOUD_STOR_PROVIDER_NAME = fields.addString("cloud-stor-provider-name", 1, 255),
        CLOUD_STOR_PROVIDER_URL = fields.addString("cloud-stor-provider-url", 0, 1024),
        DISABLED = fields.addDisabled();

    @Override protected Fields getFields() { return fields; }

    public CloudStorProvider() { }
    public CloudStorProvider(Row row) { super(row); }
    public CloudStorProvider(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the provider id only.
     */
    public CloudStorProvider(Id id) throws StatusException { set(CLOUD_STOR_PROVIDER_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
