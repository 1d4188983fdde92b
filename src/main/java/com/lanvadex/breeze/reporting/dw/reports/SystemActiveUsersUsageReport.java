/*
 * Gives a SystemReport its fact table and columns for the system active users view, fixed at
 * construction.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The system active users usage report: the columns of the reporting_view_system_active_users warehouse view.
 */
public class SystemActiveUsersUsageReport extends SystemReport {
    /**
     * Built once per instance from the environment-adjusted view name; getFactTable returns this
     * same Table.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_system_active_users"), "system_active_users");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Three names, including active_user_count, passed in order with the shared table to
        // columns.
        return columns(table,
                "date_created", "active_user_count", "account_id");
    }
}
