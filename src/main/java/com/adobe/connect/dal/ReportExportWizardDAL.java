/*
 * Reads and updates report-export templates in PPS_REPORT_EXPORT_TEMPLATES and their columns in
 * PPS_REPORT_EXPORT_TEMPLATE_COLUMNS. Every read skips templates whose DISABLED is set. Report
 * types arrive as strings and are turned into stored numbers through
 * ReportExportTemplates.ENUM_REPORT_TYPE before binding. setDefaultExportTemplate clears any other
 * default for the template's account and report type before marking the chosen one, which
 * getDefaultReportTemplate then finds.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.ReportExportTemplates;

public class ReportExportWizardDAL {

    public static Rows listReportTemplates(Context ctx, Id accountId, Filter filter) throws Exception {
        // Returns the account's enabled templates sorted by name; the filter is passed to
        // prepareStatement along with the statement.
        Statement ps = ctx.prepareStatement(
                "SELECT TEMPLATE_ID, REPORT_TYPE, TEMPLATE_NAME, EXCLUDE_HEADER, IS_DEFAULT_TEMPLATE, IS_SYSTEM_DEFINED_TEMPLATE, DELIMITER_TO_MERGE_COLUMNS  "
                        + "FROM PPS_REPORT_EXPORT_TEMPLATES  "
                        + "WHERE ACCOUNT_ID =  ?  "
                        + "AND DISABLED is NULL  "
                        + "ORDER BY TEMPLATE_NAME ASC",
                filter, false);
        ps.setId(1, accountId);
        return ps.getRows();
    }

    /**
     * 1. Unsets default template (if set) 
     * 2. Sets current template as default
     * 
     * @param ctx
     * @param templateId
     * @throws Exception
     */
    public static void setDefaultExportTemplate(Context ctx, Id templateId) throws Exception {
        // The subquery finds the template's own account, so only that account's defaults are
        // cleared. It clears them only for the template's own report type. The clear runs before
        // the set so the chosen template is the one left marked.
        Statement psReset = ctx.prepareStatement(
                "UPDATE PPS_REPORT_EXPORT_TEMPLATES  "
                        + "SET IS_DEFAULT_TEMPLATE=0  "
                        + "WHERE ACCOUNT_ID =  (SELECT ACCOUNT_ID FROM PPS_REPORT_EXPORT_TEMPLATES  WHERE TEMPLATE_ID=? ) "
                        + "AND REPORT_TYPE =  (SELECT REPORT_TYPE FROM PPS_REPORT_EXPORT_TEMPLATES  WHERE TEMPLATE_ID=? ) "
                        + "AND IS_DEFAULT_TEMPLATE <> 0 "
                        + "AND DISABLED is NULL ", false);
        // Both placeholders take the same id, one for each subquery that looks up the template's
        // account and report type.
        psReset.setId(1, templateId);
        psReset.setId(2, templateId);
        // If the id matches no template, both subqueries yield NULL and ACCOUNT_ID = NULL is never
        // true. Nothing is cleared, and the set step below matches nothing either.
        psReset.executeUpdates();

        Statement psSet = ctx.prepareStatement(
                "UPDATE PPS_REPORT_EXPORT_TEMPLATES  "
                        + "SET IS_DEFAULT_TEMPLATE=1  "
                        + "WHERE TEMPLATE_ID =  ? ", false);
        psSet.setId(1, templateId);
        psSet.executeUpdate();
    }

    public static Rows getReportTemplateColumnsInfo(Context ctx, Id templateId) throws Exception {
        Rows rows;
        // Returns one row per template column, each repeating the template's fields. Both tables
        // are filtered by the same bound id instead of a join condition between them. No rows come
        // back if the template is disabled or has no columns.
        Statement ps = ctx.prepareStatement(
                "SELECT t.TEMPLATE_ID, t.ACCOUNT_ID, t.REPORT_TYPE, t.TEMPLATE_NAME, t.EXCLUDE_HEADER, t.IS_DEFAULT_TEMPLATE, t.DELIMITER_TO_MERGE_COLUMNS, "
                        + " tc.TEMPLATE_COLUMN_ID, tc.COLUMN_SEQUENCE_NUMBER, tc.HEADER_ID, tc.HEADER_CUSTOM_NAME, tc.COLUMN_DEFAULT_VALUE, tc.IS_USER_DEFINED_COLUMN "
                        + " FROM PPS_REPORT_EXPORT_TEMPLATES t, PPS_REPORT_EXPORT_TEMPLATE_COLUMNS tc "
                        + " WHERE t.TEMPLATE_ID =  ? "
                        + " AND tc.TEMPLATE_ID =  ? "
                        + " AND t.DISABLED is NULL ", false);
        ps.setId(1, templateId);
        ps.setId(2, templateId);
        rows = ps.getRows();
        return rows;
    }

    /**
     * Finds the template flagged as default for the account and report type, the flag that
     * setDefaultExportTemplate maintains.
     */
    public static Row getDefaultReportTemplate(Context ctx, Id accountId, String reportType) throws Exception {
        Row row;
        Statement ps = ctx.prepareStatement(
                "SELECT TEMPLATE_ID, REPORT_TYPE, TEMPLATE_NAME, EXCLUDE_HEADER, IS_DEFAULT_TEMPLATE, IS_SYSTEM_DEFINED_TEMPLATE, DELIMITER_TO_MERGE_COLUMNS  "
                        + "FROM PPS_REPORT_EXPORT_TEMPLATES  "
                        + "WHERE IS_DEFAULT_TEMPLATE =  1 "
                        + "AND ACCOUNT_ID =  ?  "
                        + "AND REPORT_TYPE =  ?  "
                        + "AND DISABLED is NULL ", false);
        ps.setId(1, accountId);
        // The report type name is converted to its stored number through the enum's map before it
        // is bound.
        ps.setLong(2, ReportExportTemplates.ENUM_REPORT_TYPE.getMap().get(reportType));
        row = ps.getRow();
        return row;

    }
    
    /**
     * Matches the exact template name within one account and report type; a disabled template with
     * that name is not returned.
     */
    public static Row getReportTemplateFromTemplateName(Context ctx, Id accountId, String reportType, String templateName) throws Exception {
        Row row;
        Statement ps = ctx.prepareStatement(
                "SELECT TEMPLATE_ID, REPORT_TYPE, TEMPLATE_NAME, EXCLUDE_HEADER, IS_DEFAULT_TEMPLATE, IS_SYSTEM_DEFINED_TEMPLATE, DELIMITER_TO_MERGE_COLUMNS  "
                        + "FROM PPS_REPORT_EXPORT_TEMPLATES  "
                        + "WHERE ACCOUNT_ID =  ?  "
                        + "AND REPORT_TYPE =  ?  "
                        + "AND TEMPLATE_NAME = ? "
                        + "AND DISABLED is NULL ", false);
        ps.setId(1, accountId);
        ps.setLong(2, ReportExportTemplates.ENUM_REPORT_TYPE.getMap().get(reportType));
        ps.setString(3, templateName);
        row = ps.getRow();
        return row;

    }

}
