/*
 * Defines a system report of the daily peak number of concurrent meeting users, read from the
 * concurrent cumulative users view or its materialized table. The constructor fixes the fact
 * table. getAllColumnConditions builds the column list: date, meeting type and account columns, a
 * day_date column shifted by the caller's timezone offset, and transcript_count paired with a MAX
 * column for the outer select. The offset comes from the inherited ctx field, so ctx must be set
 * before the conditions are built or days are left unshifted.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Convert;
import com.lanvadex.breeze.reporting.dw.sqlengine.DateAdd;
import com.lanvadex.breeze.reporting.dw.sqlengine.Max;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PeakConcurrentUsersPerDayReport extends SystemReport {

    private static final Logger logger = LogManager.getLogger(PeakConcurrentUsersPerDayReport.class);
    private Table concurrentMeetingUsersFact;

    public PeakConcurrentUsersPerDayReport() {
        // The name passes through getTableNameForEnvironment, so the same report reads either the
        // view or the materialized table depending on configuration.
        concurrentMeetingUsersFact = new Table(getTableNameForEnvironment("reporting_view_concurrent_cumulative_users"), "concurrent_users");
    }

    @Override
    public Table getFactTable() {
        return concurrentMeetingUsersFact;
    }

    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        List<ColumnConditions> columnConditions = new ArrayList<>();

        columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "date_created")));
        columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "meeting_type")));
        columnConditions.add(new ColumnConditions(new TableColumn(concurrentMeetingUsersFact, "account_id")));

        // Stays 0 when ctx is null or the timezone lookup throws; either case is only logged and
        // the report still builds.
        int offsetInMinutes = 0;

        if (ctx != null) {
            try {
                TimeZone timeZone = ctx.getTimezone();

                Calendar calendar = Calendar.getInstance();
                long currentTimeInMillis = calendar.getTimeInMillis();

                // The offset is taken at the current instant, so it includes any daylight-saving
                // shift now in effect, and one offset is used for all rows; e.g. -18000000 ms
                // gives -300 minutes.
                int offsetInMillis = timeZone.getOffset(currentTimeInMillis);
                offsetInMinutes = offsetInMillis / (60 * 1000);
            } catch (Exception e) {
                logger.error("Error in getting timezone offset: " + e.getMessage());
            }
        } else {
            logger.error("Context is null");
        }

        // The added functions shift date_created by the offset, convert it to a date and then to a
        // 10-character string; e.g. 02:30 with an offset of -300 minutes falls on the previous
        // day.
        TableColumn dayDateColumn = new TableColumn(concurrentMeetingUsersFact, "date_created");
        dayDateColumn.addFunction(new DateAdd("minute", offsetInMinutes));
        dayDateColumn.addFunction(new Convert("date"));
        dayDateColumn.addFunction(new Convert("varchar(10)"));
        dayDateColumn.setAlias("day_date");
        ColumnConditions dayDateColumnConditions = new ColumnConditions(dayDateColumn);
        columnConditions.add(dayDateColumnConditions);

        TableColumn transcriptCount = new TableColumn(concurrentMeetingUsersFact, "transcript_count");
        transcriptCount.setAlias("transcript_count");

        // Built without a table, naming transcript_count as the inner column is aliased above, and
        // wrapped in MAX as an aggregate column.
        TableColumn peakUsersColumn = new TableColumn(null, "transcript_count");
        peakUsersColumn.addFunction(new Max());
        peakUsersColumn.setAlias("peak_concurrent_meeting_users");
        peakUsersColumn.setAggregateColumn(true);
        // The condition carries the raw transcript_count and uses peakUsersColumn as its
        // outer-select column, with the column-in-outer-select flag cleared.
        ColumnConditions peakUsersColumnConditions = new ColumnConditions(transcriptCount);
        peakUsersColumnConditions.setOuterSelectColumn(peakUsersColumn);
        peakUsersColumnConditions.setColumnInOuterSelect(false);

        columnConditions.add(peakUsersColumnConditions);

        return columnConditions;
    }
}
