/*
 * Checks the MediaInfo argument array: exactly three elements, a second element starting with
 * "--Inform=", and a third that must be a valid path ending in an mp4 extension. Each failure
 * throws a StatusException.Invalid subtype naming the offending part.
 */
package com.lanvadex.airspeed.util.commandvalidation;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.FileUtil;

import org.apache.commons.io.FilenameUtils;

/**
 * mediaInfo executable used to get meta data out of an mp4 file.
 * MediaInfo --Inform="file;%index%$if(%index%,,\n)%other_meda_data_field%$if(%key%,=,)%key%$if(%value%,:,)%value%" %mp4-path%
 *
 */
public final class MediaInfoCommandValidation extends CommandValidation
{
    public static final String COMMAND = ConfigProperty.binPath + "MediaInfo";
    private static final int COMMAND_LENGTH = 3;
    private static final String MP4_PATH = "mp4-path";
    private static final String INFORM_PARAM = "inform-param";
    
    @Override
    protected void validateParams(final String[] cmd) throws StatusException.Invalid
    {
        // Any length other than 3 fails before any element is read, so the indexes 1 and 2 below
        // are always in range.
        if (cmd.length != COMMAND_LENGTH)
        {
            throw new StatusException.Invalid.Range(COMMAND_LENGTH_STRING, 0, COMMAND_LENGTH, COMMAND_LENGTH);
        }
        
        String informParam = cmd[1];
        // Only the case-sensitive "--Inform=" prefix is checked; the template text after it is not
        // examined.
        if (!informParam.startsWith("--Inform="))
        {
            throw new StatusException.Invalid.NotAllowed(INFORM_PARAM, 0);
        }
        
        String mp4Path = cmd[2];
        if (!FileUtil.isValidPath(mp4Path))
        {
            throw new StatusException.Invalid.NotAllowed(MP4_PATH, 0);
        }
        
        // getExtension returns the text after the last dot, compared ignoring case. "clip.MP4"
        // passes, while "clip.mp4.txt" and a name without a dot both fail.
        String extn = FilenameUtils.getExtension(mp4Path);
        if(!"mp4".equalsIgnoreCase(extn)){
            throw new StatusException.Invalid.NotAllowed(MP4_PATH, 0);
        }
        
    }
}
