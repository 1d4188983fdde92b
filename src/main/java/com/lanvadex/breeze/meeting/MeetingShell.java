package com.lanvadex.breeze.meeting;

import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Presenter content as the meeting room's viewer shows it. */
public class MeetingShell
{
    private static final Logger logger = LogManager.getLogger(MeetingShell.class);

    /** The server's current viewer files, laid over a presentation's own copies by patchContentViewer. */
    static final String VIEWER_PATH = "presenter/";

    /** The header of the sco's presented swf (the first .swf entry of its output), or null when it has none. */
    public static SwfFileParser.SWFFileInfo processSwfFile(Context ctx, Row sco) throws Exception
    {
        Id scoId = sco.getId(Sco.ID);
        String folder = ConfigProperty.contentPath + ScoDAL.getAsset(ctx, scoId, ScoAsset.TYPE_OUTPUT).getString(Asset.PHYSICAL_PATH);
        for (Row entry : ScoDAL.getAssetEntries(ctx, scoId, ScoAsset.TYPE_OUTPUT).values())
        {
            String name = entry.getString(AssetEntry.FILENAME);
            File swf = new File(folder, name);
            if (name.toLowerCase().endsWith(".swf") && swf.isFile())
            {
                return readHeader(swf);
            }
        }
        return null;
    }

    /**
     * Reads version and the FileAttributes tag (ActionScript 3 flag) of a swf: "FWS" plain, "CWS"
     * zlib-compressed after the first 8 bytes; "ZWS" (LZMA, version 13 and up) is always AS3.
     */
    static SwfFileParser.SWFFileInfo readHeader(File swf) throws Exception
    {
        byte[] b = Files.readAllBytes(swf.toPath());
        int version = b[3] & 0xff;
        if (b[0] == 'Z')
        {
            return new SwfFileParser.SWFFileInfo(true, false, false, version);
        }
        InputStream body = new ByteArrayInputStream(b, 8, b.length - 8);
        if (b[0] == 'C')
        {
            body = new InflaterInputStream(body);
        }
        DataInputStream in = new DataInputStream(body);
        int nbits = (in.readUnsignedByte() >> 3) & 0x1f;
        in.skipBytes((5 + 4 * nbits + 7) / 8 - 1 + 4); // rest of the frame rectangle, frame rate and count
        int tag = Short.reverseBytes(in.readShort()) & 0xffff;
        boolean as3 = false;
        if ((tag >> 6) == 69) // FileAttributes
        {
            if ((tag & 0x3f) == 0x3f)
            {
                in.skipBytes(4);
            }
            as3 = (in.readUnsignedByte() & 0x08) != 0;
        }
        return new SwfFileParser.SWFFileInfo(as3, false, false, version);
    }

    /**
     * Replaces the viewer files of a presentation's output (assetRow) by the server's current
     * ones (<COMMON_PATH>presenter/): each file there whose name the output holds and whose content
     * differs is copied over. Returns whether anything was replaced.
     */
    public static boolean patchContentViewer(Context ctx, Row assetRow) throws Exception
    {
        File folder = new File(ConfigProperty.contentPath + assetRow.getString(Asset.PHYSICAL_PATH));
        File[] viewer = new File(ConfigProperty.webCommonPath + VIEWER_PATH).listFiles(File::isFile);
        boolean patched = false;
        for (File f : viewer == null ? new File[0] : viewer)
        {
            File target = new File(folder, f.getName());
            if (target.isFile() && !Arrays.equals(Files.readAllBytes(f.toPath()), Files.readAllBytes(target.toPath())))
            {
                ShellUtil.copyFile(f, target);
                patched = true;
            }
        }
        logger.info("MeetingShell: viewer of " + folder + (patched ? " patched" : " already current"));
        return patched;
    }
}
