/*
 * Maps rows of PPS_TELE_PROVIDER_FIELDS: the input fields a telephony provider defines. Each row
 * has a field-id primary key and a provider-id sub key, plus flags for required, user-specified,
 * hidden, XML-configured and disabled, and a name. Two enum-coded columns hold the input type
 * (text, password, textarea, url) and who sees the field in a meeting (none, hosts, participants).
 * The long constructor fills what a new field needs in one call, converting its booleans to 1L or
 * 0L.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

/******************************************************************************
 *
 * Class used to access the PPS_TELE_PROVIDER_FIELDS table
 *
 ******************************************************************************/
public class TeleProviderField
    extends Info
{
    private static final Logger logger =
        Logger.getLogger(TeleProviderField.class);

    private static final Fields fields = new Fields("PPS_TELE_PROVIDER_FIELDS");
    public static final String FIELD_ID =
        fields.primaryKey("field-id");
    
    public static final String PROVIDER_ID =
        fields.addSubkey("provider-id");

    public static final String DISPLAY_IN_MEETING =
        fields.addLong("display-in-meeting");

    public static final String REQUIRED =
        fields.addBoolean("required");

    public static final String USER_SPECIFIED =
        fields.addBoolean("user-specified");

    public static final String INPUT_TYPE =
        fields.addLong("input-type");

    public static final String IS_HIDDEN =
        fields.addBoolean("is-hidden");

    public static final String NAME =
        fields.addString("name",1,64);

    public static final String IS_XML_CONFIGURED =
            fields.addBoolean("is-xml-configured");
    
    public static final String DISABLED = fields.addDisabled();

    public static final Enum ENUM_INPUT_TYPE = fields.addEnum(INPUT_TYPE);
    public static final String INPUT_TYPE_TEXT = ENUM_INPUT_TYPE.add(0, "text");
    public static final String INPUT_TYPE_PASSWORD = ENUM_INPUT_TYPE.add(1, "password");
    /**
     * The name registered for code 2 is textarea, so matching on the name string must use
     * textarea, not the constant's own name.
     */
    public static final String INPUT_TYPE_LONG_TEXT = ENUM_INPUT_TYPE.add(2, "textarea");
    public static final String INPUT_TYPE_URL = ENUM_INPUT_TYPE.add(3, "url");


    public static final Enum ENUM_DISPLAY_IN_MEETING = fields.addEnum(DISPLAY_IN_MEETING);
    public static final String DISPLAY_IN_MEETING_NONE = ENUM_DISPLAY_IN_MEETING.add(0, "none");
    public static final String DISPLAY_IN_MEETING_HOSTS = ENUM_DISPLAY_IN_MEETING.add(1, "hosts");
    public static final String DISPLAY_IN_MEETING_PARTICIPANTS = ENUM_DISPLAY_IN_MEETING.add(2, "participants");


    protected Fields getFields() {
        return fields;
    }

    public TeleProviderField() { super(); }
    public TeleProviderField(Context ctx, Row row) {
        super(ctx, row);
    }
    public TeleProviderField(Row row) {
        super(row);
    }
    /**
     * Sets only the two keys; the flag and enum columns stay unset.
     */
    public TeleProviderField(Id fieldId, Id providerId)
        throws StatusException
    {
        super();
        set(FIELD_ID, fieldId);
        set(PROVIDER_ID, providerId);
    }
    /**
     * displayInMeeting and inputType are Strings although both columns were declared with addLong;
     * the DISPLAY_IN_MEETING_ and INPUT_TYPE_ constants are the String values defined for them.
     * IS_HIDDEN, IS_XML_CONFIGURED and DISABLED stay unset.
     */
    public TeleProviderField(Id fieldId, Id providerId, String displayInMeeting, boolean isRequired, boolean userSpecified, String inputType, String name)
        throws StatusException
    {
        super();
        set(PROVIDER_ID,providerId);
        set(FIELD_ID,fieldId);
        set(DISPLAY_IN_MEETING,displayInMeeting);
        set(REQUIRED,isRequired?1L:0L);
        set(USER_SPECIFIED, userSpecified?1L:0L);
        set(INPUT_TYPE, inputType);
        set(NAME, name);
    }

    protected void validate(Context ctx, List<StatusException> es)
        throws StatusException.Invalid
    {}
}
