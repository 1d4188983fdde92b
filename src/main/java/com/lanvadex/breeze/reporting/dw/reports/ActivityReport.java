/*
 * A training report over activity rows. Each instance makes one Table with the alias activities,
 * returns it as the fact table and reuses it as the source of its column list.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The activity report: the columns of the reporting_view_activities warehouse view.
 */
public class ActivityReport extends TrainingReport {
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_activities"), "activities");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Eleven columns. A view column left out of this list is not offered by
        // getAllColumnConditions.
        return columns(table,
                "sco_id", "sco_name", "sco_type", "activity_type", "date_activity_started",
                "date_activity_finished", "user_id", "login", "first_name", "last_name",
                "account_id");
    }
}
