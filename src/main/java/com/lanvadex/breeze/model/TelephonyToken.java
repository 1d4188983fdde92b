/*
 * Declares a token record keyed by transcript-id. It holds a sco id, a token string (bounds 1 to
 * 2056), a ticket string (bounds 1 to 15) and a creation date. Only the no-argument constructor
 * exists, and validate adds no checks, so callers set every value.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class TelephonyToken extends Info {
    private static final Logger logger = Logger.getLogger(TelephonyToken.class);

    private static final Fields fields = new Fields("PPS_TELEPHONY_TOKENS");

    public static final String TRANSCRIPT_ID = fields.primaryKey("transcript-id");
    public static final String SCO_ID = fields.addId("sco-id");
    public static final String TOKEN = fields.addString("token", 1, 2056);
    public static final String TICKET = fields.addString("ticket", 1, 15);
    public static final String DATE_CREATED = fields.addCreated();

    protected Fields getFields() { return fields; }

    protected void validate(Context ctx, List<StatusException> es) throws Exception {
    }
}
