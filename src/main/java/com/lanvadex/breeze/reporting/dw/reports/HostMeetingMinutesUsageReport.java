/*
 * Gives a SystemReport its fact table and columns for the host meeting minutes view, fixed when
 * the object is built.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The host meeting minutes usage report: the columns of the reporting_view_host_meeting_minutes warehouse view.
 */
public class HostMeetingMinutesUsageReport extends SystemReport {
    /**
     * The second name, host_minutes, is shorter than the view name, and the view name is
     * environment-adjusted; the Table is built once per instance.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_host_meeting_minutes"), "host_minutes");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Seven names, in this order, go with the same table to the inherited columns helper.
        return columns(table,
                "date_created", "user_id", "login", "first_name", "last_name", "meeting_minutes",
                "account_id");
    }
}
