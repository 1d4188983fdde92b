/*
 * Declares a record describing the desktop client behind a session, keyed by session-id. It holds
 * os, cpu-arch, browser and language strings, each with a lower bound of 1 and an upper bound of
 * 16 or 32. The only constructor requires the session id, so every instance starts out keyed.
 * validate adds no checks, so the other four values must be set by callers.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;

import java.util.List;

import org.apache.log4j.Logger;

public class UserSessionDesktopClient extends Info {
    private static final Logger logger = Logger.getLogger(UserSessionDesktopClient.class);

    private static final Fields fields = new Fields("PPS_USER_SESSION_DESKTOP_CLIENTS");
    private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();

    public static final String ID = fields.primaryKey("session-id");

    public static final String OS = fields.addString("os", 1,32);
    public static final String CPU_ARCH = fields.addString("cpu-arch", 1,16);
    public static final String BROWSER = fields.addString("browser", 1,32);
    public static final String LANGUAGE = fields.addString("language", 1,16);

    protected Fields getFields() { return fields; }

    public UserSessionDesktopClient(Id sessionId) throws StatusException {
        set(ID, sessionId);
    }

    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid,
            Exception {
    }
}
