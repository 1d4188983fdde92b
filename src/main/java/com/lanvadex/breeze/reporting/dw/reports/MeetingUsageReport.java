/*
 * Gives a SystemReport its fact table and columns for the meeting usage view, with one Table
 * shared by both overrides.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The meeting usage report: the columns of the reporting_view_meeting_usage warehouse view.
 */
public class MeetingUsageReport extends SystemReport {
    /**
     * Built during construction; the view name passes through getTableNameForEnvironment, and
     * meeting_usage is the second name.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_meeting_usage"), "meeting_usage");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Seven names, including minutes, session and participant counts, passed in this order to
        // columns.
        return columns(table,
                "sco_id", "sco_name", "date_created", "meeting_minutes", "session_count",
                "participant_count", "account_id");
    }
}
