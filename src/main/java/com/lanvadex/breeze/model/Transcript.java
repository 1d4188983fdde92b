/*
 * Models a transcript record keyed by transcript-id, with session-id and sco-id subkeys. It also
 * holds asset, principal and permission ids, a ticket, a one-character status, score and byte
 * counters, and created and closed dates. ENUM_STATUS maps each stored letter to a status name.
 * The meeting status ints and ticket markers are plain constants that are not registered as
 * fields. validate only fills defaults, and only for a record that has no transcript id yet.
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

/**
 * Represents the user-sco pair that has been entered or accessed in any way.
 */
public class Transcript extends Info {
    private static final Logger logger = Logger.getLogger(Transcript.class);

    private static final Fields fields = new Fields("PPS_TRANSCRIPTS");

    public static final String ID = fields.primaryKey("transcript-id");
    public static final String ASSET_ID = fields.addId("asset-id");
    public static final String PRINCIPAL_ID = fields.addId("principal-id");
    public static final String SESSION_ID =  fields.addSubkey("session-id");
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

    public static final Enum ENUM_STATUS = fields.addEnum(ID, STATUS);
    public static final String STATUS_NOT_ATTEMPTED = ENUM_STATUS.add('N', "not-attempted");
    public static final String STATUS_INCOMPLETE = ENUM_STATUS.add('I', "incomplete");
    public static final String STATUS_COMPLETED = ENUM_STATUS.add('C', "completed");
    public static final String STATUS_REVIEW = ENUM_STATUS.add('R', "review");
    public static final String STATUS_RESUMED = ENUM_STATUS.add('X', "resumed");
    public static final String STATUS_PASSED = ENUM_STATUS.add('P', "user-passed");
    public static final String STATUS_FAILED = ENUM_STATUS.add('F', "user-failed");
    public static final String STATUS_LOGOUT = ENUM_STATUS.add('L', "logout");
    public static final String STATUS_DISABLED = ENUM_STATUS.add('D', "disabled");
    public static final String STATUS_LIVE_USER_QUOTA_EXCEEDED = ENUM_STATUS.add('Q', "live-user-quota-exceeded");

    // meeting status values
    public static final int MEETING_STATUS_ACTIVE = 0,
                            MEETING_STATUS_INACTIVE = 1,
                            MEETING_STATUS_COMPLETE = 2,
                            MEETING_STATUS_NOT_ATTEMPTED = 3,
                            MEETING_STATUS_FORCED_DISCONNECT = 4,
                            MEETING_STATUS_INACTIVE_PERM_UPDATE = 5;

    /**
     * These are plain string constants. Unlike the fields above, they are not registered in the
     * field set.
     */
    public static final String TICKET_MARKER_LINK = "l-";
    public static final String TICKET_MARKER_VC_COURSE = "*";

    protected Fields getFields() { return fields; }

    public Transcript(){
        super();
    }
    public Transcript(Row row) {
        super(row);
    }
    public Transcript(Id id) throws StatusException {
        set(ID,   id);
    }

    /**
     * This method never adds to es and never throws from its own checks. An update that already
     * carries an id passes through unchanged.
     */
    protected void validate(Context ctx, List<StatusException> es)
            throws StatusException.Invalid {
        
        // make up ticket and set default status for a new transcript (not for updates)
        if (!contains(ID)) {
            // A missing transcript id marks the record as new. A ticket supplied by the caller is
            // kept; otherwise a random string is requested with length argument 12, which is under
            // the ticket bound of 16.
            if (!contains(TICKET)) {
                set(TICKET, SecureHashUtil.getRandomString(12));
            }
            // The status defaults to not-attempted ('N') only when it was left unset, so a new
            // transcript created as completed keeps 'C'. After that, score and both byte counters
            // are zeroed unconditionally: a new record passed a score of 5 is saved with 0.
            if (!contains(STATUS)) {
                set(STATUS, STATUS_NOT_ATTEMPTED);
            }
            set(SCORE, 0L);
            set(BYTES_UP, 0L);
            set(BYTES_DOWN, 0L);
        }

    }
}
