/*
 * Describes the user usage report to the reporting engine. Its one fact table is the view name
 * returned for the current environment under the alias user_usage, and the report's columns are
 * all read from that same table.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The user usage report: the columns of the reporting_view_user_usage warehouse view.
 */
public class UserUsageReport extends SystemReport {
    /**
     * Created once per report, so getFactTable and getAllColumnConditions hand out the same Table
     * object and the same alias.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_user_usage"), "user_usage");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        return columns(table,
                "user_id", "login", "first_name", "last_name", "meeting_minutes", "training_count",
                "date_created", "account_id");
    }
}
