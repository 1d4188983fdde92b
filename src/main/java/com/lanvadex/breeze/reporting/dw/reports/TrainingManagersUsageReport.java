/*
 * Gives a SystemReport its fact table and columns for the training managers view, fixed when the
 * object is built.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The training managers usage report: the columns of the reporting_view_training_managers warehouse view.
 */
public class TrainingManagersUsageReport extends SystemReport {
    /**
     * Built once per instance; the view name is adjusted by the inherited
     * getTableNameForEnvironment, and training_managers is the second name.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_training_managers"), "training_managers");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Five names, including manager_count, passed in order with the same table to columns.
        return columns(table,
                "date_created", "user_id", "login", "manager_count", "account_id");
    }
}
