/*
 * Expresses an equi-join as a WHERE condition, because Select lists its tables comma-separated in
 * FROM. Both sides are written without aliases, and the getters expose which two columns are
 * linked.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * An equi-join between two tables: "source = dest".
 */
public class JoinCondition extends Condition {
    private final TableColumn source;
    private final TableColumn dest;

    public JoinCondition(TableColumn source, TableColumn dest) {
        this.source = source;
        this.dest = dest;
    }

    public TableColumn getSource() {
        return source;
    }

    public TableColumn getDest() {
        return dest;
    }

    public String toString() {
        return source.toString(false) + " = " + dest.toString(false);
    }
}
