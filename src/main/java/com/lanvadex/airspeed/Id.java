package com.lanvadex.airspeed;

/**
 * A database id. Callers build one from a number with a lambda, e.g. {@code () -> 7L}.
 */
@FunctionalInterface
public interface Id
{
    long getDatabaseId() throws StatusException.Invalid;
}
