/*
 * Maps rows of PPS_ASSET_USER_QUESTIONS, keyed by question-id. Each row holds a description of up
 * to 2048 characters linked to a sco id and a transcript id. Validation adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class AssetUserQuestions extends Info {
    private static Logger logger = Logger.getLogger(AssetUserQuestions.class);
    @Override
    protected Fields getFields() {
        return fields;
    }
    private static final Fields fields = new Fields("PPS_ASSET_USER_QUESTIONS");
    /**
     * The same question-id column name appears as a plain id column in AssetUserQuestionResponse.
     */
    public static final String ID = fields.primaryKey("question-id");
    public static final String SCO_ID = fields.addId("sco-id");
    public static final String DESCRIPTION = fields.addString("description", 0, 2048);
    public static final String TRANSCRIPT_ID = fields.addId("transcript-id");

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {

    }

    public AssetUserQuestions() {
    }

    public AssetUserQuestions(Row row) {
        super(row);
    }

    /**
     * Sets only the primary key, leaving sco, description and transcript unset.
     */
    public AssetUserQuestions(Id id) throws StatusException {
        set(ID, id);
    }

}
