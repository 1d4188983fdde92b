/*
 * Describes the rows of the PPS_CUSTOM_PODS_TRACKING_DETAILS table. The static fields register
 * each column with a shared Fields object, and an enum maps numeric action-type values to names.
 * Once every field exists, the static block marks five columns as keys. Instances carry no checks
 * of their own, since validate adds nothing.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

public class CustomPodTracking extends Info {

    private static final Fields fields = new Fields("PPS_CUSTOM_PODS_TRACKING_DETAILS");
    public static final String CONTENT_ID = fields.addId ("content-id");
    public static final String PARENT_ID = fields.addId("parent-id");
    public static final String CUSTOM_POD_ID = fields.addString("custom-pod-id",1,64);
    public static final String CUSTOM_POD_VERSION_ID = fields.addString("custom-pod-version-id",1,64);
    public static final String CUSTOM_POD_VERSION_STRING = fields.addString("custom-pod-version-string",1,64);
    public static final String CUSTOM_POD_NAME = fields.addString("custom-pod-name",1,254);
    public static final String CONNECT_MIN_VERSION = fields.addString("connect-min-version",1,64);
    public static final String CONNECT_MAX_VERSION = fields.addString("connect-max-version",1,64);
    public static final String ACTION_TYPE = fields.addLong("action-type");
    public static final String DISABLED = fields.addDisabled();
    public static final String DATE_CREATED = fields.addCreated();
    public static final String DATE_MODIFIED = fields.addModified();

    /**
     * Numeric action-type values map to names: 0 is ADD, 1 is UPDATE and 2 is ALLOW. The ALLOW
     * entry's constant is ACTION_ALLOWED.
     */
    public static final Enum ENUM_ACTION_TYPE = fields.addEnum(CONTENT_ID, ACTION_TYPE);
    public static final String ACTION_ADD = ENUM_ACTION_TYPE.add(0L, "ADD");
    public static final String ACTION_UPDATE = ENUM_ACTION_TYPE.add(1L, "UPDATE");
    public static final String ACTION_ALLOWED = ENUM_ACTION_TYPE.add(2L,"ALLOW");


    static {
        // Java runs this block after the field initializers above, in text order, so every key
        // column is already registered when setKey is called.
        fields.setKey(CONTENT_ID);
        fields.setKey(PARENT_ID);
        fields.setKey(CUSTOM_POD_ID);
        fields.setKey(ACTION_TYPE);
        fields.setKey(CUSTOM_POD_VERSION_ID);
    }

    @Override
    protected Fields getFields() {
        return fields;
    }

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws Exception {

    }
}
