/*
 * Maps PPS_TELE_PROVIDER_MESSAGES rows, message text per provider id, language id and message
 * code, where the static block passes LANG_ID and then MESSAGE_CODE to setKey once all four
 * constants exist and every instance shares the one static Fields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_TELE_PROVIDER_MESSAGES. */
public class TeleProviderMessage extends Info
{
    private static final Fields fields = new Fields("PPS_TELE_PROVIDER_MESSAGES");

    public static final String
        PROVIDER_ID = fields.primaryKey("provider-id"),
        LANG_ID = fields.addId("lang-id"),
        MESSAGE_CODE = fields.addString("message-code", 1, 255),
        MESSAGE_TEXT = fields.addString("message-text", 0, 4000);

    static
    {
        fields.setKey(LANG_ID);
        fields.setKey(MESSAGE_CODE);
    }

    @Override protected Fields getFields() { return fields; }

    public TeleProviderMessage() { }
    public TeleProviderMessage(Row row) { super(row); }
    public TeleProviderMessage(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets only PROVIDER_ID; LANG_ID and MESSAGE_CODE, the setKey fields, must be set separately.
     */
    public TeleProviderMessage(Id id) throws StatusException { set(PROVIDER_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
