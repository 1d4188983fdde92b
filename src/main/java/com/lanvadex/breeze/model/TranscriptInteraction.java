/*
 * Declares per-interaction detail records keyed by transcript-id together with an interaction-id
 * subkey. Each record holds a score, a response string whose lower bound is 0, so an empty
 * response is allowed, and created and modified dates. validate adds neither checks nor defaults,
 * so callers supply every value.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Represents an interaction recorded on a transcript.
 */
public class TranscriptInteraction extends Info {
    private static final Logger logger = Logger.getLogger(TranscriptInteraction.class);

    private static final Fields fields = new Fields("PPS_TRANSCRIPT_DETAILS");

    public static final String ID = fields.primaryKey("transcript-id");
    public static final String INTERACTION_ID = fields.addSubkey("interaction-id");
    public static final String SCORE = fields.addLong("score");
    public static final String RESPONSE = fields.addString("response", 0, 2048);
    public static final String DATE_CREATED = fields.addCreated();
    public static final String DATE_MODIFIED = fields.addModified();

    protected Fields getFields() { return fields; }

    public TranscriptInteraction(){
        super();
    }
    public TranscriptInteraction(Row row) {
        super(row);
    }

    /**
     * This constructor seeds only the transcript id and leaves the interaction-id subkey unset.
     */
    public TranscriptInteraction(Id id) throws StatusException {
        set(ID,   id);
    }

    protected void validate(Context ctx, List<StatusException> es)
            throws StatusException.Invalid {
    }
}
