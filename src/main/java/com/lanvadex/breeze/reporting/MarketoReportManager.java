/*
 * Provides two report actions. report-bulk-marketo checks VIEW_REPORT on the account and returns
 * the bulk report from ReportingDAL. marketo-ondemand-event-report returns an event's status and
 * dates and, when it can, the viewers of the longest recording that overlaps the event. The bulk
 * handler is created in the dispatcher's constructor and the on-demand handler in a static
 * initializer, and each instance is discarded, so any effect comes from the ActionHandler
 * constructor. The on-demand path gathers the event's registered users, their names and their
 * AF_MARKETO_EMAIL values, all keyed by principal-id, and keeps only recording viewers found in
 * both the name and email maps.
 */
package com.lanvadex.breeze.reporting;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.ReportingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.sco.ScoManager;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarketoReportManager extends ActionDispatcher {
    private static class ReportBulkMarketReports extends ActionHandler {
        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return null;
        }

        @Override
        public String getName() {
            return "report-bulk-marketo";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            // The encoding is set on the request before the bulk report is built from the same
            // context.
            req.set("encoding", "utf-16le");
            resp.add ("report-bulk-marketo", "result", ReportingDAL.getMarketoBulkReport(ctx));
        }
    }

	/**
	 * Shared by the on-demand handler's lambdas, which log per-row failures and go on with the
	 * remaining rows.
	 */
	private static final Logger logger = LogManager.getLogger(MarketoReportManager.class);

	public MarketoReportManager() {
		new ReportBulkMarketReports();
	}

	static {
		new MarketoOnDemandEventReport();
	}

    private static class MarketoOnDemandEventReport extends ActionHandler {

        @Override
        public String getName() {
            return "marketo-ondemand-event-report";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Permission is checked against the event id itself rather than the account, as the
            // bulk handler does.
            Id eventId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, eventId);
            Row eventSco = ctx.fetch(new Sco(req));
            // Event details are looked up by the id of the fetched sco, so they belong to the same
            // event.
            Row eventDetails = ctx.fetch(new EventDetail()
                    .set(EventDetail.EVENT_ID, eventSco.getId(Sco.ID)));

            Row eventDetailsResponse = Row.emptyOrderRow()
                    .set(EventDetail.EVENT_STATUS, eventDetails.getString(EventDetail.EVENT_STATUS))
					.set(Sco.DATE_BEGIN, eventSco.getString(Sco.DATE_BEGIN))
					.set(Sco.DATE_END, eventSco.getString(Sco.DATE_END));

            // The response always carries event-details; each early return below leaves it as the
            // only entry.
            resp.add("event-details", eventDetailsResponse);

            if (EventDetail.EVENT_STATUS_CANCELLED.equals(eventDetails.getString(EventDetail.EVENT_STATUS))) {
                return;
            }

            // Without a source id there is no meeting to search for recordings, so only the event
            // details are returned.
            if (eventSco.getId(Sco.SOURCE_ID) == null) {
                return;
            }
            Row meetingInfo = ctx.fetch(new Sco(eventSco.getId(Sco.SOURCE_ID)));

            // Both dates are converted to UTC instants in ISO form, so the filters below compare
            // in one time zone.
            String startTime = ZonedDateTime.parse(eventSco.getString("date-begin")).toInstant().toString();
            String endTime = ZonedDateTime.parse(eventSco.getString("date-end")).toInstant().toString();

            ActionResponse aResp = new ActionResponse();
            // Requests contents of the source meeting whose date-begin is before the event end and
            // whose date-end is after the event start, so any recording that overlaps the event
            // window qualifies.
            ctx.dispatch("sco-contents", new ActionRequest(Row.emptyRow()
                    .set(Sco.ID, meetingInfo.getId(Sco.ID))
                    .set("filter-lt-date-begin", endTime)
                    .set("filter-gt-date-end", startTime)
                    .set("disabled", true), ctx), aResp);
            List<Row> recordings = ((Rows) aResp.getResponse("scos")).toList();

            if (recordings.isEmpty()) {
                return;
            }

            // Sort by duration so the longest recording ends up last
            Collections.sort(recordings, Comparator.comparing(row -> {
                try {
                    // A missing or unreadable duration counts as 0 and sorts first; for durations
                    // 300, missing and 1200 the order is missing, 300, 1200, and the 1200 one is
                    // picked.
                    return row.getLong("duration");
                } catch (Exception e) {
                    return 0L;
                }
            }));

            Id recordingScoId = recordings.get(recordings.size() - 1).getId(Sco.ID);

            // The id is set on the same row object that was passed to resp.add under
            // event-details.
            eventDetailsResponse.set("recording", recordingScoId);

            Rows regUsers = ScoManager.getPrincipalbyScoGroup(ctx, eventId, ScoManager.ScoPrincipalGroup.REGISTERED, null, DBRows.ResultType.LIST);

            List<String> userIdList = regUsers.toList().stream()
                    .map(
                            row -> {
                                try {
                                    // Rows with no principal-id, or whose id can't be read, become
                                    // null and are filtered out.
                                    return row.isNull("principal-id") ? null : row.getString("principal-id");
                                } catch (Exception e) {
                                    logger.error("error in getting principal-id", e);
									return null;
								}
							}).filter(row -> row != null).distinct()
                    .collect(Collectors.toList());

            // distinct() keeps each id once in this comma-joined list; for ids 12, 12 and 7 the
            // argument is "12,7".
            Rows namesRows = EventDAL.getUsersFirstLastNames(ctx, String.join(",", userIdList));

            Map<String, Pair<String, String>> namesMap = new HashMap<>();

            namesRows.toList().forEach(
                    row -> {
                        try {
                            // If two rows share a principal-id, the later row's names replace the
                            // earlier ones; a row that throws is logged and skipped.
                            namesMap.put(
                                    row.getString("principal-id"),
                                    new Pair<>(row.getString("first-name"), row.getString("last-name"))
                            );
                        } catch (Exception e) {
                            logger.error("error in name details ", e);
                        }
                    }
            );

            Map<String, String> emailMap = ACLDAL.getAclFieldValuesMap(ctx, userIdList, FieldName.AF_MARKETO_EMAIL);

         //Get recording viewers of the selected recording

            Rows recUserRows = ReportingDAL.getReportRecordingViews(ctx, req, recordingScoId, null, ctx.getAccount(),
                   null, null);
            List<Row> users = new ArrayList<>();

            recUserRows.toList().forEach(
                    row -> {
                        try {
                            // A view is kept only if it has a principal-id, a nonzero time-viewed,
                            // an email entry and a name entry. For example, a registered viewer
                            // who has no AF_MARKETO_EMAIL value is dropped.
                            if (
                                    row.isNull("principal-id") || row.isNull("time-viewed")
                                            || row.getLong("time-viewed") == 0l
                                            || !emailMap.containsKey(row.getString("principal-id"))
                                            || !namesMap.containsKey(row.getString("principal-id"))
                            ) {
                                return;
                            }
                            // The copy gets login, first-name and last-name added, and the row
                            // returned by the DAL is not changed.
                            Row copyRow = Row.copyRow(row);
                            String pid = row.getString("principal-id");

                            copyRow.set("login", emailMap.get(pid));
                  			copyRow.set("first-name", namesMap.get(pid).getFirst());
                   			copyRow.set("last-name", namesMap.get(pid).getSecond());
                   			users.add(copyRow);
                  		} catch (Exception e) {
                  			logger.error("error in populating user details ", e);
                   		}
                   	}
               	);

      			// The list is added even when it is empty, for example when no viewer passed the
      			// filter.
      			resp.add("recording-views","row", users);

      		}

      	}

   }
