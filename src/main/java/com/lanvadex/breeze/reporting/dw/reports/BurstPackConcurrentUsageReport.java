/*
 * A system report on burst pack concurrent use. It is built from one Table aliased
 * burst_concurrent, which getFactTable returns and from which getAllColumnConditions builds its
 * columns.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The burst pack concurrent usage report: the columns of the reporting_view_burst_pack_concurrent_usage warehouse view.
 */
public class BurstPackConcurrentUsageReport extends SystemReport {
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_burst_pack_concurrent_usage"), "burst_concurrent");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Only four columns, none of them sco_ or user fields.
        return columns(table,
                "date_used", "peak_users", "overage_users", "account_id");
    }
}
