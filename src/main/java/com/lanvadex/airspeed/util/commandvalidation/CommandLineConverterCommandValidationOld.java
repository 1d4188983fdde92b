/*
 * Checks the older presentation converter's eight-item argument array. It also provides
 * validateCommon, the checks on items 1 to 7 that the newer converter reuses. Flags must match
 * exactly. Directory values must be valid paths that do not start with a hyphen. The input file
 * must end in ppt or pptx.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import org.apache.commons.io.FilenameUtils;

/** The older presentation converter: CommandLineConverter.exe /ASSETS dir /OUTPUT dir /TEMP dir in-path */
public final class CommandLineConverterCommandValidationOld extends CommandValidation
{
    /**
     * This binary is under producerx, while the newer converter is under producer.
     */
    public static final String COMMAND = FilenameUtils.separatorsToSystem(ConfigProperty.binPath + "producerx\\CommandLineConverter.exe");

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        // Eight items: cmd[0], three flag/directory pairs and the input path.
        CommandChecks.length(cmd, 8, 8);
        validateCommon(cmd);
    }

    /** The first eight items, shared with the newer converter. */
    static void validateCommon(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.oneOf(cmd[1], "option", "/ASSETS");
        CommandChecks.path(cmd[2], "assets-dir");
        CommandChecks.oneOf(cmd[3], "option", "/OUTPUT");
        CommandChecks.path(cmd[4], "output-dir");
        CommandChecks.oneOf(cmd[5], "option", "/TEMP");
        CommandChecks.path(cmd[6], "temp-dir");
        // path() trims the value and drops double quotes before it reads the extension, and it
        // ignores case. So a quoted "Deck.PPTX" passes.
        CommandChecks.path(cmd[7], "ppt-path", "ppt", "pptx");
    }
}
