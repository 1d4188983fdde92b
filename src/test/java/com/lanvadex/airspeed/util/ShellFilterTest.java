/*
 * Checks ShellFilter's wildcards: * spans any characters including dots, ? stands for exactly one,
 * and the pattern must cover the whole name, so "a.xmlx" fails on its trailing x.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShellFilterTest
{
    @Test
    void wildcardsMatchWholeNames()
    {
        ShellFilter f = new ShellFilter("*.x?l");
        assertTrue(f.accept(null, "a.b.xml"));
        assertFalse(f.accept(null, "a.xmlx"));
        // + is taken literally, not as a repeat, so "a+b.txt" does not match "aab.txt".
        assertFalse(new ShellFilter("a+b.txt").accept(null, "aab.txt"));
    }
}
