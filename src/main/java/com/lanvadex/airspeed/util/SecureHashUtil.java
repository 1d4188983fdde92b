package com.lanvadex.airspeed.util;

import java.security.SecureRandom;

/** Random tokens for sessions, tickets and salts, and SHA-1 keys. */
public final class SecureHashUtil
{
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureHashUtil() {}

    /** {@code length} characters drawn from a-z and 0-9 by a cryptographic generator. */
    public static String getRandomString(int length)
    {
        char[] c = new char[length];
        for (int i = 0; i < length; i++) c[i] = ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length()));
        return new String(c);
    }

    /** Lower-case hex SHA-1 of the UTF-8 text, or null when the digest is unavailable. */
    public static String SHA1(String text)
    {
        try { return TextUtil.generateMessageDigest(text, "SHA-1"); }
        catch (Exception e) { return null; }
    }
}
