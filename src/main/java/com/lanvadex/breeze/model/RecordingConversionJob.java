/*
 * Holds the state of one conversion job in PPS_RECORDING_CONVERSION_JOBS. Each row carries a
 * target and a source sco id, account and principal ids, and a one-character job status. It also
 * holds the encoder service's job id, status, progress, params and error, the recording host name
 * and address, credit and debit minutes, and the retry count and date. JOB_STATUS is decoded
 * through ENUM_JOB_STATUS, whose codes are the character values of letters.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** A job converting a recording to a video file, a row of PPS_RECORDING_CONVERSION_JOBS. */
public class RecordingConversionJob extends Info
{
    private static final Fields fields = new Fields("PPS_RECORDING_CONVERSION_JOBS");

    public static final String
        JOB_ID = fields.primaryKey("job-id"),
        SCO_ID = fields.addId("sco-id"),
        SOURCE_SCO_ID = fields.addId("source-sco-id"),
        ACCOUNT_ID = fields.addId("account-id"),
        PRINCIPAL_ID = fields.addId("principal-id"),
        JOB_STATUS = fields.addChar("job-status"),
        ENCODER_SERVICE_JOB_ID = fields.addString("encoder-service-job-id", 0, 255),
        ENCODER_SERVICE_JOB_STATUS = fields.addString("encoder-service-job-status", 0, 255),
        ENCODER_SERVICE_JOB_PROGRESS = fields.addLong("encoder-service-job-progress"),
        ENCODER_SERVICE_JOB_PARAMS = fields.addString("encoder-service-job-params", 0, 100000),
        ENCODER_SERVICE_ERROR_CODE = fields.addString("encoder-service-error-code", 0, 255),
        ENCODER_SERVICE_ERROR_MESSAGE = fields.addString("encoder-service-error-message", 0, 4000),
        REC_SERVICE_HOST_NAME = fields.addString("rec-service-host-name", 0, 255),
        REC_SERVICE_IP_ADDRESS = fields.addString("rec-service-ip-address", 0, 255),
        CREDIT_MINUTE = fields.addLong("credit-minute"),
        DEBIT_MINUTE = fields.addLong("debit-minute"),
        RETRY_NUMBER = fields.addLong("retry-number"),
        DATE_RETRY = fields.addDate("date-retry"),
        DATE_CREATED = fields.addCreated(),
        DATE_MODIFIED = fields.addModified(),
        DISABLED = fields.addDisabled();

    /**
     * Must follow the JOB_ID and JOB_STATUS declarations; otherwise addEnum would receive null
     * names during class initialization.
     */
    public static final Enum ENUM_JOB_STATUS = fields.addEnum(JOB_ID, JOB_STATUS);
    /**
     * Each code is a letter's char value cast to int, so 'P' is 80, 'Q' 81, 'D' 68, 'C' 67, 'E' 69
     * and 'X' 88. All six letters, and hence all six codes, differ from one another.
     */
    public static final String
        STATUS_PENDING = ENUM_JOB_STATUS.add((int) 'P', "job-pending"),
        STATUS_QUEUE = ENUM_JOB_STATUS.add((int) 'Q', "queued"),
        STATUS_DOWNLOADING = ENUM_JOB_STATUS.add((int) 'D', "downloading"),
        STATUS_COMPLETED = ENUM_JOB_STATUS.add((int) 'C', "completed"),
        STATUS_ERROR = ENUM_JOB_STATUS.add((int) 'E', "error"),
        STATUS_CANCELLED = ENUM_JOB_STATUS.add((int) 'X', "job-cancelled");

    @Override protected Fields getFields() { return fields; }

    public RecordingConversionJob() { }
    public RecordingConversionJob(Row row) { super(row); }
    public RecordingConversionJob(Context ctx, Row row) { super(ctx, row); }
    /**
     * Fills only JOB_ID; the status and encoder fields stay unset.
     */
    public RecordingConversionJob(Id id) throws StatusException { set(JOB_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
