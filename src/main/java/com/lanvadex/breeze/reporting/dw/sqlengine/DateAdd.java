package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * DATEADD(part, number, column): the column's date moved by a number of date parts.
 */
public class DateAdd extends Function {
    private final String datePart;
    private final int number;

    public DateAdd(String datePart, int number) {
        super("DATEADD");
        this.datePart = datePart;
        this.number = number;
    }

    protected String getArguments() {
        return datePart + ", " + number + ", " + getColumnName();
    }
}
