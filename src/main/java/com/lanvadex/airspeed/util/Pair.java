/*
 * Equality and hashing cover both values, including the replaceable second. Changing second while
 * a pair is a hash key changes its hash.
 */
package com.lanvadex.airspeed.util;

import java.util.Objects;

/** A pair of two values; the second may be replaced (setSecond). */
public class Pair<A, B>
{
    private final A first;
    private B second;

    public Pair(A first, B second)
    {
        this.first = first;
        this.second = second;
    }

    public A getFirst() { return first; }

    public B getSecond() { return second; }

    public void setSecond(B second) { this.second = second; }

    @Override
    public boolean equals(Object o)
    {
        // Nulls compare equal to nulls, and the type arguments are not checked, only the two
        // values.
        return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first) && Objects.equals(second, ((Pair<?, ?>) o).second);
    }

    @Override
    public int hashCode() { return Objects.hash(first, second); }

    @Override
    public String toString() { return "(" + first + ", " + second + ")"; }
}
