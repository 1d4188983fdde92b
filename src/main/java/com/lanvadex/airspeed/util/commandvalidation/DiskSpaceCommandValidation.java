/*
 * Accepts diskspace calls of exactly three items: the mode flag, which must be exactly --free or
 * --total, then a valid path that does not start with a hyphen.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

/** diskspace --free|--total path */
public final class DiskSpaceCommandValidation extends CommandValidation
{
    public static final String COMMAND = ConfigProperty.binPath + "diskspace";

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.length(cmd, 3, 3);
        // The match is case-sensitive, so "--FREE" is rejected.
        CommandChecks.oneOf(cmd[1], "option", "--free", "--total");
        CommandChecks.path(cmd[2], "path");
    }
}
