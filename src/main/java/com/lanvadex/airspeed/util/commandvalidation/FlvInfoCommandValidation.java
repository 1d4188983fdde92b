/*
 * Accepts flvinfo calls of exactly two items: cmd[0] and one valid flv path, with the extension
 * matched in any case and no leading hyphen.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

/** flvinfo flv-path */
public final class FlvInfoCommandValidation extends CommandValidation
{
    public static final String COMMAND = ConfigProperty.binPath + "flvinfo";

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.length(cmd, 2, 2);
        CommandChecks.path(cmd[1], "flv-path", "flv");
    }
}
