/*
 * Gives a SystemReport its fact table and columns for the concurrent meeting users view; the Table
 * and the names are set in the code itself.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The concurrent meeting users: the columns of the reporting_view_concurrent_meeting_users warehouse view.
 */
public class ConcurrentMeetingUsers extends SystemReport {
    /**
     * One Table per instance, built during construction from the environment-adjusted view name
     * and the short name concurrent_meeting_users.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_concurrent_meeting_users"), "concurrent_meeting_users");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // These four names, ending with account_id, go with the shared table to columns.
        return columns(table,
                "date_created", "meeting_type", "transcript_count", "account_id");
    }
}
