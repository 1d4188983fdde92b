/*
 * Gives a SystemReport its fact table and columns for the peak meeting users view, with one Table
 * as its only state.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The peak meeting users usage report: the columns of the reporting_view_peak_meeting_users warehouse view.
 */
public class PeakMeetingUsersUsageReport extends SystemReport {
    /**
     * One Table per instance, built from the view name after it passes through
     * getTableNameForEnvironment.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_peak_meeting_users"), "peak_meeting_users");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Three names, date_created, peak_users and account_id, go in order with the shared table
        // to columns.
        return columns(table,
                "date_created", "peak_users", "account_id");
    }
}
