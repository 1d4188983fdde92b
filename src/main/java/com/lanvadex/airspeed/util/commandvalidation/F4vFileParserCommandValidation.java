/*
 * Accepts F4VFileParser calls of exactly two items: cmd[0] and one valid path that ends in f4v, in
 * any case, and does not start with a hyphen.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

/** F4VFileParser f4v-path */
public final class F4vFileParserCommandValidation extends CommandValidation
{
    public static final String COMMAND = ConfigProperty.binPath + "F4VFileParser";

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.length(cmd, 2, 2);
        CommandChecks.path(cmd[1], "f4v-path", "f4v");
    }
}
