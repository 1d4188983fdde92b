/*
 * Checks the argument array for the convert command before it may run. The array must have either
 * 6 elements, or 10 elements when -resize is among the keys that getParams collects. Any -resize
 * value must be two integers separated by "x", with an optional trailing '>'. The last element,
 * the destination path, must pass FileUtil.isValidPath.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import java.util.Map;

/**
 * The imagemagick convert command.
 * convert -resize 96x96 src-img-path[0] dest-img-path
 *
 */
public final class ConvertCommandValidation extends CommandValidation
{
    public static final String COMMAND = ConfigProperty.binPath + "convert";
    private static final String COMMAND_RESIZE_PARAM = "-resize";
    private static final String DEST_IMG_PATH = "dest-img-path";
    private static final String RESIZE = "resize";
    

    @Override
    protected void validateParams(String[] cmd) throws StatusException.Invalid 
    {
        Map<String, String> params = getParams(cmd);
        // getParams only treats items starting with '-' or '/' as keys, so at least one such item
        // must exist. A 6-element array passes with any key, a 10-element one only with -resize,
        // and an 8-element one throws Range.
        if (params.isEmpty() || !(cmd.length == 6 || (cmd.length == 10 && params.containsKey(COMMAND_RESIZE_PARAM) ) ))
        {
            throw new StatusException.Invalid.Range(COMMAND_LENGTH_STRING, 0, 6, 10 );
        }
        if (params.containsKey(COMMAND_RESIZE_PARAM))
        {
            /*
             * Notes:
             *  -resize WIDTHxHEIGHT
             *  -resize WIDTHxHEIGHT>
             *  
             *  examples:
             *  -resize 320x480>
             *  -resize 400x400>
             */
            String resizeParamValue = "";
            resizeParamValue = params.get(COMMAND_RESIZE_PARAM);
            // Splits at the first "x" only: "320x480>" gives "320" and "480>". The '>' is then
            // stripped and both numbers are parsed. "320" alone gives one part and throws
            // NotAllowed. "320x" leaves an empty height, which fails integer parsing with Format.
            String[] vals = resizeParamValue.split("x", 2);
            if (vals.length != 2)
            {
                throw new StatusException.Invalid.NotAllowed(RESIZE, 0);
            }
            validateIntegerValue(vals[0], RESIZE);
            if(!vals[1].isEmpty() && vals[1].charAt(vals[1].length() - 1) == '>')
            {
                validateIntegerValue(vals[1].substring(0, vals[1].length() - 1), RESIZE);
            }
            else
            {
                validateIntegerValue(vals[1], RESIZE);
            }
        }
        // The destination is taken by position as the last element, whichever of the two lengths
        // was accepted.
        String destImgPath = cmd[cmd.length - 1 ];
        if (!FileUtil.isValidPath(destImgPath))
        {
            throw new StatusException.Invalid.NotAllowed(DEST_IMG_PATH, 0);
        }
    }
}
