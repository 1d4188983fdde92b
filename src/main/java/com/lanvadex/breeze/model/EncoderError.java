/*
 * Describes one row of PPS_ENCODER_ERRORS for Info. The static Fields schema lists an error code,
 * its message and two long retry settings, and Info reads and writes the row through getFields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** An encoder error code and how often and how late a job failing with it is retried. */
public class EncoderError extends Info
{
    private static final Fields fields = new Fields("PPS_ENCODER_ERRORS");

    public static final String
        ERROR_ID = fields.primaryKey("error-id"),
        ERROR_CODE = fields.addString("error-code", 0, 255),
        ERROR_MESSAGE = fields.addString("error-message", 0, 4000),
        RETRY_NUMBER = fields.addLong("retry-number"),
        RETRY_WAIT_MINUTES = fields.addLong("retry-wait-minutes");

    @Override protected Fields getFields() { return fields; }

    public EncoderError() { }
    public EncoderError(Row row) { super(row); }
    public EncoderError(Context ctx, Row row) { super(ctx, row); }
    /**
     * Fills only ERROR_ID; the code, the message and the retry settings stay unset until they are
     * set or read from a row.
     */
    public EncoderError(Id id) throws StatusException { set(ERROR_ID, id); }

    /**
     * Adds no checks and leaves es untouched.
     */
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
