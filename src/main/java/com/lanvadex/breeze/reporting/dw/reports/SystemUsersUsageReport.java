/*
 * Gives a SystemReport its fact table and columns for the system users view, with one Table as its
 * only state.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The system users usage report: the columns of the reporting_view_system_users warehouse view.
 */
public class SystemUsersUsageReport extends SystemReport {
    /**
     * Created once when the object is built; the view name passes through
     * getTableNameForEnvironment first.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_system_users"), "system_users");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Three names, date_created, user_count and account_id, go in this order to columns.
        return columns(table,
                "date_created", "user_count", "account_id");
    }
}
