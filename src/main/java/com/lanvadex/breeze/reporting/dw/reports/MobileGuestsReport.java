/*
 * Gives a SystemReport its fact table and columns for the mobile guests view, both set in code.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The mobile guests report: the columns of the reporting_view_mobile_guests warehouse view.
 */
public class MobileGuestsReport extends SystemReport {
    /**
     * Created once per instance; the view name is adjusted by the inherited
     * getTableNameForEnvironment before the Table is built.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_mobile_guests"), "mobile_guests");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Four names, including guest_name, passed in this order with the same table to columns.
        return columns(table,
                "date_created", "guest_name", "device_type", "account_id");
    }
}
