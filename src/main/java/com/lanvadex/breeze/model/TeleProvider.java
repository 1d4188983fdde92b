/*
 * Maps rows of PPS_TELE_PROVIDERS: one telephony provider with an adaptor id, name, class name,
 * info URL, token prefix, postfix and length, sub-conference limits, and three enum-coded columns.
 * Columns are registered on a shared static Fields schema in declaration order. The enums map
 * provider type 0 to 2, status 'E' or 'D', and default recording source 0 or 1 to names, and the
 * static block marks ADAPTOR_ID with setKey. Constructors range from key-only to key, name and
 * class name, each starting from an empty record.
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
 * Class used to access the PPS_TELE_PROVIDERS table
 *
 ******************************************************************************/
public class TeleProvider
    extends Info
{
    private static final Logger logger =
        Logger.getLogger(TeleProvider.class);

    private static final Fields fields = new Fields("PPS_TELE_PROVIDERS");
    public static final String PROVIDER_ID =
        fields.primaryKey("provider-id");

    public static final String CLASSNAME =
        fields.addString("class-name",0,256);

    public static final String ADAPTOR_ID =
        fields.addString("adaptor-id",1,64);
    public static final String NAME =
        fields.addString("name",1,64);

    public static final String INFO_URL =
        fields.addString("info-url",0,1024);

    public static final String PROVIDER_TYPE =
        fields.addLong("provider-type");

    /**
     * DISABLED and PROVIDER_STATUS are separate columns; the STATUS_ENABLED and STATUS_DISABLED
     * constants below apply only to PROVIDER_STATUS.
     */
    public static final String DISABLED = fields.addDisabled();

    public static final String PROVIDER_STATUS =
        fields.addChar("provider-status");

    public static final String DEFAULT_RECORDING_SOURCE =
        fields.addLong("default-recording-source");

    public static final String TOKEN_PREFIX =
        fields.addString("token-prefix", 1, 8);
    
    public static final String TOKEN_POSTFIX =
            fields.addString("token-postfix", 1, 8);
    
    public static final String TOKEN_LENGTH =
            fields.addLong("token-length");

    public static final String MAX_SUB_CONFS =
            fields.addLong("max-sub-confs");

    public static final String MAX_USERS_PER_SUB_CONF =
            fields.addLong("max-users-per-sub-conf");

    public static final Enum ENUM_TYPE = fields.addEnum(PROVIDER_TYPE);
    public static final String TYPE_INTEGRATED = ENUM_TYPE.add(0, "integrated");
    public static final String TYPE_XML_CONF = ENUM_TYPE.add(1, "xml-conf");
    public static final String TYPE_USER_CONF = ENUM_TYPE.add(2, "user-conf");

    public static final Enum ENUM_STATUS = fields.addEnum(PROVIDER_STATUS);
    public static final String STATUS_ENABLED = ENUM_STATUS.add('E',"enabled");
    public static final String STATUS_DISABLED = ENUM_STATUS.add('D',"disabled");

    public static final Enum ENUM_DEFAULT_RECORDING_SOURCE = fields.addEnum(DEFAULT_RECORDING_SOURCE);
    /**
     * Stored 0 names audio-bridge and 1 names adaptor; callers use these constants for
     * DEFAULT_RECORDING_SOURCE.
     */
    public static final String RECORDING_SOURCE_AUDIO_BRIDGE = ENUM_DEFAULT_RECORDING_SOURCE.add(0, "audio-bridge");
    public static final String RECORDING_SOURCE_ADAPTOR = ENUM_DEFAULT_RECORDING_SOURCE.add(1, "adaptor");

    static {
        // Runs after all field initializers above, so ADAPTOR_ID is already registered when passed
        // to setKey.
        fields.setKey(ADAPTOR_ID);
    }

    protected Fields getFields() {
        return fields;
    }

    public TeleProvider() { super(); }
    public TeleProvider(Context ctx, Row row) {
        super(ctx, row);
    }
    public TeleProvider(Row row) {
        super(row);
    }
    /**
     * Sets the key and name only; CLASSNAME and the other columns stay unset.
     */
    public TeleProvider(Id providerId, String providerName)
        throws StatusException
    {
        super();
        set(PROVIDER_ID,providerId);
        set(NAME, providerName);
    }
    /**
     * String overload of the key constructor; the raw String goes to set, which handles its
     * conversion for the key column.
     */
    public TeleProvider(String providerId)
        throws StatusException
    {
        super();
        set(PROVIDER_ID, providerId);
    }
    
    public TeleProvider(Id providerId)
        throws StatusException
    {
        super();
        set(PROVIDER_ID, providerId);
    }

    /**
     * Adds the class name to the two-argument form; the three set calls run in order and any may
     * throw StatusException.
     */
    public TeleProvider(Id providerId, String providerName, String classname)
        throws StatusException
    {
        super();
        set(PROVIDER_ID, providerId);
        set(NAME, providerName);
        set(CLASSNAME, classname);
    }

    protected void validate(Context ctx, List<StatusException> es)
        throws StatusException.Invalid
    {}
}
