/*
 * Records which terms-of-use version an account accepted, the principal who accepted it, the
 * acceptance date and a due date, as a row of PPS_ACCOUNT_TOS. No setKey call is made, so the
 * record is addressed by the account id alone.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** The terms-of-use version an account accepted, one row of PPS_ACCOUNT_TOS. */
public class AccountTOS extends Info
{
    private static final Fields fields = new Fields("PPS_ACCOUNT_TOS");

    /**
     * The principal id is a plain id column, not part of the key. Both acceptance dates are
     * ordinary dates, while DATE_CREATED uses addCreated.
     */
    public static final String
        ACCOUNT_ID = fields.primaryKey("account-id"),
        PRINCIPAL_ID = fields.addId("principal-id"),
        VERSION_ACCEPTANCE = fields.addString("version-acceptance", 0, 60),
        DATE_ACCEPTED = fields.addDate("date-accepted"),
        DUEDATE_ACCEPTANCE = fields.addDate("duedate-acceptance"),
        DATE_CREATED = fields.addCreated();

    @Override protected Fields getFields() { return fields; }

    public AccountTOS() { }
    public AccountTOS(Row row) { super(row); }
    public AccountTOS(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the account id only.
     */
    public AccountTOS(Id id) throws StatusException { set(ACCOUNT_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
