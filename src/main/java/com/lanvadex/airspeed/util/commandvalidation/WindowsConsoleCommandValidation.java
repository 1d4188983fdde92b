package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;

/** cmd.exe /C DEL|RMDIR /S /Q path -- the only console use: deleting a file or folder. */
public final class WindowsConsoleCommandValidation extends CommandValidation
{
    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.length(cmd, 6, 6);
        CommandChecks.oneOf(cmd[1], "option", "/C");
        CommandChecks.oneOf(cmd[2], "command", "DEL", "RMDIR");
        CommandChecks.oneOf(cmd[3], "option", "/S");
        CommandChecks.oneOf(cmd[4], "option", "/Q");
        CommandChecks.path(cmd[5], "path");
    }
}
