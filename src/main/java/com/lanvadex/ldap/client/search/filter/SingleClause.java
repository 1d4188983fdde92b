package com.lanvadex.ldap.client.search.filter;

/** One comparison such as uid=jdoe; written with parentheses when it has none. */
public class SingleClause {
    private final String clause;

    public SingleClause(String clause) {
        this.clause = clause == null ? "" : clause.trim();
    }

    public boolean isEmpty() {
        return clause.isEmpty();
    }

    public Object createCopy() {
        return new SingleClause(clause);
    }

    public String toString() {
        return clause.startsWith("(") ? clause : "(" + clause + ")";
    }
}
