/*
 * Gives a SystemReport its fact table and columns for the mobile devices view, fixed when the
 * object is built.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The mobile device report: the columns of the reporting_view_mobile_devices warehouse view.
 */
public class MobileDeviceReport extends SystemReport {
    /**
     * One Table per instance, built from the environment-adjusted view name; getFactTable returns
     * this same object.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_mobile_devices"), "mobile_devices");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Five names, including device_type and os_version, go in order with the shared table to
        // columns.
        return columns(table,
                "date_created", "device_type", "os_version", "user_count", "account_id");
    }
}
