/*
 * Turns an XML report query into SQL text, and writes a query back out as XML. The XML is read
 * into a ReportQuery holding select names, order-by names, simple and two-sided filters, and an
 * orientation. buildQueryString looks up the named report in a static map. It then matches each of
 * those names against the report's ColumnConditions to fill a Select with columns, tables, where
 * conditions, group-by and order-by. Join conditions are gathered along the way and applied only
 * at the end, once every table is known. An outer select wraps the result when a chosen column
 * needs one. Filter values are quote-escaped when read and turned into SQL literals when used.
 */
package com.lanvadex.breeze.reporting.dw.query;

import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.reporting.dw.reports.ActiveMeetingsReport;
import com.lanvadex.breeze.reporting.dw.reports.ActivityReport;
import com.lanvadex.breeze.reporting.dw.reports.AnswerReport;
import com.lanvadex.breeze.reporting.dw.reports.BurstPackConcurrentUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.BurstPackNamedCostCenterUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.BurstPackNamedUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.ClassroomCourseStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.CompletedTrainingsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.CostCenterReport;
import com.lanvadex.breeze.reporting.dw.reports.CurriculumClassroomStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.CurriculumMeetingNotTakenReport;
import com.lanvadex.breeze.reporting.dw.reports.CurriculumMeetingStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.CurriculumObjectsReport;
import com.lanvadex.breeze.reporting.dw.reports.CustomFieldReport;
import com.lanvadex.breeze.reporting.dw.reports.DiskUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.GroupMembershipReport;
import com.lanvadex.breeze.reporting.dw.reports.GroupReport;
import com.lanvadex.breeze.reporting.dw.reports.HostMeetingMinutesUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingAttendeesUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingHostsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingMinutesUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingRoomsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingSessionsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MobileDeviceReport;
import com.lanvadex.breeze.reporting.dw.reports.MobileGuestsReport;
import com.lanvadex.breeze.reporting.dw.reports.MobileMeetingHostsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MobileMinutesUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.PeakMeetingUsersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.PeakSingleMeetingUsersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.QuestionReport;
import com.lanvadex.breeze.reporting.dw.reports.Report;
import com.lanvadex.breeze.reporting.dw.reports.ScoReport;
import com.lanvadex.breeze.reporting.dw.reports.SlideViewReport;
import com.lanvadex.breeze.reporting.dw.reports.SystemActiveUsersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.SystemUsersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.TrainingLinkStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.TrainingManagersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.TrainingObjectsUsageView;
import com.lanvadex.breeze.reporting.dw.reports.TrainingStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.UserCostCenterUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.UserDiskUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.UserReport;
import com.lanvadex.breeze.reporting.dw.reports.UserUsageReport;
import com.lanvadex.breeze.reporting.dw.sqlengine.ANDCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.CompareCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Group;
import com.lanvadex.breeze.reporting.dw.sqlengine.INCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.ORCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Select;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.xml.sax.AttributeList;

/**
 * Holds no instance state: the report map, the date format and the filter rules are all static, so
 * every instance builds the same SQL for the same query.
 */
public class ReportQueryFactory {

  private static final Logger logger = Logger.getLogger(ReportQueryFactory.class);

  /**
   * One shared Report object per report name, built once when the class loads and reused by every
   * call. The key must equal the query's report name exactly, so a misspelt or differently cased
   * name ends buildQueryString with a QueryException.
   */
  private static Map<String, Report> reportObjectsMap = new HashMap<String, Report>() {{
    put("sco-report", new ScoReport());
    put("slide-view-report", new SlideViewReport());
    put("activity-report", new ActivityReport());
    put("training-status-report", new TrainingStatusReport());
    put("training-link-status-report", new TrainingLinkStatusReport());
    put("meeting-status-report", new MeetingStatusReport());
    put("disk-usage-report", new DiskUsageReport());
    put("burst-pack-named-usage-report", new BurstPackNamedUsageReport());
    put("burst-pack-concurrent-usage-report", new BurstPackConcurrentUsageReport());
    put("burst-pack-named-cost-center-usage-report", new BurstPackNamedCostCenterUsageReport());
    put("active-meetings-report", new ActiveMeetingsReport());

    put("answer-report", new AnswerReport());
    put("group-membership-report", new GroupMembershipReport());
    put("question-report", new QuestionReport());
    put("group-report", new GroupReport());
    put("user-report", new UserReport());
    put("custom-field-report", new CustomFieldReport());
    put("cost-center-report", new CostCenterReport());
    put("meeting-minutes-report", new MeetingMinutesUsageReport());
    put("host-meeting-minutes-report", new HostMeetingMinutesUsageReport());
    put("completed-trainings-report", new CompletedTrainingsUsageReport());
    put("meeting-sessions-report", new MeetingSessionsUsageReport());
    put("meeting-attendees-report", new MeetingAttendeesUsageReport());
    put("meeting-rooms-report", new MeetingRoomsUsageReport());
    put("meeting-hosts-report", new MeetingHostsUsageReport());
    put("peak-meeting-users-report", new PeakMeetingUsersUsageReport());
    put("peak-single-meeting-users-report", new PeakSingleMeetingUsersUsageReport());
    put("training-managers-report", new TrainingManagersUsageReport());
    put("system-users-report", new SystemUsersUsageReport());
    put("system-active-users-report", new SystemActiveUsersUsageReport());
    put("training-objects-report", new TrainingObjectsUsageView());
    put("user-usage-report", new UserUsageReport());
    put("meeting-usage-report", new MeetingUsageReport());
    put("curriculum-objects-report", new CurriculumObjectsReport());
    put("curriculum-meetings-not-taken-report", new CurriculumMeetingNotTakenReport());
    put("curriculum-meeting-status-report", new CurriculumMeetingStatusReport());
    put("curriculum-classroom-status-report", new CurriculumClassroomStatusReport());
    put("classroom-course-status-report", new ClassroomCourseStatusReport());
		
		put("user-disk-usage-report", new UserDiskUsageReport());
		put("user-cost-center-usage-report", new UserCostCenterUsageReport());
    put("mobile-minutes-report", new MobileMinutesUsageReport());
    put("mobile-device-report", new MobileDeviceReport());

    put("mobile-meeting-hosts-report", new MobileMeetingHostsUsageReport());
    put("mobile-meeting-guests-report", new MobileGuestsReport());
  }};

  /**
   * A single shared formatter; SimpleDateFormat keeps parse state in the object, which is why its
   * use in buildQueryString is wrapped in a synchronized block on it.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

  /**
   * The filter types a query may name, in upper case. The type is written into the SQL as it is,
   * so a filter of any other type is refused.
   */
  private static final List<String> FILTER_TYPES =
      Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=", "LIKE", "NOT LIKE", "IN", "IS", "IS NOT");

  /** A single SQL string literal, its quotes inside doubled. */
  private static final String SQL_TEXT = "'(?:[^']|'')*+'";


  public ReportQueryFactory() { }


  /**
   * Assembles the actual SQL query from the report's available columns.

   * 1. First we loop through the fields selected.  In doing so, if we find an
   * aggregate function, we know that a group by needs to occur.

   * 2. We add the selected columns, their dependent columns and their conditions.

   * 3. We then add the filters and complex filters as where conditions.

   * 4. The order by columns, the group by columns and the join conditions are added last.
   */
  public String buildQueryString(ReportQuery q) throws QueryException {

    // Set when any chosen column has an outer-select column; the inner select then becomes a
    // derived table named inner_select.
    boolean outerSelectRequired = false;
    // Stays true unless the deciding column in step 1.5 says its inner select must not be
    // distinct.
    boolean innerSelectDistinct = true;
    Select outerSelect = new Select();
    Report report = reportObjectsMap.get(q.getReportName());
    if (report == null) {
      throw new QueryException("Query has an unknown report name.");
    }
    // The report's fact table is the select's starting table; other tables are added as conditions
    // name them.
    Select select = new Select(report.getFactTable());
    // Every name in the query is matched by equals against this list, and the first match wins.
    // Names that match nothing are skipped without error, except in the check that at least one
    // select name is valid.
    List<ColumnConditions> allAllowedColumns = report.getAllColumnConditions();
    List<Condition> conditions = new ArrayList<Condition>();
    List<ColumnConditions> groupByColumns = new ArrayList<ColumnConditions>();
    // Only guides when step 1 may stop early; the group-by clause itself comes from groupByColumns
    // in step 5.
    boolean needsGroupBy = false;
    boolean hasValidSelectFields = false;

    /**
     * Step 1. See if group by needed.
     */
    Iterator<String> selectIter = q.getSelectElements().iterator();
    // Stops scanning select names as soon as an aggregate column is found. By then at least one
    // name has matched, so the validity flag is already settled.
    while (selectIter.hasNext() && needsGroupBy == false) {
      String nextSelect = selectIter.next();
      Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
      while (allColumnsIter.hasNext()) {
        ColumnConditions nextColumnCondition = allColumnsIter.next();
        if (nextColumnCondition.getName().equals(nextSelect)) {
          hasValidSelectFields = true;
          if (nextColumnCondition.isAggregateColumn()) {
            needsGroupBy = true;
            break;
          }
        }
      }
    }
    // A query whose select names all miss the report's columns is refused here, before any SQL is
    // built.
    if (!hasValidSelectFields) {
      throw new QueryException("Query has no valid select fields.");
    }

    /**
     * Step 1.5 See if we need an outer select and if inner select needs to be a
     * distinct select.
     */
    Iterator<String> outerSelectIter = q.getSelectElements().iterator();
    // Stops after the first select name that needs an outer select, though all columns are scanned
    // for that name. The distinct flag is therefore taken only from the names up to and including
    // that one.
    while (outerSelectIter.hasNext() && outerSelectRequired == false) {
      String nextSelect = outerSelectIter.next();
      Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
      while (allColumnsIter.hasNext()) {
        ColumnConditions nextColumnCondition = allColumnsIter.next();
        if (nextColumnCondition.getName().equals(nextSelect) &&
            nextColumnCondition.getOuterSelectColumn() != null) {
          outerSelectRequired = true;
          if (nextColumnCondition.isInnerSelectDistinct() == false) {
            innerSelectDistinct = false;
          }
        }
      }
    }


    /**
     * Step 2. Select fields.
     */
    Iterator<String> groupSelectIter = q.getSelectElements().iterator();
    while (groupSelectIter.hasNext()) {
      /**
       * loop through all the provided 'select' values from the query
       * and pull the table columns from all available table columns
       * and add columns to the select
       */
      String nextSelect = groupSelectIter.next();

      /**
       * Loop through columns until found a match.
       */
      Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
      // Columns are matched by exact name. The break at the end keeps only the first match, so a
      // duplicate name in the report's list is never used.
      while (allColumnsIter.hasNext()) {
        ColumnConditions nextColumnCondition = allColumnsIter.next();
        if (nextColumnCondition.getName().equals(nextSelect)) {

          // The outer select groups by every non-aggregate outer column, so its aggregates are
          // computed over the inner select's rows.
          if (nextColumnCondition.getOuterSelectColumn() != null) {
            outerSelect.addColumn(new TableColumn(null, nextColumnCondition.getOuterSelectColumn()));
            if (nextColumnCondition.getOuterSelectColumn().isAggregateColumn() == false) {
              outerSelect.addGroup(new Group(nextColumnCondition.getOuterSelectColumn()));
            }
          }

          /**
           * Select Statement - add the select value
           */
          select.addColumn(nextColumnCondition.getColumn());
          // A column shown in the outer select is referred to there by its inner alias, since the
          // inner select is a named table and its own table names are out of scope. It is also
          // grouped.
          if (nextColumnCondition.isColumnInOuterSelect()) {
            TableColumn outerColumn = new TableColumn(null, nextColumnCondition.getColumn().getAlias());
            outerSelect.addColumn(outerColumn);
            outerSelect.addGroup(new Group(outerColumn));
          }
          // Every non-aggregate chosen column is grouped later in step 5. A query with no
          // aggregates thus still gets a group-by, which works like a distinct.
          if (nextColumnCondition.isAggregateColumn() == false) {
            groupByColumns.add(nextColumnCondition);
          }

          /**
           * Where Conditions - add all associated conditions into the table conditions
           */
          Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator();
          while (conditionsIter.hasNext()) {
            Condition nextCondition = conditionsIter.next();
            // Tables are added to the select now so that step 6 can find them. The condition
            // itself only goes into the list, to be applied once all tables are known.
            if (nextCondition instanceof JoinCondition) {
              select.addTable(((JoinCondition) nextCondition).getSource().getTable());
              select.addTable(((JoinCondition) nextCondition).getDest().getTable());
            }
            else if (nextCondition instanceof CompareCondition
                && ((CompareCondition) nextCondition).getColumn() instanceof TableColumn)
            {
              // A compare condition brings in its column's table, so the table it tests is part of
              // the FROM list.
              select.addTable(((TableColumn)((CompareCondition) nextCondition).getColumn()).getTable());
            }

            // The same condition can come from several columns. The contains check, which relies
            // on the condition's equals, keeps each one once in the list.
            if (!conditions.contains(nextCondition)) {
              conditions.add(nextCondition);
            }
          }

          /**
           * Add dependent columns.
           */
          List<ColumnConditions> dependents = nextColumnCondition.getDependentColumns();
          Iterator<ColumnConditions> dependentIter = dependents.iterator();
          while (dependentIter.hasNext()) {
            ColumnConditions nextDependent = dependentIter.next();
            // A group-by-only dependent adds nothing to the select list but is still grouped
            // below, since the chosen column depends on it.
            if (!nextDependent.isGroupByOnly()) {
              select.addColumn(nextDependent.getColumn());
            }
            if (!nextDependent.isAggregateColumn()) {
              groupByColumns.add(nextDependent);
            }
            /**
             * Add conditions for dependent columns.
             */
            Iterator<Condition> dependentConditionsIter = nextDependent.getConditions().iterator();
            while (dependentConditionsIter.hasNext()) {
              // A dependent column may carry only join conditions; any other kind fails this cast
              // with a ClassCastException.
              JoinCondition nextCondition = (JoinCondition) dependentConditionsIter.next();
              select.addTable(nextCondition.getSource().getTable());
              select.addTable(nextCondition.getDest().getTable());
              if (!conditions.contains(nextCondition)) {
                conditions.add(nextCondition);
              }
            }

          }

          // Only the first report column with this name is used.
          break;
        }
      }
    }


    /**
     * Step 3: Filters
     */
    Iterator<ReportFilter> filterIter = q.getFilters().iterator();
    while (filterIter.hasNext()) {
      ReportFilter nextFilter = filterIter.next();

      /**
       * Normalize date values to the ISO format before placing in where clause
       */
      String fieldName = nextFilter.getFilterField();
      // Any filter field whose name contains "date" goes through the normalization below. The
      // value must arrive wrapped in one pair of quotes, since its first and last characters are
      // cut off.
      if (fieldName.indexOf("date") != -1) {
        try {

          /**
           * Step 1: remove the quotes from the filter value
           */
          String dateQuotesRemoved = nextFilter.getFilterValue().substring(1,
                  nextFilter.getFilterValue().length() - 1);

          // The shared DATE_FORMAT is used for both parse and format inside this lock, so two
          // threads cannot mix their states.
          synchronized (DATE_FORMAT) {
          /**
           * Step 2: complete a partial date with the rest of 2000-01-01T00:00:00.000 and parse it
           */
          Date paddedDate = DATE_FORMAT.parse(dateQuotesRemoved + "2000-01-01T00:00:00.000".substring(dateQuotesRemoved.length()));
          long time = paddedDate.getTime();

          /**
           * Step 3: construct a date from the parsed time
           */
          Date date = new Date(time);

          /**
           * Step 4: format the date string
           */
          StringBuffer formattedDate = DATE_FORMAT.format(date, new StringBuffer(),
              new FieldPosition(0));

          /**
           * Step 5: remove the fractional seconds
           */
          String stringDateForm = formattedDate.substring(0, 19);
          nextFilter.setFilterValue("'" + stringDateForm + "'");
          }

        }
        catch (ParseException pe) {
          //if we cannot reformat to ISO date, then don't change
        }
      }

      /**
       * Find the column, then the associated condition table...
       * Might be better to have organized by column in order to eliminate this
       * search.
         */
      Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
      while (allColumnsIter.hasNext()) {
        ColumnConditions nextColumnCondition = allColumnsIter.next();
        // A filter on a name that no report column has is ignored, and its tables are not joined.
        if (nextColumnCondition.getName().equals(fieldName)) {

          /**
           * Loop through conditions to join tables only
           */
          Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator();
          while (conditionsIter.hasNext()) {
            // As for dependents, a filtered column's conditions must all be joins, or this cast
            // fails.
            JoinCondition nextCondition = (JoinCondition) conditionsIter.next();
            select.addTable(nextCondition.getSource().getTable());
            select.addTable(nextCondition.getDest().getTable());
            if (!conditions.contains(nextCondition)) {
              conditions.add(nextCondition);
            }
          }

          // The type check is case-insensitive, so "in" and "IN" both build an INCondition. Any
          // other type is written as given into a CompareCondition.
          if (nextFilter.getFilterType().toUpperCase().equals("IN")) {
            // The value is split on commas, and each part is trimmed and made a literal. For "1,
            // 2, 3" the parts are "1", "2" and "3", which sqlValue keeps as numbers.
            String[] values = nextFilter.getFilterValue().split(",");
            for (int i = 0; values != null && i < values.length; i++) {
              values[i] = sqlValue(values[i].trim());
            }
            boolean needsQuotes = false;
            // Only the first value decides the quote flag for the whole list. It is set only when
            // that value is not an integer and does not already start with a quote.
            try {
              if (values[0] != null) {
                Integer.parseInt(values[0]);
              }
            }
            catch (NumberFormatException nfe) {
              if (!values[0].startsWith("'")) {
                needsQuotes = true;
              }
            }
            select.addCondition(new INCondition(nextColumnCondition.getColumn(), values, needsQuotes));
          }
          else {
            // The value is turned into a literal by sqlValue, after its quotes were already
            // doubled when the XML was read.
            select.addCondition(new CompareCondition(nextColumnCondition.getColumn(), nextFilter.getFilterType(),
                sqlValue(nextFilter.getFilterValue()), false)
            );
          }
          break;
        }
      }
    }


    /**
     * Step 3.5: Complex filters.  Simple conversion, just add filters to select...
     */
    Iterator<ComplexFilter> complexFilterIter = q.getComplexFilters().iterator();
    while (complexFilterIter.hasNext()) {
      ComplexFilter complexFilter = complexFilterIter.next();
      ReportFilter leftFilter = complexFilter.getLeftFilter();
      ReportFilter rightFilter = complexFilter.getRightFilter();

      String leftFieldName = leftFilter.getFilterField();
      String rightFieldName= rightFilter.getFilterField();
      Condition leftCondition = null;
      Condition rightCondition = null;

      /**
       * Loop through columns to find filters.
       */
      Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
      // Both sides are sought in one pass. If both fields name the same column, both conditions
      // are built from that column.
      while (allColumnsIter.hasNext()) {
        ColumnConditions nextColumnCondition = allColumnsIter.next();
        if (nextColumnCondition.getName().equals(leftFieldName)) {

          /**
           * Loop through conditions to join tables only
           */
          Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator();
          while (conditionsIter.hasNext()) {
            JoinCondition nextCondition = (JoinCondition) conditionsIter.next();
            select.addTable(nextCondition.getSource().getTable());
            select.addTable(nextCondition.getDest().getTable());
            if (!conditions.contains(nextCondition)) {
              conditions.add(nextCondition);
            }
          }

          // As for plain filters, the left field's conditions must all be join conditions.
          leftCondition = new CompareCondition(nextColumnCondition.getColumn(), leftFilter.getFilterType(),
              sqlValue(leftFilter.getFilterValue()), false);

        }
        if (nextColumnCondition.getName().equals(rightFieldName)) {

          /**
           * Loop through conditions to join tables only
           */
          Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator();
          while (conditionsIter.hasNext()) {
            JoinCondition nextCondition = (JoinCondition) conditionsIter.next();
            select.addTable(nextCondition.getSource().getTable());
            select.addTable(nextCondition.getDest().getTable());
            if (!conditions.contains(nextCondition)) {
              conditions.add(nextCondition);
            }
          }

          rightCondition = new CompareCondition(nextColumnCondition.getColumn(), rightFilter.getFilterType(),
              sqlValue(rightFilter.getFilterValue()), false);

        }
      }

      // If either field matches no report column, the whole complex filter is dropped.
      if (leftCondition != null && rightCondition != null) {

        // The operator is compared without regard to case. A value other than OR or AND adds
        // nothing, and the joins gathered above still stay in the list.
        if (complexFilter.getOperator().toUpperCase().equals("OR")) {
          select.addCondition(new ORCondition(leftCondition, rightCondition));
        }

        if (complexFilter.getOperator().toUpperCase().equals("AND")) {
          select.addCondition(new ANDCondition(leftCondition, rightCondition));
        }

      }

    }


    /**
     * Step 4. Orientation.
     */
    boolean orderOrientation = q.isOrderAscending();

    /**
     * Step 4.5. Order by, skipped when an outer select is required.
     */
    Iterator<String> orderIter = q.getOrderByElements().iterator();
    // With an outer select there is no order-by at all. The inner select is a derived table, so
    // ordering it would not order the outer rows.
    while (orderIter.hasNext() && outerSelectRequired == false) {
      String nextOrder = orderIter.next();
      Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator();
      while (allColumnsIter.hasNext()) {
        ColumnConditions nextColumnCondition = allColumnsIter.next();
        if (nextColumnCondition.getName().equals(nextOrder)) {

          /**
           * SELECT STATEMENT
           * Metric used for order by may not be part of select,
           * and hence will be reselected.
           */
          select.addColumn(nextColumnCondition.getColumn());

          /**
           * GROUP BY STATEMENT
           */
          if (nextColumnCondition.isAggregateColumn() == false &&
              groupByColumns.contains(nextColumnCondition) == false)
          {
            groupByColumns.add(nextColumnCondition);
          }

          /**
           * WHERE STATEMENT
           * Loop through conditions to join tables only
           */
          Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator();
          while (conditionsIter.hasNext()) {
            JoinCondition nextCondition = (JoinCondition) conditionsIter.next();
            select.addTable(nextCondition.getSource().getTable());
            select.addTable(nextCondition.getDest().getTable());
            if (!conditions.contains(nextCondition)) {
              conditions.add(nextCondition);
            }
          }

          /**
           * ORDER BY STATEMENT
           */
          select.addOrder(nextColumnCondition.getColumn().getTable(), nextColumnCondition.getColumn().getName(),
              orderOrientation);
          break;
        }
      }
    }

    /**
     * Step 5: Group by if Required.
     */
    Iterator<ColumnConditions> groupIter = groupByColumns.iterator();
    while (groupIter.hasNext()) {
      ColumnConditions groupColumnCondition = groupIter.next();
      // A column with no table, for example one built from an expression, is left out of the
      // group-by.
      if (groupColumnCondition.getColumn().getTable() != null) {
        select.addGroup(groupColumnCondition.getColumn().getTable(), groupColumnCondition.getColumn().getName());
      }
    }

    /**
     * Step 6: Join Conditions.
     * Go through collection of join table conditions.  If both tables have been added
     * to the select statement, add the conditions.
     */
    Iterator<Condition> joinIter = conditions.iterator();
    // Applied only now, because tables keep being added through steps 2 to 4.5. A join whose
    // tables did not both make it into the select is dropped, so it cannot pull in a table the
    // select never lists.
    while (joinIter.hasNext()) {
      Condition nextCondition = joinIter.next();
      if (nextCondition instanceof JoinCondition) {
        if (select.hasTable(((JoinCondition) nextCondition).getSource().getTable()) &&
            select.hasTable(((JoinCondition) nextCondition).getDest().getTable()))
        {
          select.addCondition(nextCondition);
        }
      }
      else if (nextCondition instanceof CompareCondition
          && ((CompareCondition) nextCondition).getColumn() instanceof TableColumn)
      {
        if (select.hasTable(((TableColumn) ((CompareCondition) nextCondition).getColumn()).getTable())) {
          select.addCondition(nextCondition);
        }
      }
    }

    // The inner select is made a named derived table ("inner_select"), distinct unless step 1.5
    // said otherwise, and only the outer select's SQL is returned.
    if (outerSelectRequired) {
      select.setInnerSelect(true);
      select.setTreatAsTable(true);
      if (innerSelectDistinct) {
        select.setDistinct(true);
      }
      select.setName("inner_select");
      outerSelect.addTable(select);
      return outerSelect.toString();
    }

    // Without an outer select the inner select alone is the whole query.
    return select.toString();
  }

  /**
   * Constructs from file.
   */
  public ReportQuery constructQueryFromFile(String xmlFilePath) throws QueryException {
    // A missing file is reported as a QueryException; the not-found exception itself is not passed
    // on.
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(xmlFilePath);
    }
    catch (FileNotFoundException exp) {
      throw new QueryException("Invalid XML file. File not found.");
    }

    try {
      return constructQueryFromStream(stream);
    }
    finally {
      // The stream is closed whether parsing succeeds or throws. A failure to close is only
      // logged, so it never hides the parse result or its exception.
      try {
        stream.close();
      }
      catch (IOException exp) {
        logger.warn("Could not close XML file stream.", exp);
      }
    }
  }
  /**
   * Constructs from XML string.
   */
  public ReportQuery constructQueryFromXMLString(String xmlString) throws QueryException {
    // The string is encoded as UTF-8 bytes for the parser. The stream needs no closing, as it
    // holds only memory.
    ByteArrayInputStream stream = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
    return constructQueryFromStream(stream);
  }

  /**
   * Constructs from input stream.
   */
  private ReportQuery constructQueryFromStream(InputStream xmlInputStream) throws QueryException {
    Element root = null;

    try {
      // Parse and read errors become a QueryException with a fixed message, and the cause is
      // dropped.
      Document doc = SAXParserFactory.getSAXBuilder().build(xmlInputStream);
      root = doc.getRootElement();
    }
    catch (JDOMException exp) {
      throw new QueryException("JDOMException caught.");
    }
    catch (IOException exp) {
      throw new QueryException("IOException caught.");
    }

    ReportQuery query = new ReportQuery();

    // The root must have a "report" child with a "name" attribute; all query parts are read from
    // that element's children, in any order.
    Element reportElement = root.getChild("report");

    query.setReportName(reportElement.getAttributeValue("name"));

    // Children with other names are skipped without error.
    List childElements = reportElement.getChildren();

    Iterator elemIter = childElements.iterator();
    while (elemIter.hasNext()) {
      Element nextElement = (Element) elemIter.next();
      if (nextElement.getName().equals("select")) {
        String name = nextElement.getAttributeValue("name");
        String display = nextElement.getAttributeValue("display");

        // The no-display list gets the name as written in the XML, hyphens included. The select
        // list gets it after hyphens become underscores, so the same select can appear under two
        // spellings in the two lists.
        if (display != null && display.equals("false")) {
          query.addNoDisplayElement(name);
        }

        // Report column names use underscores, so "meeting-name" in XML matches a column named
        // "meeting_name".
        name = name.replaceAll("-", "_");

        query.addSelectElement(name);
      }
      else if (nextElement.getName().equals("order-by")) {
        String name = nextElement.getAttributeValue("name");
        name = name.replaceAll("-", "_");
        query.addOrderByElement(name);
      }
      else if (nextElement.getName().equals("filter")) {
        ReportFilter filter = new ReportFilter();
        String field = nextElement.getAttributeValue("field");
        field = field.replaceAll("-", "_");
        filter.setFilterField(field);
        String filterType = nextElement.getAttributeValue("type");
        // These two exact spellings of an entity leftover are mapped to their operators before the
        // type check.
        if (filterType.equals("amp;gt;=")) {
          filterType = ">=";
        }
        if (filterType.equals("amp;lt;=")) {
          filterType = "<=";
        }
        // The check is done in upper case, but the type is stored as written, so "like" passes and
        // is kept lower case.
        if (!FILTER_TYPES.contains(filterType.toUpperCase())) {
          throw new QueryException("Invalid filter type.");
        }
        filter.setFilterType(filterType);
        // Quotes are doubled here, at read time; sqlValue later only adds the outer quotes when
        // they are missing.
        String value = escapeSQLValue(nextElement.getAttributeValue("value"));
        filter.setFilterValue(value);
        query.addFilter(filter);
      }
      else if (nextElement.getName().equals("complex-filter")) {
        String operator = nextElement.getAttributeValue("operator");
        ComplexFilter complexFilter = new ComplexFilter(operator);
        List filterElements = nextElement.getChildren();
        // The element needs at least two child elements. The first is the left filter and the
        // second the right, and any further children are ignored.
        Element leftFilterElement = (Element) filterElements.get(0);
        ReportFilter leftFilter = new ReportFilter();
        String leftFilterfield = leftFilterElement.getAttributeValue("field");
        leftFilterfield = leftFilterfield.replaceAll("-", "_");
        leftFilter.setFilterField(leftFilterfield);
        // Side filters face the same type check as plain filters, but without the entity-spelling
        // mapping.
        if (!FILTER_TYPES.contains(leftFilterElement.getAttributeValue("type").toUpperCase())) {
          throw new QueryException("Invalid filter type.");
        }
        leftFilter.setFilterType(leftFilterElement.getAttributeValue("type"));
        String leftValue = escapeSQLValue(leftFilterElement.getAttributeValue("value"));
        leftFilter.setFilterValue(leftValue);
        Element rightFilterElement = (Element) filterElements.get(1);
        ReportFilter rightFilter = new ReportFilter();
        String rightFilterfield = rightFilterElement.getAttributeValue("field");
        rightFilterfield = rightFilterfield.replaceAll("-", "_");
        rightFilter.setFilterField(rightFilterfield);
        if (!FILTER_TYPES.contains(rightFilterElement.getAttributeValue("type").toUpperCase())) {
          throw new QueryException("Invalid filter type.");
        }
        rightFilter.setFilterType(rightFilterElement.getAttributeValue("type"));
        String rightValue = escapeSQLValue(rightFilterElement.getAttributeValue("value"));
        rightFilter.setFilterValue(rightValue);
        complexFilter.setLeftFilter(leftFilter);
        complexFilter.setRightFilter(rightFilter);
        query.addComplexFilter(complexFilter);
      }
      else if (nextElement.getName().equals("orientation")) {
        // Only the exact value "ascending" sets ascending order; any other value sets descending.
        if (nextElement.getAttributeValue("order").equals("ascending")) {
          query.setOrderAscending(true);
        }
        else {
          query.setOrderAscending(false);
        }
      }
    }

    return query;
  }

  /**
   * Writes the query as XML to the given file
   *
   <connect-reporting-query>
   <report name="reportName">
   <select name="metric1"/>
   ...
   <select name="metric2"/>
   <order-by name="orderByMetric"/>
   <filter field="meeting" type="=" value="6"/>
   <complex-filter operator="or">
   <filter field="meeting" type="=" value="6"/>
   <filter field="meeting" type="=" value="6"/>
   </complex-filter>
   <orientation order="ascending"/>
   </report>
   </connect-reporting-query>
   */
  public void outputQueryToXML(ReportQuery query, String filepath) throws Exception {
    // The file is created or overwritten, and the finally block closes it even if writing fails.
    FileOutputStream outputStream = new FileOutputStream(filepath);
    try {

    XMLOutputHandler outputHandler = new XMLOutputHandler(outputStream);

    outputHandler.startDocument();

    outputHandler.startElement("connect-reporting-query", ActionResponse.Atts.NONE);

    // One name array serves the report, select and order-by elements, as each has just a "name"
    // attribute.
    String[] attNames = new String[]{"name"};
    String[] attVals = new String[1];
    attVals[0] = query.getReportName();
    AttributeList reportAtts = new ActionResponse.Atts(attNames, attVals);
    outputHandler.startElement("report", reportAtts);

    Iterator selectIter = query.getSelectElements().iterator();
    while (selectIter.hasNext()) {
      // Names are written as stored, with underscores. Reading the file back leaves them
      // unchanged, as only hyphens are replaced.
      String nextSelect = (String) selectIter.next();

      attVals[0] = nextSelect;

      AttributeList atts = new ActionResponse.Atts(attNames, attVals);

      // Only the name attribute is written for each select.
      outputHandler.startElement("select", atts);
      outputHandler.endElement("select");
    }

    Iterator orderByIter = query.getOrderByElements().iterator();
    while (orderByIter.hasNext()) {
      String nextOrder = (String) orderByIter.next();

      attVals[0] = nextOrder;

      AttributeList atts = new ActionResponse.Atts(attNames, attVals);

      outputHandler.startElement("order-by", atts);
      outputHandler.endElement("order-by");
    }

    // Filter values are written in their stored form, with quotes already doubled.
    String[] filterAttNames = new String[]{"field", "type", "value"};
    String[] filterAttVals = new String[3];

    Iterator filterIter = query.getFilters().iterator();
    while (filterIter.hasNext()) {
      ReportFilter nextFilter = (ReportFilter) filterIter.next();

      filterAttVals[0] = nextFilter.getFilterField();
      filterAttVals[1] = nextFilter.getFilterType();
      filterAttVals[2] = nextFilter.getFilterValue();

      AttributeList atts = new ActionResponse.Atts(filterAttNames, filterAttVals);

      outputHandler.startElement("filter", atts);
      outputHandler.endElement("filter");
    }

    String[] complexFilterAttNames = new String[]{"operator"};
    String[] complexFilterAttVals = new String[1];

    Iterator complexFilterIter = query.getComplexFilters().iterator();
    while (complexFilterIter.hasNext()) {
      ComplexFilter nextFilter = (ComplexFilter) complexFilterIter.next();

      complexFilterAttVals[0] = nextFilter.getOperator();

      AttributeList atts = new ActionResponse.Atts(complexFilterAttNames, complexFilterAttVals);

      outputHandler.startElement("complex-filter", atts);

      // Each side of a complex filter gets its own value array; both share the attribute names of
      // a plain filter.
      String[] leftFilterAttVals = new String[3];
      String[] rightFilterAttVals = new String[3];

      ReportFilter leftFilter = nextFilter.getLeftFilter();
      leftFilterAttVals[0] = leftFilter.getFilterField();
      leftFilterAttVals[1] = leftFilter.getFilterType();
      leftFilterAttVals[2] = leftFilter.getFilterValue();

      AttributeList leftAtts = new ActionResponse.Atts(filterAttNames, leftFilterAttVals);
      outputHandler.startElement("filter", leftAtts);
      outputHandler.endElement("filter");

      ReportFilter rightFilter = nextFilter.getRightFilter();
      rightFilterAttVals[0] = rightFilter.getFilterField();
      rightFilterAttVals[1] = rightFilter.getFilterType();
      rightFilterAttVals[2] = rightFilter.getFilterValue();

      AttributeList rightAtts = new ActionResponse.Atts(filterAttNames, rightFilterAttVals);
      outputHandler.startElement("filter", rightAtts);
      outputHandler.endElement("filter");

      outputHandler.endElement("complex-filter");
    }

    String[] orAttNames = new String[]{"order"};
    String[] orAttVals = new String[1];

    // The written value is always "ascending" or "descending", which constructQueryFromStream
    // reads back to the same flag.
    if (query.isOrderAscending()) {
      orAttVals[0] = "ascending";
    }
    else {
      orAttVals[0] = "descending";
    }

    AttributeList orAtts = new ActionResponse.Atts(orAttNames, orAttVals);

    outputHandler.startElement("orientation", orAtts);
    outputHandler.endElement("orientation");

    outputHandler.endElement("report");

    outputHandler.endElement("connect-reporting-query");
    outputHandler.endDocument();
    // The stream is flushed before the finally block closes it.
    outputStream.flush();
    }
    finally {
      outputStream.close();
    }
  }

  /**
   * Doubles the single quotes in the value, keeping a surrounding pair of quotes as is.
   */
  private String escapeSQLValue(String value) {

    // A value wrapped in quotes keeps its outer pair and has its inner quotes doubled: 'it's'
    // becomes 'it''s'. A value without that pair has every quote doubled: it's becomes it''s.
    if (value.substring(0,1).equals("'") && value.substring(value.length() - 1, value.length()).equals("'")) {
      String innerString = value.substring(1, value.length() - 1);
      innerString = innerString.replaceAll("'", "''");
      return "'" + innerString + "'";
    }
    else if (value.contains("'")) {
      return value.replaceAll("'", "''");
    }
    return value;
  }

  /**
   * The filter value as it goes into the SQL: a number, NULL or a string literal as it is, any
   * other value as a string literal (its quotes are doubled already, or else doubled here).
   */
  private String sqlValue(String value) {
    // Numbers such as 42 or -3.5, the word NULL in any case, and a whole literal such as 'it''s'
    // pass through unchanged. SQL_TEXT's possessive group accepts only doubled quotes inside the
    // outer pair.
    if (value.matches("-?\\d+(\\.\\d+)?") || value.equalsIgnoreCase("NULL") || value.matches(SQL_TEXT)) {
      return value;
    }
    // A bare value is wrapped in quotes when the result is a valid literal: it''s, escaped at read
    // time, becomes 'it''s'. A value that would not form one, such as a'b, is handed to
    // Condition.addQuotes instead.
    return ("'" + value + "'").matches(SQL_TEXT) ? "'" + value + "'" : Condition.addQuotes(value);
  }
}
