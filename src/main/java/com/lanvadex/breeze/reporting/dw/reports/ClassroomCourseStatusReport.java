/*
 * A training report on classroom course status. The Table aliased classroom_course_status is made
 * once per instance and used both as the fact table and as the source of the column list.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The classroom course status report: the columns of the reporting_view_classroom_course_status warehouse view.
 */
public class ClassroomCourseStatusReport extends TrainingReport {
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_classroom_course_status"), "classroom_course_status");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Nine columns, with current_status and date_attended just before account_id.
        return columns(table,
                "sco_id", "sco_name", "user_id", "login", "first_name", "last_name",
                "current_status", "date_attended", "account_id");
    }
}
