package com.lanvadex.breeze.reporting.dw.sqlengine.formatting;

/**
 * Leading whitespace of one nesting depth in generated SQL: four spaces per level.
 */
public class Indentation {
    private final int depth;

    public Indentation(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public String toString() {
        return "    ".repeat(Math.max(depth, 0));
    }
}
