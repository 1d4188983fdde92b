/*
 * Gives a TrainingReport its fact table and columns for the learner status view, with a single
 * Table shared by both overrides.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The learner status report: the columns of the reporting_view_learner_status warehouse view.
 */
public class LearnerStatusReport extends TrainingReport {
    /**
     * Built during construction from the environment-adjusted view name; getFactTable returns this
     * same reference on each call.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_learner_status"), "learner_status");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Twelve names, covering status, score, enrollment and last activity, passed in this order
        // with the shared table to columns.
        return columns(table,
                "user_id", "login", "first_name", "last_name", "sco_id", "sco_name", "sco_type",
                "current_status", "score", "date_enrolled", "last_activity_date", "account_id");
    }
}
