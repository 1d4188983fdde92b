/*
 * A meeting report on attendance. Its one Table, aliased attendance, is both the fact table and
 * the table passed to columns for the list below.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The attendance report: the columns of the reporting_view_attendance warehouse view.
 */
public class AttendanceReport extends MeetingReport {
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_attendance"), "attendance");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Eleven columns, including both user_id and participant_name, ending with account_id.
        return columns(table,
                "sco_id", "sco_name", "transcript_id", "date_created", "date_end", "user_id",
                "login", "first_name", "last_name", "participant_name", "account_id");
    }
}
