/*
 * Gives a TrainingReport its fact table and columns for the curriculum meetings not taken view,
 * with no state beyond one Table.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The curriculum meeting not taken report: the columns of the reporting_view_curriculum_meetings_not_taken warehouse view.
 */
public class CurriculumMeetingNotTakenReport extends TrainingReport {
    /**
     * The view name goes through getTableNameForEnvironment, while curriculum_not_taken is passed
     * unchanged as the Table's second name.
     */
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_curriculum_meetings_not_taken"), "curriculum_not_taken");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Nine names, in this order, go with the same table to the inherited columns helper on
        // each call.
        return columns(table,
                "curriculum_id", "curriculum_name", "sco_id", "sco_name", "user_id", "login",
                "first_name", "last_name", "account_id");
    }
}
