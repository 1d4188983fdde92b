/*
 * Accepts swfinfo calls of exactly two items: cmd[0] and one valid path that ends in swf, in any
 * case, and does not start with a hyphen.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

/** swfinfo swf-path */
public final class SwfInfoCommandValidation extends CommandValidation
{
    public static final String COMMAND = ConfigProperty.binPath + "swfinfo";

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.length(cmd, 2, 2);
        CommandChecks.path(cmd[1], "swf-path", "swf");
    }
}
