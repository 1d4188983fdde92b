/*
 * Checks that SecureHashUtil.SHA1 returns 40 lowercase hex characters for "abc", and that
 * getRandomString(n) yields n characters from lowercase letters and digits, with two calls
 * differing.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SecureHashUtilTest
{
    @Test
    void sha1IsLowerCaseHex()
    {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SecureHashUtil.SHA1("abc"));
    }

    @Test
    void randomStringsHaveTheLengthAndDiffer()
    {
        String a = SecureHashUtil.getRandomString(32);
        assertTrue(a.matches("[a-z0-9]{32}"));
        // Two 32-character draws from 36 symbols almost never match, so this inequality should not
        // fail by chance.
        assertNotEquals(a, SecureHashUtil.getRandomString(32));
    }
}
