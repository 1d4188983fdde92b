/*
 * Base class for report definitions: each subclass supplies its fact table and the columns a query
 * may select, and all of them share a helper that maps reporting view names to materialized table
 * names when ConfigProperty.useMaterializedReportingTables is set.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class Report
{
    private static final Logger logger = Logger.getLogger(Report.class);

    private String ADHOC_VIEW_PREFIX = "reporting_view";
    private String STAR_SCHEMA_PREFIX = "reporting";
    private String MATERIALIZED_SCHEMA_PREFIX = "crs_reporting_table";

    public abstract Table getFactTable();

    public abstract List<ColumnConditions> getAllColumnConditions();

    // Maps a view name to its materialized table name when materialized reporting tables are enabled
    public String getTableNameForEnvironment(String viewName)
    {
        if (! ConfigProperty.useMaterializedReportingTables)
        {
            return viewName;
        }

        viewName = viewName.toLowerCase();

        // This prefix is checked first because reporting_view also starts with reporting; for
        // example, reporting_view_x becomes crs_reporting_table_x.
        if (viewName.startsWith(ADHOC_VIEW_PREFIX))
        {
            return viewName.replaceFirst(ADHOC_VIEW_PREFIX, MATERIALIZED_SCHEMA_PREFIX);
        }

        // Only the first occurrence of reporting is replaced, so reporting_dim_x becomes
        // crs_reporting_table_dim_x; a name without reporting comes back lowercased but otherwise
        // unchanged.
        return viewName.replaceFirst(STAR_SCHEMA_PREFIX, MATERIALIZED_SCHEMA_PREFIX);
    }
}
