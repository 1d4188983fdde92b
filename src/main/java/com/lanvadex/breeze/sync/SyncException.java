package com.lanvadex.breeze.sync;

/** The directory sync could not run or was stopped. */
public class SyncException extends Exception {
    private static final long serialVersionUID = 1L;

    public SyncException(String msg) { super(msg); }

    public SyncException(String msg, Throwable cause) { super(msg, cause); }
}
