/*
 * Describes one PPS_ACCOUNTS row: name, domain, zone, payment and schema data, plus created,
 * modified and disabled fields added through the Fields helpers. Three coded enums, for type,
 * status and terms-of-service state, map stored numbers or chars to names. Constructors build an
 * Account empty, from a row, or from its id alone.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** An account (a customer of the system), one row of PPS_ACCOUNTS; an acl like every object. */
public class Account extends Acl
{
    private static final Fields fields = new Fields("PPS_ACCOUNTS");

    /**
     * Each constant is the field name returned by its add call. For example, NAME allows 1 to 255
     * characters, while DOMAIN_NAME allows 0 to 255.
     */
    public static final String
        ID = fields.primaryKey("account-id"),
        NAME = fields.addString("name", 1, 255),
        DOMAIN_NAME = fields.addString("domain-name", 0, 255),
        TYPE = fields.addLong("type"),
        STATUS = fields.addChar("status"),
        ZONE_ID = fields.addId("zone-id"),
        PAYMENT_TYPE = fields.addLong("payment-type"),
        TOS_STATUS = fields.addChar("tos-status"),
        SCHEMA_VERSION = fields.addLong("schema-version"),
        DATE_EXPIRED = fields.addDate("date-expired"),
        DATE_CREATED = fields.addCreated(),
        DATE_MODIFIED = fields.addModified(),
        DISABLED = fields.addDisabled();

    /**
     * Only code 1 is given a name; any other stored type value has no name here.
     */
    public static final Enum ENUM_TYPE = fields.addEnum(ID, TYPE);
    public static final String
        TYPE_GROUP = ENUM_TYPE.add(1, "group");

    public static final Enum ENUM_STATUS = fields.addEnum(ID, STATUS);
    /**
     * Status codes are chars widened to int, e.g. 'A' gives 65 for active and 'Q' gives 81 for
     * test-qe. Every letter appears once, so a new status needs a letter not yet used.
     */
    public static final String
        STATUS_ACTIVE = ENUM_STATUS.add((int) 'A', "active"),
        STATUS_TRIAL = ENUM_STATUS.add((int) 'T', "trial"),
        STATUS_INACTIVE = ENUM_STATUS.add((int) 'I', "inactive"),
        STATUS_SUSPENDED = ENUM_STATUS.add((int) 'S', "suspended"),
        STATUS_SUSPENDED_BY_HOSTED = ENUM_STATUS.add((int) 'H', "suspended-by-hosted"),
        STATUS_PENDING_ACTIVATION = ENUM_STATUS.add((int) 'P', "pending-activation"),
        STATUS_NO_LICENSE_FILE = ENUM_STATUS.add((int) 'L', "no-license-file"),
        STATUS_TEMP_EXTENSION = ENUM_STATUS.add((int) 'E', "temp-extension"),
        STATUS_FREE = ENUM_STATUS.add((int) 'F', "free"),
        STATUS_INTERNAL = ENUM_STATUS.add((int) 'N', "internal"),
        STATUS_MARKETING = ENUM_STATUS.add((int) 'M', "marketing"),
        STATUS_PARTNER = ENUM_STATUS.add((int) 'R', "partner"),
        STATUS_TEST_QE = ENUM_STATUS.add((int) 'Q', "test-qe");

    public static final Enum ENUM_TOS_STATUS = fields.addEnum(ID, TOS_STATUS);
    /**
     * These states reuse the letters A and E from the account status, which works because each
     * enum is registered on its own field.
     */
    public static final String
        TOS_STATUS_ACCEPTED = ENUM_TOS_STATUS.add((int) 'A', "tos-accepted"),
        TOS_STATUS_NOT_ACCEPTED = ENUM_TOS_STATUS.add((int) 'N', "tos-not-accepted"),
        TOS_STATUS_EXPIRED = ENUM_TOS_STATUS.add((int) 'E', "tos-expired");

    @Override protected Fields getFields() { return fields; }

    public Account() { }
    public Account(Row row) { super(row); }
    public Account(Context ctx, Row row) { super(ctx, row); }
    /**
     * Fills only ID.
     */
    public Account(Id id) throws StatusException { set(ID, id); }

    /** Accounts up to this schema version keep their passwords in the older form. */
    public static final long SCHEMA_VERSION_410 = 410;

    /**
     * Adds no checks, so any account row passes validation.
     */
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
