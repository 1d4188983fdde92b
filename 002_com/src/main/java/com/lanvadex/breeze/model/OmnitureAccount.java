/*
 * Describes one stored account record as a set of named fields on a static Fields schema,
 * "PPS_OMNITURE_ACCOUNT", made of string, id and long columns. Callers read and write values
 * through the inherited Info accessors, using the public constants as keys; the id constructor
 * does this with set(ID, id).
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class OmnitureAccount extends Info {
    private static final Logger logger = Logger.getLogger(OmnitureAccount.class);
    
    /**
     * One schema shared by every instance and returned by getFields. Each public constant below
     * holds the key returned by its fields.add or primaryKey call, and static initialisation
     * registers them in declaration order.
     */
    private static final Fields fields = new Fields("PPS_OMNITURE_ACCOUNT");
    public static final String ID = fields.primaryKey ("account-id");
    public static final String USER_NAME = fields.addString ("user-name", 0, 256);
    public static final String SHARED_SECRET = fields.addString ("shared-secret", 0, 256);
    public static final String ADOBE_PROVIDED_REPORT_SUITE_ID = fields.addString ("adobe-provided-report-suite-id", 0, 256);
    public static final String CUSTOM_REPORT_SUITE_ID = fields.addString ("custom-report-suite-id", 0, 256);
    public static final String VISITOR_NAMESPACE = fields.addString ("visitor-namespace", 0, 1024);
    public static final String TRACKING_SERVER = fields.addString ("tracking-server", 0, 1024);
    public static final String ENDPOINT = fields.addString ("endpoint", 0, 1024);
    public static final String LANG = fields.addId ("lang");
    /**
     * This field and IS_IN_USE, OPT_OUT_MEETING and OPT_OUT_LOGIN are declared with addLong, so
     * they hold numbers rather than booleans.
     */
    public static final String ADOBE_PROVIDED = fields.addLong("adobe-provided");
    public static final String IS_IN_USE = fields.addLong("is-in-use");
    public static final String COMPANY_NAME = fields.addString ("company-name", 0, 256);
    public static final String OPT_OUT_MEETING = fields.addLong("opt-out-meeting");
    public static final String OPT_OUT_LOGIN = fields.addLong("opt-out-login");
    public static final String ACCOUNT_STATUS = fields.addString("account-status", 0, 256);
    /**
     * These are plain strings. Nothing in this class ties them to ACCOUNT_STATUS or checks that
     * the field holds one of them.
     */
    public static final String STATUS_PROCESSING = "processing";
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_EXPIRED = "expired";

    @Override
    protected Fields getFields() { return fields; }

    public OmnitureAccount() {}
    public OmnitureAccount(Row row) { super (row); }
    /**
     * Only sets the primary key after the implicit no-arg super call. The set call is what may
     * throw StatusException.
     */
    public OmnitureAccount(Id id) throws StatusException { set (ID, id);}
    
    /**
     * The empty body adds nothing to es, so this class raises no error for any field value.
     */
    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
    }

}
