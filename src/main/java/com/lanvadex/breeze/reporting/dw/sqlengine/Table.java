package com.lanvadex.breeze.reporting.dw.sqlengine;

import java.util.Objects;

/**
 * A table or view in a FROM clause, written as "name alias"; columns are qualified by the alias
 * (or by the name when there is no alias).
 */
public class Table {
    private String name;
    private String alias;

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    protected Table() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public String getColumnPrefix() {
        return alias != null ? alias : getName();
    }

    public boolean equals(Object o) {
        return o instanceof Table && getClass() == o.getClass()
                && Objects.equals(getName(), ((Table) o).getName()) && Objects.equals(alias, ((Table) o).alias);
    }

    public int hashCode() {
        return Objects.hash(getName(), alias);
    }

    public String toString() {
        return alias != null ? name + " " + alias : name;
    }
}
