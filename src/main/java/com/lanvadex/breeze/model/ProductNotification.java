/*
 * Describes one row of PPS_PRODUCT_NOTIFICATIONS: an account id, a type string, a message, a long
 * version, and a start and an end date, with notification-id as the primary key.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_PRODUCT_NOTIFICATIONS. */
public class ProductNotification extends Info
{
    private static final Fields fields = new Fields("PPS_PRODUCT_NOTIFICATIONS");

    /**
     * The short constant names differ from the declared field names: TYPE is notification-type,
     * MESSAGE is notification-message and VERSION is notification-version.
     */
    public static final String
        ID = fields.primaryKey("notification-id"),
        ACCOUNT_ID = fields.addId("account-id"),
        TYPE = fields.addString("notification-type", 0, 60),
        MESSAGE = fields.addString("notification-message", 0, 4000),
        VERSION = fields.addLong("notification-version"),
        START_DATE = fields.addDate("start-date"),
        END_DATE = fields.addDate("end-date");

    @Override protected Fields getFields() { return fields; }

    public ProductNotification() { }
    public ProductNotification(Row row) { super(row); }
    public ProductNotification(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets only ID, the notification-id key.
     */
    public ProductNotification(Id id) throws StatusException { set(ID, id); }

    /** The notification type of a planned maintenance notice. */
    public static final String TYPE_MAINTENANCE_NOTIF = "maintenance";

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
