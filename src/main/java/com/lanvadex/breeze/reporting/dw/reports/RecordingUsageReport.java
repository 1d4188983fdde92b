/*
 * Gives a SystemReport its fact table and columns for the recording usage view, fixed when the
 * object is built.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The recording usage report: the columns of the reporting_view_recording_usage warehouse view.
 */
public class RecordingUsageReport extends SystemReport {
    /**
     * Built once per instance; the view name is adjusted by the inherited
     * getTableNameForEnvironment, and recording_usage is the second name.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_recording_usage"), "recording_usage");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Seven names, including views, disk_usage_kb and duration_minutes, passed in this order
        // with the shared table to columns.
        return columns(table,
                "sco_id", "sco_name", "date_created", "views", "disk_usage_kb", "duration_minutes",
                "account_id");
    }
}
