package com.lanvadex.breeze.reporting.dw.query;

/**
 * Thrown when a report query cannot be read from its XML or turned into SQL.
 */
public class QueryException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message);
    }
}
