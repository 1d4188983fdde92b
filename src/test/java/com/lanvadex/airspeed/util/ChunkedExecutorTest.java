/*
 * Checks that ChunkedExecutor, running from its constructor with no further call, hands execute
 * consecutive chunks of at most the given size and stops after the first false.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChunkedExecutorTest
{
    @Test
    void runsChunksInOrderAndStopsWhenOneFails() throws Exception
    {
        List<List<Integer>> seen = new ArrayList<>();
        // Five items in chunks of 2 give [1, 2], [3, 4] and [5]; only the last returns false, and
        // nothing follows it anyway.
        new ChunkedExecutor<Integer>(Arrays.asList(1, 2, 3, 4, 5).iterator(), 2)
        {
            @Override
            protected boolean execute(List<Integer> chunk)
            {
                seen.add(chunk);
                return chunk.size() == 2;
            }
        };
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)), seen);
        seen.clear();
        new ChunkedExecutor<Integer>(Arrays.asList(1, 2, 3).iterator(), 1)
        {
            @Override
            protected boolean execute(List<Integer> chunk)
            {
                seen.add(chunk);
                // The first chunk already fails, so of three one-item chunks only [1] is seen.
                return false;
            }
        };
        assertEquals(1, seen.size());
    }
}
