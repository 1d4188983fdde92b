/*
 * Gives a SystemReport its fact table and columns for the meeting rooms view, with one Table as
 * its only state.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The meeting rooms usage report: the columns of the reporting_view_meeting_rooms warehouse view.
 */
public class MeetingRoomsUsageReport extends SystemReport {
    /**
     * Created during construction from the environment-adjusted view name, so every call below
     * sees this same Table.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_meeting_rooms"), "meeting_rooms");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Three names, date_created, room_count and account_id, passed in this order to columns.
        return columns(table,
                "date_created", "room_count", "account_id");
    }
}
