/*
 * Maps rows of PPS_CQ_TEMPLATES, each a named template owned by an account and a principal, with a
 * stored path, a type and an access mode. Type and access are single-char columns read through
 * enums, while the created, modified and disabled columns come from the Fields helpers. Templates
 * can be built empty, from a Row with or without a Context, or from a template id given as a
 * String or an Id.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class CQTemplate extends Info {
    private static Logger logger = Logger.getLogger(CQTemplate.class);
    private static final Fields fields = new Fields("PPS_CQ_TEMPLATES");
    public static final String TEMPLATE_ID = fields.primaryKey("template-id");
    public static final String ACCOUNT_ID = fields.addId("account-id");
    public static final String PRINCIPAL_ID = fields.addId("principal-id");
    public static final String NAME = fields.addString("name", 0, 256);
    public static final String DISPLAY_NAME = fields.addString("display-name", 0, 256);
    public static final String PATH = fields.addString("path", 0, 256);
    public static final String TEMPLATE_TYPE = fields.addChar("template-type");
    public static final String ACCESS = fields.addChar("access");
    public static final String IS_SHARED = fields.addBoolean("is-shared");
    /**
     * Only two type codes are registered, so a stored char outside them has no matching key in
     * ENUM_TYPE.
     */
    public static final Enum ENUM_TYPE = fields.addEnum(TEMPLATE_TYPE);
    public static final String TYPE_EMAIL = ENUM_TYPE.add(77L, "template-type-email");
    public static final String TYPE_EVENT = ENUM_TYPE.add(69L, "template-type-event");
    /**
     * Access is a separate column from IS_SHARED. Nothing in this class keeps the two in step.
     */
    public static final Enum ENUM_ACCESS = fields.addEnum(ACCESS);
    public static final String ACCESS_SHARED = ENUM_ACCESS.add(83L, "shared");
    public static final String ACCESS_OWNER = ENUM_ACCESS.add(79L, "owner");
    public static final String DATE_CREATED = fields.addCreated();
    public static final String DATE_MODIFIED = fields.addModified();
    public static final String DISABLED = fields.addDisabled();

    public CQTemplate() {
    }

    public CQTemplate(Row row) {
        super(row);
    }

    public CQTemplate(Context ctx, Row row) {
        super(ctx, row);
    }

    public CQTemplate(String templateId) throws StatusException {
        set(TEMPLATE_ID, templateId);
    }

    public CQTemplate(Id templateId) throws StatusException {
        set(TEMPLATE_ID, templateId);
    }

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
    }

    @Override
    public Fields getFields() {
        return fields;
    }
}
