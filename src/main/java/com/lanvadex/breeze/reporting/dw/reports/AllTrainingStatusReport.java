/*
 * A training report on per-item status counts. The table field, aliased all_training_status, is
 * made once per instance and shared by getFactTable and getAllColumnConditions.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The all training status report: the columns of the reporting_view_all_training_status warehouse view.
 */
public class AllTrainingStatusReport extends TrainingReport {
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_all_training_status"), "all_training_status");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Ten columns: sco_id, sco_name and sco_type, then six number_ columns, then account_id.
        return columns(table,
                "sco_id", "sco_name", "sco_type", "number_enrolled", "number_passed",
                "number_failed", "number_complete", "number_incomplete", "number_not_taken",
                "account_id");
    }
}
