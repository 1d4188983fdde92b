/*
 * Maps rows of PPS_ASSET_RESPONSES, one answer option per record, with DISPLAY_SEQ registered as
 * the key through setKey in the static block. Validation trims an over-long response instead of
 * leaving it at its full length.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class AssetResponse extends Info {
    private static Logger logger = Logger.getLogger(AssetResponse.class);

    private static final Fields fields = new Fields("PPS_ASSET_RESPONSES");

    public static final String ID = fields.primaryKey("interaction-id");
    public static final String RESPONSE = fields.addString("response", 1, 64);
    public static final String DESCRIPTION = fields.addString("description", 1, 2048);
    public static final String DISPLAY_SEQ = fields.addLong("display-seq");
    public static final String NATIVE_QUIZ_CORRECT_ANSWER = fields.addBoolean("native-quiz-correct-answer");

    static {
        fields.setKey(DISPLAY_SEQ);
    }

    public AssetResponse() {
    }

    public AssetResponse(Row row) {
        super(row);
    }

    public AssetResponse(Id id) throws StatusException {
        set(ID, id);
    }

    @Override
    protected Fields getFields() {
        return fields;
    }

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
        // Skipped when the response is absent or null, so a record without a response passes
        // through unchanged.
        if (contains(RESPONSE) && !isNull(RESPONSE)) {
            String response = getString(RESPONSE);
            // Registration allows 1 to 64 characters, so a 70-character response is cut to its
            // first 64. When the error list holds exactly one entry at that point, that entry is
            // removed.
            if (response.length() > 64) {
                set(RESPONSE, response.substring(0, 64));
                if (es.size() == 1) {
                    es.remove(0);
                }
            }
        }
    }
}
