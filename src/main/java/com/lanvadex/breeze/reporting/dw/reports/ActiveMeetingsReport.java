/*
 * A meeting report whose fact table is one Table built from the view name under the alias
 * active_meetings. getFactTable returns that object, and getAllColumnConditions builds its columns
 * from the same object.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The active meetings report: the columns of the reporting_view_active_meetings warehouse view.
 */
public class ActiveMeetingsReport extends MeetingReport {
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_active_meetings"), "active_meetings");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Seven view columns, passed by name, with account_id last.
        return columns(table,
                "sco_id", "sco_name", "url", "date_begin", "participants", "length_minutes",
                "account_id");
    }
}
