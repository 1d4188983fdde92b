/*
 * Maps rows of PPS_ASSET_USER_QUESTION_RESPONSES, tying a description to a question id and a
 * transcript id. Validation adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class AssetUserQuestionResponse extends Info {
    private static Logger logger = Logger.getLogger(AssetUserQuestionResponse.class);
    @Override
    protected Fields getFields() {
        return fields;
    }
    private static final Fields fields = new Fields("PPS_ASSET_USER_QUESTION_RESPONSES");
    /**
     * Registered with addId rather than primaryKey, unlike the sibling models, so question-id is
     * an ordinary id column here. The Id constructor still sets it.
     */
    public static final String ID = fields.addId("question-id");
    public static final String DESCRIPTION = fields.addString("description", 0, 2048);
    public static final String TRANSCRIPT_ID = fields.addId("transcript-id");

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {

    }

    public AssetUserQuestionResponse() {
    }

    public AssetUserQuestionResponse(Row row) {
        super(row);
    }

    public AssetUserQuestionResponse(Id id) throws StatusException {
        set(ID, id);
    }


}
