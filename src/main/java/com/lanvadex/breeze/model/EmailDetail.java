/*
 * Maps rows of PPS_EMAIL_DETAILS, linking an action id, which is the key, to an email alias id.
 * Validation adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class EmailDetail extends Info {
    private static final Fields fields = new Fields("PPS_EMAIL_DETAILS");
    public static final String ACTION_ID = fields.primaryKey("action-id");
    public static final String EMAIL_ALIAS_ID = fields.addId("email-alias-id");

    public EmailDetail(Row row) {
        super(row);
    }

    public EmailDetail(Context ctx, Row row) {
        super(ctx, row);
    }

    /**
     * Unlike the other models here, this constructor, the Id constructor and validate declare
     * plain Exception. Callers must therefore handle the broader checked type.
     */
    public EmailDetail() throws Exception {
    }

    public EmailDetail(Id actionID) throws Exception {
        set(ACTION_ID, actionID);
    }

    @Override
    protected Fields getFields() {
        return fields;
    }

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws Exception {
    }
}
