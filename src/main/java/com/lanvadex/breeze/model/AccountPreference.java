/*
 * Holds one stored preference of an account as a row of PPS_ACCOUNT_PREFERENCES. The record is
 * addressed by the account id together with the preference category. The value column is declared
 * with bound 4000, and DATE_MODIFIED comes from addModified rather than addDate.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_ACCOUNT_PREFERENCES. */
public class AccountPreference extends Info
{
    private static final Fields fields = new Fields("PPS_ACCOUNT_PREFERENCES");

    /**
     * The category is declared with lower bound 1 and the value with 0, so the value alone may be
     * empty while the category may not.
     */
    public static final String
        ACCOUNT_ID = fields.primaryKey("account-id"),
        PREFERENCE_CATEGORY = fields.addString("preference-category", 1, 60),
        PREFERENCE_VALUE = fields.addString("preference-value", 0, 4000),
        DATE_MODIFIED = fields.addModified();

    static
    {
        // Registers the category as the second key column, after the account id from primaryKey.
        fields.setKey(PREFERENCE_CATEGORY);
    }

    @Override protected Fields getFields() { return fields; }

    public AccountPreference() { }
    public AccountPreference(Row row) { super(row); }
    public AccountPreference(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the account id only and leaves the category key unset.
     */
    public AccountPreference(Id id) throws StatusException { set(ACCOUNT_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
