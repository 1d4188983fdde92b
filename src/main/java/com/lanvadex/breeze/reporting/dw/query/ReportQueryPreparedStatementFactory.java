package com.lanvadex.breeze.reporting.dw.query;

import com.lanvadex.airspeed.Context;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the same statement as the string factory, but every filter value becomes a "?"
 * parameter of the query (a Long for whole numbers, a Timestamp for date fields, otherwise the
 * text), so no request value is written into the SQL text.
 */
public class ReportQueryPreparedStatementFactory extends ReportQueryStringFactory {
    private static final Pattern MARK = Pattern.compile("'#param(\\d+)#'");

    ReportQueryPreparedStatementFactory() {
    }

    @Override
    public void buildReportQueryStatement(Context ctx, ReportQuery query) throws QueryException {
        List<Object> values = new ArrayList<>();
        for (ReportFilter f : query.getFilters()) {
            mark(ctx, f, values, true);
        }
        for (ComplexFilter cf : query.getComplexFilters()) {
            mark(ctx, cf.getLeftFilter(), values, false);
            mark(ctx, cf.getRightFilter(), values, false);
        }
        super.buildReportQueryStatement(ctx, query);
        List<Object> parameters = new ArrayList<>();
        Matcher m = MARK.matcher(query.getCommandText());
        StringBuilder sql = new StringBuilder();
        while (m.find()) {
            parameters.add(values.get(Integer.parseInt(m.group(1))));
            m.appendReplacement(sql, "?");
        }
        m.appendTail(sql);
        query.setCommandText(sql.toString());
        query.setParameters(parameters);
    }

    /** Puts a marker in place of each value (each item of an IN list); NULL stays as it is. */
    private void mark(Context ctx, ReportFilter f, List<Object> values, boolean splitIn) throws QueryException {
        String value = f.getFilterValue();
        if (value == null || value.equalsIgnoreCase(NULL)) {
            return;
        }
        String[] items = splitIn && "IN".equalsIgnoreCase(f.getFilterType()) ? value.split(",") : new String[] {value};
        StringBuilder marked = new StringBuilder();
        for (String item : items) {
            marked.append(marked.length() > 0 ? ", " : "").append("'#param").append(values.size()).append("#'");
            values.add(toParameter(ctx, f.getFilterField(), removeEnclosingQuotes(item.trim())));
        }
        f.setFilterValue(marked.toString());
    }

    private Object toParameter(Context ctx, String field, String value) throws QueryException {
        if (field.contains("date")) {
            try {
                return new Timestamp(getDateValue(ctx, value));
            } catch (ParseException e) {
                throw new QueryException("Invalid date value for " + field + ".");
            }
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
