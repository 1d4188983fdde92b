/*
 * Collects the parts of one SELECT and writes them out in toString. Columns, tables, conditions,
 * groups and orders keep insertion order and skip duplicates. Conditions are ANDed and tables
 * comma-separated, so joins arrive as JoinCondition entries. Because it extends Table, a finished
 * Select can be added to another one as a derived table. Add columns before calling addOrder,
 * which looks them up.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A SELECT statement built from columns, tables (joined through WHERE conditions), groups and
 * orders. As an inner select treated as a table it is written "(SELECT ...) name" in the FROM
 * clause of another select.
 */
public class Select extends Table {
    private final List<TableColumn> columns = new ArrayList<>();
    private final List<Table> tables = new ArrayList<>();
    private final List<String> conditions = new ArrayList<>();
    private final List<String> groups = new ArrayList<>();
    private final List<String> orders = new ArrayList<>();
    private boolean distinct;
    private boolean innerSelect;
    private boolean treatAsTable;

    public Select() {
    }

    public Select(Table table) {
        addTable(table);
    }

    /**
     * Duplicates are detected by rendered text, not by object identity. Two separately built
     * columns that print the same text are therefore selected once.
     */
    public void addColumn(TableColumn column) {
        for (TableColumn c : columns) {
            if (c.toString().equals(column.toString())) {
                return;
            }
        }
        columns.add(column);
    }

    public void addTable(Table table) {
        if (table != null && !tables.contains(table)) {
            tables.add(table);
        }
    }

    public boolean hasTable(Table table) {
        return tables.contains(table);
    }

    /**
     * Each condition is stored as its text at the time it is added. Identical text is kept only
     * once.
     */
    public void addCondition(Condition condition) {
        addOnce(conditions, condition.toString());
    }

    public void addGroup(Group group) {
        addOnce(groups, group.toString());
    }

    public void addGroup(Table table, String name) {
        addGroup(new Group(new TableColumn(table, name)));
    }

    /**
     * Orders by the table's column; where that column is selected as an expression (a function
     * applied), the order uses the expression's alias.
     */
    public void addOrder(Table table, String name, boolean ascending) {
        String order = new TableColumn(table, name).toString(false);
        for (TableColumn c : columns) {
            if (Objects.equals(c.getTable(), table) && name.equals(c.getName())) {
                // If the column's text without its alias differs from the plain column, the column
                // is selected through an expression, so the order must name its alias. The first
                // matching column decides.
                if (!c.toString(false).equals(order)) {
                    order = c.getAlias();
                }
                break;
            }
        }
        // The ASC and DESC texts differ, so ordering one column both ways keeps two entries.
        addOnce(orders, order + (ascending ? " ASC" : " DESC"));
    }

    private static void addOnce(List<String> list, String s) {
        if (!list.contains(s)) {
            list.add(s);
        }
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setInnerSelect(boolean innerSelect) {
        this.innerSelect = innerSelect;
    }

    public void setTreatAsTable(boolean treatAsTable) {
        this.treatAsTable = treatAsTable;
    }

    public String getColumnPrefix() {
        return getName();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (distinct) {
            sb.append("DISTINCT ");
        }
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(columns.get(i));
        }
        sb.append(innerSelect ? " " : "\n").append("FROM ");
        for (int i = 0; i < tables.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(tables.get(i));
        }
        append(sb, "WHERE ", conditions, " AND ");
        append(sb, "GROUP BY ", groups, ", ");
        append(sb, "ORDER BY ", orders, ", ");
        // The wrapped form is aliased by getName. getColumnPrefix returns the same name, so outer
        // columns qualify against it.
        return treatAsTable ? "(" + sb + ") " + getName() : sb.toString();
    }

    private void append(StringBuilder sb, String keyword, List<String> parts, String separator) {
        if (!parts.isEmpty()) {
            sb.append(innerSelect ? " " : "\n").append(keyword).append(String.join(separator, parts));
        }
    }
}
