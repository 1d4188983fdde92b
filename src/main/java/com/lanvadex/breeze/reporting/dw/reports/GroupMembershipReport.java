/*
 * Gives a plain Report its fact table and columns for the group membership view, both set in code.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The group membership report: the columns of the reporting_view_group_membership warehouse view.
 */
public class GroupMembershipReport extends Report {
    /**
     * One Table per instance; the view name passes through getTableNameForEnvironment, and
     * group_membership is kept as the second name.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_group_membership"), "group_membership");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Eight names, from group_id to account_id, handed in this order with the same table to
        // columns.
        return columns(table,
                "group_id", "group_name", "group_description", "user_id", "login", "first_name",
                "last_name", "account_id");
    }
}
