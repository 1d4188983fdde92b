/*
 * Accepts CpSwf_BrMdExtractor calls of exactly three items: a path ending in swf, in any case,
 * then an output directory. Each must be a valid path that does not begin with a hyphen.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

/** CpSwf_BrMdExtractor swf-path output-dir */
public final class CpSwfBrMdExtractorCommandValidation extends CommandValidation
{
    /**
     * Joined to binPath as plain strings, with no separator inserted.
     */
    public static final String COMMAND = ConfigProperty.binPath + "CpSwf_BrMdExtractor";

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.length(cmd, 3, 3);
        CommandChecks.path(cmd[1], "swf-path", "swf");
        CommandChecks.path(cmd[2], "output-dir");
    }
}
