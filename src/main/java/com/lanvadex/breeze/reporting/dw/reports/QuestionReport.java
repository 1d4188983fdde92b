/*
 * Defines the question report as a set of selectable columns, each paired with the join conditions
 * needed to reach it from the question fact table. There is one fact table and three dimension
 * tables (question details, question responses and sco details). Each table is named through
 * getTableNameForEnvironment, so the materialized-table setting is applied when the instance is
 * built. The join conditions are built once as fields and reused on every call.
 * getAllColumnConditions lists the fact columns with no joins, then every dimension column with
 * its joins, and ends with four aggregate columns computed over fact columns.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Count;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Sum;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The field initializers below run after Report's own field initializers, so the prefixes that
 * getTableNameForEnvironment reads are already set when these tables are named.
 */
public class QuestionReport extends Report
{
    private static final Logger logger = Logger.getLogger(QuestionReport.class);

    /**
     * Table names are resolved once per instance. With materialized tables on,
     * reporting_fact_questions becomes crs_reporting_table_fact_questions; with them off, it is
     * kept as is. A later change to the flag does not rename the tables of an instance that
     * already exists.
     */
    private Table questionFact = new Table(getTableNameForEnvironment("reporting_fact_questions"), "question_fact");
    private Table questionDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_question_details"), "question_details");
    private Table questionResponsesDimension = new Table(getTableNameForEnvironment("reporting_dim_question_responses"), "question_responses");
    private Table scoDetailsDimension = new Table(getTableNameForEnvironment("reporting_dim_sco_details"), "sco_details");
    
    /**
     * Links each fact row to its question details by question id. Every details column depends on
     * this join, and so does every responses column.
     */
    private JoinCondition questionDetailsCondition = new JoinCondition(new TableColumn(questionFact, "dim_question_details_question_id"), new TableColumn(questionDetailsDimension, "question_id"));
    /**
     * Responses join to the details table rather than to the fact table, so a responses column can
     * only be connected to the fact table through the details join as well.
     */
    private JoinCondition questionResponsesCondition = new JoinCondition(new TableColumn(questionDetailsDimension, "question_id"), new TableColumn(questionResponsesDimension, "dim_question_details_question_id"));
    /**
     * The sco dimension is matched on two columns together, id and version, so both this condition
     * and scoVersionCondition go into scoJoin.
     */
    private JoinCondition scoIdCondition = new JoinCondition(new TableColumn(questionFact, "dim_sco_details_sco_id"), new TableColumn(scoDetailsDimension, "sco_id"));
    private JoinCondition scoVersionCondition = new JoinCondition(new TableColumn(questionFact, "dim_sco_details_sco_version"), new TableColumn(scoDetailsDimension, "sco_version"));

    public Table getFactTable()
    {
        return questionFact;
    }

    /**
     * Builds a new list on every call. The join conditions inside it are the shared field
     * instances. Each join list below is a single object handed to every column of its dimension.
     */
    public List<ColumnConditions> getAllColumnConditions()
    {
        List<ColumnConditions> columnConditions = new ArrayList<ColumnConditions>();
        
        List<Condition> detailsJoin = new ArrayList<Condition>();
        detailsJoin.add(questionDetailsCondition);
        
        List<Condition> responsesJoin = new ArrayList<Condition>();
        // A responses column carries both joins, fact to details and then details to responses,
        // because the responses table is linked only through the details table.
        responsesJoin.add(questionDetailsCondition);
        responsesJoin.add(questionResponsesCondition);
        
        List<Condition> scoJoin = new ArrayList<Condition>();
        scoJoin.add(scoIdCondition);
        scoJoin.add(scoVersionCondition);

        // Fact columns take no join list because they come from the fact table itself. The plain
        // question id, high_score, low_score and average_score entries here are separate from the
        // aggregate versions added at the end.
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "dim_question_details_question_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "dim_sco_details_sco_id")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "dim_sco_details_sco_version")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "number_correct")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "number_incorrect")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "total_responses")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "high_score")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "low_score")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "average_score")));
        columnConditions.add(new ColumnConditions(new TableColumn(questionFact, "account_id")));

        // Each details column carries detailsJoin. account_id appears in every table, and its
        // entries differ only by the table they are bound to, for example question_details versus
        // question_fact.
        columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "question_id"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "question_display_sequence"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "question_description"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "question_type"), detailsJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionDetailsDimension, "account_id"), detailsJoin));
        
        columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "dim_question_details_question_id"), responsesJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "response_display_sequence"), responsesJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "response_description"), responsesJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "response_value"), responsesJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(questionResponsesDimension, "account_id"), responsesJoin));

        // Every sco column carries the two-condition scoJoin, so a sco row is matched on both id
        // and version.
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_version"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_name"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_description"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_type"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "url"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "language"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "parent_sco_id"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_created"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "date_sco_modified"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_start_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_end_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_start_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "version_end_date"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "sco_tag_id"), scoJoin));
        
        ColumnConditions passingScoreColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "passing_score"), scoJoin);
        columnConditions.add(passingScoreColumn);
        ColumnConditions maxPossibleScoreColumn = new ColumnConditions(new TableColumn(scoDetailsDimension, "max_possible_score"), scoJoin);
        columnConditions.add(maxPossibleScoreColumn);
        
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_type"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "linked_course_contents"), scoJoin));
        columnConditions.add(new ColumnConditions(new TableColumn(scoDetailsDimension, "account_id"), scoJoin));

        // Each aggregate gets a new TableColumn so that addFunction and setAlias do not alter the
        // plain fact entries above. Here Count is applied to the question id, the result is named
        // number_of_questions, and the entry is flagged as an aggregate.
        TableColumn questionIdColumn = new TableColumn(questionFact, "dim_question_details_question_id");
        questionIdColumn.addFunction(new Count());
        questionIdColumn.setAlias("number_of_questions");
        ColumnConditions numberOfQuestionsColumnConditions = new ColumnConditions(questionIdColumn);
        numberOfQuestionsColumnConditions.setAggregateColumn(true);
        columnConditions.add(numberOfQuestionsColumnConditions);
        
        // Sum is applied to high_score and exposed as total_high_score, flagged with
        // setAggregateColumn(true) like the other aggregates.
        TableColumn highScoreColumn = new TableColumn(questionFact, "high_score");
        highScoreColumn.addFunction(new Sum());
        highScoreColumn.setAlias("total_high_score");
        ColumnConditions highScoreColumnConditions = new ColumnConditions(highScoreColumn);
        highScoreColumnConditions.setAggregateColumn(true);
        columnConditions.add(highScoreColumnConditions);
        
        // Average scores are summed here, not averaged again, and exposed under the alias
        // total_average_score.
        TableColumn avgScoreColumn = new TableColumn(questionFact, "average_score");
        avgScoreColumn.addFunction(new Sum());
        avgScoreColumn.setAlias("total_average_score");
        ColumnConditions avgScoreColumnConditions = new ColumnConditions(avgScoreColumn);
        avgScoreColumnConditions.setAggregateColumn(true);
        columnConditions.add(avgScoreColumnConditions);
        
        // The last aggregate sums low_score as total_low_score, mirroring the high_score entry.
        TableColumn lowScoreColumn = new TableColumn(questionFact, "low_score");
        lowScoreColumn.addFunction(new Sum());
        lowScoreColumn.setAlias("total_low_score");
        ColumnConditions lowScoreColumnConditions = new ColumnConditions(lowScoreColumn);
        lowScoreColumnConditions.setAggregateColumn(true);
        columnConditions.add(lowScoreColumnConditions);

        return columnConditions;
    }
}
