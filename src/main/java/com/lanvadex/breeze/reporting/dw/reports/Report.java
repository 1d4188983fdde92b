/*
 * Base for data-warehouse reports: each subclass supplies a fact table and its column conditions,
 * and may override the access check and row post-processing. The default access check maps the
 * account's SKU to a set of user groups and denies callers who belong to none of them.
 * getTableNameForEnvironment rewrites view names to materialized table names when configuration
 * enables them, and columns builds plain conditions from a list of column names.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.lanvadex.breeze.model.Principal.*;

/**
 * Report is the base object for which all Reports must be parented
 * All Reports provide:
 * <pre>
 *      - columnConditions: A set of column definitions and conditions so values in the created row are as expected
 *      </pre>
 */
public abstract class Report {
    private static final Logger logger = LogManager.getLogger(Report.class);

    /**
     * Matching happens after lowercasing; the ad-hoc prefix is tested first because it also begins
     * with the star-schema prefix.
     */
    private static String ADHOC_VIEW_PREFIX = "reporting_view";
    private static String STAR_SCHEMA_PREFIX = "reporting";
    private static String MATERIALIZED_SCHEMA_PREFIX = "crs_reporting_table";

    /**
     * Public and set from outside; subclasses read it while building conditions, so it may still
     * be null there.
     */
    public Context ctx;

    public abstract Table getFactTable();

    public abstract List<ColumnConditions> getAllColumnConditions();

    public void checkReportAccess(Context ctx) throws Exception {
        // This is the broadest table; the meeting and training overrides allow only subsets of
        // these groups.
        Map<Sku, Set<String>> SKU_ALLOWED_GROUPS = Map.of(
                Sku.SKU_2025,
                Set.of(
                        TYPE_ADMINS,
                        TYPE_ADMINS_LIMITED,
                        TYPE_ROOM_HOSTS
                ),
                Sku.SKU_2023,
                Set.of(
                        TYPE_ADMINS,
                        TYPE_ADMINS_LIMITED,
                        TYPE_AUTHORS,
                        TYPE_COURSE_ADMINS,
                        TYPE_STANDARD_TRAINING_HOST,
                        TYPE_STANDARD_WEBINAR_HOST,
                        TYPE_PREMIUM_TRAINING_HOST,
                        TYPE_PREMIUM_WEBINAR_HOST,
                        TYPE_ENTERPRISE_TRAINING_HOST,
                        TYPE_ENTERPRISE_WEBINAR_HOST,
                        TYPE_TRAINING_PRO_PACK_USERS,
                        TYPE_WEBINAR_PRO_PACK_USERS,
                        TYPE_CONCURRENT_HOSTS,
                        TYPE_SEMINAR_ADMINS
                ),
                Sku.SKU_PRE_2023,
                Set.of(TYPE_ADMINS, TYPE_COURSE_ADMINS, TYPE_ADMINS_LIMITED, TYPE_LIVE_ADMINS, TYPE_NAMED_VC_ADMINS, TYPE_AUTHORS)
        );

        Sku sku = ctx.skuManager().getAccountSku();

        Set<String> allowedGroups = SKU_ALLOWED_GROUPS.getOrDefault(sku, Set.of());

        // One matching group is enough, and the stream stops at the first match.
        boolean hasAccess = allowedGroups.stream().anyMatch(ctx::isMemberOfGroup);

        if (!hasAccess) {
            throw new StatusException.NoAccess.Denied();
        }
    }

    public static String getTableNameForEnvironment(String viewName){
        // With materialized tables off, the name is returned unchanged, including its case.
        if (!ConfigProperty.useMaterializedReportingTables){
            return viewName;
        } else {
            // replaceFirst takes a regex, but these prefixes hold only letters and underscores, so
            // they match literally; e.g. reporting_view_concurrent_cumulative_users becomes
            // crs_reporting_table_concurrent_cumulative_users.
            viewName = viewName.toLowerCase();
            if (viewName.startsWith(ADHOC_VIEW_PREFIX)) {
                return viewName.replaceFirst(ADHOC_VIEW_PREFIX, MATERIALIZED_SCHEMA_PREFIX);
            } else{
                // Replaces the first occurrence of reporting anywhere in the name, e.g.
                // reporting_fact_x becomes crs_reporting_table_fact_x; a name without it comes
                // back only lowercased.
                return viewName.replaceFirst(STAR_SCHEMA_PREFIX, MATERIALIZED_SCHEMA_PREFIX);
            }
        }
    }

    /**
     * One plain column condition (no joins) for each name, each a column of the given table.
     */
    protected static List<ColumnConditions> columns(Table table, String... names) {
        // The list keeps the order of names, and an empty argument list yields an empty list.
        List<ColumnConditions> list = new ArrayList<>();
        for (String name : names) {
            list.add(new ColumnConditions(new TableColumn(table, name)));
        }
        return list;
    }

    /**
     * By default rows pass through unchanged; subclasses override this to reshape query results.
     */
    public Rows postProcess(Context ctx, Rows rows) throws Exception {
        return rows;
    }
}
