package com.lanvadex.breeze.reporting.dw.sqlengine.formatting;

/**
 * A piece of generated SQL that can be written at an indentation depth.
 */
public interface Formatable {
    Indentation getIndent();

    void setIndent(Indentation indent);
}
