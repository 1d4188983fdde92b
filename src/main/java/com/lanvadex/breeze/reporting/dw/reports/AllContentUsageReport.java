/*
 * A training report on content usage. Its single Table, aliased content_usage, serves both as the
 * fact table and as the table its column list is built from.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The all content usage report: the columns of the reporting_view_all_content_usage warehouse view.
 */
public class AllContentUsageReport extends TrainingReport {
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_all_content_usage"), "content_usage");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Nine columns, passed by name in this order, with account_id last.
        return columns(table,
                "sco_id", "sco_name", "sco_type", "views", "unique_viewers", "disk_usage_kb",
                "date_sco_created", "date_sco_modified", "account_id");
    }
}
