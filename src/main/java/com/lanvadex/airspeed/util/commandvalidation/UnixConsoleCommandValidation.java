package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;

/** rm -rf path -- the only console use: deleting a file or folder. */
public final class UnixConsoleCommandValidation extends CommandValidation
{
    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.length(cmd, 3, 3);
        CommandChecks.oneOf(cmd[1], "option", "-rf");
        CommandChecks.path(cmd[2], "path");
        if (cmd[2].trim().replace("\"", "").matches("[/\\\\.]*")) throw new StatusException.Invalid.NotAllowed("path", 0);
    }
}
