// Stand-in for RecordingAnalyser.exe, the outside program that process-recording (BuildInput.processArchiveForTimeJump)
// runs on each stream of a recording as RecordingAnalyser.exe "<stream>" -o "<out>", each path in the quotes the
// caller puts around it. It reads the FLV stream and writes it to <out> with its time jumps repaired: where a tag's
// timestamp goes back (the stream's clock restarted), that tag continues from the tag before it and the tags after
// it keep their spacing; a stream without time jumps comes out as it went in. Exit 0 when written, 1 when the stream
// is not FLV or cannot be read or written, 3 on a command line error (the codes the caller names). bin/RecordingAnalyser.exe
// runs it from the build's classes. Run: java com.lanvadex.standin.RecordingAnalyserStandIn "<stream>" -o "<out>"
package com.lanvadex.standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

public class RecordingAnalyserStandIn {
    public static void main(String[] a) {
        if (a.length != 3 || !a[1].equals("-o")) {
            System.err.println("usage: RecordingAnalyser.exe \"<stream>\" -o \"<out>\"");
            System.exit(3);
        }
        try {
            Files.write(Path.of(unquote(a[2])), repair(Files.readAllBytes(Path.of(unquote(a[0])))));
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
    }

    /** The path without the quotes around it. */
    private static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * The FLV stream with its tags' timestamps moved past its time jumps. After the header (its size at byte 5) and
     * the first previous-tag size come the tags: type, data size (3 bytes), timestamp (3 bytes, then its upper byte),
     * stream id (3 bytes), data, then the tag's size (4 bytes).
     */
    private static byte[] repair(byte[] flv) throws IOException {
        if (flv.length < 13 || flv[0] != 'F' || flv[1] != 'L' || flv[2] != 'V')
            throw new IOException("not an FLV stream");
        ByteBuffer b = ByteBuffer.wrap(flv);
        long last = -1, shift = 0;
        for (int p = b.getInt(5) + 4; p + 11 <= b.limit(); p += 11 + (b.getInt(p) & 0xffffff) + 4) {
            long t = Integer.rotateRight(b.getInt(p + 4), 8) & 0xffffffffL;
            if (t + shift < last)
                shift = last - t;
            last = t + shift;
            b.putInt(p + 4, Integer.rotateLeft((int) last, 8));
        }
        return b.array();
    }
}
