/*
 * Describes a custom field definition in PPS_FIELDS: display order, owning account, name,
 * comments, input type, the kind of object it attaches to, primary and required flags, a
 * permission and a disabled flag. Input type and object type are numeric codes with named enum
 * values, and a static block then makes the object type a key of the table definition. validate
 * blocks disabling a field whose stored row is marked primary.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class Field extends Info {
    private final static Logger logger = Logger.getLogger(Info.Field.class);
    private static final Fields fields = new Fields("PPS_FIELDS");

    protected Fields getFields()
    {
        return fields;
    }


    public static final String ID = fields.primaryKey("field-id");
    public static final String DISPLAY_SEQ = fields.addLong("display-seq");
    public static final String ACCOUNT_ID = fields.addSubkey("account-id");
    public static final String NAME = fields.addString("name", 1, 60);
    public static final String COMMENTS = fields.addString("comments", 0, 256);
    public static final String FIELD_TYPE = fields.addLong("field-type");
    public static final String OBJECT_TYPE = fields.addLong("object-type");
    public static final String IS_PRIMARY = fields.addBoolean("is-primary");
    public static final String IS_REQUIRED = fields.addBoolean("is-required");
    public static final String PERMISSION_ID = fields.addSubkey("permission-id");
    public static final String DISABLED = fields.addDisabled();

    public static final Enum ENUM_FIELD_TYPE = fields.addEnum(FIELD_TYPE);
    public static final String FIELD_TYPE_TEXT = ENUM_FIELD_TYPE.add(0, "text");
    public static final String FIELD_TYPE_PASSWORD = ENUM_FIELD_TYPE.add(1, "password");
    public static final String FIELD_TYPE_LONG_TEXT = ENUM_FIELD_TYPE.add(2, "textarea");

    public static final Enum ENUM_OBJECT_TYPE = fields.addEnum(OBJECT_TYPE);
    public static final String OBJECT_TYPE_PRINCIPAL = ENUM_OBJECT_TYPE.add(0, "object-type-principal"); 
    public static final String OBJECT_TYPE_ACCOUNT = ENUM_OBJECT_TYPE.add(1, "object-type-account");
    public static final String OBJECT_TYPE_MEETING = ENUM_OBJECT_TYPE.add(2, "object-type-meeting");
    public static final String OBJECT_TYPE_CONTENT = ENUM_OBJECT_TYPE.add(3, "object-type-sco"); 
    public static final String OBJECT_TYPE_ACTION = ENUM_OBJECT_TYPE.add(4, "object-type-action");
    public static final String OBJECT_TYPE_HIDDEN = ENUM_OBJECT_TYPE.add(5, "object-type-hidden");
    public static final String OBJECT_TYPE_READ_ONLY = ENUM_OBJECT_TYPE.add(6, "object-type-read-only");
    public static final String OBJECT_TYPE_EVENT = ENUM_OBJECT_TYPE.add(7,"object-type-event");
    

    /**
     * This runs after OBJECT_TYPE is assigned, because static initializers execute in textual
     * order; placed above the constants, it would pass null.
     */
    static
    {
        fields.setKey(OBJECT_TYPE);
    }

    public Field()
    {
    }

    public Field(Row row)
    {
        super(row);
    }

    public Field(Id id) throws StatusException
    {
        set(ID, id);
    }

    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
    {
        // The check runs only when this write sets DISABLED to true; enabling a field, or leaving
        // the flag out, skips the lookup entirely.
        if (contains(DISABLED) && getBoolean(DISABLED))
        {
            try
            {
                // Reads the persisted row rather than this object's own IS_PRIMARY, so a request
                // that omits that flag is still checked. The fully qualified name is needed
                // because the inherited nested type Info.Field is what the simple name Field would
                // refer to inside this class.
                Row fieldInfo = ctx.fetch(new com.lanvadex.breeze.model.Field(getId(ID)));
                if (fieldInfo.getBoolean(IS_PRIMARY))
                    es.add(new StatusException.Invalid.IllegalOperation(DISABLED, 6));
            }
            catch (Exception ignore)
            {
                // if exception, just pass it
            }
        }
    }
}
