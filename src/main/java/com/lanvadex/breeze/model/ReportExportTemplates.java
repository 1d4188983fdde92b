/*
 * Describes one export template in PPS_REPORT_EXPORT_TEMPLATES, with ACCOUNT_ID added as a key.
 * The row holds a report type, a name, a delimiter string and a disabled flag. It also has flags
 * for excluding the header, being the default template and being system defined.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** A report export template of an account, a row of PPS_REPORT_EXPORT_TEMPLATES. */
public class ReportExportTemplates extends Info
{
    private static final Fields fields = new Fields("PPS_REPORT_EXPORT_TEMPLATES");

    public static final String
        TEMPLATE_ID = fields.primaryKey("template-id"),
        ACCOUNT_ID = fields.addKey("account-id"),
        REPORT_TYPE = fields.addLong("report-type"),
        TEMPLATE_NAME = fields.addString("template-name", 1, 255),
        EXCLUDE_HEADER = fields.addBoolean("exclude-header"),
        IS_DEFAULT_TEMPLATE = fields.addBoolean("is-default-template"),
        IS_SYSTEM_DEFINED_TEMPLATE = fields.addBoolean("is-system-defined-template"),
        DELIMITER_TO_MERGE_COLUMNS = fields.addString("delimiter-to-merge-columns", 0, 10),
        DISABLED = fields.addDisabled();

    /**
     * Follows TEMPLATE_ID and REPORT_TYPE so that addEnum receives both names; REPORT_TYPE is a
     * long column.
     */
    public static final Enum ENUM_REPORT_TYPE = fields.addEnum(TEMPLATE_ID, REPORT_TYPE);
    /**
     * Only one report type is registered: code 1, event-export. A new type needs a code other than
     * 1.
     */
    public static final String
        REPORT_TYPE_EVENT_EXPORT = ENUM_REPORT_TYPE.add(1, "event-export");

    @Override protected Fields getFields() { return fields; }

    public ReportExportTemplates() { }
    public ReportExportTemplates(Row row) { super(row); }
    public ReportExportTemplates(Context ctx, Row row) { super(ctx, row); }
    public ReportExportTemplates(Id id) throws StatusException { set(TEMPLATE_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
