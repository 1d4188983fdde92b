/*
 * Describes one PPS_ACCESS_KEYS row. Its primary key is the access-key string itself rather than a
 * generated id, and the row ties that key to an acl, a parent acl, the action it grants and an
 * expiry date.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_ACCESS_KEYS. */
public class AccessKey extends Info
{
    private static final Fields fields = new Fields("PPS_ACCESS_KEYS");

    public static final String
        ACCESS_KEY = fields.addString("access-key", 1, 60),
        ACL_ID = fields.addKey("acl-id"),
        PARENT_ACL_ID = fields.addId("parent-acl-id"),
        ACTION = fields.addString("action", 1, 60),
        DATE_EXPIRED = fields.addDate("date-expired");

    /**
     * Runs after the field list above, so ACCESS_KEY is already in fields.fields and can replace
     * the primary key.
     */
    static
    {
        // the key is a random string (AccessKeyManager), not an id handed out on insert
        fields.primaryKey = fields.fields.get(ACCESS_KEY);
        fields.primaryKey.special = 1;
    }

    @Override protected Fields getFields() { return fields; }

    public AccessKey() { }
    public AccessKey(Row row) { super(row); }
    public AccessKey(Context ctx, Row row) { super(ctx, row); }
    /**
     * Fills only the key field.
     */
    public AccessKey(String accessKey) throws StatusException { set(ACCESS_KEY, accessKey); }

    /** Actions an access key may grant. */
    public static final String ACTION_API_XML = "api-xml", ACTION_API_XML_SUPER_USER = "api-xml-super-user";

    /**
     * Adds no checks, so es is left unchanged.
     */
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
