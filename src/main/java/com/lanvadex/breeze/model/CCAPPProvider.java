/*
 * Maps the PPS_CCAPP_PROVIDER table through the Info base class: the static Fields instance
 * declares each column, and each constant holds the column name used with set and get. An instance
 * can be empty, read from a Row, or keyed by a provider id.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CCAPPProvider extends Info {
    @Override
    protected Fields getFields() { return fields; }

    private static final Logger logger = LogManager.getLogger(CCAPPProvider.class);

    private static final Fields fields = new Fields("PPS_CCAPP_PROVIDER");
    public static final String CCAPP_PROVIDER_ID = fields.primaryKey("ccapp-provider-id");
    /**
     * The token is the only field registered through addSensitiveString.
     */
    public static final String TOKEN = fields.addSensitiveString("token", 1, 50);
    public static final String SCO_ID = fields.addId("sco-id");
    public static final String ACCOUNT_ID = fields.addId("account-id");
    public static final String PRINCIPAL_ID = fields.addId("principal-id");
    public static final String DATE_MODIFIED = fields.addDate("date-modified");
    public static final String DISABLED = fields.addDisabled();

    public CCAPPProvider() { super(); }

    public CCAPPProvider(Row row) {
        super(row);
    }

    /**
     * Sets only the primary key from ccappID; every other field stays unset.
     */
    public CCAPPProvider(final Id ccappID) throws StatusException {
        set(CCAPP_PROVIDER_ID, ccappID);
    }

    /**
     * Adds nothing to _es and never throws, so any field values pass validation.
     */
    @Override
    protected void validate(Context ctx, List<StatusException> _es) throws StatusException.Invalid {

    }
}
