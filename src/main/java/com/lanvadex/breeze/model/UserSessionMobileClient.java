/*
 * Declares a record describing the mobile client behind a session, keyed by session-id. It holds
 * seven strings: mobile OS, CPU type, client version, run time, device type, device name and
 * language. Each has a lower bound of 1 and an upper bound of 16 or 32. The only constructor
 * requires the session id, so an instance cannot be built unkeyed. validate adds neither checks
 * nor defaults.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;

import java.util.List;

import org.apache.log4j.Logger;

public class UserSessionMobileClient extends Info {
    private static final Logger logger = Logger.getLogger(UserSessionMobileClient.class);

    private static final Fields fields = new Fields("PPS_USER_SESSION_MOBILE_CLIENTS");
    private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();

    public static final String ID = fields.primaryKey("session-id");

    public static final String MOBILE_OS = fields.addString("mobile-os", 1,32);
    public static final String CPU_TYPE = fields.addString("cpu-type", 1,16);
    public static final String CLIENT_VERSION = fields.addString("client-version", 1,16);
    public static final String RUN_TIME = fields.addString("run-time", 1,32);
    public static final String DEVICE_TYPE = fields.addString("device-type", 1,16);
    public static final String DEVICE_NAME = fields.addString("device-name", 1,32);
    public static final String LANGUAGE = fields.addString("language", 1,16);

    protected Fields getFields() { return fields; }

    /**
     * Only the session id is seeded here, and every descriptive string stays unset until a caller
     * fills it.
     */
    public UserSessionMobileClient(Id sessionId) throws StatusException {
        set(ID, sessionId);
    }

    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid,
            Exception {
    }
}
