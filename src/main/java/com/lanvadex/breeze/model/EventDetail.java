/*
 * Describes the event-details record in PPS_EVENT_DETAILS, keyed by event id. It holds speaker
 * texts, image paths, template and campaign references, registration settings, and numeric codes
 * for category, registration type, version and status, each with named values. Every column is
 * declared as a static constant built against one shared Fields instance, so class initialization
 * builds the schema in textual order. Instances are built empty, from a row, from a context and
 * row, or with only the event id set.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class EventDetail extends Info {
    /**
     * This must stay above the column constants, because Java runs static initializers top to
     * bottom and every constant calls into this instance. If it were moved lower, it would still
     * be null when they run.
     */
    private static final Fields fields = new Fields("PPS_EVENT_DETAILS");

    protected Fields getFields() {
        return fields;
    }

    public EventDetail () throws Exception {
        //Empty Constructor
    }

    public EventDetail (Row row) {
        super(row);
    }

    public EventDetail(Context ctx, Row row) {
        super(ctx, row);
    }

    // Validate method
    protected void validate(Context ctx, List<StatusException> es) throws Exception {
    }

    /**
     * Sets only the primary key and leaves the other columns absent, so the object names a single
     * event row.
     */
    public EventDetail(Id eventID) throws Exception{
        set(EVENT_ID, eventID);
    }

    public static final String EVENT_ID = fields.primaryKey("event-id");
    public static final String SPEAKER_NAME = fields.addString("speaker-name", 0, 60);
    public static final String SPEAKER_BRIEF_OVERVIEW = fields.addString("speaker-brief-overview", 0, 500);
    public static final String SPEAKER_DETAILED_OVERVIEW = fields.addString("speaker-detailed-overview", 0, 1000);
    
    //Following four fields will hold the paths to the images
    public static final String IMG_EVENT_LISTING = fields.addString("event-listing", 0, 254);
    public static final String IMG_EVENT_BANNER_SMALL = fields.addString("event-banner-small", 0, 254);
    public static final String IMG_EVENT_BANNER_LARGE = fields.addString("event-banner-large", 0, 254);
    public static final String IMG_SPEAKER = fields.addString("speaker-image", 0, 254);
    
    //Event template used for the event
    public static final String CQ_EVENT_TEMPLATE = fields.addLong("cq-event-template");
    
    //Marketing Campaign Id
    public static final String EMAIL_CAMPAIGN_ID = fields.addString("email-campaign-id", 0, 64);
    
    //Event Category
    public static final String EVENT_CATEGORY = fields.addLong("event-category");
    //Registration Type
    public static final String REGISTRATION_TYPE = fields.addLong("registration-type");
    //Password Bypass Flag
    public static final String PASSWORD_BYPASS = fields.addBoolean("password-bypass");
    //Registration Limit
    public static final String IS_REGISTRATION_LIMIT_ENABLED = fields.addBoolean("is-registration-limit-enabled");
    /**
     * Stored as a long next to the boolean switch above it and the threshold column below it;
     * nothing in this class checks the three against each other, since validate adds no entries to
     * es.
     */
    public static final String REGISTRATION_LIMIT = fields.addLong("registration-limit");
    public static final String THRESHOLD_REG_LIMIT_PCT = fields.addLong("threshold-reg-limit-pct");
    //Event Version
    public static final String EVENT_VERSION = fields.addLong("event-version");
    //Event Status
    public static final String EVENT_STATUS = fields.addLong("event-status");
    
    //Event List Content
    public static final String LIST_CONTENT_ID = fields.addLong("list-content-id");
    
    //Enum definitions
    public static final Enum ENUM_EVENT_CATEGORY = fields.addEnum(EVENT_ID, EVENT_CATEGORY);
    public static final Enum ENUM_REGISTRATION_TYPE = fields.addEnum(EVENT_ID, REGISTRATION_TYPE);
    public static final Enum ENUM_EVENT_VERSION = fields.addEnum(EVENT_ID, EVENT_VERSION);
    public static final Enum ENUM_EVENT_STATUS = fields.addEnum(EVENT_ID, EVENT_STATUS);

    //Values Definition for EVENT_CATEGORY
    public static final String EVENT_TYPE_ONDEMAND = ENUM_EVENT_CATEGORY.add(1, "ondemand");
    /**
     * Each add pairs a stored number with a name and returns a String constant. For example, a
     * category column holding 2 corresponds to EVENT_TYPE_LIVE, named live.
     */
    public static final String EVENT_TYPE_LIVE = ENUM_EVENT_CATEGORY.add(2, "live");

    //Values Definition for REGISTRATION_TYPE
    public static final String REGISTRATION_TYPE_ADVANCE_AND_INTIME = ENUM_REGISTRATION_TYPE.add(1, "advance-and-intime");
    public static final String REGISTRATION_TYPE_ADVANCE = ENUM_REGISTRATION_TYPE.add(2, "advance");
    public static final String REGISTRATION_TYPE_IN_TIME = ENUM_REGISTRATION_TYPE.add(3, "intime");
    public static final String EVENT_VERSION_1 = ENUM_EVENT_VERSION.add(1, "version-1");
    public static final String EVENT_VERSION_2 = ENUM_EVENT_VERSION.add(2, "version-2");
    //Enum Values Definition for EVENT_STATUS
    public static final String EVENT_STATUS_NOT_CANCELLED = ENUM_EVENT_STATUS.add(0, "not-cancelled");
    /**
     * Status codes start at 0 for not-cancelled, whereas the category, registration type and
     * version codes start at 1, so a zero status is one of the defined values.
     */
    public static final String EVENT_STATUS_CANCELLED = ENUM_EVENT_STATUS.add(1, "cancelled");
    
    //Whether this event can be displayed in the catalog.
    public static final String SHOW_IN_CATALOG = fields.addBoolean("show-in-catalog");
}
