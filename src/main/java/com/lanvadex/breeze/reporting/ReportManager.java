/*
 * Defines the reporting actions: running a data-warehouse query, and updating, reading, deleting
 * and listing the current user's saved report descriptors. Each action is a nested ActionHandler
 * that supplies its action name, update flag, access value and module id, and does its work in
 * execute using the request's Context. Every descriptor handler first sets OWNER_ID on the request
 * to the logged-in user, so that stored or looked-up descriptors are tied to that user.
 */
package com.lanvadex.breeze.reporting;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.ReportDescriptor;
import com.lanvadex.breeze.reporting.dw.query.QueryException;
import com.lanvadex.breeze.reporting.dw.query.ReportFilter;
import com.lanvadex.breeze.reporting.dw.query.ReportQuery;
import com.lanvadex.breeze.reporting.dw.query.ReportQueryFactory;
import com.lanvadex.breeze.reporting.dw.reports.Report;

import org.apache.log4j.Logger;

public class ReportManager extends ActionDispatcher {
    private static final Logger logger = Logger.getLogger(ReportManager.class);

    static {
        new ReportConnectDWQuery();
        new UpdateReportDescriptor();
        new ReportInfo();
        new ReportDelete();
        new ReportList();
    }

    private static class ReportConnectDWQuery extends ActionHandler {
        public String getName() {
            return "report-dw-query";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "REPORTMANAGER";
        }

        /**
         * The steps run in a fixed order: feature and login checks, XML parsing, adding the
         * account filter, building the SQL, the report access check, and finally execution. Parse
         * or build errors, including a NullPointerException, are reported as an invalid format on
         * "xml-query".
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (ConfigProperty.reportingFeatureDisabled.equals("true")) {
                throw new StatusException.NoAccess.Denied();
            }
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }
            String xmlString = req.getString("xml-query");
            ReportQueryFactory factory = ReportQueryFactory.getInstance(ctx);
            ReportQuery query;
            try {
                query = factory.constructQueryFromXMLString(xmlString);
            } catch (QueryException qe) {
                throw new StatusException.Invalid.Format("xml-query", 0);
            } catch (NullPointerException npe) {
                throw new StatusException.Invalid.Format("xml-query", 0);
            }
            logger.info("report-dw-query, report=" + query.getReportName());
            Id account = ctx.getAccount();
            // The filter restricts rows to the caller's account, for example account_id = "42" for
            // database id 42. It is added before buildReportQueryStatement so that it becomes part
            // of the generated SQL and its parameters.
            ReportFilter accountFilter = new ReportFilter();
            accountFilter.setFilterField("account_id");
            accountFilter.setFilterType("=");
            accountFilter.setFilterValue(Long.toString(account.getDatabaseId()));
            query.addFilter(accountFilter);
            String queryString = null;
            Report report;
            try {
                report = ReportQueryFactory.getReport(ctx, query.getReportName());
                factory.buildReportQueryStatement(ctx, query);
                queryString = query.getCommandText();
            } catch (QueryException | IllegalArgumentException qe) {
                throw new StatusException.Invalid.Format("xml-query", 0);
            } catch (NullPointerException npe) {
                throw new StatusException.Invalid.Format("xml-query", 0);
            }
            // Access is checked after the report has been resolved and before any SQL runs.
            report.checkReportAccess(ctx);
            Statement ps = ctx.prepareStatement(queryString);
            int p = 0;
            // Binds the query's parameters in list order, starting at index 1, matching the
            // placeholders produced by buildReportQueryStatement.
            for (Object v : query.getParameters()) {
                ps.setObject(++p, v);
            }
            resp.add("report-dw-query", "row", report.postProcess(ctx, ps.getRows()));
        }
    }

    private static class UpdateReportDescriptor extends ActionHandler {
        public String getName() {
            return "report-dw-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "REPORTMANAGER";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id user = ctx.getUser();
            // The owner is forced to the current user before the descriptor is built from the
            // request, so the update is made under that user.
            req.set(ReportDescriptor.OWNER_ID, user);
            ReportDescriptor report = new ReportDescriptor(req);
            ctx.update(report);
        }
    }

    private static class ReportInfo extends ActionHandler {
        public String getName() {
            return "report-dw-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "REPORTMANAGER";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id user = ctx.getUser();
            req.set(ReportDescriptor.OWNER_ID, user);
            ReportDescriptor report = new ReportDescriptor(req);
            // The fetch uses a descriptor built from the request with the current user as owner.
            Row reportInfo = ctx.fetch(report);
            resp.add("report", reportInfo);
        }
    }

    private static class ReportDelete extends ActionHandler {
        public String getName() {
            return "report-dw-delete";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "REPORTMANAGER";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id user = ctx.getUser();
            req.set(ReportDescriptor.OWNER_ID, user);
            // Resolves the report id from the owner and name, then places it on the request so the
            // descriptor passed to delete carries that id.
            Id reportId = DAL.getReportId(ctx, req.getId(ReportDescriptor.OWNER_ID), req.getString(ReportDescriptor.NAME));
            req.set(ReportDescriptor.ID, reportId);
            ReportDescriptor report = new ReportDescriptor(req);
            ctx.delete(report);
        }
    }

    private static class ReportList extends ActionHandler {
        public String getName() {
            return "report-dw-list";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id user = ctx.getUser();
            req.set(ReportDescriptor.OWNER_ID, user);
            // Lists only the descriptors owned by the logged-in user.
            resp.add("report-dw-list", "report", DAL.getReportList(ctx, user));
        }
    }
}
