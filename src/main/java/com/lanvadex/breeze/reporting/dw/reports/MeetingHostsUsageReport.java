/*
 * Gives a SystemReport its fact table and columns for the meeting hosts view, built from fixed
 * strings.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The meeting hosts usage report: the columns of the reporting_view_meeting_hosts warehouse view.
 */
public class MeetingHostsUsageReport extends SystemReport {
    /**
     * One Table per instance, built from the environment-adjusted view name with meeting_hosts as
     * the second name.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_meeting_hosts"), "meeting_hosts");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Five names, including host_count, passed in this order to the inherited columns helper.
        return columns(table,
                "date_created", "user_id", "login", "host_count", "account_id");
    }
}
