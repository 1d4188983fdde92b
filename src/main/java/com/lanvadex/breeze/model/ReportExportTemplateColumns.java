/*
 * Describes one column of a report export template in PPS_REPORT_EXPORT_TEMPLATE_COLUMNS. The
 * column belongs to a template through template-id and sits at the position given by
 * column-sequence-number. It names what it shows through HEADER_ID, which ENUM_HEADER decodes. A
 * custom header name, a default value and a user-defined flag complete the row.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One column of a report export template, a row of PPS_REPORT_EXPORT_TEMPLATE_COLUMNS. */
public class ReportExportTemplateColumns extends Info
{
    private static final Fields fields = new Fields("PPS_REPORT_EXPORT_TEMPLATE_COLUMNS");

    /**
     * TEMPLATE_ID comes from addKey, while HEADER_ID is a plain id column and is the one
     * ENUM_HEADER decodes.
     */
    public static final String
        TEMPLATE_COLUMN_ID = fields.primaryKey("template-column-id"),
        TEMPLATE_ID = fields.addKey("template-id"),
        COLUMN_SEQUENCE_NUMBER = fields.addLong("column-sequence-number"),
        HEADER_ID = fields.addId("header-id"),
        HEADER_CUSTOM_NAME = fields.addString("header-custom-name", 0, 255),
        COLUMN_DEFAULT_VALUE = fields.addString("column-default-value", 0, 1000),
        IS_USER_DEFINED_COLUMN = fields.addBoolean("is-user-defined-column");

    /**
     * Follows TEMPLATE_COLUMN_ID and HEADER_ID, so both hold their names when addEnum runs. The
     * header codes are kept in an id column, not a long one.
     */
    public static final Enum ENUM_HEADER = fields.addEnum(TEMPLATE_COLUMN_ID, HEADER_ID);
    /**
     * Codes run from 1 to 20 with no gaps or repeats, one per header kind. For example, a column
     * whose HEADER_ID holds 8 is registered as csv-header-attendance-status, and 20 as
     * csv-header-blank-column. A new header kind needs the next unused number, 21, because every
     * number up to 20 is already taken.
     */
    public static final String
        EVENT_CSV_HEADER_TYPE_PRINCIPAL_ID = ENUM_HEADER.add(1, "csv-header-principal-id"),
        EVENT_CSV_HEADER_TYPE_PERMISSIONS = ENUM_HEADER.add(2, "csv-header-permissions"),
        EVENT_CSV_HEADER_TYPE_NAME = ENUM_HEADER.add(3, "csv-header-name"),
        EVENT_CSV_HEADER_TYPE_FIRST_NAME = ENUM_HEADER.add(4, "csv-header-first-name"),
        EVENT_CSV_HEADER_TYPE_LAST_NAME = ENUM_HEADER.add(5, "csv-header-last-name"),
        EVENT_CSV_HEADER_TYPE_LOGIN = ENUM_HEADER.add(6, "csv-header-login"),
        EVENT_CSV_HEADER_TYPE_REGISTRATION_DATE = ENUM_HEADER.add(7, "csv-header-registration-date"),
        EVENT_CSV_HEADER_TYPE_ATTENDANCE_STATUS = ENUM_HEADER.add(8, "csv-header-attendance-status"),
        EVENT_CSV_HEADER_TYPE_FIRST_IN_TIME = ENUM_HEADER.add(9, "csv-header-first-in-time"),
        EVENT_CSV_HEADER_TYPE_LAST_OUT_TIME = ENUM_HEADER.add(10, "csv-header-last-out-time"),
        EVENT_CSV_HEADER_TYPE_DURATION = ENUM_HEADER.add(11, "csv-header-duration"),
        EVENT_CSV_HEADER_TYPE_IS_LEAD = ENUM_HEADER.add(12, "csv-header-is-lead"),
        EVENT_CSV_HEADER_TYPE_CAMPAIGN_ID = ENUM_HEADER.add(13, "csv-header-campaign-id"),
        EVENT_CSV_HEADER_TYPE_CAMPAIGN_ALIAS = ENUM_HEADER.add(14, "csv-header-campaign-alias"),
        EVENT_CSV_HEADER_TYPE_REGISTRATION_QUESTIONS = ENUM_HEADER.add(15, "csv-header-registration-questions"),
        EVENT_CSV_HEADER_TYPE_POLL_QUESTIONS = ENUM_HEADER.add(16, "csv-header-poll-questions"),
        EVENT_CSV_HEADER_TYPE_QANDA_HEADER = ENUM_HEADER.add(17, "csv-header-qanda"),
        EVENT_CSV_HEADER_TYPE_FILESDOWNLOAD_HEADER = ENUM_HEADER.add(18, "csv-header-filesdownload"),
        EVENT_CSV_HEADER_TYPE_SOCIAL_HEADER = ENUM_HEADER.add(19, "csv-header-social"),
        EVENT_CSV_HEADER_TYPE_BLANK_COLUMN = ENUM_HEADER.add(20, "csv-header-blank-column");

    @Override protected Fields getFields() { return fields; }

    public ReportExportTemplateColumns() { }
    public ReportExportTemplateColumns(Row row) { super(row); }
    public ReportExportTemplateColumns(Context ctx, Row row) { super(ctx, row); }
    /**
     * Takes a template column id, not a template id.
     */
    public ReportExportTemplateColumns(Id id) throws StatusException { set(TEMPLATE_COLUMN_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
