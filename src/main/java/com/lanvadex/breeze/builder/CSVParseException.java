package com.lanvadex.breeze.builder;

/**
 * A survey package's questions CSV breaks the expected layout; BuildInput marks the content with
 * the invalid-CSV icon.
 */
public class CSVParseException extends Exception {
    public CSVParseException(String message) {
        super(message);
    }
}
