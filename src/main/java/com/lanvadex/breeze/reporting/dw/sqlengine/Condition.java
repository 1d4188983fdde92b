package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * A boolean expression of a WHERE clause.
 */
public abstract class Condition {
    /**
     * The value as a SQL string literal: in single quotes, with quotes inside doubled.
     */
    public static String addQuotes(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /** A column as written inside a condition: its expression without any AS alias. */
    protected static String columnText(Column column) {
        return column instanceof TableColumn ? ((TableColumn) column).toString(false) : column.toString();
    }
}
