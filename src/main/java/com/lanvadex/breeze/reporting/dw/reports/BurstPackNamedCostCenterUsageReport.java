package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The burst pack named cost center usage report: the columns of the reporting_view_burst_pack_cost_center_usage warehouse view.
 */
public class BurstPackNamedCostCenterUsageReport extends SystemReport {
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_burst_pack_cost_center_usage"), "burst_cost_center");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        return columns(table,
                "cost_center", "date_used", "minutes_used", "account_id");
    }
}
