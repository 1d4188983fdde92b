/*
 * SQL COUNT aggregate; all rendering comes from Function.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * The aggregate COUNT(column).
 */
public class Count extends Function {
    public Count() {
        super("COUNT");
    }
}
