/*
 * A training report over answer rows. Its Table, aliased answers, is built at construction and
 * returned unchanged by getFactTable, and it is the same object the column list is built against.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The answer report: the columns of the reporting_view_answers warehouse view.
 */
public class AnswerReport extends TrainingReport {
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_answers"), "answers");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // Fourteen columns: question, response and score fields, then user fields, then
        // account_id.
        return columns(table,
                "sco_id", "sco_name", "sco_type", "question_id", "question_description", "response",
                "score", "question_score", "date_answered", "user_id", "login", "first_name",
                "last_name", "account_id");
    }
}
