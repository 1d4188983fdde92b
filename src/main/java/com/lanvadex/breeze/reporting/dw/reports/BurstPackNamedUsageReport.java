/*
 * A system report on burst pack named use. Its Table, aliased burst_named, is created with the
 * instance and shared by getFactTable and getAllColumnConditions.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The burst pack named usage report: the columns of the reporting_view_burst_pack_named_usage warehouse view.
 */
public class BurstPackNamedUsageReport extends SystemReport {
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_burst_pack_named_usage"), "burst_named");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Seven columns: four user fields, then date_used, minutes_used and account_id.
        return columns(table,
                "user_id", "login", "first_name", "last_name", "date_used", "minutes_used",
                "account_id");
    }
}
