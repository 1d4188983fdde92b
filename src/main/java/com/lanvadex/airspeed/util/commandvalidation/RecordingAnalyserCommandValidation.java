/*
 * Accepts RecordingAnalyser calls of exactly four items: a source path, the flag -o, then an
 * output path. Neither path may start with a hyphen, and neither has an extension rule.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

/** RecordingAnalyser.exe "src-path" -o "out-path" */
public final class RecordingAnalyserCommandValidation extends CommandValidation
{
    public static final String COMMAND = ConfigProperty.binPath + "RecordingAnalyser.exe";

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.length(cmd, 4, 4);
        CommandChecks.path(cmd[1], "src-path");
        // The match is exact and case-sensitive; "-O" or "--o" is rejected.
        CommandChecks.oneOf(cmd[2], "option", "-o");
        CommandChecks.path(cmd[3], "out-path");
    }
}
