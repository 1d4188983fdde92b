/*
 * Gives a SystemReport its fact table and columns for the disk usage view, with one Table as its
 * only state.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The disk usage report: the columns of the reporting_view_disk_usage warehouse view.
 */
public class DiskUsageReport extends SystemReport {
    /**
     * Built during construction from the environment-adjusted view name, so getFactTable always
     * returns this same object.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_disk_usage"), "disk_usage");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Seven names, including disk_usage_kb and date_sco_created, passed in order with the
        // shared table to columns.
        return columns(table,
                "sco_id", "sco_name", "sco_type", "owner_user_id", "disk_usage_kb",
                "date_sco_created", "account_id");
    }
}
