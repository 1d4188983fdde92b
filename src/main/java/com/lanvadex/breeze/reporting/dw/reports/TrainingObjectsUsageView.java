/*
 * Gives a SystemReport its fact table and columns for the training objects view, built from fixed
 * strings.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The training objects usage view: the columns of the reporting_view_training_objects warehouse view.
 */
public class TrainingObjectsUsageView extends SystemReport {
    /**
     * Created during construction from the environment-adjusted view name, so getFactTable returns
     * this same object.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_training_objects"), "training_objects");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Four names, including sco_type and object_count, go in this order with the shared table
        // to columns.
        return columns(table,
                "date_created", "sco_type", "object_count", "account_id");
    }
}
