/*
 * Lists the columns a report over the sco fact table can select, and the joins each column needs
 * to be reached. getFactTable gives the base table. getAllColumnConditions pairs every fact column
 * with no conditions, and every sco details column with one shared id-and-version join list. It
 * ends with two aggregate columns: a max over the fact version and a sum over dimension storage.
 * Field initializers run in text order, so the two tables must be built before the join conditions
 * that refer to them.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Max;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sco report: a fact table of per-sco usage and score figures joined to the sco details dimension
 * on id and version.
 */
public class ScoReport extends Report
{
    private static final Logger logger = Logger.getLogger(ScoReport.class);

    /**
     * Table names are resolved when the instance is built, through the base class, whose prefix
     * fields are already set by then.
     */
    private Table scoFact = new Table(getTableNameForEnvironment("reporting_fact_scos"), "sco_fact");
    /**
     * Declared before idCondition and versionCondition because instance field initializers run top
     * to bottom. If this field moved below them, their TableColumns would be given null instead of
     * this table.
     */
    private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
    
    /**
     * Both the id and version conditions are needed. With only the id, a fact row would match
     * every row of that sco in the dimension.
     */
    private JoinCondition idCondition = new JoinCondition(new TableColumn(scoFact, "dim_sco_details_sco_id"), new TableColumn(scoDetailsDimension, "sco_id"));
    /**
     * For example, a fact row with id 7 and version 2 then matches only the dimension row for 7
     * and 2, not the row for 7 and 1.
     */
    private JoinCondition versionCondition = new JoinCondition(new TableColumn(scoFact, "dim_sco_details_sco_version"), new TableColumn(scoDetailsDimension, "sco_version"));

    /**
     * This is the same Table instance that the join conditions and every fact column in
     * getAllColumnConditions refer to.
     */
    public Table getFactTable()
    {
        return scoFact;
    }

    /**
     * Each call builds a new list and new TableColumn objects, but reuses the two JoinCondition
     * fields. The result holds 43 entries in insertion order: 15 fact columns, then 26 dimension
     * columns, then 2 aggregates.
     */
    public List<ColumnConditions> getAllColumnConditions()
    {
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();

        // This single list instance is handed to every dimension column, so editing it affects all
        // of them.
        List<Condition> detailsJoin = new ArrayList<Condition>();
        // Both conditions go into the one list, id first and then version, so every dimension
        // column carries the full pair.
        detailsJoin.add(idCondition);
        detailsJoin.add(versionCondition);
        
        // Fact-table columns need no join conditions.
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "dim_sco_details_sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "dim_sco_details_sco_version")));
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "max_retries")));
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "owner_user_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "disk_usage_kb")));
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "views")));
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "unique_viewers")));
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "slides")));
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "questions")));

        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "max_score")));
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "min_score")));
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "average_score")));
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "average_passing_score")));
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "average_failing_score")));
        // account_id also appears among the dimension columns below. The two entries differ only
        // by their Table, sco_fact here and sco_details there.
        columnConditions.add(new ColumnConditions(new TableColumn(scoFact, "account_id")));

        // Under the join this column equals the fact's dim_sco_details_sco_id, yet both are
        // offered, as are the two version columns.
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_version"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_description"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "is_content"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "url"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "language"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_sco_id"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_link_sco_id"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_name"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_type"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_created"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_modified"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_start_date"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_end_date"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_start_date"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_end_date"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_tag_id"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"), detailsJoin));

        // The same column is summed again at the end of the list under its own alias.
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "storage_bytes_kb"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "is_shared"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), detailsJoin));

        // Max of the version column, aliased so it does not clash with the plain
        // dim_sco_details_sco_version column listed above.
        TableColumn versionColumn = new TableColumn(scoFact, "dim_sco_details_sco_version");
        // A new TableColumn is built here rather than reusing the plain version entry above.
        // Adding the Max function and alias to that earlier object would change the column it
        // already stands for in the list.
        versionColumn.addFunction(new Max());
        versionColumn.setAlias("max_version");
        ColumnConditions maxVersionColumnConditions = new ColumnConditions(versionColumn);
        // Only this entry and the storage sum below are flagged as aggregate columns; every other
        // entry keeps the default.
        maxVersionColumnConditions.setAggregateColumn(true);
        columnConditions.add(maxVersionColumnConditions);
        
        // Aliased apart from the plain storage_bytes_kb column listed above, so both can be
        // selected together.
        TableColumn aggregateStorageBytesColumn = new TableColumn(scoDetailsDimension, "storage_bytes_kb");
        aggregateStorageBytesColumn.addFunction(new Sum());
        aggregateStorageBytesColumn.setAlias("aggregate_storage_bytes_kb");
        // This entry carries detailsJoin like the other dimension columns, because
        // storage_bytes_kb lives in sco_details. The max column above needs no conditions because
        // it reads the fact table.
        ColumnConditions aggregateStorageBytesColumnConditions = new ColumnConditions(aggregateStorageBytesColumn, detailsJoin);
        aggregateStorageBytesColumnConditions.setAggregateColumn(true);
        columnConditions.add(aggregateStorageBytesColumnConditions);

        // The two aggregate entries are always last, after all plain columns.
        return columnConditions;
    }
}
