/*
 * Reads and writes the provider-id, setting-name and location columns of
 * PPS_TELE_PROVIDER_CONF_NUMBERS, exposing location under the constant SETTING_VALUE. provider-id
 * is declared with primaryKey, and the static block marks both setting constants with setKey once
 * they are registered. The three-argument constructor fills all three columns, and the Row
 * constructors load existing rows.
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
 * Class used to access the telephony provider settings
 *
 ******************************************************************************/
public class TeleProviderSetting
    extends Info
{
    private static final Logger logger =
        Logger.getLogger(TeleProviderSetting.class);

    private static final Fields fields =
        new Fields("PPS_TELE_PROVIDER_CONF_NUMBERS");

    public static final String PROVIDER_ID =
        fields.primaryKey("provider-id");

    public static final String SETTING_NAME =
        fields.addString("setting-name",1,128);
    
    public static final String SETTING_VALUE =
            fields.addString("location",0,512);

    static {
        // Runs after the field initializers above, so both constants are assigned when passed to
        // setKey.
        fields.setKey(SETTING_NAME);
        fields.setKey(SETTING_VALUE);
    }


    protected Fields getFields() {
        return fields;
    }

    public TeleProviderSetting() { super(); }
    public TeleProviderSetting(Context ctx, Row row) {
        super(ctx, row);
    }
    public TeleProviderSetting(Row row) {
        super(row);
    }
    /**
     * settingValue is stored through SETTING_VALUE, whose column name is location; any set may
     * throw StatusException.
     */
    public TeleProviderSetting(Id providerId, String settingName, String settingValue)
        throws StatusException
    {
        super();
        set(PROVIDER_ID,providerId);
        set(SETTING_NAME, settingName);
        set(SETTING_VALUE, settingValue);
    }

    protected void validate(Context ctx, List<StatusException> es)
        throws StatusException.Invalid
    {}
}
