/*
 * Static data-access helpers that run SQL through Context or DBConnection statements for user
 * sessions, transcripts looked up by ticket, permission checks, host registration, id allocation
 * and the ACL and group rollup tables. A ticket containing "c-" is read from
 * pps_current_transcripts and any other ticket from pps_transcripts; where no ticket is given, the
 * permission checks read a union of both. registerHost records the host id that getNextLong uses
 * to claim blocks of values from pps_sequences, and resetSequences clears the cached block and
 * registers again. The permission checks cache query results per ACL in maps the caller supplies.
 * The rollup methods keep the ancestor tables in step unless ConfigProperty.dbRollups hands the
 * work to configured SQL or turns it off.
 */
package com.lanvadex.airspeed.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBConnection;
import com.lanvadex.airspeed.db.DBStatement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds only static members; the host id and the sequence block fields below are shared by all
 * callers, and the methods that change them are synchronized on the class so one thread at a time
 * registers the host or draws ids.
 */
public class DAL
{
    private static final Logger logger = Logger.getLogger(DAL.class);

    /**
     * Host row id set by registerHost, cleared by resetSequences and read by getNextLong to find
     * this host's row in pps_sequences; getNextLong falls back to the lowest host_id when it is
     * still null.
     */
    private static Id m_hostId;

    /**
     * Inserts a session row and then reads it back through getUserSession with expiry checking on,
     * so the result has the same columns as any other session lookup.
     */
    public static Row createUserSession(Context ctx, DBConnection con,
                                        String cookie, String ipAddress,
                                        String host, Integer sessionTimeout,
                                        boolean isMobile) throws Exception
    {
        // Only the text before the first dot is stored and matched, so "abc.def" and "abc" name
        // the same session; getUserSession trims the same way.
        if (cookie.indexOf('.') >= 0) {
      	    cookie = cookie.substring(0, cookie.indexOf('.')); 
	}
	
        // The INSERT ... SELECT ... WHERE form adds the row only when no unexpired session already
        // uses this cookie. The disabled column holds the expiry time, now plus sessionTimeout
        // seconds, so 1800 gives thirty minutes.
        DBStatement ps = con.prepareStatement(
        	"INSERT INTO pps_user_sessions " +
        	"(session_id, session_cookie, ip_address, date_created, disabled, is_mobile) " +
        	"SELECT CAST(? AS INT), CAST(? AS NVARCHAR(2048)), CAST(? AS NVARCHAR(2048)), " +
        	"current_timestamp , (current_timestamp + " + 
        	sessionTimeout + " UNITS SECOND), ? " +
        	"WHERE (SELECT count(*) FROM pps_user_sessions " +
                "WHERE session_cookie = ? AND " +
                "disabled > current_timestamp) = 0",
                null, ctx.getDBStatsCollector());

        Id sessionId = ctx.getNextId();
        // The stored id is the next sequence value plus 10000000, so a sequence value of 42 is
        // stored as 10000042.
        ps.setLong(1, sessionId.getDatabaseId() + 10000000);
        ps.setString(2, cookie);
        ps.setString(3, ipAddress);
        ps.setBoolean(4, isMobile);
        ps.setString(5, cookie);
        
        ps.executeOneUpdate();

        // Passing false for ignoreExpiry makes a session whose timeout is zero or negative fail
        // right here with SessionExpired.
        return getUserSession(ctx, con, cookie, host, false);
    }
    
    /**
     * Loads the session with its principal, account, time zone, language and zone. Throws
     * SessionExpired when fewer than one second is left unless ignoreExpiry is true.
     */
    public static Row getUserSession(Context ctx, DBConnection con, String cookie,
    		String host, boolean ignoreExpiry)
    				throws Exception
    {
   	if (cookie.indexOf('.') >= 0) {
      	   cookie = cookie.substring(0, cookie.indexOf('.')); 
	}
        // time_left turns the day difference between expiry and now into whole seconds: half a day
        // left gives 0.5*24*60*60 = 43200. The outer joins keep the session row even when no
        // enabled principal owns it, leaving the principal and account columns null.
        Statement ps = con.prepareStatement(
        	"SELECT p.principal_id, p.type, a.type AS account_type, " +
        	"a.domain_name, s.session_id, s.user_id, " +
        	"       p.login, p.name, p.account_id, s.date_created, s.ip_address, s.is_mobile, " +
        	"CAST(CAST(s.disabled - CURRENT_TIMESTAMP AS FLOAT)*24*60*60 AS INT) AS time_left, " +
        	(host != null && host.length() != 0 ?
        "       (SELECT min(a.account_id) FROM pps_accounts a " +
        "          WHERE a.domain_name = lower(?) AND " +
        "                a.disabled IS NULL) as tree_account_id, " : "NULL as tree_account_id,") +
        "       (SELECT t.java_id FROM pps_acl_preferences a, pps_enum_time_zones t " +
        "         WHERE a.acl_id = s.user_id AND " +
        "               a.time_zone_id = t.time_zone_id) as java_id, " +
        "       (SELECT a.time_zone_id FROM pps_acl_preferences a " +
        "         WHERE a.acl_id = s.user_id) as time_zone_id, " +
        "       (SELECT lang FROM pps_acl_preferences a " +
        "         WHERE a.acl_id = s.user_id) as lang, " +
        " CASE (SELECT COUNT(zone_id) FROM pps_accounts a WHERE a.account_id = p.account_id)" +
        "   WHEN 0 THEN" +
        (host != null && host.length() != 0 ?
        "     (SELECT MIN(zone_id) FROM pps_accounts a WHERE a.domain_name LIKE ? AND a.disabled IS NULL)" :
        " NULL ") +
        "   ELSE (SELECT zone_id FROM pps_accounts a WHERE a.account_id = p.account_id)" + 
        " END AS zone_id " +
        "  FROM pps_user_sessions s" +
        "  LEFT OUTER JOIN pps_principals p ON p.principal_id = s.user_id AND p.disabled IS NULL " +
        "  LEFT OUTER JOIN pps_accounts a ON p.account_id = a.account_id " +
        " WHERE session_cookie = ? ",
        null, ctx.getDBStatsCollector());
        // Placeholders are numbered in the order they appear in the SQL text. With a host, both
        // host parameters come first and the cookie is third; without one the cookie is first.
        int index = 1;
        if (host != null && host.length() != 0) {
            ps.setString(index++, host);
            // The LIKE pattern is the host with its zone removed followed by "%", so it matches
            // any domain that begins with that text.
            ps.setString(index++, ConfigProperty.removeZone(host) + "%");
        }
        ps.setString(index++, cookie);

        Row rs = ps.getRow();
        // The SQL alias time_left is read back here under the name time-left.
        long timeLeft = rs.getLong("time-left");
        if (!ignoreExpiry && timeLeft <= 0)
            throw new StatusException.NoAccess.SessionExpired();
        return rs;
    }

    /**
     * Returns null both when the account row is missing and when its domain_name is null.
     */
    public static String getAccountDomain(Context ctx, Id accountID)
            throws Exception
    {
        try
        {
            Statement ps = ctx.prepareStatement("SELECT domain_name " +
                                         "FROM pps_accounts " +
                                         "WHERE account_id = ?");
            ps.setId(1, accountID);
            Row row = ps.getRow();
            return row.isNull("domain-name") ? null :
                   row.getString("domain-name");
        }
        catch (StatusException.NoData e)
        {
            return null;
        }
    }

    /**
     * Like getAccountDomain, a missing row and a null name both give null.
     */
    public static String getAccountName(Context ctx, Id accountID)
            throws Exception
    {
        try
        {
            Statement ps = ctx.prepareStatement("SELECT name " +
                                         "FROM pps_accounts " +
                                         "WHERE account_id = ?");
            ps.setId(1, accountID);
            Row row = ps.getRow();
            return row.isNull("name") ? null :
                   row.getString("name");
        }
        catch (StatusException.NoData e)
        {
            return null;
        }
    }

    /**
     * Moves the expiry of the session with this id to now plus sessionTimeout seconds, using the
     * caller's connection rather than the context's.
     */
    public static void extendSessionExpirationDate(Context ctx, DBConnection con,
                                                   Id sessionId,
                                                   Integer sessionTimeout)
            throws Exception
    {
        DBStatement ps = con.prepareStatement("UPDATE pps_user_sessions " +
                        "SET disabled = (current_timestamp + " +
                        sessionTimeout +
                        " UNITS SECOND) " +
                        "WHERE session_id = ?", null, ctx.getDBStatsCollector());

        ps.setId(1, sessionId);

        ps.executeUpdate();
    }

    /**
     * Uses the context's own timeout and matches the cookie as given, without the dot trimming
     * that createUserSession applies.
     */
    public static void extendSessionExpirationDate(Context ctx, String sessionCookie)
            throws Exception
    {
        Statement ps = ctx.prepareStatement("UPDATE pps_user_sessions " +
                        "SET disabled = (current_timestamp + " +
                        ctx.getSessionTimeout() +
                        " UNITS SECOND) " +
                        "WHERE session_cookie = ?");

        ps.setString(1, sessionCookie);

        ps.executeUpdate();
    }
    
    public static void updateSessionMobileStatus(Context ctx, Id sessionId,
    		boolean isMobile) throws Exception 
    {
    	// The flag is stored as the number 1 or 0.
    	int is_mobile = isMobile ? 1 : 0;
    	Statement ps = ctx.prepareStatement("UPDATE pps_user_sessions SET is_mobile = ? WHERE session_id = ?");
    	
    	ps.setLong(1, is_mobile);
    	ps.setId(2, sessionId);
    	
    	ps.executeUpdate();
    }

    /**
     * Returns true if the user holds the permission bit on the ACL. It checks, in this order,
     * grants recorded on transcripts, ACL entries along the ancestor chain, and finally a
     * recording check for bits 2 and 4. A null user goes to the guest check. Both maps are keyed
     * only by the ACL id, so a map may only be reused for the same session, ticket and user.
     */
    public static boolean checkPermissions(Context ctx, Id sess, Id user,
                                            Id acl, String ticket,
                                            long bit,
                                            Map<String, Rows> sessionPermMap,
                                            Map<String, Rows> grantedPermMap)
            throws Exception
    {
        Id account = null;

        if (user != null)
        {
            account = ctx.getAccount();

            // The ACL's database id as a string is the cache key into both maps.
            String key = String.valueOf(acl.getDatabaseId());

            Rows rows = null;
        // check permissions in transcripts
            if (sessionPermMap.containsKey(key))
            {
                rows = sessionPermMap.get(key);
            }
            else
            {
           // The transcript source depends on the ticket: a null ticket reads the union of both
           // tables, a ticket containing "c-" reads pps_current_transcripts only, and any other
           // ticket reads pps_transcripts only.
           String trSelStmt = "(Select permission_id, sco_id, ticket, session_id from pps_transcripts (nolock)) t";
            if(ticket == null) {
              trSelStmt = "(Select permission_id, sco_id, ticket, session_id from pps_transcripts (nolock) Union Select permission_id, sco_id, ticket, session_id from pps_current_transcripts (nolock)) t";
            } else {
               if(ticket.contains("c-")) {
                   trSelStmt = "(Select permission_id, sco_id, ticket, session_id from pps_current_transcripts (nolock)) t";
               }
            }

            // The first half takes grants from pps_permissions except those the account overrides
            // in pps_account_permissions, and the second half takes the account's own overrides.
            // Transcripts count when they are on the ACL itself or on its direct parent, matched
            // by ticket when there is no session and by session id otherwise.
            Statement ps = ctx.prepareStatement(
                "SELECT p.permissions_granted AS granted FROM " + trSelStmt +",pps_permissions p, pps_acls a (nolock) " +
                "WHERE t.permission_id = p.permission_id " +
                "     AND t.sco_id IN (a.acl_id, a.parent_acl_id) " +
                "     AND a.acl_id = ? " +
                "     AND p.permission_id not in ( " +
                "         SELECT ap.permission_id FROM pps_account_permissions ap " +
                "         WHERE ap.account_id = ?) " +
 (sess == null ?
                "     AND t.ticket = ? "
 :
                "     AND t.session_id = ? ") +
                "UNION " +
                "SELECT p.permissions_granted AS granted " +
                "FROM " + trSelStmt +",pps_account_permissions p, pps_acls a (nolock) " +
                "WHERE t.permission_id = p.permission_id " +
                "     AND t.sco_id IN (a.acl_id, a.parent_acl_id) " +
                "     AND a.acl_id = ? " +
                "     AND p.account_id = ? " +
 (sess == null ?
                "     AND t.ticket = ? "
 :
                "     AND t.session_id = ? ")
            );
            // Both halves bind the same three values in the same order: ACL, account, then the
            // ticket or the session.
            ps.setId(1, acl);
            ps.setId(2, account);
 if (sess == null) {
                ps.setString(3, ticket);
 } else {
                ps.setId(3, sess);
 }
            ps.setId(4, acl);
            ps.setId(5, account);
 if (sess == null) {
                ps.setString(6, ticket);
 } else {
                ps.setId(6, sess);
 }

            rows = ps.getRows();
                // The rows are cached even when empty, so later calls for this ACL skip the query.
                sessionPermMap.put(key, rows);
            }

            Iterator<Row> iter = rows.iterator();
            while (iter.hasNext())
            {
                Row row = iter.next();

                // The bit test is a mask: with bit 4 and granted 6 (binary 110), 6 & 4 = 4, so
                // access is granted.
                if ((row.getLong("granted") & bit) != 0)
                    {
                    return true;
                    }
            }

            // check permissions
            if (grantedPermMap.containsKey(key))
            {
                rows = grantedPermMap.get(key);
            }
            else
            {
            // Collects grant and deny masks from ACL entries on every ancestor listed for the ACL
            // in pps_acl_rollup. The entries are matched to groups that contain the user or
            // principals -12 and -10, with account overrides handled as in the first query.
            // Ordering by ACL depth and then group depth puts the nearest ACL and the closest
            // group first.
            Statement ps = ctx.prepareStatement(
                "SELECT x.granted as granted, x.denied as denied" +
                " from ( " +
        "SELECT z.permissions_granted AS granted, " +
        "       z.permissions_denied AS denied, " +
        "        a.depth as acl_depth, " +
        "       p.depth as group_depth " +
        "FROM pps_acl_rollup a, pps_group_member_rollup p (nolock), " +
        "    pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_permissions z " +
        "WHERE a.acl_id = ? " +
        "    AND (p.principal_id IN (?, -12, -10)) " +
        "    AND e.acl_id = a.parent_acl_id " +
        "    AND e.principal_id = p.group_id " +
        "    AND e.permission_id = z.permission_id " +
        "    AND z.permission_id not in ( " +
        "    SELECT ap.permission_id from pps_account_permissions ap " +
        "    WHERE ap.account_id = ?) " +
"UNION " +
        "SELECT z.permissions_granted AS granted, " +
        "       z.permissions_denied AS denied, " +
        "       a.depth as acl_depth, " +
        "       p.depth as group_depth " +
        "FROM   pps_acl_rollup a, pps_group_member_rollup p (nolock), " +
        "       pps_acl_entries AS e WITH(INDEX(PK2_PPS_ACL_ENTRIES)), pps_account_permissions z " +
        "WHERE a.acl_id = ? " +
        "    AND (p.principal_id IN (?, -12, -10)) " +
        "    AND e.acl_id = a.parent_acl_id " +
        "    AND e.principal_id = p.group_id " +
        "    AND e.permission_id = z.permission_id " +
        "    AND z.account_id = ? " +
                ") x ORDER BY x.acl_depth, x.group_depth "
            );
            // Parameters repeat for the second half of the union: ACL, user, account.
            ps.setId(1, acl);
            ps.setId(2, user);
            ps.setId(3, account);
            ps.setId(4, acl);
            ps.setId(5, user);
            ps.setId(6, account);

            rows = ps.getRows();
            grantedPermMap.put(key, rows);
            }
            iter = rows.iterator();

            // The first row whose deny mask has the bit stops this loop. A row that both denies
            // and grants counts as a denial, because the deny test runs first.
            while (iter.hasNext())
            {
                Row row = iter.next();
                if ((row.getLong("denied") & bit) != 0)
                    break;

                if ((row.getLong("granted") & bit) != 0)
                    {
                    return true;
                    }
            }

            // after a denial, a later grant still counts when a special grant follows it
            boolean foundGranted = false;
            // The scan continues from the row after the denial. It returns true once a row
            // carrying 0x200000 is seen at or after a row granting the bit. Rows [deny 4], [grant
            // 4], [grant 0x200000] give true, while [grant 0x200000], [grant 4] after the denial
            // give false.
            while (iter.hasNext()) {
                Row row = iter.next();
                if ((row.getLong("granted") & bit) != 0)
                    foundGranted = true;
                if ((row.getLong("granted") & 0x200000L) != 0) {
                   if(foundGranted) {
                       return true;
                    }
                }
            }

            // Reached only when no earlier step granted the bit, and only for bits 2 and 4, which
            // are left to ScoManager.hasSpecialRecordingPermission.
            if(bit == 2L || bit == 4L) {
                Row sco = null;
                try {
                    // If the ACL cannot be loaded as a SCO, the check ends with false instead of
                    // propagating the error.
                    sco = ctx.fetch(new Sco(acl));
                } catch (Exception e) {
                    return false;
                }
               if(ScoManager.hasSpecialRecordingPermission(ctx, sco))
               {
                   return true;
               }
           }
        }
        else
        {
            // The guest path uses the same cache maps and the same session, ticket and bit.
            return checkGuestPermissions(ctx, sess, user, acl, ticket, bit,
                                    sessionPermMap, grantedPermMap);
        }

        return false;
    }

  /**
   * Guest version of checkPermissions. It runs the same two steps without any account overrides
   * and without the recording check. The user id is still bound as one of the principals in the
   * ACL-entry query.
   */
  public static boolean checkGuestPermissions(Context ctx, Id sess, Id user,
                                          Id acl, String ticket, long bit,
                                          Map<String, Rows> sessionPermMap,
                                          Map<String, Rows> grantedPermMap)
          throws Exception
  {
        String key = String.valueOf(acl.getDatabaseId());

      Rows rows = null;
      if (sessionPermMap.containsKey(key))
      {
              rows = sessionPermMap.get(key);
      }
      else
      {
      // check permissions in transcripts
            String trSelStmt = "(Select permission_id, sco_id, ticket, session_id from pps_transcripts (nolock)) t";
            if(ticket == null) {
              trSelStmt = "(Select permission_id, sco_id, ticket, session_id from pps_transcripts (nolock) Union Select permission_id, sco_id, ticket, session_id from pps_current_transcripts (nolock)) t";
            } else {
               if(ticket.contains("c-")) {
                   trSelStmt = "(Select permission_id, sco_id, ticket, session_id from pps_current_transcripts (nolock)) t";
               }
            }

      // Only pps_permissions grants are read, with no account exclusion. Transcripts on the ACL or
      // its direct parent count, matched by ticket or session as in checkPermissions.
      Statement ps = ctx.prepareStatement(
          "SELECT p.permissions_granted AS granted FROM " + trSelStmt +",pps_permissions p, pps_acls a " +
          "WHERE t.permission_id = p.permission_id " +
          "     AND t.sco_id IN (a.acl_id, a.parent_acl_id) " +
          "     AND a.acl_id = ? " +
            (sess == null ?
          "     AND t.ticket = ? "
            :
          "     AND t.session_id = ? ")
      );
      ps.setId(1, acl);
      if (sess == null) {
          ps.setString(2, ticket);
      } else {
          ps.setId(2, sess);
      }

      rows = ps.getRows();
          sessionPermMap.put(key, rows);
      }

      Iterator<Row> iter = rows.iterator();
      while (iter.hasNext())
      {
          Row row = iter.next();

          if ((row.getLong("granted") & bit) != 0)
              {
              return true;
              }
      }

      // check permissions
      if (grantedPermMap.containsKey(key))
      {
          rows = grantedPermMap.get(key);
      }
      else
      {
      // ACL entries are ordered nearest ACL first and closest group first, so the deny/grant scan
      // below sees the most specific entries first.
      Statement ps = ctx.prepareStatement(
          "SELECT z.permissions_granted AS granted, " +
          "       z.permissions_denied AS denied" +
   " FROM pps_acl_rollup a (nolock), pps_group_member_rollup p (nolock), " +
   "    pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES) nolock) , pps_permissions z (nolock) " +
   "WHERE a.acl_id = ? " +
   "    AND (p.principal_id IN (?, -12, -10)) " +
   "    AND e.acl_id = a.parent_acl_id " +
   "    AND e.principal_id = p.group_id " +
   "    AND e.permission_id = z.permission_id " +
   "ORDER BY a.depth, p.depth "
      );
      ps.setId(1, acl);
      ps.setId(2, user);

      rows = ps.getRows();
      grantedPermMap.put(key, rows);
      }
      iter = rows.iterator();
      while (iter.hasNext())
      {
          Row row = iter.next();
          if ((row.getLong("denied") & bit) != 0)
              break;

          if ((row.getLong("granted") & bit) != 0)
              {
              return true;
              }
      }
      
      // Same rule as in checkPermissions: after a denial, a later row with 0x200000 grants access
      // only when it comes at or after a row that grants the bit.
      boolean foundGranted = false;
      while (iter.hasNext()) {
         Row row = iter.next();
         if ((row.getLong("granted") & bit) != 0)
             foundGranted = true;
         if ((row.getLong("granted") & 0x200000L) != 0) {
            if(foundGranted) {
               return true;
            }
         }
      }

      return false;
  }

    /**
     * A missing row is reported as NoData and turned into false; any matching row with an expiry
     * still in the future gives true.
     */
    public static boolean hasActiveSession(Context ctx, String cookie)
            throws Exception
    {
        try
        {
            Statement ps = ctx.prepareStatement(
                    "SELECT session_id " +
                    "FROM pps_user_sessions " +
                    "WHERE session_cookie = ? AND " +
                    "disabled > CURRENT_TIMESTAMP");
            ps.setString(1, cookie);
            ps.getRow();
            return true;
        }
        catch (StatusException.NoData e)
        {
            return false;
        }
    }

    /**
     * Resolves a ticket to the session_cookie row of its session. A closed ticket is reopened only
     * while it is within reconnectPeriod seconds of closing, and otherwise TicketExpired is
     * thrown.
     */
    public static Row getSessionByTicket(Context ctx, String ticketValue, int reconnectPeriod)
            throws Exception
    {
        // ticket_expired is the number of seconds since date_closed, and it is null while the
        // transcript is still open.
        Statement ps = ctx.prepareStatement("SELECT transcript_id, session_id, " +
                          " CAST(CAST(CURRENT_TIMESTAMP - date_closed AS FLOAT)*24*60*60 AS INT) " +
                          "AS ticket_expired" +
                          (ticketValue.contains("c-") ? " FROM pps_current_transcripts" : " FROM pps_transcripts") +
                          " WHERE ticket = ?");
        ps.setString(1, ticketValue);
        Row ticket = ps.getRow();

        if (!ticket.isNull("ticket-expired"))
        {
            // A reconnect period of zero or less means any closed ticket is refused.
            if (reconnectPeriod <= 0)
            {
           	logger.info("DAL.getSessionByTicket(), expired ticket: " + ticketValue + ", no reconnect");
                throw new StatusException.NoAccess.TicketExpired();
            }

            long expired = ticket.getLong("ticket-expired");
            // With reconnectPeriod 120, a ticket closed 90 seconds ago is reopened, while one
            // closed 120 seconds or more ago is refused.
            if (expired >= reconnectPeriod)
            {
            	logger.info("DAL.getSessionByTicket(), expired ticket: " + ticketValue + ", expired=" + expired + ", reconnectPeriod=" + reconnectPeriod);
                throw new StatusException.NoAccess.TicketExpired();
            }

            logger.info("DAL.getSessionByTicket(), revalidating ticket: " + ticketValue);
            // Clearing date_closed reopens the transcript, so the next lookup sees ticket_expired
            // as null and passes straight through.
            clearTicketClosedDate(ctx, ticket.getId("transcript-id"), ticketValue.contains("c-"));
        }

        // The session id comes from the transcript row, and its session's cookie is the returned
        // row.
        Id session_id = ticket.getId("session-id");

        ps = ctx.prepareStatement("SELECT session_cookie " +
                "FROM pps_user_sessions WHERE session_id = ?");
        ps.setId(1, session_id);

        Row session = ps.getRow();
        return session;
    }

    /**
     * Reports whether a transcript exists for this ticket and SCO, optionally limited to ones
     * created within the last maxAge seconds.
     */
    public static boolean findTranscriptByTicketAndScoId(Context ctx, String ticket,
                                                         String scoId, int maxAge)
            throws Exception
    {
        boolean found = false;
        // A maxAge of zero or less turns the age filter off; 3600 keeps only transcripts created
        // in the last hour.
        boolean filterOnAge = maxAge > 0;

        try
        {
            Statement ps = ctx.prepareStatement("SELECT t.transcript_id "
                                                 + (ticket.contains("c-") ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ")
                                                 + " WHERE t.ticket = ? AND t.sco_id = ?" +
                                                 (filterOnAge ?
                                                  " AND t.date_created > ( CURRENT_TIMESTAMP - " +
                                                  maxAge + " UNITS SECOND)"
                                                  : ""));
            ps.setString(1, ticket);
            ps.setString(2, scoId);
            ps.getRow();
            found = true;
        }
        catch (Exception e)
        {
            //Intentionally left blank    

        }
        // Any failure, including no matching row, leaves found false.
        return found;
    }

    /**
     * Finds the session by cookie, then looks for any open transcript of that session on a meeting
     * SCO, or on a content SCO with the archive icon. Any failure, including an unknown cookie,
     * gives false.
     */
    public static boolean findOpenMeetingTicket(Context ctx, String cookie, int maxAge)
            throws Exception
    {
        boolean found = false;
        boolean filterOnAge = maxAge > 0;

        try
        {
            Statement ps = ctx.prepareStatement("SELECT session_id FROM pps_user_sessions " +
                                                "WHERE session_cookie = ?");
            ps.setString(1, cookie);
            Row session = ps.getRow();
            Id session_id = session.getId("session-id");
            // Both transcript tables are searched because no ticket is available to choose between
            // them.
            String trSelStmt = "(Select transcript_id, sco_id, ticket, session_id, date_closed, date_created from pps_transcripts Union Select transcript_id, sco_id, ticket, session_id, date_closed, date_created from pps_current_transcripts) t";

            // TOP 1 stops at the first match, since only the existence of a row matters.
            ps = ctx.prepareStatement("SELECT TOP 1 t.transcript_id, s.sco_id, t.ticket, t.date_created FROM "
                                      + trSelStmt
                                      + ", pps_scos s" + " WHERE t.session_id = ?"
                                      + " AND t.date_closed IS NULL"
                                      + " AND t.sco_id = s.sco_id"
                                      + " AND (s.type = ?"
                                      + " OR (s.type = ? AND s.icon = ?))"
                                      + (filterOnAge ?
                                         " AND t.date_created > ( CURRENT_TIMESTAMP - " + maxAge + " UNITS SECOND)"
                                         : ""));
            ps.setId(1, session_id);
            ps.setLong(2, Sco.TYPE_MEETING);
            ps.setLong(3, Sco.TYPE_CONTENT);
            ps.setLong(4, Sco.ICON_ARCHIVE);
            ps.getRow();
            found = true;
        }
        catch (Exception e)
        {
            found = false;
        }
        return found;
    }
    
    /**
     * Reopens a transcript by setting date_closed to NULL. useCurrent chooses between
     * pps_current_transcripts and pps_transcripts.
     */
    public static void clearTicketClosedDate(Context ctx, Id ticketId, boolean useCurrent)
            throws Exception
    {
        Statement ps = ctx.prepareStatement(
                (useCurrent ?
                "UPDATE pps_current_transcripts " :
                "UPDATE pps_transcripts ") +
                "SET date_closed=NULL " +
                "WHERE transcript_id = ? ");

        ps.setId(1, ticketId);

        ps.executeUpdates();
    }

    /**
     * The table is chosen by the "c-" rule, and a ticket with no matching transcript makes getRow
     * fail.
     */
    public static Row getScoInfoByTicket(Context ctx, String ticket) throws Exception
    {
        Statement ps = ctx.prepareStatement(
                "SELECT s.sco_id, s.account_id, t.asset_id " +
                " FROM pps_scos s, " +
                (ticket.contains("c-") ? "pps_current_transcripts t " : "pps_transcripts t ") +
                " WHERE t.ticket = ?" +
                " AND t.sco_id = s.sco_id ");

        ps.setString(1, ticket);
        Row scoRow = ps.getRow();

        return scoRow;
    }

    public static Row getScoInfoById(Context ctx, String scoId) throws Exception
    {
        // Takes the highest-version asset of type 3 linked to the SCO, one row at most.
        Statement ps = ctx.prepareStatement(
            "SELECT TOP 1 s.sco_id, s.account_id, sa.asset_id " +
            " FROM pps_scos s, pps_sco_assets sa " +
            " WHERE s.sco_id = ? " +
            " AND s.sco_id = sa.sco_id " +
            " AND sa.asset_type=3 " +
            " ORDER BY sa.version desc ");

        ps.setString(1, scoId);
        Row scoRow = ps.getRow();

        return scoRow;
    }

    /**
     * Returns the version column of the SCO row.
     */
    public static String getScoVersion(Context ctx, String scoId) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT version " +
            " FROM pps_scos " +
            " WHERE sco_id = ?");

        ps.setString(1, scoId);
        Row scoRow = ps.getRow();

        return scoRow.getString("version");
    }

    /**
     * Registers with no pool id and without the seminar flag.
     */
    public static synchronized void registerHost(Context ctx) throws Exception
    {
        registerHost( ctx, null, Boolean.valueOf( false) );
    }

    /**
     * Creates or updates this server's row in pps_enum_data_hosts inside a transaction. It sets
     * the license, zone, status, health-check expiry, external name, a fresh ticket and the RTMP
     * sequence, then publishes the host id and ticket in ConfigProperty. Being synchronized, it
     * never runs at the same time as getNextLong or resetSequences.
     */
    public static synchronized void registerHost(Context ctx, Long poolId, Boolean isDedicatedForSeminar) throws Exception
    {
        // after inserting a missing host row the registration is attempted again
        while (true)
        {
        try
        {
            // The select and update share one transaction, so the host row is changed only when
            // the commit succeeds.
            ctx.beginTrans();
            Statement ps = ctx.prepareStatement("SELECT host_id, " +
                    "external_name, " +
                    "status, zone_id FROM pps_enum_data_hosts " +
                    "WHERE name=? ");
            // The row is found by the configured host name; when no row matches, NoData leads to
            // the insert in the catch block below.
            ps.setString(1, ConfigProperty.hostName);
            Row row = ps.getRow();
            // m_hostId is set before the update, so getNextLong sees it even if the later steps
            // fail.
            m_hostId = row.getId("host-id");

            String externalName = row.getString("external-name");

            String status = row.getString("status");

            // Entered once per process: a "test" status in any letter case sets testServer, and
            // later calls skip this block.
            if(!ConfigProperty.testServer && "test".equalsIgnoreCase(status)) {
                try {
                    ConfigProperty.testServer = true;

                    // The property map value wins; the configuration row is read only when the
                    // property is absent, and an empty value there is ignored.
                    String testServerAdminHost = ConfigProperty.getPropertyMap().get("TEST_SERVER_ADMIN_HOST");
                    if(testServerAdminHost == null) {
                        try {
                            // failures of this lookup are ignored
                            logger.debug("Getting test admin host from DB");
                            Config cfg = new Config();
                            cfg.set(Config.SECTION, "main");
                            cfg.set(Config.NAME, "config-test-server-admin-host");
                            Row r = ctx.fetch(cfg);
                            if(r.getString(Config.VALUE) != null && r.getString(Config.VALUE).trim().length() > 0)
                                testServerAdminHost = r.getString(Config.VALUE).trim();
                        } catch (Throwable t) {/* ignore */}
                    }

                    // A blank or missing test admin host keeps the current
                    // ConfigProperty.adminHost.
                    ConfigProperty.adminHost = (testServerAdminHost != null && testServerAdminHost.trim().length() > 0) ? testServerAdminHost  : ConfigProperty.adminHost;
                    ConfigProperty.getPropertyMap().put("ADMIN_HOST", ConfigProperty.adminHost);
                   
                    // The host row's zone is used unless a builder zone is configured; a
                    // configured value that is not a number makes parseLong throw, which the outer
                    // catch logs.
                    long theZone = row.getLong(Host.ZONE_ID);
                    String cfgZone = ConfigProperty.getPropertyMap().get("TEST_SERVER_BUILDER_ZONE");
                    if(cfgZone == null) {
                        try {
                            // failures of this lookup are ignored
                            logger.debug("Getting test builder zone from DB");
                            Config cfg = new Config();
                            cfg.set(Config.SECTION, "main");
                            cfg.set(Config.NAME, "config-test-server-builder-zone");
                            Row r = ctx.fetch(cfg);
                            if(r.getString(Config.VALUE) != null && r.getString(Config.VALUE).trim().length() > 0)
                                cfgZone = r.getString(Config.VALUE).trim();
                        } catch (Throwable t) {/* ignore */}
                    }

                    if(cfgZone != null && cfgZone.trim().length() > 0)
                        theZone = Long.parseLong(cfgZone);

                    // The property map is updated only when the zone changes.
                    if(theZone != ConfigProperty.builderZone) {
                        ConfigProperty.builderZone = theZone;
                        ConfigProperty.getPropertyMap().put("BUILDER_ZONE", String.valueOf(ConfigProperty.builderZone));
                    }

                    if (logger.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder("Starting TEST server with the following settings:");
                        sb.append("{admin host: " + ConfigProperty.adminHost + ", ");
                        sb.append("zone: " + ConfigProperty.builderZone + "}");
                        logger.debug(sb.toString());    
                    }  
                    
                } catch (Throwable t) {

                    // Any failure in the test setup is logged and registration continues, with
                    // testServer already set to true.
                    logger.info("TEST SERVER was not configured correctly. Check config-test-server-admin-host and config-test-server-builder-zone.");
                    if (logger.isDebugEnabled()) {
                            logger.debug("ERROR", t);
                    }
                    
                }               
            }

            // check for a real external host name set in the config
            if (ConfigProperty.externalhostName == null) {
                // With no external name configured, the row's external_name is used, or the
                // lower-case host name when that is null.
                ConfigProperty.externalhostName = externalName == null ? ConfigProperty.hostName.toLowerCase() : externalName;
            }
            
            // The pool id and the seminar flag are written as SQL text and only when given, so a
            // null pool id or a false flag leaves those columns as they are.
            ps = ctx.prepareStatement(
                    "UPDATE pps_enum_data_hosts SET " +
                    "license = ?, zone_id = ?, type = 0, status=? " +
                    "    ,date_expired = CURRENT_TIMESTAMP + ? UNITS SECOND" +
                    "    ,external_name = ? " +
                    "    ,ticket = ? " +
                    "    ,rtmp_sequence = ? " + 
                    (poolId != null ? " ,pool_id = " + poolId : "") +
                    (isDedicatedForSeminar.booleanValue() ? " ,is_dedicated_for_seminar = 1" : "") + 
                    "    WHERE host_id = ?");
            ps.setString(1, ConfigProperty.serialKey);
            ps.setLong(2, ConfigProperty.builderZone);
            // Status "maintenance" is stored as M, "test" as T and any other value as A.
            ps.setString(3, "maintenance".equals(status) ? "M" : "test".equals(status) ? "T" : "A");
            // The row expires healthCheckInterval seconds from now.
            ps.setLong(4, ConfigProperty.healthCheckInterval);
            ps.setString(5, ConfigProperty.externalhostName);
            // Each registration issues a new ticket of "fcs-" followed by 20 random characters.
            String ticket = "fcs-" + SecureHashUtil.getRandomString(20);
            ps.setString(6, ticket);
            if (ConfigProperty.disableFCS) {
                ps.setString(7, null); 
            } else {
                // The "/external-host" segment of the configured sequence is replaced with "/" and
                // the external host name.
                ps.setString(7, TextUtil.replace(ConfigProperty.rtmpSequence, "/external-host", "/" + ConfigProperty.externalhostName));
            }
            ps.setId(8, m_hostId);

            ps.executeUpdate();
            ctx.commitTrans();

            // These values are published only after the commit.
            ConfigProperty.hostId = m_hostId;
            ConfigProperty.hostTicket = ticket;
            return;
        }
        catch (StatusException.NoData e)
        {
            // The failed transaction is ended before a new one is begun for the insert.
            ctx.failTrans();
            ctx.beginTrans();
            // The new host_id is one more than the largest present, or 1 when the table is empty.
            // The pool id and the seminar flag are written as SQL text, with 0 for a missing pool
            // id.
            Statement ps = ctx.prepareStatement(
                    "INSERT INTO pps_enum_data_hosts " +
                    "(host_id, name, license, type, status, " +
                    "load_factor, connections, zone_id, pool_id, is_dedicated_for_seminar, date_expired) " +
                    "SELECT  CASE " +
                    "   WHEN COUNT(host_id) = 0 THEN 1 " +
                    "   ELSE MAX(host_id)+1 " +
                    " END, " +
                    " CAST(? AS NVARCHAR(2048)), CAST(? AS NVARCHAR(2048)), 0, ?, 0, 0, CAST(? AS INT), " + 
                    (poolId == null ? "0" : String.valueOf(poolId)) + ", " +
                    "  " + (isDedicatedForSeminar.booleanValue() ? "1" : "0") + ", " +
                    "  CURRENT_TIMESTAMP + ? UNITS SECOND " +
                    "FROM pps_enum_data_hosts");
            ps.setString(1, ConfigProperty.hostName);
            ps.setString(2, ConfigProperty.serialKey);
            // The new row gets status T on a test server and A otherwise; the update on the next
            // pass sets the final value.
            ps.setString(3, ConfigProperty.testServer ? "T" : "A");
            ps.setLong(4, ConfigProperty.builderZone);
            ps.setLong(5, ConfigProperty.healthCheckInterval);

            ps.executeUpdate();
            ctx.commitTrans();
            logger.info("registerHost: try again...");
            // The nested call runs without this call's pool and seminar arguments. When it
            // returns, the loop runs the select and update again with them.
            registerHost(ctx);
        }
        }
    }

    /**
     * The current block of ids runs from m_currentSequence up to, but not including,
     * m_maxSequence; when they are equal the block is used up.
     */
    private static long m_currentSequence = 0;
    private static long m_maxSequence = 0;
   /**
    * m_smallIncrement caps how many values one claim takes from the host's range, and
    * m_largeIncrement is the size of a new range.
    */
   private static long m_smallIncrement = 100;
   private static long m_largeIncrement = 10000;

    /**
     * Hands out increasing ids, refilling the in-memory block from the host's row in pps_sequences
     * when it runs out. The refill opens its own context and closes it afterwards. The recursive
     * calls are allowed because synchronized methods can re-enter on the same thread.
     */
    public static synchronized long getNextLong() throws Exception
    {
        // Fast path: no database access while the cached block still has values.
        if (m_currentSequence < m_maxSequence)
            return m_currentSequence++;

        Context ctx = new Context("sequencer");

        try
        {
            Statement ps = ctx.prepareStatement("SELECT start_value, " +
                                                "end_value FROM pps_sequences " +
                                                "WHERE host_id = ?");
            ps.setId(1, m_hostId);
            Row row = ps.getRow();
            // The stored start_value and end_value give the part of the host's range that has not
            // been claimed yet.
            m_currentSequence = row.getLong("start-value");
            m_maxSequence = row.getLong("end-value");

            if (m_currentSequence< m_maxSequence)
            {
                // At most m_smallIncrement values are claimed. With start 5000 and end 15000 the
                // block becomes 5000 to 5100, start_value is saved as 5100, and this call returns
                // 5000.
                if (m_currentSequence + m_smallIncrement < m_maxSequence)
                    m_maxSequence = m_currentSequence + m_smallIncrement;
                ps = ctx.prepareStatement("UPDATE pps_sequences " +
                        "SET start_value = ? " +
                        "WHERE host_id = ?");
                ps.setLong(1, m_maxSequence);
                ps.setId(2, m_hostId);
                ps.executeUpdate();
                return m_currentSequence++;
            }

            // When the host's range is used up, it is moved to begin at the largest end_value of
            // any host and extended by m_largeIncrement, so ranges of different hosts do not
            // overlap. The recursive call then claims from the new range.
            ps = ctx.prepareStatement("UPDATE pps_sequences " +
                    "SET " +
                    "start_value = (SELECT MAX(end_value) FROM pps_sequences), " +
                    "end_value = (SELECT MAX(end_value) FROM pps_sequences)+? " +
                    "WHERE host_id = ?");
            ps.setLong(1, m_largeIncrement);
            ps.setId(2, m_hostId);
            ps.executeUpdate();
            return getNextLong();
        }
        catch (StatusException.NoData e)
        {
            // With a known host but no sequence row, a row is created starting at the largest
            // end_value of any host and extended by m_largeIncrement.
            if (null != m_hostId)
            {
            Statement ps = ctx.prepareStatement("INSERT INTO pps_sequences " +
                    "(host_id, name, start_value, end_value) " +
                    "SELECT CAST(? AS INT), 'ACL', seq, seq+? FROM " +
                    "(SELECT MAX(end_value) AS seq FROM pps_sequences) a");
            ps.setId(1, m_hostId);
            ps.setLong(2, m_largeIncrement);
            ps.executeUpdate();
            }
            else
            {
                // Without a registered host, the lowest host id is used so that a sequence row can
                // still be found or created.
                Statement ps = ctx.prepareStatement("SELECT MIN(host_id) as host_id " +
                                                    "FROM pps_enum_data_hosts");
                m_hostId = ps.getRow().getId("host-id");
            }

            // Retried after the row or host id is in place; the new call opens its own context.
            return getNextLong();
        }
        finally
        {
            // Closing in finally releases the context on every path, including the recursive
            // returns.
            ctx.close();
        }
    }

    /**
     * Wraps the next sequence value in an Id whose getDatabaseId returns that value.
     */
    public static Id getNextId() throws Exception
    {
        final long id = getNextLong();

        return new Id()
        {
            @Override
            public long getDatabaseId()
            {
                return id;
            }
        };
    }

    /**
     * Drops the cached block and the host id and registers the host again, so the next getNextLong
     * refills from the database. Failures are logged and not thrown to the caller.
     */
    public static synchronized void resetSequences()
    {
        m_maxSequence = 0;
        m_currentSequence = 0;
        m_hostId = null;

        Context ctx = new Context("sequencer");

        try
        {
            registerHost(ctx);
        }
        catch (Exception e)
        {
            logger.error("Couldn't register host during resetSequences");
        }
        finally
        {
            try
            {
                ctx.close();
            }
            catch (Exception e)
            {
                logger.error("Exception thrown", e);
            }
        }
    }

    /**
     * Sets this host's status. "A" and "T" also push the expiry 20 seconds ahead, "X" expires the
     * row now, and other statuses leave the expiry alone. A row whose status is M is never changed
     * here.
     */
    public static void updateFcsHostStatus(Context ctx, String status) throws Exception
    {
        Statement ps= ctx.prepareStatement(
            "UPDATE pps_enum_data_hosts SET " +
            "status = ? " +
            (!status.equals("A") && !status.equals("T") ? 
                 "" : " , date_expired = (CURRENT_TIMESTAMP + 20 UNITS SECOND) ") +
            (status.equals("X") ? 
                 " , date_expired = CURRENT_TIMESTAMP " : "") +
            "WHERE name = ? " +
            "    AND status <> 'M' ");

        ps.setString(1, status);
        ps.setString(2, ConfigProperty.hostName);

        ps.executeUpdates();
    }
    
    /**
     * Returns all columns of the transcript for the ticket, chosen by the "c-" rule.
     */
    public static Row getTranscriptByTicket(Context ctx, String ticket) throws Exception
    {
		  Statement ps = ctx.prepareStatement("SELECT * " +
						(ticket.contains("c-") ? " FROM pps_current_transcripts t" : " FROM pps_transcripts t") +
						" WHERE t.ticket = ?");
		  ps.setString(1, ticket);
		  Row ticketRow = ps.getRow();
		  return ticketRow;
     }

     /**
      * Like getTranscriptByTicket, but the transcript must also be on the given SCO.
      */
     public static Row getTranscriptByTicketAndScoId(Context ctx, String ticket, String scoId) throws Exception
     {
		  Statement ps = ctx.prepareStatement("SELECT * " +
						(ticket.contains("c-") ? " FROM pps_current_transcripts t" : " FROM pps_transcripts t") +
						" WHERE t.ticket = ? AND t.sco_id = ?");
		  ps.setString(1, ticket);
		  ps.setString(2, scoId);
		  Row ticketRow = ps.getRow();
		  return ticketRow;
     }

     /**
      * Finds, inside the folder that the ticket's transcript SCO points to, the SCO of type 15 and
      * icon 1 whose source SCO is sourceScoId.
      */
     public static Row getCourseLinkByTicketAndSourceScoId(Context ctx, String ticket, String sourceScoId) throws Exception
     {
		  Statement ps = ctx.prepareStatement("SELECT S.* FROM "+
		  (ticket.contains("c-") ? "PPS_CURRENT_TRANSCRIPTS T," : "PPS_TRANSCRIPTS T,") +
		  " PPS_SCOS S " +
		  "WHERE " +
		  "T.TICKET=? AND " +
		  "T.SCO_ID=S.FOLDER_ID AND " +
		  "S.TYPE=15 AND " +
		  "S.ICON=1 AND " +
		  "S.SOURCE_SCO_ID=?");
		  ps.setString(1, ticket);
		  ps.setString(2, sourceScoId);

		  Row courseRow = ps.getRow();
		  return courseRow;
     }
     
     /*
      * getAssetInfoByTicket
     * @return asset_id, physical_path
     */
    public static Row getAssetInfoByTicket(Context ctx, String ticket) throws Exception
    {		
        	// The table is chosen by the "c-" rule, and the asset is the one recorded on the
        	// transcript.
        	Statement ps = ctx.prepareStatement("SELECT a.asset_id, a.physical_path FROM "+
        		(ticket.contains("c-") ? "PPS_CURRENT_TRANSCRIPTS t," : "PPS_TRANSCRIPTS t,")+
        		" pps_assets a "+
        		"WHERE t.ticket = ? "+
        		"    AND t.asset_id = a.asset_id ");
        	ps.setString(1, ticket);
        	Row assetRow = ps.getRow();
        	return assetRow;
     }

    /**
     * Reads the web session timeout field of the ACL; a null value gives 0, and a missing row is
     * thrown on to the caller as NoData.
     */
    public static long getWebSessionTimeoutByAccount(Context ctx, Id acl)
		throws Exception{

		Statement ps = ctx.prepareStatement("SELECT value FROM pps_acl_fields WHERE acl_id=? AND field_id=?");
		ps.setId(1,acl);
		ps.setLong(2,FieldName.AF_WEB_SESSION_TIMEOUT_MINUTES);
		try{
			Row row=ps.getRow();
		    return row.isNull("value") ? 0 : row.getLong("value");
		}
		catch(StatusException.NoData e){
			throw e;
		}
	}
    
    /**
     * True only when the field value is exactly "true"; any exception, such as a missing row,
     * gives false.
     */
    public static boolean isIDPAuthenticated(Context ctx,Id acl)
		throws Exception{
		
		Statement ps = ctx.prepareStatement("SELECT value FROM pps_acl_fields WHERE acl_id=? AND field_id=?");
		ps.setId(1,acl);
		ps.setLong(2,FieldName.AF_IDP_AUTHENTICATED_USER);
		try{
			Row row=ps.getRow();
		   if(row.getString("value").equals("true")){
		    	return true;
		   }else{
		    	return false;
		   }
		    	
		}
		catch(Exception e){
			return false;
		}
	}

	/**
	 * A meeting counts as shut down when its latest asset has an end date, or when any active-host
	 * row for the SCO has status R or S. If the SCO has no asset row, the getRow failure is not
	 * caught here.
	 */
	public static boolean meetingShutdown(Context ctx, String scoId) throws Exception {
	    Statement ps = ctx.prepareStatement("SELECT TOP 1 a.date_end FROM pps_assets a, pps_sco_assets sa " +
                                                "WHERE sa.sco_id = ? "+
                                                "    AND sa.asset_id = a.asset_id " +
                                                "ORDER BY sa.version desc ");
            ps.setString(1, scoId);
            
            if (!ps.getRow().isNull("date-end")) {
                return true;
            }

            ps = ctx.prepareStatement("SELECT count(*) AS total FROM pps_sco_active_hosts sh "+
                                      "WHERE sh.sco_id = ? " +
                                      "    AND sh.status IN ('R', 'S') ");
            ps.setString(1, scoId);
            if (ps.getRow().getLong("total") > 0) {
               return true;
            }

	    return false;
	}


   /**
    * Decides who maintains the rollup tables. "java" returns false so the caller runs its own SQL,
    * "no" returns true and skips the work, and any other value is run as SQL with {cmd} replaced
    * and the two ids bound as parameters 1 and 2.
    */
   private static boolean handleDBRollups(Context ctx, String cmd, Id p1, Id p2)
            throws Exception
    {
        if ("java".equals(ConfigProperty.dbRollups))
            return false;

        if ("no".equals(ConfigProperty.dbRollups))        
            return true;
	
        Statement ps = ctx.prepareStatement(
                ConfigProperty.dbRollups
                        .replace("{cmd}", cmd));
        ps.setId(1, p1);
        ps.setId(2, p2);
        ps.executeUpdates();

        return true;
    }

  /**
   * Moves an ACL under a new parent and keeps pps_acl_rollup in step. That table holds one row per
   * ACL and ancestor pair with its distance, and each ACL has a depth-0 row for itself.
   */
  public static void setParent(Context ctx, Id aclId, Id parentId)
      throws Exception
  {
    if (handleDBRollups(ctx, "setparent", aclId, parentId))
      return;

    // if an ACL already has more than dbTransMaxUpdates number of children
    // then give up.  Maybe there is too much data to touch.
    Statement ps = ctx.prepareStatement("SELECT count(acl_id) AS total FROM pps_acl_rollup WHERE parent_acl_id = ? ");
    // Counts the rows whose ancestor is this ACL, including its own depth-0 row, to limit how much
    // one move may touch.
    ps.setId(1, aclId);

    Row row = ps.getRow();
    long total = row.getLong("total");

    // Above ConfigProperty.dbTransMaxUpdates the move is refused with a Range error on acl-parent.
    if (total > ConfigProperty.dbTransMaxUpdates)
      throw new StatusException.Invalid.Range("acl-parent",
          4, 0, ((int) ConfigProperty.dbTransMaxUpdates) - 1);

    // if moving the acl to another acl, delete its parents other than itself
    ps = ctx.prepareStatement("DELETE FROM pps_acl_rollup WHERE acl_id = ? AND depth <> 0 ");
    ps.setId(1, aclId);
    // Removes every ancestor row of the ACL itself and keeps its own depth-0 row.
    long totalParentsDeleted = ps.executeUpdates();
    
    // if moving the acl below another one, delete its parents parents
    ps = ctx.prepareStatement("DELETE FROM pps_acl_rollup WHERE acl_id IN          (SELECT acl_id FROM pps_acl_rollup WHERE parent_acl_id = ?)    AND depth >         (SELECT depth          FROM pps_acl_rollup r          WHERE r.acl_id = pps_acl_rollup.acl_id              AND r.parent_acl_id = ?) ");
    // For each descendant, removes the ancestor rows that lie farther away than this ACL, which
    // are the ancestors the move is cutting off.
    ps.setId(1, aclId);
    ps.setId(2, aclId);
    totalParentsDeleted += ps.executeUpdates();

    // if nothing was deleted rearrange a simple acl, other inserts first
    if (totalParentsDeleted == 0)
    {
      // Branch for an ACL with nothing to unlink: it takes each ancestor of the new parent one
      // step further away, then gets its depth-0 row and a depth-1 row for the parent.
      ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup    (acl_id, parent_acl_id, depth) SELECT CAST(? AS INT) acl_id, parent_acl_id, depth + 1 FROM pps_acl_rollup WHERE acl_id = ?     AND depth <> 0 ");
      ps.setId(1, aclId);
      ps.setId(2, parentId);
      ps.executeUpdates();

      ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) VALUES (?, ?, 0)");
      ps.setId(1, aclId);
      ps.setId(2, aclId);
      ps.executeUpdate();

      ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) VALUES (?, ?, 1)");
      ps.setId(1, aclId);
      ps.setId(2, parentId);
      ps.executeUpdate();
    }
    else
    {
      // Each descendant gets each ancestor of the new parent at distance parent.depth + chld.depth
      // + 1. For D two below the ACL and R one above the parent P, D to R is 1 + 2 + 1 = 4.
      ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup    (acl_id, parent_acl_id, depth) SELECT chld.acl_id, parent.parent_acl_id, parent.depth + chld.depth + 1 FROM pps_acl_rollup chld, pps_acl_rollup parent WHERE chld.parent_acl_id = ?     AND parent.acl_id = ?     AND chld.depth <> 0     AND parent.depth <> 0 ");
      ps.setId(1, aclId);
      ps.setId(2, parentId);
      ps.executeUpdates();

      // all of acls parent above acl
      ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup     (acl_id, parent_acl_id, depth) SELECT CAST(? AS INT), parent_acl_id, depth + 1 FROM pps_acl_rollup WHERE acl_id = ?     AND depth <> 0 ");
      // In the same example, the ACL gets R at depth 2 here and P at depth 1 in the next insert.
      ps.setId(1, aclId);
      ps.setId(2, parentId);
      ps.executeUpdates();
        
      ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) VALUES (?, ?, 1) ");
      ps.setId(1, aclId);
      ps.setId(2, parentId);
      ps.executeUpdate();

      // all children of acl below acl
      ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup     (acl_id, parent_acl_id, depth) SELECT acl_id, CAST(? AS INT), depth + 1 FROM pps_acl_rollup WHERE parent_acl_id = ?     AND depth <> 0 ");
      // Descendants gain the new parent one step beyond their distance to the ACL, so D is linked
      // to P at depth 3.
      ps.setId(1, parentId);
      ps.setId(2, aclId);
      ps.executeUpdates();
    }
  }
    
  /**
   * Adds a principal to a group and updates pps_group_member_rollup. Each row there holds a path
   * in parents, a comma-terminated list of group ids from nearest to farthest, and a depth equal
   * to the path length.
   */
  public static void addGroupMembership(Context ctx, Id groupId, Id principalId)
      throws Exception
  {
    if (handleDBRollups(ctx, "addgroup", groupId, principalId))
      return;
    
    Statement ps = ctx.prepareStatement(
        "INSERT INTO pps_group_member_rollup " +
        "(group_id, principal_id, parents, depth) VALUES (?, ?, ?, ?) ");
    ps.setId(1, groupId);
    ps.setId(2, principalId);
    // The direct row's path is the group id with a trailing comma, for example "5,".
    ps.setString(3, Long.toString(groupId.getDatabaseId()) + ',');
    // A group added to itself gets depth 0, the self row, and no further rows.
    ps.setLong(4, groupId.getDatabaseId() == principalId.getDatabaseId() ? 0 : 1);
    try
    {
        ps.executeUpdate();
    }
    catch (StatusException.Invalid.Duplicate e)
    {
            // an existing membership row is left as it is
    }

    if (groupId.getDatabaseId() == principalId.getDatabaseId())
        return;

    // The principal inherits each group that the group belongs to, with the group id put in front
    // of the path and depth + 1. If G is in H with path "H,", then P gets H with path "G,H," and
    // depth 2.
    ps = ctx.prepareStatement(
        "INSERT INTO pps_group_member_rollup " +
        "(group_id, principal_id, parents, depth) " +
        "SELECT group_id, CAST(? AS INT), FN_CONCAT(?, parents), depth + 1 " +
        "FROM pps_group_member_rollup " +
        "WHERE principal_id = ? " +
        "    AND group_id <> principal_id ");
    ps.setId(1, principalId);
    ps.setString(2, Long.toString(groupId.getDatabaseId()) + ',');
    ps.setId(3, groupId);
    try
    {
    	ps.executeUpdates();
    }
    catch (StatusException.NoData e)
    {
    	// intended to allow processing to continue if the group
    	// principal had no parents for the group to be stuck to
    }
    catch (StatusException.Invalid.Duplicate e)
    {
            // existing rows are left as they are
    }
    
    // Members of the principal are linked to each group reached through G by joining their own
    // path to the principal's. Member C of P with path "P," gets G with "P,G," at depth 2 and H
    // with "P,G,H," at depth 3.
    ps = ctx.prepareStatement(
        "INSERT INTO pps_group_member_rollup " +
        "(group_id, principal_id, parents, depth) " +
        "SELECT par.group_id, chld.principal_id, " +
        "    chld.parents || par.parents, " +
        "   chld.depth + par.depth " +
        "FROM pps_group_member_rollup par, pps_group_member_rollup chld " +
        "WHERE par.principal_id = ? and par.parents like ? " +
        "    AND chld.group_id = ? " +
        "    AND chld.group_id <> chld.principal_id " +
        "    AND par.group_id <> par.principal_id ");
    ps.setId(1, principalId);
    // The pattern "G,%" keeps only paths that start with this group; with the trailing comma,
    // group 1 does not match a path starting "12,".
    ps.setString(2, Long.toString(groupId.getDatabaseId()) + ",%");
    ps.setId(3, principalId);
    try
    {
        ps.executeUpdates();
    }
    catch (StatusException.NoData e)
    {
         // intended to allow processing to continue if the group
         // principal has no children to be stuck to the group's
         // parents
    }
    catch (StatusException.Invalid.Duplicate e)
    {
         // existing rows are left as they are
    }
  }

  /**
   * Removes a principal from a group along with every rollup row whose path runs through that
   * membership.
   */
  public static void deleteGroupMembership(Context ctx, Id groupId, Id principalId)
      throws Exception
  {
    if (handleDBRollups(ctx, "delgroup", groupId, principalId))
      return;
    
    // if the principal has children, delete all group ancestors of group within the children
    // by backing off the new parents from the group backwards.
    Statement ps = ctx.prepareStatement(
	    "DELETE FROM gmr FROM pps_group_member_rollup gmr, pps_principals p WHERE   " +
        " p.principal_id= ?    AND p.has_children=1    AND (gmr.parents IN       " +
        " (SELECT chld.parents + par.parents         " +                                                     
        " FROM pps_group_member_rollup chld, pps_group_member_rollup par        " +
        " WHERE chld.group_id = ?            AND par.principal_id = ? " +           
        "     AND par.parents like ?)) ");
    // When the principal has members, rows whose path equals a member's path followed by one of
    // the principal's paths through the group are deleted, so "P," + "G,H," removes the row with
    // "P,G,H,".
    ps.setId(1, principalId);
    ps.setId(2, principalId);
    ps.setId(3, principalId);
    ps.setString(4, Long.toString(groupId.getDatabaseId()) + ",%");
    ps.executeUpdates();
    
    // delete group ancestors above the group
    ps = ctx.prepareStatement(
        "DELETE FROM pps_group_member_rollup " +
                "WHERE principal_id = ? and parents like ? ");
    // Then every row of the principal whose path starts with the group is deleted, covering both
    // the direct row and the groups inherited through it.
    ps.setId(1, principalId);
    ps.setString(2, Long.toString(groupId.getDatabaseId()) + ",%");
    ps.executeUpdates();
  }
  
  /**
   * Returns every section, name and value row of PPS_CONFIG.
   */
  public static Rows listConfigs(Context ctx) throws Exception
  {
      Statement ps = ctx.prepareStatement("SELECT SECTION, NAME, VALUE FROM PPS_CONFIG");
      return ps.getRows();
  }
  
  /**
   * Reads account 7's expiry and status, skipping the account when its expiry is '3000-1-1' or it
   * is disabled; with no row, getRow fails.
   */
  public static Row getLicenseTimeLeft(Context ctx) throws Exception
  {
      // days_left is the day difference between expiry and now, cast to a whole number.
      Statement ps = ctx.prepareStatement("SELECT date_expired, status, " +
          "     CAST(date_expired - CURRENT_TIMESTAMP AS INT) days_left FROM pps_accounts WHERE account_id = 7 " +
          "    AND date_expired <> '3000-1-1' " +
          "    AND disabled IS NULL ");
      return ps.getRow();
  }
}
