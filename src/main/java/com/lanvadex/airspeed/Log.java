package com.lanvadex.airspeed;

import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The product's event logs: access (one line per request) and custError (customer-facing errors).
 * A log code's first letter gives the level: I info, W warning, E error, C fatal.
 */
public class Log {
    public static final Log access = new Log("ACCESS");
    public static final Log custError = new Log("CUSTERROR");

    private final Logger m_logger;

    private Log(String name) {
        m_logger = LogManager.getLogger(name);
    }

    public void log(String module, String code, String[] params) {
        log(module, code, null, null, null, params, null, null);
    }

    /**
     * Writes the columns of the logs' header after its date and time, tab separated: comment (the params),
     * module, status (the code), severity and category (the code's first and second letters), user, request,
     * seconds taken, logical IO and updated rows.
     */
    public void log(String module, String code, String user, String request, String time, String[] params,
            String logicalIO, String updateCount) {
        m_logger.log(level(code), String.join("\t", params == null ? null : Arrays.toString(params), module, code,
                letter(code, 0), letter(code, 1), user, request, time, logicalIO, updateCount));
    }

    private static String letter(String code, int i) {
        return code == null || code.length() <= i ? null : code.substring(i, i + 1);
    }

    static Level level(String code) {
        switch (code == null || code.isEmpty() ? 'I' : code.charAt(0)) {
        case 'W':
            return Level.WARN;
        case 'E':
            return Level.ERROR;
        case 'C':
            return Level.FATAL;
        default:
            return Level.INFO;
        }
    }
}
