/*
 * Runs the external cat program with one OutputWriterThread copying a byte array into its stdin
 * and another copying its stdout into a buffer, then checks that the text comes back unchanged.
 * cat exits only at end of input, so waitFor returning 0 shows the first thread closed the
 * process's stdin after copying.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class OutputWriterThreadTest
{
    @Test
    void pumpsAProcessThroughItsStreams() throws Exception
    {
        Process p = new ProcessBuilder("cat").start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputWriterThread in = new OutputWriterThread(new ByteArrayInputStream("line 1\nline 2\n".getBytes()), p.getOutputStream());
        OutputWriterThread reader = new OutputWriterThread(p.getInputStream(), out);
        in.start();
        reader.start();
        assertEquals(0, p.waitFor());
        // Both joins must finish before out is read, or the reader thread could still be copying.
        in.join();
        reader.join();
        assertEquals("line 1\nline 2\n", out.toString());
    }
}
