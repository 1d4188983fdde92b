/*
 * Maps rows of PPS_CURRENT_TRANSCRIPTS, each recording one principal's attempt at an asset within
 * a session and sco. A row holds status, score and max score, AICC time, byte counts and a close
 * date. Session and sco are subkeys under the transcript-id key. Validation fills defaults only
 * for records that carry no ID yet, taking the default status from Transcript.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SecureHashUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class CurrentTranscript extends Info {
    private static Logger logger = Logger.getLogger(CurrentTranscript.class);
    @Override
    protected Fields getFields() {
        return fields;
    }
    private static final Fields fields = new Fields("PPS_CURRENT_TRANSCRIPTS");
    public static final String ID = fields.primaryKey("transcript-id");
    public static final String ASSET_ID = fields.addId("asset-id");
    public static final String PRINCIPAL_ID = fields.addId("principal-id");
    public static final String SESSION_ID = fields.addSubkey("session-id");
    public static final String SCO_ID = fields.addSubkey("sco-id");
    public static final String TICKET = fields.addString("ticket", 1, 16);
    public static final String STATUS = fields.addChar("status");
    public static final String TIME_AICC = fields.addLong("time-aicc");
    public static final String SCORE = fields.addLong("score");
    public static final String BYTES_UP = fields.addLong("bytes-up");
    public static final String BYTES_DOWN = fields.addLong("bytes-down");
    public static final String PERMISSION = fields.addId("permission-id");
    public static final String DATE_CREATED = fields.addCreated();
    public static final String DATE_CLOSED = fields.addDate("date-closed");
    public static final String MAX_SCORE = fields.addLong("max-score");
    public static final String DATA_FIELD_ID = fields.addLong("data-field-id");
    public static final String AUDIT_ID = fields.addLong("audit_id");

    /**
     * Prefix for generated tickets. The ticket column allows 1 to 16 characters, and this prefix
     * takes two of them.
     */
    public static final String TICKET_MARKER_CURRENT = "c-";

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
        // Defaults apply only when no ID is set, so a record that already holds an ID keeps its
        // stored values.
        if (!contains(ID)) {
            // A caller-supplied ticket is kept. Otherwise the ticket becomes "c-" followed by a
            // random string requested at length 12.
            if (!contains(TICKET)) set(TICKET, TICKET_MARKER_CURRENT + SecureHashUtil.getRandomString(12));
            // Status falls back to not attempted only when absent. Score and both byte counters,
            // however, are always set to 0 for a new record, overwriting any values the caller set
            // before validation.
            if (!contains(STATUS)) set(STATUS, Transcript.STATUS_NOT_ATTEMPTED);
            set(SCORE, 0L);
            set(BYTES_UP, 0L);
            set(BYTES_DOWN, 0L);
        }
    }

    public CurrentTranscript() {
    }

    public CurrentTranscript(Row row) {
        super(row);
    }

    public CurrentTranscript(Id id) throws StatusException {
        set(ID, id);
    }


}
