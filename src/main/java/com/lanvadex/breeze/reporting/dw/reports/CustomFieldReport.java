/*
 * Gives a plain Report its fact table and columns for the custom fields view, both fixed at
 * construction.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The custom field report: the columns of the reporting_view_custom_fields warehouse view.
 */
public class CustomFieldReport extends Report {
    /**
     * Created once per instance; the view name is environment-adjusted, and custom_fields is the
     * Table's second name.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_custom_fields"), "custom_fields");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Five names, in this order, go with the shared table to the inherited columns helper.
        return columns(table,
                "field_id", "field_name", "field_type", "object_type", "account_id");
    }
}
