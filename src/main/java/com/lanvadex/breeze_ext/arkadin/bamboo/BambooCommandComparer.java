/*
 * Two-argument equality test handed to BambooCommandProcessingThread.addCommand alongside a
 * command.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo;

public interface BambooCommandComparer<T>
{
    boolean compare(T x, T y);
}
