/*
 * Checks a fifteen-item montage call. Six flag/value pairs sit in fixed order at indices 1 to 12,
 * and the source and destination paths sit at 13 and 14. Geometry width and height, border width
 * and quality go to the integer check. Gravity, border colour and background values get no check
 * here.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.Map;

/**
 * The imagemagick montage command:
 * montage -geometry WxH -gravity align -borderwidth n -bordercolor c -background c -quality q src dest
 */
public final class ResizeImageCommandValidation extends CommandValidation
{
    public static final String COMMAND = ConfigProperty.binPath + "montage";
    /**
     * Order matters: flag i must be at cmd[1 + 2i], so -geometry is at index 1 and -quality at
     * index 11.
     */
    private static final String[] KEYS = {"-geometry", "-gravity", "-borderwidth", "-bordercolor", "-background", "-quality"};

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid
    {
        CommandChecks.length(cmd, 15, 15);
        for (int i = 0; i < KEYS.length; i++) CommandChecks.oneOf(cmd[1 + 2 * i], "option", KEYS[i]);
        // The loop above has already put every flag in its place, so each lookup below has a flag
        // to find.
        Map<String, String> params = getParams(cmd);
        // The split is on the first "x" only. "640x480" gives 640 and 480. "640" gives one part
        // and is rejected. "640x480x2" sends "480x2" on to the integer check.
        String[] size = params.get("-geometry").split("x", 2);
        if (size.length != 2) throw new StatusException.Invalid.NotAllowed("geometry", 0);
        validateIntegerValue(size[0], "geometry");
        validateIntegerValue(size[1], "geometry");
        validateIntegerValue(params.get("-borderwidth"), "borderwidth");
        validateIntegerValue(params.get("-quality"), "quality");
        CommandChecks.path(cmd[13], "src-img-path");
        CommandChecks.path(cmd[14], "dest-img-path");
    }
}
