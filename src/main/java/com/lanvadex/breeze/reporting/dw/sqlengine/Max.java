/*
 * SQL MAX aggregate; all rendering comes from Function.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * The aggregate MAX(column).
 */
public class Max extends Function {
    public Max() {
        super("MAX");
    }
}
