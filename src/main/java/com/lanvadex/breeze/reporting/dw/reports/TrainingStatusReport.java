package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

/**
 * The training status report: the columns of the reporting_view_training_status warehouse view.
 */
public class TrainingStatusReport extends TrainingReport {
    private final Table table = new Table(getTableNameForEnvironment("reporting_view_training_status"), "training_status");

    @Override
    public Table getFactTable() {
        return table;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        return columns(table,
                "sco_id", "sco_name", "sco_type", "user_id", "login", "first_name", "last_name",
                "current_status", "score", "max_possible_score", "attempt_number",
                "last_activity_date", "certificate_id", "number_not_taken", "number_passed",
                "number_failed", "number_complete", "number_incomplete", "number_enrolled",
                "account_id");
    }

    /**
     * In an exported row, the certificate id stays only where the status is one of the given
     * (passed or complete) values; any other row gets the not-applicable text instead.
     */
    public static void fixCertificateInRow(Row row, List<String> valuesForNoReplace, String na) throws Exception {
        String status = row.getString("current-status");
        if (valuesForNoReplace.stream().noneMatch(v -> v.equalsIgnoreCase(status))) {
            row.set("certificate-id", na);
        }
    }
}
