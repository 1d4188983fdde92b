/*
 * Maps rows of PPS_CURRENT_TRANSCRIPT_DETAILS, one per interaction within a current transcript.
 * Each row holds a score, a response of up to 2048 characters and a creation date. Rows are keyed
 * by transcript-id with interaction-id as a subkey, and validation adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class CurrentTranscriptInteraction extends Info {
    private static Logger logger = Logger.getLogger(CurrentTranscriptInteraction.class);
    @Override
    protected Fields getFields() {
        return fields;
    }
    private static final Fields fields = new Fields("PPS_CURRENT_TRANSCRIPT_DETAILS");
    public static final String ID = fields.primaryKey("transcript-id");
    /**
     * Registered as a subkey beside the transcript-id key, following the same pattern
     * CurrentTranscript uses for session and sco.
     */
    public static final String INTERACTION_ID = fields.addSubkey("interaction-id");
    public static final String SCORE = fields.addLong("score");
    public static final String RESPONSE = fields.addString("response", 0, 2048);
    public static final String DATE_CREATED = fields.addCreated();

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {

    }

    public CurrentTranscriptInteraction() {
    }

    public CurrentTranscriptInteraction(Row row) {
        super(row);
    }

    public CurrentTranscriptInteraction(Id id) throws StatusException {
        set(ID, id);
    }


}
