/*
 * Accepts PDF2Connect calls of exactly two items: cmd[0] and one valid path that ends in pdf, in
 * any case, and does not start with a hyphen.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import org.apache.commons.io.FilenameUtils;

/** PDF2Connect.exe pdf-path */
public final class Pdf2ConnectCommandValidation extends CommandValidation
{
    /**
     * separatorsToSystem turns the backslash into the running system's separator.
     */
    public static final String COMMAND = FilenameUtils.separatorsToSystem(ConfigProperty.binPath + "PDF2Connect\\PDF2Connect.exe");

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.length(cmd, 2, 2);
        CommandChecks.path(cmd[1], "pdf-path", "pdf");
    }
}
