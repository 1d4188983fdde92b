/*
 * Joins two conditions with OR. The parentheses keep the OR intact when Select joins all of its
 * conditions with AND.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * "(left OR right)".
 */
public class ORCondition extends Condition {
    private final Condition left;
    private final Condition right;

    public ORCondition(Condition left, Condition right) {
        this.left = left;
        this.right = right;
    }

    public String toString() {
        return "(" + left + " OR " + right + ")";
    }
}
