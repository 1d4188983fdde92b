/*
 * Maps PPS_USER_PRODUCT_NOTIFICATIONS rows: a notification version, a one-character status and the
 * date notified per principal id and notification id, where the status Enum and the setKey call on
 * NOTIFICATION_ID register on the one static Fields while the class loads.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_USER_PRODUCT_NOTIFICATIONS. */
public class UserProductNotification extends Info
{
    private static final Fields fields = new Fields("PPS_USER_PRODUCT_NOTIFICATIONS");

    public static final String
        ID = fields.primaryKey("principal-id"),
        NOTIFICATION_ID = fields.addId("notification-id"),
        VERSION = fields.addLong("notification-version"),
        STATUS = fields.addChar("status"),
        DATE_NOTIFIED = fields.addDate("date-notified");

    /**
     * Status codes are character values, so 'A' is stored as 65 for active and 'N' as 78 for
     * notified.
     */
    public static final Enum ENUM_STATUS = fields.addEnum(ID, STATUS);
    public static final String
        STATUS_ACTIVE = ENUM_STATUS.add((int) 'A', "active"),
        STATUS_NOTIFIED = ENUM_STATUS.add((int) 'N', "notified");

    static
    {
        fields.setKey(NOTIFICATION_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public UserProductNotification() { }
    public UserProductNotification(Row row) { super(row); }
    public UserProductNotification(Context ctx, Row row) { super(ctx, row); }
    public UserProductNotification(Id id) throws StatusException { set(ID, id); }
    /**
     * Sets the principal id and then NOTIFICATION_ID, the field given to setKey; the one-argument
     * form sets only the principal.
     */
    public UserProductNotification(Id principalId, Id notificationId) throws StatusException { set(ID, principalId); set(NOTIFICATION_ID, notificationId); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
