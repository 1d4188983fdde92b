package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * CONVERT(type, column): the column's value as the given SQL type, e.g. "date" or "varchar(10)".
 */
public class Convert extends Function {
    private final String type;

    public Convert(String type) {
        super("CONVERT");
        this.type = type;
    }

    protected String getArguments() {
        return type + ", " + getColumnName();
    }
}
