/*
 * Gives a SystemReport its fact table and columns for the meeting sessions usage view, fixed at
 * construction.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The meeting sessions usage report: the columns of the reporting_view_meeting_sessions_usage warehouse view.
 */
public class MeetingSessionsUsageReport extends SystemReport {
    /**
     * Built once per instance from the environment-adjusted view name; getFactTable returns this
     * same reference.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_meeting_sessions_usage"), "meeting_sessions_usage");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Five names, including session_count, passed in this order with the same table to
        // columns.
        return columns(table,
                "date_created", "sco_id", "sco_name", "session_count", "account_id");
    }
}
