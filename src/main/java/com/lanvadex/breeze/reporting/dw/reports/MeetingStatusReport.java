/*
 * Gives a MeetingReport its fact table and columns for the meeting status view, both built from
 * fixed strings.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The meeting status report: the columns of the reporting_view_meeting_status warehouse view.
 */
public class MeetingStatusReport extends MeetingReport {
    /**
     * Created once when the object is built, so both overrides refer to this Table; the view name
     * is environment-adjusted.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_meeting_status"), "meeting_status");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Twelve names, covering the meeting's url and dates and each user's attendance, passed in
        // order with the shared table to columns.
        return columns(table,
                "sco_id", "sco_name", "url", "date_begin", "date_end", "user_id", "login",
                "first_name", "last_name", "attended", "date_attended", "account_id");
    }
}
