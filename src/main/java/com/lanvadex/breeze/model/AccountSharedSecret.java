/*
 * Stores an account's shared secret, with its creation date, as a row of
 * PPS_ACCOUNT_SHARED_SECRETS. No setKey call adds a second column, so the record is addressed by
 * the account id alone.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_ACCOUNT_SHARED_SECRETS. */
public class AccountSharedSecret extends Info
{
    private static final Fields fields = new Fields("PPS_ACCOUNT_SHARED_SECRETS");

    /**
     * The secret goes through addSensitiveString with bounds 1 and 256, which sets it apart from
     * the plain string columns. DATE_CREATED comes from addCreated rather than addDate.
     */
    public static final String
        ACCOUNT_ID = fields.primaryKey("account-id"),
        SHARED_SECRET = fields.addSensitiveString("shared-secret", 1, 256),
        DATE_CREATED = fields.addCreated();

    @Override protected Fields getFields() { return fields; }

    public AccountSharedSecret() { }
    public AccountSharedSecret(Row row) { super(row); }
    public AccountSharedSecret(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the account id only.
     */
    public AccountSharedSecret(Id id) throws StatusException { set(ACCOUNT_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
