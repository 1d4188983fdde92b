/*
 * Serves a set of named report actions, one private handler class per report. Each handler returns
 * its action name, an update value, an access value and the module id "REPORT". Its execute method
 * picks the target (account, acl or sco) from the request or the caller's context, then checks
 * permissions on that target. After that it prepares one SQL statement, binds the placeholders in
 * the order they appear in the text and adds the resulting rows to the response under the report's
 * name. Some statements also take a Filter built from the request, placed at their {where_sql} and
 * {order_by_sql} markers. The handlers share no state with each other.
 */
package com.lanvadex.breeze.account;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import org.apache.log4j.Logger;

/**
 * Holds only the logger, the TimeUnit enum and the nested handler classes; all request work
 * happens in the handlers' execute methods.
 */
public class Reports extends ActionDispatcher {
  private static final Logger logger = Logger.getLogger(Reports.class);

  /** The period each point of a seminar licence trend covers (AccountDAL's trend queries). */
  public enum TimeUnit { WEEKLY, MONTHLY }

  static {
    // Runs once when Reports is initialized and creates one instance of each of the nine handlers;
    // none of the instances is kept in a field here.
    new ReportMeetingConcurrentUsers();
    new ReportQuotas();
    new ReportLearnersQuota();
    new ReportBurstPackQuota();
    new ReportActiveMeetings();
    new ReportActiveMeetingOwners();
    new ReportActiveMeetingPresenters();
    new ReportAccountOverageMeetingMinutes();
    new ReportMeetingMinutes();
  }

  /**
   * Reports the highest concurrent-participant count recorded for an account within a recent
   * window, and how many recorded samples reached that count.
   */
  private static class ReportMeetingConcurrentUsers extends ActionHandler {
    public String getName() {
      return "report-meeting-concurrent-users";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 1L;
    }

    public String getModuleId() {
      return "REPORT";
    }


    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

      // A request-supplied account id takes precedence over the caller's own account, and the
      // permission check below is made against whichever id was chosen.
      Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      Account account = new Account(accountId);
      ctx.checkPermissions(Context.Perm.VIEW_REPORT, account);

      // The look-back window is subtracted from current_timestamp in the query; without a "length"
      // parameter it is 30.
      long reportLength = req.contains("length")?req.getLong("length"):30;

      // Grouping by transcript_count and taking the top row in descending order yields the maximum
      // count and its frequency: samples of 5, 5 and 3 give max_users 5 and max_participants_freq
      // 2.
      com.lanvadex.airspeed.Statement ps = ctx.prepareStatement("SELECT top 1 transcript_count AS max_users, " +
                      "count(*) AS max_participants_freq " +
                      "FROM pps_transcript_counts " +
                      "WHERE acl_id = ? " +
                      "AND date_created > cast(current_timestamp -? as timestamp)" +
                      "GROUP BY transcript_count  " +
                      "ORDER BY transcript_count desc "
      );
      ps.setId(1, account.getId(Account.ID));
      ps.setLong(2, reportLength);

      try {
        // When no samples fall in the window, getRow raises NoData, which is caught, so the
        // response just lacks this element instead of failing the action.
        resp.add("report-meeting-concurrent-users", ps.getRow());
      }
      catch (StatusException.NoData e) {
      }
    }
  }

  /**
   * Lists up to 100 quota rows that belong to the target acl itself, to its account's principals
   * of the listed types that are not disabled, and to its account's type-4 trees.
   */
  private static class ReportQuotas extends ActionHandler {
    public String getName() {
      return "report-quotas";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 1L;
    }

    public String getModuleId() {
      return "REPORT";
    }


    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

      Id aclId = req.contains(Acl.ID) ? req.getId(Acl.ID) : ctx.getAccount();

      // A limited admin who fails the check on the requested acl passes with 4L on their own
      // account instead, and their own account is then the one queried. Anyone else gets the
      // original exception.
      try {
        ctx.checkPermissions(Context.Perm.VIEW_REPORT, aclId);
      }
      catch (Exception e) {
        if (ctx.isLimitedAdmin()) {
          ctx.checkPermissions(Context.Perm.VIEW, ctx.getAccount());
          aclId = ctx.getAccount();
        }
        else
          throw e;
      }

      // A quota row is kept while its date_end is still in the future, or at any date when its
      // quota enum has type 0; the UNION also removes duplicate ids before the join.
      Statement ps = ctx.prepareStatement("SELECT * FROM " +
                      "(SELECT TOP 100 " +
                      "q.acl_id, q.quota_id, q.date_begin, q.date_end, q.used, q.limit, q.soft_limit " +
                      " FROM pps_acl_quotas q, " +
                      "pps_enum_quotas eq, " +
                      "((SELECT principal_id AS id " +
                      "  FROM pps_principals " +
                      "  WHERE account_id=? " +
                      "      AND type IN (2,5,6,8,12,14,18)" +
                      "      AND disabled is null) UNION SELECT ? UNION SELECT tree_id FROM pps_trees WHERE account_id=? AND type=4) t " +
                      "WHERE q.acl_id = t.id AND q.quota_id = eq.quota_id " +
                      "      AND (q.date_end > CURRENT_TIMESTAMP OR eq.type=0)) X" +
                      " WHERE 1=1 ", new Filter(req));
      // The same id fills all three placeholders: principals' account_id, the acl itself, and
      // trees' account_id. The target id therefore serves both as an account id and as an acl id.
      ps.setId(1, aclId);
      ps.setId(2, aclId);
      ps.setId(3, aclId);
      // Rows go under the "quota" element, and the result may be empty.
      resp.add("report-quotas", "quota", ps.getRows());
    }
  }


  /**
   * Reports used and limit of the still-current member-count quota on each learners-type principal
   * of the caller's account; request parameters are not read.
   */
  private static class ReportLearnersQuota extends ActionHandler {
    public String getName() {
      return "report-learners-quota";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 1L;
    }

    public String getModuleId() {
      return "REPORT";
    }


    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

      ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());

      // The name column is a fixed literal, so every row carries the same '{learners-quota}' label
      // next to its numbers.
      Statement ps = ctx.prepareStatement("SELECT q.used, q.limit, '{learners-quota}' AS name " +
                      "  FROM pps_acl_quotas q, pps_principals p " +
                      " WHERE q.acl_id = p.principal_id AND " +
                      " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP AND " +
                      "p.account_id = ? AND p.type = ?"

      );
      // The binding order follows the placeholders: quota type, then account, then principal type.
      ps.setLong(1, com.lanvadex.breeze.model.AclQuota.TYPE_NUM_OF_MEMBERS);
      ps.setId(2, ctx.getAccount());
      ps.setLong(3, Principal.TYPE_LEARNERS);
      resp.add("report-learners-quota", "row", ps.getRows());
    }
  }

  /**
   * Reports the caller account's own live-overage quota while it has not ended, labelled
   * '{burst-pack-quota}'.
   */
  private static class ReportBurstPackQuota extends ActionHandler {
    public String getName() {
      return "report-burst-pack-quota";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 1L;
    }

    public String getModuleId() {
      return "REPORT";
    }


    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

      ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());

      Statement ps = ctx.prepareStatement("SELECT q.used, q.limit, '{burst-pack-quota}' AS name " +
                      "  FROM pps_acl_quotas q " +
                      " WHERE q.acl_id = ? AND " +
                      " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP"
      );
      // The account id is bound directly as the quota's acl_id; no principal join is involved.
      ps.setId(1, ctx.getAccount());
      ps.setLong(2, com.lanvadex.breeze.model.AclQuota.TYPE_LIVE_OVERAGE);
      resp.add("report-burst-pack-quota", "row", ps.getRows());
    }
  }

  /**
   * Lists type-3 scos of an account that have an 'A' host status and an asset of the meeting asset
   * type that is still open (date_end null), optionally limited to one sco.
   */
  private static class ReportActiveMeetings extends ActionHandler {
    public String getName() {
      return "report-active-meetings";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 1L;
    }

    public String getModuleId() {
      return "REPORT";
    }


    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      Account account = new Account(accountId);

      // When the request names a sco, both the VIEW check and the query use that sco; otherwise
      // they use the account.
      Sco sco = req.contains(Sco.ID) ? new Sco(req) : null;
      ctx.checkPermissions(Context.Perm.VIEW, (sco == null ? (Acl) account : sco));

      // active_participants is the latest transcript count since the open asset began. The
      // datetime difference cast to FLOAT counts days, so multiplying by 24*60 gives minutes: 0.5
      // days gives 720. The asset type is concatenated as a literal, so it takes no placeholder.
      com.lanvadex.airspeed.Statement ps = ctx.prepareStatement(" SELECT * " +
                      "FROM ( SELECT s.sco_id, s.name, s.url_path, " +
                      "(SELECT top 1 transcript_count " +
                      " FROM pps_transcript_counts " +
                      " WHERE acl_id = s.sco_id " +
                      "     AND date_created > a.date_created " +
                      " ORDER BY date_created desc) AS active_participants, " +
                      "a.date_created AS date_begin, " +
                      "cast(current_timestamp - a.date_created AS FLOAT)*24*60 AS length_minutes " +
                      "FROM pps_scos s," +
                      " pps_sco_assets sa," +
                      " pps_assets a," +
                      " pps_sco_active_hosts ah " +
                      "WHERE " +
                      " s.account_id =? AND " +
                      "       s.type=3 AND " +
                      (sco == null ? "" : " s.sco_id = ? AND ") +
                      "       s.sco_id = sa.sco_id AND " +
                      "       a.date_end IS NULL AND " +
                      " " +
                      "       sa.asset_type = " + ScoAsset.ENUM_TYPE.getMap().get(ScoAsset.TYPE_FCS_MEETING) + " AND " +
                      "       sa.asset_id = a.asset_id AND " +
                      "       sa.sco_id = ah.sco_id AND " +
                      "       ah.status = 'A' ) t " +
                      " WHERE 1=1 " +
                      " {where_sql} " +
                      " ORDER BY t.name " +
                      " {order_by_sql} "

      ,
              new Filter(req));

      // A running index keeps bindings aligned with the SQL text: account_id comes first, and the
      // sco placeholder exists only when a sco was given.
      int paramIndex = 0;
      ps.setId(++paramIndex, accountId);
      if (sco != null)
        ps.setId(++paramIndex, sco.getId(Sco.ID));

      resp.add("report-active-meetings", "sco", ps.getRows());
    }
  }

  /**
   * Lists, for the caller's own account, each sco with an active host and an open asset, paired
   * with the name of the principal that owns the sco's acl.
   */
  private static class ReportActiveMeetingOwners extends ActionHandler {
    public String getName() {
      return "report-active-meeting-owners";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 5L;
    }

    public String getModuleId() {
      return "REPORT";
    }


    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      // The account always comes from the context, so an account id in the request has no effect
      // here.
      Account account = new Account(ctx.getAccount());

      ctx.checkPermissions(Context.Perm.VIEW_REPORT, account);

      Statement ps = ctx.prepareStatement("SELECT sa.sco_id, p.name FROM pps_scos scos, " +
                      "     pps_principals p, pps_sco_active_hosts ah, " +
                      "     pps_sco_assets sa, pps_assets a, pps_acls acls WHERE ah.status = 'A' " +
                      "      AND ah.sco_id = sa.sco_id " +
                      "      AND sa.asset_id = a.asset_id " +
                      "      AND a.date_end IS NULL " +
                      "      AND sa.sco_id = acls.acl_id " +
                      "      AND acls.owner_principal_id = p.principal_id " +
                      "      AND scos.sco_id = sa.sco_id " +
                      "      AND scos.account_id = ? "
      );

      int paramIndex = 0;
      ps.setId(++paramIndex, account.getId(Account.ID));

      resp.add("report-active-meeting-owners", "sco", ps.getRows());
    }
  }


  /**
   * Lists the open transcripts (date_closed null) of active meetings whose permission is one of
   * three host kinds, with the session's user name and when the transcript opened.
   */
  private static class ReportActiveMeetingPresenters extends ActionHandler {
    public String getName() {
      return "report-active-meeting-presenters";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 5L;
    }

    public String getModuleId() {
      return "REPORT";
    }


    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      Account account = new Account(accountId);

      Sco sco = req.contains(Sco.ID) ? new Sco(req) : null;
      // This handler checks VIEW_REPORT on the sco or account, while report-active-meetings checks
      // VIEW.
      ctx.checkPermissions(Context.Perm.VIEW_REPORT, (sco == null ? (Acl) account : sco));

      Statement ps = ctx.prepareStatement(
              "SELECT tr.sco_id, u.name, tr.date_created FROM pps_transcripts tr, pps_scos scos, " +
                      "     pps_user_sessions u, pps_sco_active_hosts ah, " +
                      "     pps_sco_assets sa, pps_assets a WHERE ah.status = 'A' " +
                      "      AND ah.sco_id = sa.sco_id " +
                      "      AND sa.asset_id = a.asset_id " +
                      "      AND a.date_end IS NULL " +
                      "      AND sa.asset_id = tr.asset_id " +
                      "      AND tr.sco_id = scos.sco_id " +
                      "      AND tr.session_id = u.session_id " +
                      "      AND tr.permission_id IN (?,?,?) " +
                      (sco == null ? "" : "      AND tr.sco_id = ? ") +
                      "      AND scos.account_id = ? " +
                      "      AND tr.date_closed IS NULL ");

      // The binding order must match the text: the three permission ids, then the optional sco id,
      // then the account id, because the sco clause comes before scos.account_id in the SQL.
      int paramIndex = 0;
      ps.setLong(++paramIndex, AclEntry.HOST);
      ps.setLong(++paramIndex, AclEntry.EVIL_HOST);
      ps.setLong(++paramIndex, AclEntry.MINI_HOST);

      if (sco != null)
        ps.setId(++paramIndex, sco.getId(Sco.ID));

      ps.setId(++paramIndex, account.getId(Account.ID));

      resp.add("report-active-meeting-presenters", "sco", ps.getRows());
    }
  }

  /**
   * Sums, per account, the minutes spent above a participant soft limit, over the caller's account
   * and every account whose parent acl is the caller's account.
   */
  private static class ReportAccountOverageMeetingMinutes extends ActionHandler {
    public String getName() {
      return "report-account-overage-meeting-minutes";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 2L;
    }

    public String getModuleId() {
      return "REPORT";
    }


    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());

      // The filter supplies the {where_sql} text, which lands before GROUP BY and so narrows
      // samples, and the {order_by_sql} text, which lands after GROUP BY and so orders the grouped
      // totals.
      Filter filter = new Filter(req);
      // Each sample contributes (count - limit) * minutes. With soft-limit 10, a sample of 12
      // participants lasting 5 minutes adds 10, and a sample of 9 is excluded by the >= condition.
      com.lanvadex.airspeed.Statement ps = ctx.
              prepareStatement("SELECT c.acl_id AS account_id, ac.name, " +
                              "       SUM((c.transcript_count-?)*c.minutes) AS minutes " +
                              "FROM pps_transcript_counts c, " +
                              "    (SELECT account_id, name FROM pps_accounts) ac, " +
                              "    (SELECT parent_acl_id, acl_id FROM pps_acls) a " +
                              "WHERE (a.parent_acl_id = ? OR a.acl_id = ?) " +
                              "    AND a.acl_id = ac.account_id " +
                              "    AND ac.account_id = c.acl_id " +
                              "    AND c.transcript_count >= ? " +
                              " {where_sql} " +
                              " GROUP BY c.acl_id, ac.name {order_by_sql} "

              , filter);
      // The soft limit is bound twice, once for the subtraction and once for the threshold, and
      // must come from the request because there is no default.
      ps.setLong(1, req.getLong("soft-limit"));
      ps.setId(2, ctx.getAccount());
      ps.setId(3, ctx.getAccount());
      ps.setLong(4, req.getLong("soft-limit"));

      resp.add("report-account-overage-meeting-minutes", "account", ps.getRows());
    }
  }

  /**
   * Returns raw transcript-count samples for the caller's account and its child accounts, either
   * attributed to accounts or to individual meetings, as selected by the "type" parameter.
   */
  private static class ReportMeetingMinutes extends ActionHandler {
    public String getName() {
      return "report-meeting-minutes";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 2L;
    }

    public String getModuleId() {
      return "REPORT";
    }


    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());

      // The "account" type matches samples whose acl_id is an account id in scope, and each row
      // carries that account's name.
      if (req.getString("type").equals("account")) {
        Statement ps = ctx.prepareStatement("SELECT a.account_id, a.name, date_created, transcript_count, minutes " +
                        "FROM pps_transcript_counts c, " +
                        "   (SELECT account_id, name FROM pps_accounts) a " +
                        "WHERE a.account_id IN " +
                        "    (SELECT acl_id " +
                        "     FROM pps_acls " +
                        "     WHERE parent_acl_id = ? OR acl_id = ?) " +
                        "    AND a.account_id = c.acl_id "
        , new Filter(req));
        ps.setId(1, ctx.getAccount());
        ps.setId(2, ctx.getAccount());

        resp.add("report-meeting-minutes", "row", ps.getRows());

      } else if (req.getString("type").equals("meeting")) {
        // The "meeting" type matches samples whose acl_id is a sco owned by an account in scope,
        // and each row carries the sco's name and owning account.
        Statement ps = ctx.prepareStatement("SELECT s.account_id, acl_id, name, date_created, transcript_count, minutes " +
                        "FROM pps_transcript_counts c, " +
                        "   (SELECT sco_id, account_id, name FROM pps_scos) s " +
                        "WHERE s.account_id IN " +
                        "    (SELECT acl_id " +
                        "     FROM pps_acls " +
                        "     WHERE parent_acl_id = ? OR acl_id = ?) " +
                        "    AND s.sco_id = c.acl_id "

        , new Filter(req));
        // Both branches bind the caller's account twice, covering its children through
        // parent_acl_id and itself through acl_id.
        ps.setId(1, ctx.getAccount());
        ps.setId(2, ctx.getAccount());

        // Any type value other than "account" or "meeting" ends in IllegalOperation for "type",
        // after the permission check has already passed.
        resp.add("report-meeting-minutes", "row", ps.getRows());

      }  else throw new StatusException.Invalid.IllegalOperation("type", 0);
    }
  }
}
