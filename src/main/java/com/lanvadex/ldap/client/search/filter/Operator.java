package com.lanvadex.ldap.client.search.filter;

/** How the clauses of a filter combine. */
public enum Operator {
    AND("&"), OR("|");

    private final String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
