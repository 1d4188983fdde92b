/*
 * Holds one row of PPS_ENCODER_JOB_ERROR_RECORDS: a job id, an error id, the encoder service's job
 * id string and a creation date. The columns live in the static Fields schema that getFields gives
 * Info.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_ENCODER_JOB_ERROR_RECORDS. */
public class EncoderJobErrorRecord extends Info
{
    private static final Fields fields = new Fields("PPS_ENCODER_JOB_ERROR_RECORDS");

    public static final String
        RECORD_ID = fields.primaryKey("record-id"),
        JOB_ID = fields.addId("job-id"),
        ERROR_ID = fields.addId("error-id"),
        ENCODER_SERVICE_JOB_ID = fields.addString("encoder-service-job-id", 0, 255),
        DATE_CREATED = fields.addCreated();

    @Override protected Fields getFields() { return fields; }

    public EncoderJobErrorRecord() { }
    public EncoderJobErrorRecord(Row row) { super(row); }
    public EncoderJobErrorRecord(Context ctx, Row row) { super(ctx, row); }
    /**
     * Fills only RECORD_ID, so the job, error and date fields start unset.
     */
    public EncoderJobErrorRecord(Id id) throws StatusException { set(RECORD_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
