package com.lanvadex.breeze.event;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;

/** Events of accounts linked to Marketo. */
public class MarketoEventManager
{
    /** The capacity Marketo gave the event (its marketo-event-capacity field), 0 when none is stored. */
    public static long getEventCapacity(Context ctx, Id eventSco) throws Exception
    {
        try
        {
            return ctx.fetch(new AclField(eventSco, FieldName.AF_MARKETO_EVENT_CAPACITY)).getLong(AclField.VALUE);
        }
        catch (StatusException.NoData e)
        {
            return 0L;
        }
    }
}
