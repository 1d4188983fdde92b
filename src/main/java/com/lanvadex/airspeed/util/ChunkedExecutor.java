package com.lanvadex.airspeed.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs {@link #execute(List)} over the items of an iterator in chunks of at most chunkSize,
 * as part of construction. Stops early when a chunk returns false.
 */
public abstract class ChunkedExecutor<T>
{
    protected ChunkedExecutor(Iterator<? extends T> items, int chunkSize) throws Exception
    {
        List<T> chunk = new ArrayList<T>(chunkSize);
        while (items.hasNext())
        {
            chunk.add(items.next());
            if (chunk.size() >= chunkSize || !items.hasNext())
            {
                if (!execute(chunk)) return;
                chunk = new ArrayList<T>(chunkSize);
            }
        }
    }

    /** Handles one chunk; returns false to stop before the next chunk. */
    protected abstract boolean execute(List<T> chunk) throws Exception;
}
