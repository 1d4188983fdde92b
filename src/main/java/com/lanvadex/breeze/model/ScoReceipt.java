/*
 * Maps rows of the PPS_SCO_RECEIPTS table, keyed by a URL path string rather than a generated id,
 * with sco and user keys, an action id, an expiry date and a creation date. A single static Fields
 * schema is built as the class loads, column by column in declaration order, and getFields hands
 * it to the Info base so all instances share it.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class ScoReceipt extends Info {
    private static final Logger logger = Logger.getLogger(ScoReceipt.class);

    private static final Fields fields = new Fields("PPS_SCO_RECEIPTS");
    public static final String URL_PATH = fields.addString("url-path",8,250);
    public static final String SCO_ID = fields.addKey("sco-id");
    public static final String USER_ID = fields.addKey("user-id");
    public static final String ACTION_ID = fields.addId("receipt-action-id");
    public static final String DATE_EXPIRED = fields.addDate("date-expired");
    public static final String DATE_CREATED = fields.addCreated();
    static {
        // the url path is the primary key of this table
        fields.primaryKey = fields.fields.get(URL_PATH);
        fields.primaryKey.special = 1;
    }

    protected Fields getFields() {
        return fields;
    }

    public ScoReceipt() {}
    public ScoReceipt(Row row) { super(row); }
    /**
     * Fills only the URL path key, which the static block above made the primary key.
     */
    public ScoReceipt(String id)
        throws StatusException
    {
        set(URL_PATH, id);
    }

    /**
     * Empty, so this record adds nothing to es.
     */
    protected void validate(Context ctx, List<StatusException> es)
        throws StatusException.Invalid
    {
    }
}
