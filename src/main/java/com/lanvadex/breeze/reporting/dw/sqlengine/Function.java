package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Formatable;
import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

/**
 * A SQL function applied to a column's text, written as NAME(arguments).
 */
public abstract class Function implements Formatable {
    private final String functionName;
    private String columnName;
    private Indentation indent;

    protected Function(String functionName) {
        this.functionName = functionName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        return columnName;
    }

    public Indentation getIndent() {
        return indent;
    }

    public void setIndent(Indentation indent) {
        this.indent = indent;
    }

    /** The text between the parentheses; the column alone unless a function takes more. */
    protected String getArguments() {
        return columnName;
    }

    public String toString() {
        return (indent != null ? indent.toString() : "") + functionName + "(" + getArguments() + ")";
    }
}
