/*
 * Stores a user's password and login-lockout fields, and turns a cleartext password into a salted
 * hash before it is saved. validate treats a value without the "#V" prefix as cleartext, draws a
 * fresh salt and replaces the value. hashPassword produces the prefixed hash. comparePasswords
 * rehashes a candidate with the stored salt and compares the result.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TextUtil;

import java.security.MessageDigest;
import java.util.List;

import org.apache.log4j.Logger;

public class User extends Info {
    private static final Logger logger = Logger.getLogger(User.class);

    private static final Fields fields = new Fields("PPS_USERS");

    public static final String ID = fields.primaryKey("user-id");
    public static final String PASSWORD = fields.addString("password", 0, 64);
    public static final String PASSWORD_KEY = fields.addString("password-key", 1, 30);
    public static final String PASSWORD_EXPIRES = fields.addDate("password-expires");
    public static final String PASSWORD_SALT = fields.addString("password-salt", 0, 32);
    public static final String LOGIN_ATTEMPTS = fields.addLong("login-attempts");
    public static final String LOGIN_ATTEMPT_TIMEOUT = fields.addDate("login-attempt-timeout");
    public static final String UNLOCK_DATE = fields.addDate("unlock-date");
    public static final String OPT_OUT_KEY = fields.addString("opt-out-key", 0, 64);
    public static final String DEFAULT_MIN_PWD_LENGTH = "4";
    public static final String DEFAULT_MAX_PWD_LENGTH = "32";

    private static final int PASSWORD_SALT_LEN = 16;
    private static final int PASSWORD_HASH_ITERATION_COUNT = 1000;
    
    static {
        fields.fields.get(PASSWORD).special = 6;
        fields.fields.get(PASSWORD_KEY).special = 6;
    }

    protected Fields getFields() { return fields; }

    public User() {}
    public User(Row row) { super(row); }
    public User(Id id) throws StatusException { set(ID, id); }

    protected void validate(Context ctx, List<StatusException> es)
            throws StatusException.Invalid, Exception {

        // Only a present, non-null value is processed. A value already starting with "#V" is left
        // alone, so saving a loaded user does not hash it twice. Every new cleartext gets a new
        // salt, which is stored alongside it.
        if (this.contains(PASSWORD) && !this.isNull(PASSWORD)) {
        // if the password was available, then hash it and prepare to save it instead
            if (!this.getString(PASSWORD).startsWith("#V")) {
                String pwSalt = getPasswordSalt();
                set(PASSWORD_SALT, pwSalt);
                set(PASSWORD, hashPassword(getString(PASSWORD), pwSalt));
            }
        }
    }

    // unsalted SHA-1 hash, used when no salt is available
    private static String hashPassword(String val) throws Exception {
        // This is a single SHA-1 pass with no salt. The 20 digest bytes become 28 Base64
        // characters, or 32 with the "#V1#" prefix.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(val.getBytes());
        byte[] out = md.digest();
        return "#V1#" + TextUtil.base64encode(out);
    }

    public static String getPasswordSalt() throws Exception {
        String salt = SecureHashUtil.getRandomString(PASSWORD_SALT_LEN);
        return salt;
    }

    public static String hashPassword(String pwClear, String pwSalt) throws Exception {
        // A null cleartext is rejected as missing. comparePasswords catches this and returns
        // false.
        if (pwClear == null) throw new StatusException.Invalid.Missing(PASSWORD,0);

        String out = null;

        // if we have a salt, use it, if not fall back to old, unsalted approach
        if (pwSalt != null ) {
            // The salt is prepended to the cleartext. Each pass feeds the previous digest back in,
            // and digest() resets md, so the result is SHA-256 applied 1000 times in a row. The 32
            // bytes encode to 44 Base64 characters, or 48 with the prefix, which fits the
            // 64-character bound.
            String pwSaltAndClear = pwSalt + pwClear;

            MessageDigest md = null;
            md = MessageDigest.getInstance("SHA-256");

            byte[] digest = pwSaltAndClear.getBytes();
            for (int i = 0; i < PASSWORD_HASH_ITERATION_COUNT; i++) {
                md.update(digest);
                digest = md.digest();
            }
            out = "#V1#" + TextUtil.base64encode(digest);

        } else {
            out = hashPassword(pwClear);
        }

        return out;
    }

    public static boolean comparePasswords(String pwStoredPassword, String pwClear, String passwordSalt) {
        boolean result = false;

        try {
            String pwStoredHashed = hashPassword(pwClear, passwordSalt);
            // The result is true if the value matches the freshly computed hash. It is also true
            // if the stored value lacks the "#V" prefix and equals the cleartext itself. A null
            // salt sends the candidate down the SHA-1 path. A null stored value throws inside the
            // try, so the method returns false.
            result = pwStoredPassword.equals(pwStoredHashed)
                    || (!pwStoredPassword.startsWith("#V") && pwStoredPassword.equals(pwClear));
        } catch (Exception e) {
            logger.warn("User.comparePasswords(), exception caught, e=" + e);
        }
        return result;
    }
}
