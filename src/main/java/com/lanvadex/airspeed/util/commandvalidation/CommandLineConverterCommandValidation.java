/*
 * Checks the newer presentation converter's argument array, which always has sixteen items. Items
 * 1 to 7 go through the older converter's shared checks. Items 8 to 15 must be exact flags in
 * fixed positions, integer values for the publish format and sco id, and a host:port server name.
 * The first item that fails throws StatusException.Invalid, and no later item is checked.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import org.apache.commons.io.FilenameUtils;

/**
 * The hybrid presentation converter:
 * CommandLineConverter.exe /ASSETS dir /OUTPUT dir /TEMP dir in-path /PUBLISHFORMAT n /RUNPPT /USEASPOSE /SCOID id /SERVERNAME host:port
 */
public final class CommandLineConverterCommandValidation extends CommandValidation
{
    /**
     * separatorsToSystem rewrites the backslashes to the running system's separator, so this
     * constant resolves on either platform.
     */
    public static final String COMMAND = FilenameUtils.separatorsToSystem(ConfigProperty.binPath + "producer\\CommandLineConverter.exe");

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        // Sixteen items: cmd[0], seven common items, then /PUBLISHFORMAT n, /RUNPPT, /USEASPOSE,
        // /SCOID id and /SERVERNAME host:port (8 + 2 + 1 + 1 + 2 + 2).
        CommandChecks.length(cmd, 16, 16);
        // This check must follow the length check, because validateCommon indexes up to cmd[7]
        // without testing bounds.
        CommandLineConverterCommandValidationOld.validateCommon(cmd);
        CommandChecks.oneOf(cmd[8], "option", "/PUBLISHFORMAT");
        validateIntegerValue(cmd[9], "publish-format");
        CommandChecks.oneOf(cmd[10], "option", "/RUNPPT");
        CommandChecks.oneOf(cmd[11], "option", "/USEASPOSE");
        CommandChecks.oneOf(cmd[12], "option", "/SCOID");
        validateIntegerValue(cmd[13], "sco-id");
        CommandChecks.oneOf(cmd[14], "option", "/SERVERNAME");
        // matches() needs the whole string to fit: letters, digits, dots or hyphens, then a colon
        // and digits. "conv-01.local:8443" passes, while "conv-01" or "conv-01:" fails.
        if (!cmd[15].matches("[A-Za-z0-9.\\-]+:\\d+")) throw new StatusException.Invalid.NotAllowed("server-name", 0);
    }
}
