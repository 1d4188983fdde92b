/*
 * Accepts flv2xml calls with one or more input paths. Every item after cmd[0] must be a valid path
 * that ends in flv, in any case, and does not start with a hyphen.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

/** flv2xml flv-path... (one or more .flv files) */
public final class Flv2xmlCommandValidation extends CommandValidation
{
    public static final String COMMAND = ConfigProperty.binPath + "flv2xml";

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        // At least two items; the upper bound is Integer.MAX_VALUE, so any number of files is
        // allowed.
        CommandChecks.length(cmd, 2, Integer.MAX_VALUE);
        // The loop stops at the first bad path, so one bad file rejects the whole call.
        for (int i = 1; i < cmd.length; i++) CommandChecks.path(cmd[i], "flv-path", "flv");
    }
}
