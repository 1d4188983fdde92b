/*
 * Describes one row of PPS_REFRESH_TOKENS, tied to a user id and a session id. It holds a
 * one-character status, a token url, a parameter name and value, a creation date and an expiry
 * date.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_REFRESH_TOKENS. */
public class RefreshToken extends Info
{
    private static final Fields fields = new Fields("PPS_REFRESH_TOKENS");

    /**
     * TOKEN_PARAM_VALUE is declared through addSensitiveString, unlike this row's other string
     * columns, which use addString.
     */
    public static final String
        TOKEN_ID = fields.primaryKey("token-id"),
        USER_ID = fields.addId("user-id"),
        SESSION_ID = fields.addId("session-id"),
        STATUS = fields.addChar("status"),
        TOKEN_URL = fields.addString("token-url", 0, 2048),
        TOKEN_PARAM_NAME = fields.addString("token-param-name", 0, 255),
        TOKEN_PARAM_VALUE = fields.addSensitiveString("token-param-value", 0, 4000),
        DATE_CREATED = fields.addCreated(),
        DATE_EXPIRED = fields.addDate("date-expired");

    @Override protected Fields getFields() { return fields; }

    public RefreshToken() { }
    public RefreshToken(Row row) { super(row); }
    public RefreshToken(Context ctx, Row row) { super(ctx, row); }
    /**
     * Takes the token id, the primary key.
     */
    public RefreshToken(Id id) throws StatusException { set(TOKEN_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
