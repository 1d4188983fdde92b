/*
 * Describes an event-template record in PPS_EVENT_TEMPLATES: its id, owning account id, a name,
 * and a one-character status whose enum maps 'E' to enabled and 'D' to disabled. Objects can be
 * built empty, from a row, or from an id given as a String or an Id, which sets only the primary
 * key. validate adds no errors.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class EventTemplate extends Info {
    private final static Logger logger = Logger.getLogger(EventTemplate.class);

    private static final Fields fields = new Fields("PPS_EVENT_TEMPLATES");

    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {}

    public static final String EVENT_TEMPLATE_ID = fields.primaryKey("event-template-id");
    public static final String ACCOUNT_ID = fields.addId("account-id");
    public static final String EVENT_TEMPLATE_NAME = fields.addString("event-template-name", 0, 256);
    public static final String EVENT_TEMPLATE_STATUS = fields.addChar("event-template-status");
    
    public static final Enum ENUM_STATUS = fields.addEnum(EVENT_TEMPLATE_STATUS);
    public static final String STATUS_ENABLED = ENUM_STATUS.add('E', "enabled");
    public static final String STATUS_DISABLED = ENUM_STATUS.add('D', "disabled");

    public EventTemplate() {
        // Empty constructor
    }
    
    public EventTemplate(Row row) {
        super(row);
    }
    
    public EventTemplate(String templateId) throws StatusException {
        set(EVENT_TEMPLATE_ID, templateId);
    }
    
    public EventTemplate(Id templateId) throws StatusException {
        set(EVENT_TEMPLATE_ID, templateId);
    }

    /**
     * Declared public here, which widens the inherited protected access so that code outside the
     * package and the Info hierarchy can read the column definitions.
     */
    @Override
    public Fields getFields() {
        return fields;
    }    
}
