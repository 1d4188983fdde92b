/*
 * Accepts convertpdf calls of exactly three items: a path ending in pdf, in any case, then an
 * output path with no extension rule. Neither value may start with a hyphen.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

/** convertpdf pdf-path output-path */
public final class ConvertPdfCommandValidation extends CommandValidation
{
    /**
     * binPath and the binary name are joined with no separator added between them.
     */
    public static final String COMMAND = ConfigProperty.binPath + "convertpdf";

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.length(cmd, 3, 3);
        CommandChecks.path(cmd[1], "pdf-path", "pdf");
        CommandChecks.path(cmd[2], "output-path");
    }
}
