/*
 * Joins two conditions with AND. The parentheses keep the pair together when it is nested inside
 * an OR.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

/**
 * "(left AND right)".
 */
public class ANDCondition extends Condition {
    private final Condition left;
    private final Condition right;

    public ANDCondition(Condition left, Condition right) {
        this.left = left;
        this.right = right;
    }

    public String toString() {
        return "(" + left + " AND " + right + ")";
    }
}
