/*
 * SQL SUM aggregate; all rendering comes from Function.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * The aggregate SUM(column).
 */
public class Sum extends Function {
    public Sum() {
        super("SUM");
    }
}
