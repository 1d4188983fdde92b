/*
 * Gives a SystemReport its fact table and column list for the completed trainings view, both fixed
 * when the object is built.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The completed trainings usage report: the columns of the reporting_view_completed_trainings warehouse view.
 */
public class CompletedTrainingsUsageReport extends SystemReport {
    /**
     * Created once per instance, so every getFactTable call returns this same object; the view
     * name passes through the inherited getTableNameForEnvironment first.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_completed_trainings"), "completed_trainings");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Passes these six names, in this order, with the shared table to the inherited columns
        // helper.
        return columns(table,
                "date_completed", "sco_id", "sco_name", "user_id", "login", "account_id");
    }
}
