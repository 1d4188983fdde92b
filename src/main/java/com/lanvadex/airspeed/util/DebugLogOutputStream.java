package com.lanvadex.airspeed.util;

import org.apache.logging.log4j.Level;

/** An output stream that writes each line it receives (e.g. a child process's stdout) to the debug log. */
public class DebugLogOutputStream extends ErrorLogOutputStream
{
    public DebugLogOutputStream()
    {
        super(Level.DEBUG);
    }
}
