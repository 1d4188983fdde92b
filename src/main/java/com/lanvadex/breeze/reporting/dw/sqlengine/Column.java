/*
 * Base class for select-list expressions. It holds a changeable name and the Indentation required
 * by Formatable, and each subclass's toString gives the SQL that conditions embed through
 * Condition.columnText.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Formatable;
import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

/**
 * A named expression in a select list; subclasses render it.
 */
public abstract class Column implements Formatable {
    private String name;
    private Indentation indent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Indentation getIndent() {
        return indent;
    }

    public void setIndent(Indentation indent) {
        this.indent = indent;
    }
}
