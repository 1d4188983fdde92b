/*
 * Gives a SystemReport its fact table and columns for the meeting attendees view, fixed at
 * construction.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The meeting attendees usage report: the columns of the reporting_view_meeting_attendees warehouse view.
 */
public class MeetingAttendeesUsageReport extends SystemReport {
    /**
     * Created once when the object is built, so both overrides share this Table; the view name is
     * environment-adjusted.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_meeting_attendees"), "meeting_attendees");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Five names, including attendee_count, passed in order with the shared table to columns.
        return columns(table,
                "date_created", "sco_id", "sco_name", "attendee_count", "account_id");
    }
}
