/*
 * Gives a TrainingReport its fact table and columns for the curriculum objects view, built from
 * fixed strings.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The curriculum objects report: the columns of the reporting_view_curriculum_objects warehouse view.
 */
public class CurriculumObjectsReport extends TrainingReport {
    /**
     * Built once when the object is constructed; the view name is adjusted by the inherited
     * getTableNameForEnvironment before it reaches the Table.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_curriculum_objects"), "curriculum_objects");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Seven names, including sco_type and display_sequence, passed in this order to columns
        // with the same table.
        return columns(table,
                "curriculum_id", "curriculum_name", "sco_id", "sco_name", "sco_type",
                "display_sequence", "account_id");
    }
}
