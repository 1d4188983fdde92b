/*
 * Gives a SystemReport its fact table and columns for the cumulative cost center usage view, both
 * taken from fixed strings.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The cumulative user cost center usage report: the columns of the reporting_view_cumulative_cost_center_usage warehouse view.
 */
public class CumulativeUserCostCenterUsageReport extends SystemReport {
    /**
     * The Table's second name, cumulative_cost_center, differs from the view name, which is first
     * passed through getTableNameForEnvironment.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_cumulative_cost_center_usage"), "cumulative_cost_center");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Four names, in this order, passed with the same table object to columns.
        return columns(table,
                "cost_center", "date_created", "meeting_minutes", "account_id");
    }
}
