/*
 * Gives a SystemReport its fact table and columns for the mobile minutes view, fixed at
 * construction.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The mobile minutes usage report: the columns of the reporting_view_mobile_minutes warehouse view.
 */
public class MobileMinutesUsageReport extends SystemReport {
    /**
     * Built once when the object is created, so both overrides share this Table; the view name is
     * environment-adjusted.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_mobile_minutes"), "mobile_minutes");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Four names, including device_type and mobile_minutes, passed in this order to columns.
        return columns(table,
                "date_created", "device_type", "mobile_minutes", "account_id");
    }
}
