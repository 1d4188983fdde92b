/*
 * Holds one cloud storage request as a row of PPS_CLOUD_STOR_REQUEST. It stores the provider, a
 * key with its expiry date, an access token, and the transcript and user the request belongs to.
 * The key and token go through addSensitiveString. setConsumerId builds the consumer id from the
 * user or transcript column, so it must be called after those are set.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_CLOUD_STOR_REQUEST. */
public class CloudStorRequest extends Info
{
    private static final Fields fields = new Fields("PPS_CLOUD_STOR_REQUEST");

    /**
     * The consumer id is a string column, not an id, so it can hold the text of either the user id
     * or the transcript id. The user id wins whenever it is present and not null.
     */
    public static final String
        CLOUD_STOR_REQUEST_ID = fields.primaryKey("cloud-stor-request-id"),
        CLOUD_STOR_CONSUMER_ID = fields.addString("cloud-stor-consumer-id", 0, 255),
        CLOUD_STOR_PROVIDER = fields.addString("cloud-stor-provider", 0, 255),
        CLOUD_STOR_KEY = fields.addSensitiveString("cloud-stor-key", 0, 1024),
        CLOUD_STOR_KEY_EXPIRES = fields.addDate("cloud-stor-key-expires"),
        CLOUD_STOR_ACCESS_TOKEN = fields.addSensitiveString("cloud-stor-access-token", 0, 4000),
        TRANSCRIPT_ID = fields.addId("transcript-id"),
        USER_ID = fields.addId("user-id");

    @Override protected Fields getFields() { return fields; }

    public CloudStorRequest() { }
    public CloudStorRequest(Row row) { super(row); }
    public CloudStorRequest(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the request id only.
     */
    public CloudStorRequest(Id id) throws StatusException { set(CLOUD_STOR_REQUEST_ID, id); }

    /** Names the consumer of the request after its user, or after its transcript for a guest. */
    public void setConsumerId() throws StatusException.Invalid
    {
        set(CLOUD_STOR_CONSUMER_ID, contains(USER_ID) && !isNull(USER_ID) ? getString(USER_ID) : getString(TRANSCRIPT_ID));
    }

    /**
     * Adds no errors, so a request with neither a user id nor a transcript id is not rejected
     * here.
     */
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
