/*
 * Gives a TrainingReport its fact table and columns for the slide views view, built from fixed
 * strings.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The slide view report: the columns of the reporting_view_slide_views warehouse view.
 */
public class SlideViewReport extends TrainingReport {
    /**
     * One Table per instance, created during construction, so getFactTable and
     * getAllColumnConditions both use this object.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_slide_views"), "slide_views");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Ten names, from slide_view_id to account_id, passed in this order with the same table to
        // columns.
        return columns(table,
                "slide_view_id", "sco_id", "sco_name", "display_sequence", "date_slide_viewed",
                "user_id", "login", "first_name", "last_name", "account_id");
    }
}
