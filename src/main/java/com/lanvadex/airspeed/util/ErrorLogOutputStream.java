/*
 * Collects written bytes until a newline, then logs that line at the chosen level, which is ERROR
 * by default or whatever a subclass passes. Carriage returns are dropped, so CRLF and LF output
 * log the same text.
 */
package com.lanvadex.airspeed.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** An output stream that writes each line it receives (e.g. a child process's stderr) to the log as an error. */
public class ErrorLogOutputStream extends OutputStream
{
    /**
     * The logger is named after ShellUtil, so these lines appear under that category.
     */
    private static final Logger logger = LogManager.getLogger(ShellUtil.class);
    private final Level level;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public ErrorLogOutputStream()
    {
        this(Level.ERROR);
    }

    protected ErrorLogOutputStream(Level level)
    {
        this.level = level;
    }

    @Override
    public synchronized void write(int b)
    {
        if (b == '\n') flush();
        else if (b != '\r') line.write(b);
    }

    @Override
    public synchronized void flush()
    {
        // Empty lines are never logged, and bytes are decoded with the platform default charset.
        if (line.size() > 0) logger.log(level, line.toString(Charset.defaultCharset()));
        line.reset();
    }

    @Override
    public void close()
    {
        // Closing logs any final line that has no trailing newline.
        flush();
    }
}
