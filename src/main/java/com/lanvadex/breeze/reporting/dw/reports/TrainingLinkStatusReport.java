/*
 * Gives a TrainingReport its fact table and columns for the training link status view, both set in
 * code.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The training link status report: the columns of the reporting_view_training_link_status warehouse view.
 */
public class TrainingLinkStatusReport extends TrainingReport {
    /**
     * One Table per instance, built from the environment-adjusted view name and shared by both
     * overrides below.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_training_link_status"), "training_link_status");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Twelve names, including parent_sco_id and parent_name for the enclosing item, passed in
        // this order with the shared table to columns.
        return columns(table,
                "sco_id", "sco_name", "parent_sco_id", "parent_name", "user_id", "login",
                "first_name", "last_name", "current_status", "score", "last_activity_date",
                "account_id");
    }
}
