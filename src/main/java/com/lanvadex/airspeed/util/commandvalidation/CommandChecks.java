package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.FileUtil;

import org.apache.commons.io.FilenameUtils;

/** Checks shared by the command validators. */
final class CommandChecks
{
    private CommandChecks() {}

    static void length(String[] cmd, int min, int max) throws StatusException.Invalid
    {
        if (cmd.length < min || cmd.length > max)
            throw new StatusException.Invalid.Range(CommandValidation.COMMAND_LENGTH_STRING, 0, min, max);
    }

    /** A valid path; with extensions given, it must end in one of them (any case). */
    static void path(String value, String name, String... extensions) throws StatusException.Invalid
    {
        if (!FileUtil.isValidPath(value) || value.trim().startsWith("-"))
            throw new StatusException.Invalid.NotAllowed(name, 0);
        if (extensions.length == 0) return;
        String ext = FilenameUtils.getExtension(value.trim().replace("\"", ""));
        for (String e : extensions)
            if (e.equalsIgnoreCase(ext)) return;
        throw new StatusException.Invalid.NotAllowed(name, 0);
    }

    /** The value must equal one of the allowed ones exactly. */
    static void oneOf(String value, String name, String... allowed) throws StatusException.Invalid
    {
        for (String a : allowed)
            if (a.equals(value)) return;
        throw new StatusException.Invalid.NotAllowed(name, 0);
    }
}
