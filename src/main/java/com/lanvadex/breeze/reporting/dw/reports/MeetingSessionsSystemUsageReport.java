/*
 * Gives a SystemReport its fact table and columns for the meeting sessions view, both set in code.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The meeting sessions system usage report: the columns of the reporting_view_meeting_sessions warehouse view.
 */
public class MeetingSessionsSystemUsageReport extends SystemReport {
    /**
     * One Table per instance; the view name is adjusted by the inherited
     * getTableNameForEnvironment, and meeting_sessions is the second name.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_meeting_sessions"), "meeting_sessions");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Seven names, including session_id, principal_id and date_end, passed in order with the
        // shared table to columns.
        return columns(table,
                "session_id", "sco_id", "sco_name", "principal_id", "date_created", "date_end",
                "account_id");
    }
}
