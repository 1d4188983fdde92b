/*
 * Accepts PptConverter calls of exactly two items: cmd[0] and one input path. The path must end in
 * ppt, in any case. A pptx input is rejected, unlike the presentation converters.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import org.apache.commons.io.FilenameUtils;

/** PptConverter.exe ppt-path (converts a .ppt to .pptx beside it) */
public final class PptConverterCommandValidation extends CommandValidation
{
    /**
     * This is the same producer folder that the newer presentation converter uses.
     */
    public static final String COMMAND = FilenameUtils.separatorsToSystem(ConfigProperty.binPath + "producer\\PptConverter.exe");

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.length(cmd, 2, 2);
        CommandChecks.path(cmd[1], "ppt-path", "ppt");
    }
}
