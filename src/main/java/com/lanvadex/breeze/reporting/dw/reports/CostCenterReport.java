/*
 * Gives a plain Report, not a SystemReport, its fact table and columns for the cost centers view.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The cost center report: the columns of the reporting_view_cost_centers warehouse view.
 */
public class CostCenterReport extends Report {
    /**
     * Built once when the object is created, so getFactTable and getAllColumnConditions both work
     * on this one Table.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_cost_centers"), "cost_centers");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // The seven names keep this order when they are handed to the inherited columns helper.
        return columns(table,
                "cost_center_id", "cost_center_name", "user_id", "login", "first_name", "last_name",
                "account_id");
    }
}
