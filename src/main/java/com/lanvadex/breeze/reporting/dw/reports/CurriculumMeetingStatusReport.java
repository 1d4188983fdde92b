/*
 * Gives a TrainingReport its fact table and columns for the curriculum meeting status view, fixed
 * at construction.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The curriculum meeting status report: the columns of the reporting_view_curriculum_meeting_status warehouse view.
 */
public class CurriculumMeetingStatusReport extends TrainingReport {
    /**
     * One Table per instance, built from the environment-adjusted view name, so both overrides
     * below refer to the same object.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_curriculum_meeting_status"), "curriculum_meeting_status");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Eleven names, including current_status and date_attended, passed in order with the
        // shared table to columns.
        return columns(table,
                "curriculum_id", "curriculum_name", "sco_id", "sco_name", "user_id", "login",
                "first_name", "last_name", "current_status", "date_attended", "account_id");
    }
}
