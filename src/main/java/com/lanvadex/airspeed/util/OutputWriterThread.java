package com.lanvadex.airspeed.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pumps one stream into another on its own thread until end of input, then flushes the output.
 * A process's stdin or a pipe is closed at the end so its reader sees end of input.
 */
public class OutputWriterThread extends Thread
{
    private static final Logger logger = LogManager.getLogger(OutputWriterThread.class);
    private final InputStream in;
    private final OutputStream out;

    public OutputWriterThread(InputStream in, OutputStream out)
    {
        this.in = in;
        this.out = out;
        setDaemon(true);
    }

    @Override
    public void run()
    {
        byte[] buf = new byte[8192];
        try
        {
            int n;
            while ((n = in.read(buf)) != -1)
                if (out != null) out.write(buf, 0, n);
        }
        catch (IOException e)
        {
            logger.debug("OutputWriterThread: stream closed: " + e);
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.flush();
                    if (out instanceof PipedOutputStream || out.getClass().getName().startsWith("java.lang.Process")) out.close();
                }
            }
            catch (IOException e)
            {
                logger.debug("OutputWriterThread: close failed: " + e);
            }
        }
    }
}
