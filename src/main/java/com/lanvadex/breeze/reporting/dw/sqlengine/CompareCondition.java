/*
 * Renders one comparison of a column against a value, either as a quoted literal or as raw text.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * "column operator value", e.g. "users.login = 'a'" or "sco.date_end IS NULL".
 */
public class CompareCondition extends Condition {
    private final Column column;
    private final String operator;
    private final String value;
    private final boolean needsQuotes;

    public CompareCondition(Column column, String operator, String value, boolean needsQuotes) {
        this.column = column;
        this.operator = operator;
        this.value = value;
        this.needsQuotes = needsQuotes;
    }

    public Column getColumn() {
        return column;
    }

    public String toString() {
        // columnText drops any AS alias, since an alias cannot appear in WHERE. Quoting doubles
        // embedded quotes, e.g. it's becomes 'it''s', while an unquoted value such as NULL passes
        // through as written.
        return columnText(column) + " " + operator + " " + (needsQuotes ? addQuotes(value) : value);
    }
}
