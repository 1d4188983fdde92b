/*
 * Gives a plain Report its fact table and columns for the groups dimension view,
 * reporting_dim_groups.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The group report: the columns of the reporting_dim_groups warehouse view.
 */
public class GroupReport extends Report {
    /**
     * Created once per instance, with groups_dim as the second name and the dimension name
     * adjusted by getTableNameForEnvironment.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_dim_groups"), "groups_dim");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Five names, in this order, passed with the shared table to columns.
        return columns(table,
                "group_id", "group_name", "group_description", "group_type", "account_id");
    }
}
