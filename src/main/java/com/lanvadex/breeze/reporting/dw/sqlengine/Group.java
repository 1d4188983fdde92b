package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * One GROUP BY entry: a column's expression without its alias.
 */
public class Group {
    private final TableColumn column;

    public Group(TableColumn column) {
        this.column = column;
    }

    public String toString() {
        return column.toString(false);
    }
}
