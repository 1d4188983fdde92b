package com.lanvadex.breeze.reporting;

import com.adobe.connect.dal.ReportExportWizardDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.model.ReportExportTemplateColumns;

import java.util.HashMap;

/**
 * Report export templates: which columns an export writes, and in what order.
 */
public class ReportExportTemplateManager {

    /**
     * The columns of an enabled template, keyed by their column sequence number (1..n); empty for
     * a disabled or unknown template.
     */
    public static HashMap<Long, ReportExportTemplateColumns> getReportExportTemplateColumns(Context ctx, Id templateId) throws Exception {
        HashMap<Long, ReportExportTemplateColumns> columns = new HashMap<>();
        for (Row row : ReportExportWizardDAL.getReportTemplateColumnsInfo(ctx, templateId).toList()) {
            columns.put(row.getLong(ReportExportTemplateColumns.COLUMN_SEQUENCE_NUMBER), new ReportExportTemplateColumns(ctx, row));
        }
        return columns;
    }
}
