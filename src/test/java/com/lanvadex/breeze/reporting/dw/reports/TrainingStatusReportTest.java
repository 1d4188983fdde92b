/*
 * Checks TrainingStatusReport.fixCertificateInRow on single rows. The helper builds a row with a
 * status and certificate C-17, runs the fix with the statuses Passed and Complete and the text Not
 * applicable, and returns what the certificate column holds afterwards.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvadex.airspeed.Row;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The certificate column of a training status export (CSVHandler): kept only for passed or complete rows. */
class TrainingStatusReportTest {
    private static String certificateAfterFix(String status) throws Exception {
        Row row = Row.emptyRow().set("current-status", status).set("certificate-id", "C-17");
        TrainingStatusReport.fixCertificateInRow(row, List.of("Passed", "Complete"), "Not applicable");
        return row.getString("certificate-id");
    }

    @Test
    void certificateStaysOnlyForPassedOrCompleteStatus() throws Exception {
        // Lower-case passed still keeps C-17, so the test expects the status match to ignore case.
        assertEquals("C-17", certificateAfterFix("passed"));
        assertEquals("C-17", certificateAfterFix("Complete"));
        assertEquals("Not applicable", certificateAfterFix("failed"));
    }
}
