/*
 * Renders an IN test over a fixed list of values, each quoted or left raw as one flag decides.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * "column IN (v1, v2, ...)", quoting each value when asked.
 */
public class INCondition extends Condition {
    private final Column column;
    private final String[] values;
    private final boolean needsQuotes;

    public INCondition(Column column, String[] values, boolean needsQuotes) {
        this.column = column;
        this.values = values;
        this.needsQuotes = needsQuotes;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(columnText(column)).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            // The separator goes before every value except the first, e.g. values a and b with
            // quoting give col IN ('a', 'b').
            sb.append(i > 0 ? ", " : "").append(needsQuotes ? addQuotes(values[i]) : values[i]);
        }
        return sb.append(")").toString();
    }
}
