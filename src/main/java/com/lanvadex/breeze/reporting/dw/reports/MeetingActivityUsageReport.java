/*
 * Gives a SystemReport its fact table and columns for the meeting activity view, both set in code.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The meeting activity usage report: the columns of the reporting_view_meeting_activity warehouse view.
 */
public class MeetingActivityUsageReport extends SystemReport {
    /**
     * One Table per instance; the view name passes through the inherited
     * getTableNameForEnvironment first.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_meeting_activity"), "meeting_activity");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Five names, including activity_count, go in this order with the same table to columns.
        return columns(table,
                "date_created", "sco_id", "sco_name", "activity_count", "account_id");
    }
}
