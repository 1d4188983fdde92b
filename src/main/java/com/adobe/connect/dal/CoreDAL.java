/*
 * Static data-access routines that run SQL through Context and DBConnection statements for user
 * sessions, meeting tickets and transcripts, permission checks, host registration, id allocation,
 * ACL and group rollup tables, and configuration rows. Permission checks run from
 * checkPermissions, or checkGuestPermissions when no user is given, through transcript grants and
 * then ACL entries. They fill caller-owned maps keyed by the acl database id, so repeat checks on
 * one acl skip the queries. Shared static state is three PrettyGoodCache instances, the
 * domain/zone cache in ConfigProperty, the host id and the id-block counters; registerHost sets
 * the host id that getNextLong reads.
 */
package com.adobe.connect.dal;

import com.adobe.connect.cache.CacheUtil;
import com.adobe.connect.cache.PrettyGoodCache;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBConnection;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBStatement;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.UserSession;
import com.lanvadex.breeze.sco.ScoLicenseTypeManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CoreDAL
{
    private static final Logger logger = LogManager.getLogger(CoreDAL.class);
    /**
     * Ticket value that getSessionByTicket rejects before any query by throwing NoData; the
     * comparison ignores case.
     */
    private static final String NO_TICKET = "no-ticket";

    /**
     * Adds a session row for the cookie unless a live one already holds it, then returns the full
     * session row from getUserSession with expiry enforced. The stored expiry in disabled is now
     * plus sessionTimeout seconds, so a new row with a positive timeout reads back with time left,
     * while a new row with a timeout of zero or less reads back as expired and throws. setLong
     * unboxes the Integer arguments, so a null sessionTimeout or deviceType throws
     * NullPointerException before the insert runs.
     */
    public static Row createUserSession(Context ctx, DBConnection con, String cookie, String ipAddress, String host, Integer sessionTimeout, Integer deviceType) throws Exception
    {
        // Only the text before the first dot is stored and matched, e.g. cookie "abc.def" becomes
        // "abc"; getUserSession trims the same way, so both methods see the same value.
        if (cookie.indexOf('.') >= 0)
        {
            cookie = cookie.substring(0, cookie.indexOf('.'));
        }

        String currentTime = ctx.getUtilityQueries().getCurrentUTCDate();
        // Expiry expression: the current UTC date plus a bound number of seconds, cast to integer
        // in SQL; it fills the fourth placeholder below.
        String dateaddsql = ctx.getUtilityQueries().getDateAdd("s", "CAST(? AS INTEGER)", currentTime);
        String nvarcharType = ctx.getUtilityQueries().getDataType("NVARCHAR(2048)");
        // INSERT ... SELECT ... WHERE NOT EXISTS makes the insert conditional inside one
        // statement: when a row with this cookie still has disabled later than now, nothing is
        // added and the later lookup returns that row instead. Placeholders in order: new id,
        // cookie, ip address, timeout seconds, client type, and the cookie again for the NOT
        // EXISTS test.
        DBStatement ps = con.prepareStatement("INSERT INTO pps_user_sessions (session_id, session_cookie, ip_address, date_created, disabled, client_type)" +
                                                " SELECT ?, CAST(? AS " + nvarcharType  + "), CAST(? AS " + nvarcharType + "), " +
                                                  currentTime + ", " +
                                                  dateaddsql + ", ?" +
                                                " WHERE NOT EXISTS(SELECT 1 AS session_id FROM pps_user_sessions us" +
                                                " WHERE us.session_cookie = ? AND us.disabled > " + currentTime + ")",
                                              null, ctx.getDBStatsCollector());
        // The new session id comes from ctx.getNextId rather than from the table.
        ps.setId(1, ctx.getNextId());
        ps.setSensitiveString(2, cookie);
        ps.setString(3, ipAddress);
        ps.setLong(4, sessionTimeout);
        ps.setLong(5, deviceType);
        // Same cookie bound a second time because the NOT EXISTS subquery has its own placeholder.
        ps.setSensitiveString(6, cookie);
        ps.executeOneUpdate();

        return getUserSession(ctx, con, cookie, host, false);
    }

    /**
     * Runs two queries. The first takes the newest session row for the cookie and checks its
     * seconds left. The second builds the full session row with principal, account, language, time
     * zone id and zone. With ignoreExpiry true an expired session is still returned. The host
     * narrows the account lookup and the zone fallback; a null or empty host replaces those parts
     * with NULL and drops their placeholders.
     */
    public static Row getUserSession(Context ctx, DBConnection con, String cookie, String host, boolean ignoreExpiry) throws Exception
    {
        final boolean isHostEmpty = host == null || host.length() == 0;
        if (cookie.indexOf('.') >= 0)
        {
            cookie = cookie.substring(0, cookie.indexOf('.'));
        }

        // Seconds from now until s.disabled: positive while the session is live, e.g. 90 when it
        // ends in a minute and a half, and -30 when it ended half a minute ago.
        String datediffsql = ctx.getUtilityQueries().getDateDiff("second",
                ctx.getUtilityQueries().getCurrentUTCDate(),
                "s.disabled");

        // Newest row first with a one-row limit, so when several rows share a cookie only the
        // latest one decides expiry.
        Statement psGetSessionByCookie = ctx.prepareStatement(
                ctx.getUtilityQueries().wrapWithRowLimit("SELECT SESSION_ID, " +
                        datediffsql +
                        " AS time_left" +
                        " FROM PPS_USER_SESSIONS s" +
                        " WHERE s.SESSION_COOKIE = ?" +
                        " ORDER BY s.date_created DESC", 1),
                false);
        psGetSessionByCookie.setSensitiveString(1, cookie);
        Row userSessionRow = psGetSessionByCookie.getRow();
        // Row accessors in this class name columns with hyphens where the SQL uses underscores,
        // hence "time-left" for time_left.
        long timeLeft = userSessionRow.getLong("time-left");

        // A session with exactly zero seconds left counts as expired.
        if (!ignoreExpiry && timeLeft <= 0)
            throw new StatusException.NoAccess.SessionExpired();

        // Zone from the domain/zone cache, used only while cache time plus TTL is later than now.
        // Cached at second 1000 with a TTL of 300, it is used through 1299 and ignored from 1300
        // on. A stale entry is not removed here; a later put replaces it.
        Long cachedZone = null;
        if (ConfigProperty.enableDomainZoneCache && !isHostEmpty && ConfigProperty.domainZoneCache.containsKey(host))
        {
            ConfigProperty.ZoneCachedEntry zoneEntry = ConfigProperty.domainZoneCache.get(host);
            if ((zoneEntry.getCacheTime().getEpochSecond() + ConfigProperty.domainZoneCacheTTL) > (Instant.now().getEpochSecond()))
            {
                cachedZone = zoneEntry.getZone();
                logger.debug("Fetching domain \"" + host + "\" with zone " + cachedZone + " from domain/zone cache map");
            }
        }
        // Dialect-specific NOLOCK hint text, reused for every table in the query below.
        String withHint =  ctx.getUtilityQueries().getWithHint("NOLOCK");

        // In the inner query x, tree_account_id is the smallest enabled account whose domain
        // equals the lower-cased host. zone_id is the zone of the user's account; when
        // COUNT(zone_id) for that account is zero (no account, or a null zone), it falls back to
        // the cached zone or to the smallest zone of enabled accounts whose domain starts with the
        // host pattern. The outer apply joins take the user's language first and the host
        // account's language otherwise.
        Statement ps = con.prepareStatement("SELECT " +
                                                "   x.*, " +
                                                "   (CASE WHEN t_user_lang.lang IS NOT NULL THEN t_user_lang.lang ELSE t_account_lang.lang END) AS lang " +
                                                "FROM (" +
                                                "SELECT p.principal_id, p.type, a.type AS account_type, a.domain_name, s.session_id, s.user_id,  s.name as session_name , " +
                                                "       p.login, p.name, p.account_id, s.date_created, s.ip_address, s.client_type, " +
                                                datediffsql + " AS time_left, " +
                                                (isHostEmpty ? "NULL as tree_account_id," :
                                                        "       (SELECT min(a.account_id) FROM pps_accounts a " + withHint +
                                                                "         WHERE a.domain_name = lower(?) AND " +
                                                                "               a.disabled IS NULL) as tree_account_id, ") +
                                                "       (SELECT t.java_id FROM pps_acl_preferences a " + withHint + ", pps_enum_time_zones t "+ withHint +
                                                "         WHERE a.acl_id = s.user_id AND " +
                                                "               a.time_zone_id = t.time_zone_id " +
                                                "          AND t.lang_id = ?) as java_id, " +
                                                "       (SELECT a.time_zone_id FROM pps_acl_preferences a " + withHint +
                                                "         WHERE a.acl_id = s.user_id) as time_zone_id, " +
                                                " CASE (SELECT COUNT(zone_id) FROM pps_accounts a " + withHint + " WHERE a.account_id = p.account_id)" +
                                                "   WHEN 0 THEN" + (isHostEmpty ? " NULL " :
                                                    "     (SELECT " + (cachedZone == null ? ("MIN(zone_id) FROM pps_accounts a " + withHint + " WHERE a.domain_name LIKE ? AND a.disabled IS NULL") : String.valueOf(cachedZone)) + ")") +
                                                "   ELSE (SELECT zone_id FROM pps_accounts a " + withHint + " WHERE a.account_id = p.account_id) END AS zone_id " +
                                                "  FROM pps_user_sessions s " + withHint +
                                                "  LEFT OUTER JOIN pps_principals p " + withHint + " ON p.principal_id = s.user_id AND p.disabled IS NULL " +
                                                "  LEFT OUTER JOIN pps_accounts a " + withHint + " ON p.account_id = a.account_id" +
                                                "  WHERE session_cookie = ? ) x" +
                                                (ctx.getUtilityQueries().wrapWithApply("SELECT lang FROM pps_acl_preferences ap " + withHint + " WHERE ap.acl_id = x.user_id", "OUTER", "t_user_lang", 1)) +
                                                (ctx.getUtilityQueries().wrapWithApply("SELECT lang FROM pps_acl_preferences ap " + withHint + " WHERE ap.acl_id = tree_account_id", "OUTER", "t_account_lang", 1)),
                                            null, ctx.getDBStatsCollector());

        // The running index keeps bindings aligned with the optional placeholders: with a host and
        // no cached zone there are four (host, language id, host pattern, cookie); with an empty
        // host only two (language id, cookie).
        int index = 1;
        if(!isHostEmpty)
            ps.setString(index++, host);
        ps.setLong(index++, Preferences.getLangId(ctx.getLanguage()));
        // LIKE pattern: ConfigProperty.removeZone applied to the host, followed by "%", so domains
        // that start with that text match.
        if(!isHostEmpty && cachedZone == null)
            ps.setString(index++, ConfigProperty.removeZone(host)+"%");
        ps.setSensitiveString(index++, cookie);

        Row rs = ps.getRow();
        // Caches a zone only when the query computed it, the row has no enabled principal and a
        // zone was found. A row with a user can take its zone from the user's own account, which
        // says nothing about the host, so those results stay out of the cache shared by all
        // sessions of a host.
        if (ConfigProperty.enableDomainZoneCache && !isHostEmpty && cachedZone == null && rs.isNull(Principal.ID) && !rs.isNull(Account.ZONE_ID)) {
            long resultZone = rs.getLong(Account.ZONE_ID);
            ConfigProperty.domainZoneCache.put(host, new ConfigProperty.ZoneCachedEntry(resultZone));
            logger.debug("Adding domain \"" + host + "\" with zone " + resultZone + " to domain/zone cache map");
        }

        return rs;
    }

    /**
     * Returns null both when no account has this id (NoData) and when its domain is null.
     */
    public static String getAccountDomain(Context ctx, Id accountID) throws Exception
    {
        try
        {
            Statement ps = ctx.prepareStatement("SELECT domain_name FROM pps_accounts WHERE account_id = ?",
                                                false);
            ps.setId(1, accountID);
            Row row  = ps.getRow();
            return row.isNull("domain-name") ? null : row.getString("domain-name");
        }
        catch (StatusException.NoData e)
        {
            return null;
        }
    }

    /**
     * Same pattern as getAccountDomain for the account name: null for a missing account or a null
     * name.
     */
    public static String getAccountName(Context ctx, Id accountID) throws Exception
    {
        try
        {
            Statement ps = ctx.prepareStatement("SELECT name FROM pps_accounts WHERE account_id = ?",
                                                false);
            ps.setId(1, accountID);
            Row row  = ps.getRow();
            return row.isNull("name") ? null : row.getString("name");
        }
        catch (StatusException.NoData e)
        {
            return null;
        }
    }

    /**
     * Moves the session's expiry to now plus sessionTimeout seconds on the given connection, the
     * same expiry rule createUserSession uses. A null sessionTimeout throws when setLong unboxes
     * it.
     */
    public static void extendSessionExpirationDate(Context ctx, DBConnection con, Id sessionId, Integer sessionTimeout) throws Exception
    {
        String currentTime = ctx.getUtilityQueries().getCurrentUTCDate();
        String dateaddsql = ctx.getUtilityQueries().getDateAdd("ss", "?", currentTime);
        DBStatement ps = con.prepareStatement("UPDATE pps_user_sessions SET disabled = " + dateaddsql +
                                              " WHERE session_id = ?",
                                              null, ctx.getDBStatsCollector());
        ps.setLong(1, sessionTimeout);
        ps.setId(2, sessionId);
        ps.executeUpdate();
    }

    /**
     * Pushes the cookie's session expiry to now plus ctx.getSessionTimeout() seconds by one of two
     * routes, chosen by ConfigProperty.optimizeSessionQueries. The optimized route finds the
     * newest session id for the cookie and updates that row only, with the new date computed in
     * Java. The other route updates every row carrying the cookie, with the date computed in SQL.
     * The cookie is used as given, without the dot trimming that createUserSession applies.
     */
    public static void extendSessionExpirationDate(Context ctx, String sessionCookie) throws Exception
    {
        if (ConfigProperty.optimizeSessionQueries)
        {
            String withHint = ctx.getUtilityQueries().getWithHint("NOLOCK");
            String sql = "SELECT session_id FROM pps_user_sessions us " + withHint +
                    " WHERE us.session_cookie = ? ORDER BY date_created DESC";

            Statement psSelect = ctx.prepareStatement(
                    ctx.getUtilityQueries().wrapWithRowLimit(sql, 1),
                    false);
            psSelect.setSensitiveString(1, sessionCookie);
            Id sessionId = psSelect.getRow().getId(UserSession.ID);

            Statement psUpdate = ctx.prepareStatement(
                    "UPDATE pps_user_sessions SET disabled = ? WHERE session_id = ?",
                    false);
            // Expiry from the context's clock, e.g. a context date of 12:00:00 and a timeout of
            // 1800 gives 12:30:00.
            Date newSessionDisabled = DateUtils.addSeconds(ctx.getDate() , ctx.getSessionTimeout());
            psUpdate.setDate(1, newSessionDisabled);
            psUpdate.setId(2, sessionId);
            psUpdate.executeUpdate();
        }
        else
        {
            String currentTime = ctx.getUtilityQueries().getCurrentUTCDate();
            // Expiry computed by the database as the current UTC date plus the timeout in seconds,
            // using UNITS SECOND interval syntax written straight into the SQL text.
            Statement ps = ctx.prepareStatement("UPDATE pps_user_sessions SET disabled = (" +
                    currentTime + " + " + ctx.getSessionTimeout() + " UNITS SECOND)" +
                    " WHERE session_cookie = ?",
                    false);
            ps.setSensitiveString(1, sessionCookie);
            ps.executeUpdate();
        }
    }

    /**
     * Only marks a session as mobile; with isMobile false no statement runs and the stored client
     * type stays as it was.
     */
    public static void updateSessionMobileStatus(Context ctx, Id sessionId, boolean isMobile) throws Exception
    {
        if (isMobile)
        {
            Statement ps = ctx.prepareStatement("UPDATE pps_user_sessions SET client_type = ? WHERE session_id = ?",
                    false);
            ps.setLong(1, UserSession.CLIENT_TYPE_MOBILE);
            ps.setId(2, sessionId);
            ps.executeUpdate();
        }
    }

    /**
     * Type and icon of a sco, the value held per sco id in scoTypeCache. getScoType returns only
     * the type; the icon feeds the distribution statistics.
     */
    private static final class ScoTypeIconTuple
    {
        private final long type;
        private final long icon;

        private ScoTypeIconTuple(final long type, final long icon) {
            this.type = type;
            this.icon = icon;
        }
    }

    /**
     * Counts sco type lookups by type and icon between calls to logStats, which prints each share
     * of the total and resets the counters. Counters are AtomicLong values in a ConcurrentHashMap,
     * so concurrent callers can increment them.
     */
    private static final class ScoTypeDistributionLogger implements PrettyGoodCache.SecondaryCacheStatsLogger
    {
        private ConcurrentHashMap<String, AtomicLong> scoTypeCounts = new ConcurrentHashMap<>();
        private AtomicLong totalCounts = new AtomicLong();

        private void logScoType(ScoTypeIconTuple typeIconTuple)
        {
            // Bucket key: "non-sco" for a cached absence, the type alone when type and icon are
            // equal, otherwise "type-icon". Type 2 with icon 2 gives "2"; type 2 with icon 5 gives
            // "2-5".
            String key;
            if (typeIconTuple == null)
                key = "non-sco";
            else if (typeIconTuple.type == typeIconTuple.icon)
                key = Long.toString(typeIconTuple.type);
            else
                key = typeIconTuple.type + "-" + typeIconTuple.icon;
            // Get, then putIfAbsent: when two threads create the same key at once, the loser takes
            // the winner's counter, so no increment lands on a discarded AtomicLong.
            AtomicLong count = scoTypeCounts.get(key);
            if (count == null)
            {
                count = new AtomicLong(0);
                AtomicLong existing = scoTypeCounts.putIfAbsent(key, count);
                if (existing != null)
                    count = existing;
            }
            count.incrementAndGet();
            totalCounts.incrementAndGet();
        }

        @Override
        public void logStats(Logger logger)
        {
            // Reading and zeroing the total in one step starts the next interval; each bucket is
            // zeroed as it is read below.
            long total = totalCounts.getAndSet(0);
            if (total > 0)
            {
                logger.info("  sco type distribution:");
                DecimalFormat fmt = new DecimalFormat ("0.000");
                // A TreeSet copy of the keys gives sorted output; keys with a zero count are
                // skipped but stay in the map.
                for (String scoType : new TreeSet<String>(scoTypeCounts.keySet()))
                {
                    long val = scoTypeCounts.get(scoType).getAndSet(0);
                    if (val > 0)
                        logger.info ("       sco type-icon  " + scoType + ": " + val + "  (" + fmt.format(100.0 * val / total) + " %)");
                }
            }
        }
    }

    /**
     * Shared counter for scoTypeCache, registered with it as its SecondaryCacheStatsLogger and
     * also called directly from getScoType.
     */
    private static final ScoTypeDistributionLogger scoTypeSecondaryLogger = new ScoTypeDistributionLogger();
    private static final PrettyGoodCache<ScoTypeIconTuple> scoTypeCache = PrettyGoodCache.createCache("scoType", scoTypeSecondaryLogger);

    /**
     * Returns the sco's type, or null when no sco has this id. With a positive TTL, a raw lookup
     * tells a miss (a null CachedResult) apart from a cached absence (a CachedResult holding
     * null). Both found tuples and absences are then cached for TTL seconds. A TTL of zero or less
     * turns off both the cache and the distribution counting.
     */
    public static Long getScoType (Context ctx, Id sco) throws Exception
    {
        String cacheLookupKey = CacheUtil.getCacheKeyFromIdList(sco).toString();
        int cacheTTL = ConfigProperty.scoTypeCacheTTLSeconds;
        if (cacheTTL > 0)
        {
            PrettyGoodCache.CachedResult<ScoTypeIconTuple> rawResult = scoTypeCache.rawCacheLookup (cacheLookupKey);
            if (rawResult != null)
            {
                // Every cache hit is counted, including cached absences, which fall into the
                // "non-sco" bucket.
                scoTypeSecondaryLogger.logScoType(rawResult.result);
                if (rawResult.result == null)
                    return null;
                else
                    return rawResult.result.type;
            }
        }

        try
        {
            // ctx.fetch throws NoData when no sco has this id; the catch below turns that into a
            // cached null.
            Row row       = ctx.fetch(new Sco(sco));
            ScoTypeIconTuple tuple = new ScoTypeIconTuple(row.getLong("type"), row.getLong("icon"));

            if (cacheTTL > 0)
            {
                // Misses that find a sco are counted too, so with caching on the statistics cover
                // hits and found misses alike.
                scoTypeSecondaryLogger.logScoType(tuple);
                scoTypeCache.cacheObject(cacheLookupKey, tuple, cacheTTL);
            }
            return tuple.type;
        }
        catch (StatusException.NoData e)
        {
        }

        // Negative caching: later lookups for the same missing id return null without a fetch
        // until the TTL runs out.
        if (cacheTTL > 0)
            scoTypeCache.cacheObject(cacheLookupKey, null, cacheTTL);
        return null;
    }

    /**
     * Results of checkPermissions for users with an id. Every store passes true, so a denial is
     * never cached and is recomputed on each call.
     */
    private static final PrettyGoodCache<Boolean> authenticatedUserPermissionsCache = PrettyGoodCache.createCache("checkPermissions");

    /**
     * Decides whether user holds permission bit on acl. It tries, in order, a cached result,
     * grants from the session's or ticket's open transcripts, the ACL entry chain and, for three
     * bits, a special recording permission. A null user goes to checkGuestPermissions.
     * sessionPermMap and grantedPermMap belong to the caller and memoize query rows per acl
     * database id. Rows are stored whatever bit was asked, so a later check for another bit on the
     * same acl reuses them.
     */
    public static boolean checkPermissions (Context ctx, Id sess, Id user, Id acl, String ticket, long bit, Map<String, Rows> sessionPermMap, Map<String, Rows> grantedPermMap) throws Exception
    {
        Id account = null;
        if(user != null) //non-guest users
        {
            account = ctx.getAccount();
            String cacheLookupKey = null;
            boolean shouldCachePermissionsCheck = false;
            if (ConfigProperty.enablePermissionsCacheing)
            {
                // Cache key built from the session, account, user and acl ids plus ticket and bit,
                // joined with dots; a null ticket is appended as the text "null".
                StringBuilder keyBuilder = CacheUtil.getCacheKeyFromIdList(sess, account, user, acl);
                keyBuilder.append (".");
                keyBuilder.append (ticket);
                keyBuilder.append (".");
                keyBuilder.append (bit);
                cacheLookupKey = keyBuilder.toString();
                // Caching applies only to acls that are scos whose type is listed in
                // cachePermissionsChecksForScoTypes; a null type from getScoType leaves it off.
                Long scoType = getScoType(ctx, acl);
                if (scoType != null && isScoTypeWithCacheablePermissions(scoType))
                {
                    shouldCachePermissionsCheck = true;
                    Boolean cachedResult = authenticatedUserPermissionsCache.cacheLookup(cacheLookupKey);
                    if (cachedResult != null)
                        return cachedResult;
                }
            }

            String customizedAccountPermissionIds = "";
            boolean isAccountHasCustomizedPermissions = false;
            // Account-specific permission definitions count only when the account has some and the
            // user is in the limited admin group. Their ids, as a comma-separated list, go
            // straight into the NOT IN clauses below.
            Rows customizedAccountPermissions = ctx.getAccountPermissions();
            // If you are a user of a shared account or limited admin then we will consider customized account permissions.
            if(customizedAccountPermissions.rowCount() > 0 && ctx.isCurrentUserMemberOfLimitedAdminGroup())
            {
                customizedAccountPermissionIds = DBUtilityQueries.columnToCsvString(customizedAccountPermissions.toList(), "permission-id-long");
                isAccountHasCustomizedPermissions = true;
            }

            Rows rows = null;
            String key = String.valueOf(acl.getDatabaseId());
            // A memoized row set for this acl wins. Otherwise, with inheritPermFromMeeting on,
            // content shared in a meeting takes its answer from the meeting transcript permission,
            // and anything else from the live meeting properties. Both helpers store a one-row set
            // in sessionPermMap and return null when they have no answer; that leaves rows null,
            // so the query below runs.
            if(sessionPermMap.containsKey(key))
                rows = sessionPermMap.get(key);
            else if(ConfigProperty.inheritPermFromMeeting)
            {
                // here we are checking for content added in a class room meeting and being added to class
                // maintenance/recycleBin folder, we need to compute its permission based on parent's permission
                if(ctx.scoPropertyExists(acl.getDatabaseId(), "CONTENT_SHARED_IN_MEETING")&&
                        ctx.getScoProperties(acl.getDatabaseId()).getBoolean("CONTENT_SHARED_IN_MEETING"))
                {
                    Boolean isParentPermGranted = isPermGrantedForParentTranscript(ctx,acl,bit,sessionPermMap);
                    if(isParentPermGranted!=null)
                        return isParentPermGranted;
                }
                else
                {
                    // retrieve the permission properties from fcs if the meeting is still in progress
                    Boolean isPermGranted = getPermissionForRunningMeeting(ctx, acl, sess, ticket, bit, sessionPermMap);
                    if(isPermGranted!=null)
                        return isPermGranted;
                }
            }
            // Transcript grants: permission masks of transcripts on the acl or its parent, for
            // this session or, with no session, this ticket. A transcript counts while date_closed
            // is null. When reconnecting with ticketReconnectTime above zero, it also counts if
            // closed within that many seconds, e.g. 60 yields DATEADD(SECOND, -60,
            // CURRENT_TIMESTAMP).
            if(rows == null)
            {
                StringBuilder psTextPattern = new StringBuilder();
                psTextPattern.append("SELECT p.permissions_granted AS granted ");
                psTextPattern.append("FROM pps_permissions p WITH(NOLOCK) ");
                psTextPattern.append("JOIN pps_transcripts t WITH(NOLOCK) ON  t.permission_id = p.permission_id ");
                psTextPattern.append("JOIN pps_acls a WITH(NOLOCK) ON t.sco_id IN (a.acl_id, a.parent_acl_id) ");
                psTextPattern.append("WHERE ");
                psTextPattern.append("a.acl_id=? ");
                if(isAccountHasCustomizedPermissions)
                {
                    // Customized permission ids are excluded from the standard table here, so the
                    // UNION branch reads their masks from pps_account_permissions for this account
                    // instead.
                    psTextPattern.append("AND p.permission_id not in (");
                    psTextPattern.append(customizedAccountPermissionIds);
                    psTextPattern.append(") ");
                }
                psTextPattern.append( (sess == null? "AND t.ticket=? " : "AND t.session_id=? ") );
                psTextPattern.append(ctx.isReconnecting() && ConfigProperty.ticketReconnectTime > 0? "AND ( t.date_closed IS NULL OR t.date_closed > DATEADD(SECOND, " + (-ConfigProperty.ticketReconnectTime) + ", CURRENT_TIMESTAMP) ) " : "AND t.date_closed IS NULL ");
                if(customizedAccountPermissionIds.length() >0 ) {
                    // Get the customized permissions if we have any.
                    psTextPattern.append("UNION ");
                    psTextPattern.append("SELECT ap.permissions_granted AS granted ");
                    psTextPattern.append("FROM pps_account_permissions ap WITH(NOLOCK) ");
                    psTextPattern.append("JOIN pps_transcripts t WITH(NOLOCK) ON t.permission_id = ap.permission_id ");
                    psTextPattern.append("JOIN pps_acls a WITH(NOLOCK) ON t.sco_id IN (a.acl_id, a.parent_acl_id) ");
                    psTextPattern.append("WHERE ");
                    psTextPattern.append("a.acl_id=? ");
                    psTextPattern.append("AND ap.account_id=? ");
                    psTextPattern.append( (sess == null? "AND t.ticket=? " : "AND t.session_id =? "));
                    psTextPattern.append(ctx.isReconnecting() && ConfigProperty.ticketReconnectTime > 0 ? "AND ( t.date_closed IS NULL OR t.date_closed > DATEADD(SECOND, " + (-ConfigProperty.ticketReconnectTime) + ", CURRENT_TIMESTAMP) ) " : "AND t.date_closed IS NULL ");
                }
                String psText = null;
                psText = psTextPattern.toString();
                // The outer SELECT DISTINCT collapses equal masks across both branches of the
                // union.
                psText = String.format("SELECT DISTINCT granted FROM (%s) tmp", psText);

                Statement ps = ctx.prepareStatement(psText);
                // Bindings follow the text: acl, then session or ticket. With customized
                // permissions the union adds acl, account, then session or ticket again.
                int index = 1;

                ps.setId(index++, acl);
                if (sess == null)
                {
                    ps.setSensitiveString(index++, ticket);
                }
                else
                {
                    ps.setId(index++, sess);
                }

                if (isAccountHasCustomizedPermissions)
                {
                    ps.setId(index++, acl);
                    ps.setId(index++, account);
                    if (sess == null)
                    {
                        ps.setSensitiveString(index++, ticket);
                    }
                    else
                    {
                        ps.setId(index++, sess);
                    }
                }
                rows = ps.getRows();
                // Stored even when empty, so a later check on this acl skips the transcript query.
                sessionPermMap.put(key, rows);
            }

            // Any mask with the bit set grants at once, e.g. granted 6 (binary 110) and bit 2
            // gives 2, which is nonzero.
            Iterator<Row> iter = rows.iterator();
            while (iter.hasNext())
            {
                Row row = iter.next();
                if( (row.getLong("granted") & bit) != 0L)
                {
                    if (ConfigProperty.enablePermissionsCacheing && shouldCachePermissionsCheck)
                    {
                        // this really shouldn't happen, otherwise we would have hit the PermissionsCache above
                        authenticatedUserPermissionsCache.cacheObject (cacheLookupKey, true, ConfigProperty.checkPermissionsCacheTTLSeconds);
                    }
                    return true;
                }
            }

            // ACL entry masks for the acl and its ancestors through PPS_ACL_ROLLUP, for groups
            // holding the user and the two fixed principal ids in the query. Rows are ordered
            // nearest acl first, then nearest group. With customized permissions the union reads
            // account-specific masks for those ids and this account.
            if(grantedPermMap.containsKey(key))
                rows = grantedPermMap.get(key);
            else
            {
                StringBuilder sbText = new StringBuilder();
                sbText.append("SELECT x.granted as granted, x.denied as denied, x.principal_id as principal_id from ( ");
                sbText.append("SELECT z.permissions_granted AS granted, ");
                sbText.append("       z.permissions_denied AS denied,  ");
                sbText.append("       a.depth as acl_depth, ");
                sbText.append("       p.depth as group_depth, ");
                sbText.append("       e.principal_id as principal_id ");
                sbText.append("FROM PPS_ACL_ENTRIES e ");
                sbText.append(ConfigProperty.enablePermissionsIndexHint ? "WITH(INDEX(PK2_PPS_ACL_ENTRIES), NOLOCK) "
                        : "WITH(NOLOCK) ");
                sbText.append("\tJOIN PPS_ACL_ROLLUP a WITH(NOLOCK) ON e.acl_id = a.parent_acl_id ");
                sbText.append("   JOIN PPS_GROUP_MEMBER_ROLLUP p WITH(NOLOCK) ON e.principal_id = p.group_id ");
                sbText.append("   JOIN PPS_PERMISSIONS z WITH(NOLOCK) ON e.permission_id = z.permission_id ");
                sbText.append("   JOIN PPS_PRINCIPALS pr WITH(NOLOCK) ON e.principal_id = pr.principal_id ");
                sbText.append("WHERE ");
                sbText.append("   a.acl_id = ? ");
                sbText.append("   AND (p.principal_id IN (?, -12, -10)) ");
                sbText.append("   AND pr.disabled is null ");
                if(isAccountHasCustomizedPermissions) // The customized permissions only override the non-customized
				{
                    sbText.append("   AND z.permission_id NOT IN (" + customizedAccountPermissionIds + ") ");
                    sbText.append("UNION ");
                    sbText.append("SELECT z.permissions_granted AS granted, ");
                    sbText.append("       z.permissions_denied AS denied, ");
                    sbText.append("       a.depth as acl_depth, ");
                    sbText.append("       p.depth as group_depth, ");
                    sbText.append("       e.principal_id as principal_id ");
                    sbText.append("FROM PPS_ACL_ENTRIES e ");
                    sbText.append(ConfigProperty.enablePermissionsIndexHint ? "WITH(INDEX(PK2_PPS_ACL_ENTRIES), NOLOCK) " : "WITH(NOLOCK) ");
                    sbText.append("\tJOIN PPS_ACL_ROLLUP a WITH(NOLOCK) ON e.acl_id = a.parent_acl_id ");
                    sbText.append("   JOIN PPS_GROUP_MEMBER_ROLLUP p WITH(NOLOCK) ON e.principal_id = p.group_id ");
                    sbText.append("   JOIN PPS_ACCOUNT_PERMISSIONS z WITH(NOLOCK) ON e.permission_id = z.permission_id ");
                    sbText.append("   JOIN PPS_PRINCIPALS pr WITH(NOLOCK) ON e.principal_id = pr.principal_id ");
                    sbText.append("WHERE a.acl_id = ? ");
                    sbText.append("    AND (p.principal_id IN (?, -12, -10)) ");
                    sbText.append("    AND pr.disabled is null ");
                    sbText.append("    AND z.account_id = ? ");
                }
                sbText.append(") x ");
                sbText.append("ORDER BY x.acl_depth, x.group_depth ");
                // FORCE ORDER is appended only when the dialect accepts SQL options and
                // optimizePermissionQueries is set.
                sbText.append(ctx.getUtilityQueries().getUseSqlOptions() && ConfigProperty.optimizePermissionQueries ? " OPTION(FORCE ORDER)" : "");

                Statement ps = ctx.prepareStatement(sbText.toString());
                ps.setId(1, acl);
                ps.setId(2, user);
				// Parameters: acl and user, then acl, user and account for the customized branch.
				if (isAccountHasCustomizedPermissions)
				{
                    ps.setId(3, acl);
                    ps.setId(4, user);
                    ps.setId(5, account);
                }
				rows = ps.getRows();
                grantedPermMap.put(key, rows);
            }

            // Flags for the public-deny exception below. They stay false when the acl is the
            // account itself or is not a sco, since NoData is swallowed.
            boolean isVCOrMeeting = false;
            boolean isSeminarSession = false;
            try
            {
                if(ctx.getAccount().getDatabaseId() != acl.getDatabaseId())
                {
                    Row rSco = ctx.fetch(new Sco (acl));
                    String type = rSco.getString(Sco.TYPE);
                    // a vc inside vc is a class room meeting
                    // we allow Public to bypass permission check
                    if (ScoLicenseTypeManager.isMeetingOrVirtualClassroom(rSco, Sco.TYPE_MEETING))
                    {
                        isVCOrMeeting = true;
                    }
                    else if(Sco.TYPE_SEMINAR_SESSION.equals(type))
                    {
                        isSeminarSession = true;
                    }
                }
            }
            catch (StatusException.NoData e)
            {
            }

            // First walk, nearest entries first: a row denying the bit stops the walk, and a
            // granting row met before any deny returns true. For scos flagged by
            // isMeetingOrVirtualClassroom or of seminar session type, a deny on the public
            // principal is passed over. Example: depth 0 denies the bit and depth 1 grants it; the
            // walk stops at depth 0 and leaves the grant to the second walk.
            Iterator<Row> iter1 = rows.iterator();
            while (iter1.hasNext())
            {
                Row row = iter1.next();
                if( (row.getLong("denied") & bit) != 0L &&
                    (isVCOrMeeting||isSeminarSession) && ((row.getId(Principal.ID)).getDatabaseId() == (long)Principal.ENUM_IDS.getMap().get(Principal.ID_PUBLIC)))
                {
                    // proceed down the rows if this is a class room meeting and it is public denied,
                    // so that a grant for everyone on an ancestor is still seen
                }
                else if( (row.getLong("denied") & bit) != 0L)
                {
                    // The break leaves iter1 just past the denying row, and the next loop resumes
                    // there.
                    break;
                }

                if( (row.getLong("granted") & bit) != 0L)
                {
                    if (ConfigProperty.enablePermissionsCacheing && shouldCachePermissionsCheck)
                    {
                        authenticatedUserPermissionsCache.cacheObject (cacheLookupKey, true, ConfigProperty.checkPermissionsCacheTTLSeconds);
                    }

                    return true;
                }
            }

            // Second walk over the rows after the deny. It returns true once a grant of the bit
            // has been seen and a row whose granted mask has the 0x200000 flag comes up, on that
            // row or a later one. When the first walk ran to the end without a break, this loop
            // has nothing left to read.
            boolean foundGranted = false;
            while (iter1 .hasNext())
            {
                Row row = iter1.next();
                if( (row.getLong("granted") & bit) != 0L)
                {
                    foundGranted = true;
                }

                if( (row.getLong("granted") & 0x200000L) != 0L && foundGranted)
                {
                    if (ConfigProperty.enablePermissionsCacheing && shouldCachePermissionsCheck)
                    {
                        authenticatedUserPermissionsCache.cacheObject (cacheLookupKey, true, ConfigProperty.checkPermissionsCacheTTLSeconds);
                    }

                    return true;
                }
            }

            // without a regular grant, the sco may still be reachable through a special recording permission
            if (bit == Context.Perm.SEE_IN_LIST || bit == Context.Perm.VIEW || bit == Context.Perm.HOST)
            {
                // A failed sco fetch of any kind returns false for these three bits; otherwise
                // ScoManager.hasSpecialRecordingPermission decides.
                Row sco = null;
                try
                {
                    sco = ctx.fetch(new Sco(acl));
                }
                catch (Exception e)
                {
                    return false;
                }

                if (ScoManager.hasSpecialRecordingPermission(ctx, sco, bit))
                {
                    if (ConfigProperty.enablePermissionsCacheing && shouldCachePermissionsCheck)
                    {
                        authenticatedUserPermissionsCache.cacheObject (cacheLookupKey, true, ConfigProperty.checkPermissionsCacheTTLSeconds);
                    }
                    return true;
                }
            }
            return false;
        }
        else
        {
            // No user id: the guest rules apply, with their own cache and without account-specific
            // permissions.
            return checkGuestPermissions(ctx, sess, acl, ticket, bit, sessionPermMap, grantedPermMap);
        }
    }

    /**
     * Checks the list in chunks of at most maxPsParameterCount rows, since each chunk's ids become
     * statement placeholders; 2500 rows with a limit of 1000 run as 1000, 1000 and 500. The kept
     * rows of all chunks are joined in order into one Rows. maxPsParameterCount must be at least
     * 1, or the chunk size stays zero and the loop never advances.
     */
    public static Rows checkPermissionsOnSCOList (Context ctx, Id sess, Id user, Rows scoList, String ticket, long bit) throws Exception
    {
        List<Row> scoInternalList = scoList.toList();
        int maxChunkSize = ConfigProperty.maxPsParameterCount;
        List<Row> resultList = new ArrayList<Row>();

        while (!scoInternalList.isEmpty()) {
            int chunkSize = Math.min(maxChunkSize, scoInternalList.size());
            List<Row> scoListChunk = scoInternalList.subList(0, chunkSize);
            Rows scoRowsChunk = DBRows.getRows(scoListChunk);
            Rows resultRowsChunk = checkPermissionsOnSCOListInternal(ctx, sess, user, scoRowsChunk, ticket, bit);
            // A chunk whose result cannot be turned into a list is logged and dropped; errors from
            // the check itself propagate.
            try {
                List<Row> resultListChunk = resultRowsChunk.toList();
                resultList.addAll(resultListChunk);
            }
            catch(Exception ex) {
                logger.info(ex.getMessage(), ex);
            }
            finally {
                // The processed prefix is cleared through the subList view in finally, so the next
                // pass starts at the following chunk even after a logged failure.
                scoInternalList.subList(0, chunkSize).clear();
            }
        }
        Rows result = DBRows.getRows(resultList);
        return result;
    }
    /**
     * Batch form of checkPermissions for one chunk: it removes from scoList, through its iterator,
     * every row the user lacks the bit on and returns that same Rows. Transcript grants are
     * collected first, then ACL entries are walked per acl with the same deny and flag rules, then
     * the recording permission is tried for two bit values. There is no cache and no guest branch
     * here.
     */
    private static Rows checkPermissionsOnSCOListInternal (Context ctx, Id sess, Id user, Rows scoList, String ticket, long bit) throws Exception
    {
        Rows rows = null;
        Id account = ctx.getAccount();
        List<Long> permittedAclIds = new ArrayList<Long>();
        // Per-acl meeting and seminar flags come from the list rows themselves, so the walk below
        // needs no sco fetch.
        Map<Long, Boolean> mapIsVCOrMeeting = new HashMap<Long, Boolean>();
        Map<Long, Boolean> mapIsSeminarSession = new HashMap<Long, Boolean>();
        Iterator<Row> iter = scoList.iterator();
        while (iter.hasNext())
        {
            Row rSco = iter.next();
            Long aclId = rSco.getId(Sco.ID).getDatabaseId();
            if (ScoLicenseTypeManager.isMeetingOrVirtualClassroom(rSco, Sco.ICON_MEETING))
                mapIsVCOrMeeting.put(aclId, true);
            else
                mapIsVCOrMeeting.put(aclId, false);
            String type = rSco.getString(Sco.TYPE);
            if (Sco.TYPE_SEMINAR_SESSION.equals(type))
                mapIsSeminarSession.put(aclId, true);
            else
                mapIsSeminarSession.put(aclId, false);
        }
        String customizedAccountPermissionIds = "";
        boolean isAccountHasCustomizedPermissions = false;
        Rows customizedAccountPermissions = ctx.getAccountPermissions();
        // If you are a user of a shared account or limited admin then we will consider customized account permissions.
        if(customizedAccountPermissions.rowCount()>0 && ctx.isCurrentUserMemberOfLimitedAdminGroup())
        {
            customizedAccountPermissionIds = DBUtilityQueries.columnToCsvString(customizedAccountPermissions.toList(), "permission-id-long");
            isAccountHasCustomizedPermissions = true;
        }

        // Transcript source: with no ticket, both transcript tables through a union; with a ticket
        // containing "c-", only pps_current_transcripts; with any other ticket, pps_transcripts.
        String trSelStmt = "(Select permission_id, sco_id, ticket, session_id, date_closed from pps_transcripts WITH (NOLOCK)) t";
        if (ticket == null)
            trSelStmt = "(Select permission_id, sco_id, ticket, session_id, date_closed from pps_transcripts WITH (NOLOCK) Union Select permission_id, sco_id, ticket, session_id, date_closed from pps_current_transcripts WITH (NOLOCK)) t";
        else if (ticket.contains ("c-"))
            trSelStmt = "(Select permission_id, sco_id, ticket, session_id, date_closed from pps_current_transcripts WITH (NOLOCK)) t";

        StringBuilder query = new StringBuilder ( "SELECT a.acl_id, p.permissions_granted AS granted " +
                                                  "FROM " + trSelStmt + ", " +
                                                  "pps_permissions p WITH (NOLOCK), " +
                                                  "pps_acls a WITH (NOLOCK) " +
                                                  "WHERE " +
                                                  "t.permission_id = p.permission_id " +
                                                  "     AND t.sco_id IN (a.acl_id, a.parent_acl_id) ");
        // One placeholder per row, e.g. three rows give "IN (?,?,?)"; an empty list leaves the IN
        // clause out.
        if (scoList.rowCount() > 0)
        {
            query.append ("AND a.acl_id IN (");
            for (int i=0; i < scoList.rowCount(); i++)
            {
                query.append ( i==0? "?" : ",?" );
            }
            query.append (") ");
        }
        if(isAccountHasCustomizedPermissions)
        {
            query.append("AND p.permission_id not in (");
            query.append(customizedAccountPermissionIds);
            query.append(") ");
        }
        query.append (
                    (sess == null? "     AND t.ticket = ? " : "     AND t.session_id = ? ") +
                    (ctx.isReconnecting() && ConfigProperty.ticketReconnectTime > 0? "AND ( t.date_closed IS NULL OR t.date_closed > DATEADD(SECOND, " + (-ConfigProperty.ticketReconnectTime) + ", CURRENT_TIMESTAMP) ) " : "AND t.date_closed IS NULL ")
                    );

        if (isAccountHasCustomizedPermissions)
        {
            // Get the customized permissions if we have any.
            query.append ("UNION SELECT a.acl_id, p.permissions_granted AS granted " +
                          "FROM " + trSelStmt + "," +
                          "pps_account_permissions p WITH (NOLOCK), " +
                          "pps_acls a WITH (NOLOCK) " +
                            "WHERE t.permission_id = p.permission_id " +
                          "     AND t.sco_id IN (a.acl_id, a.parent_acl_id) ");
            if (scoList.rowCount() > 0)
            {
                query.append ("AND a.acl_id IN (");
                for (int i=0; i < scoList.rowCount(); i++)
                {
                    query.append ( i==0? "?" : ",?" );
                }
                query.append (") ");
            }
            query.append (
                    "     AND p.account_id = ? " +
                    (sess == null? "     AND t.ticket = ? " : "     AND t.session_id = ? ")+
                    (ctx.isReconnecting() && ConfigProperty.ticketReconnectTime > 0? "AND ( t.date_closed IS NULL OR t.date_closed > DATEADD(SECOND, " + (-ConfigProperty.ticketReconnectTime) + ", CURRENT_TIMESTAMP) ) " : "AND t.date_closed IS NULL ")
                    );
        }
        query.append (" ORDER BY a.acl_id");

        Statement ps = ctx.prepareStatement(query.toString());
        // Placeholders are numbered by pre-increment in text order. With three rows, a session and
        // customized permissions: 1-3 acl ids, 4 session, 5-7 acl ids again, 8 account, 9 session.
        int index = 0;

        for (Iterator<Row> iter2 = scoList.iterator(); iter2.hasNext();)
        {
            Row row = iter2.next();
            Id aclId = row.getId(Sco.ID);
            index++;
            ps.setId(index, aclId);
        }

        if (sess == null) {
            index++;
            ps.setSensitiveString(index, ticket);
        }
        else {
            index++;
            ps.setId(index, sess);
        }

        if (isAccountHasCustomizedPermissions)
        {
            for (Iterator<Row> iter3 = scoList.iterator(); iter3.hasNext();)
            {
                Row row = iter3.next();
                Id aclId = row.getId(Sco.ID);
                index++;
                ps.setId(index, aclId);
            }
            index++;
            ps.setId(index, account);
            if (sess == null) {
                index++;
                ps.setSensitiveString(index, ticket);
            }
            else {
                index++;
                ps.setId(index, sess);
            }
        }
        rows = ps.getRows();
        // Collects the acls that any transcript mask grants the bit on; the contains test keeps
        // each id once.
        for (Iterator<Row> iter4 = rows.iterator(); iter4.hasNext();)
        {
            Row row = iter4.next();
            if( (row.getLong("granted") & bit) != 0L)
            {
                if(!permittedAclIds.contains(row.getId(Acl.ID).getDatabaseId()))
                    permittedAclIds.add(row.getId(Acl.ID).getDatabaseId());
            }
        }

        // ACL entries for all acls of the chunk: standard masks minus any permission this account
        // customizes, united with the account's customized masks. Both branches are always
        // present, whatever the limited-admin test above found. Ordering by acl id, then acl depth
        // and group depth, keeps each acl's rows together, nearest first.
        query = new StringBuilder("SELECT acl_id, x.granted as granted, x.denied as denied, x.principal_id as principal_id from ( " +
                "SELECT a.acl_id, z.permissions_granted AS granted, " +
                "       z.permissions_denied AS denied,  " +
                "       a.depth as acl_depth, " +
                "       p.depth as group_depth, " +
                "       e.principal_id as principal_id " +
                "FROM pps_acl_entries AS e " + ( ConfigProperty.enablePermissionsIndexHint ? "WITH(INDEX(PK2_PPS_ACL_ENTRIES), NOLOCK), " : "WITH(NOLOCK), ") +
                "    pps_acl_rollup a WITH (NOLOCK), pps_group_member_rollup p WITH (NOLOCK), " +
                "    pps_permissions z " +
                "WHERE ");
        if (scoList.rowCount() > 0)
        {
            query.append ("a.acl_id IN (");
            for (int i=0; i < scoList.rowCount(); i++)
            {
                query.append ( i==0? "?" : ",?" );
            }
            query.append (") ");
        }
        // The customized permissions override the non-customized
        query.append("    AND (p.principal_id IN (?, -12, -10)) " +
                    "    AND e.acl_id = a.parent_acl_id " +
                    "    AND e.principal_id = p.group_id " +
                    "    AND e.permission_id = z.permission_id " +
                    "    AND z.permission_id not in ( " +
                    "    SELECT ap.permission_id from pps_account_permissions ap " +
                    "    WHERE ap.account_id = ?) " +
                    "UNION SELECT a.acl_id, z.permissions_granted AS granted, " +
                    "       z.permissions_denied AS denied, " +
                    "       a.depth as acl_depth, " +
                    "       p.depth as group_depth, " +
                    "       e.principal_id as principal_id " +
                    "FROM   pps_acl_entries AS e " + ( ConfigProperty.enablePermissionsIndexHint ? "WITH(INDEX(PK2_PPS_ACL_ENTRIES)), " : ", ") +
                    "       pps_acl_rollup a, pps_group_member_rollup p WITH (NOLOCK), " +
                    "       pps_account_permissions z " +
                    "WHERE ");
        if (scoList.rowCount() > 0) {
            query.append("a.acl_id IN (");
            for (int i=0; i < scoList.rowCount(); i++) {
                query.append(i==0? "?" : ",?");
            }
            query.append(") ");
        }
        query.append("    AND (p.principal_id IN (?, -12, -10)) " +
                    "    AND e.acl_id = a.parent_acl_id " +
                    "    AND e.principal_id = p.group_id " +
                    "    AND e.permission_id = z.permission_id " +
                    "    AND z.account_id = ? ) " +
                    "x ORDER BY acl_id, x.acl_depth, x.group_depth ");

        ps = ctx.prepareStatement(query.toString());

        // Bindings follow the text: acl ids, user, account, then acl ids, user, account again. Two
        // rows give 1-2 ids, 3 user, 4 account, 5-6 ids, 7 user, 8 account.
        index = 0;

        for (Iterator<Row> iter5 = scoList.iterator(); iter5.hasNext();)
        {
            Row row = iter5.next();
            Id aclId = row.getId(Sco.ID);
            index++;
            ps.setId(index, aclId);
        }

        index++;
        ps.setId(index, user);
        index++;
        ps.setId(index, account);

        for (Iterator<Row> iter6 = scoList.iterator(); iter6.hasNext();)
        {
            Row row = iter6.next();
            Id aclId = row.getId(Sco.ID);
            index++;
            ps.setId(index, aclId);
        }

        index++;
        ps.setId(index, user);
        index++;
        ps.setId(index, account);

        rows = ps.getRows();

        // Walks the grouped rows with per-acl state. isDenied, foundGranted and isSkip reset when
        // the acl id changes, and isSkip is set up front when the new acl was already permitted by
        // a transcript grant. The first group starts unskipped; the contains checks still keep
        // permittedAclIds free of duplicates.
        Iterator<Row> iter7 = rows.iterator();
        boolean isDenied = false;
        boolean isSkip = false;
        Id currAcl = null;
        boolean foundGranted = false;
        while (iter7.hasNext())
        {
            Row row = iter7.next();
            Id currRowAcl = row.getId(Acl.ID);
            if(currAcl == null) {
                currAcl = currRowAcl;
            }
            else if( currAcl.getDatabaseId() != currRowAcl.getDatabaseId()) {
                currAcl = currRowAcl ;
                isDenied = false;
                foundGranted = false;

                if(permittedAclIds.contains(currAcl.getDatabaseId()))
                    isSkip = true;
                else
                    isSkip = false;
            }

            if(isSkip) continue;

            // A deny marks the rest of this acl's rows as after-deny. The exception is a public
            // deny on a meeting, classroom or seminar session, which is passed over as in
            // checkPermissions.
            if( (row.getLong("denied") & bit) != 0L) {
                boolean isVCOrMeeting = mapIsVCOrMeeting.get(currAcl.getDatabaseId());
                boolean isSeminarSession = mapIsSeminarSession.get(currAcl.getDatabaseId());
                if((isVCOrMeeting || isSeminarSession) &&
                    (((row.getId(Principal.ID)).getDatabaseId() == (long)Principal.ENUM_IDS.getMap().get(Principal.ID_PUBLIC)))) {
                    // proceed down the rows if this is a class room meeting and it is public denied whereas to exit right away
                }
                else {
                    isDenied = true;
                }
            }

            // After a deny, the acl is permitted once a grant of the bit has been seen and a row
            // with the 0x200000 flag follows, as in the second walk of checkPermissions. The row
            // that set isDenied is itself checked here, so its own granted mask counts.
            if(isDenied) {
                if( (row.getLong("granted") & bit) != 0L)
                    foundGranted = true;

                if( (row.getLong("granted") & 0x200000L) != 0L && foundGranted) {
                    if(!permittedAclIds.contains(currAcl.getDatabaseId()))
                        permittedAclIds.add(currAcl.getDatabaseId());
                    isSkip = true;
                    continue;
                }
            }
            else
            {
                // No deny yet: the first row granting the bit permits the acl, and the rest of its
                // group is skipped.
                if( (row.getLong("granted") & bit) != 0L) {
                    if(!permittedAclIds.contains(currAcl.getDatabaseId()))
                        permittedAclIds.add(currAcl.getDatabaseId());
                    isSkip = true;
                    continue;
                }
            }
        }

        // Rows not permitted are removed. For bit values 2 and 4, a sco that passes
        // hasSpecialRecordingPermission is kept; a failed sco fetch removes the row.
        for (Iterator<Row> iter4 = scoList.iterator(); iter4.hasNext();)
        {
            Row r = iter4.next();
            if(!permittedAclIds.contains(r.getId(Sco.ID).getDatabaseId()))
            {
                if (bit != 2L && bit != 4L)
                  iter4.remove();
                else
                {
                    Row sco = null;
                    try
                    {
                        sco = ctx.fetch(new Sco(r.getId(Sco.ID)));
                    }
                    catch (Exception e)
                    {
                        iter4.remove();
                        continue;
                    }
                    if (!ScoManager.hasSpecialRecordingPermission(ctx, sco , bit))
                        iter4.remove();
                }
            }
        }
        return scoList;
    }


    /**
     * Results of checkGuestPermissions; as in the user cache, only true is ever stored.
     */
    private static final PrettyGoodCache<Boolean> guestUserPermissionsCache = PrettyGoodCache.createCache("checkGuestPermissions");
    /**
     * Host id shared by registerHost, getNextLong and resetSequences. All three are static
     * synchronized, so they update it under the class lock.
     */
    private static Id m_hostId;


    /**
     * A null cachePermissionsChecksForScoTypes makes no sco type cacheable.
     */
    private static final boolean isScoTypeWithCacheablePermissions (long scoType) throws Exception
    {
        return ConfigProperty.cachePermissionsChecksForScoTypes != null && ConfigProperty.cachePermissionsChecksForScoTypes.contains (scoType);
    }

    /**
     * Guest form of checkPermissions: transcript grants first, then ACL entries for the one fixed
     * principal id in the query. There are no account-specific permissions, no public-deny
     * exception and no recording permission path. The transcript query has no date_closed
     * condition, so grants from closed transcripts also count. Row sets are memoized in the
     * caller's maps per acl database id, as in checkPermissions.
     */
    public static boolean checkGuestPermissions (Context ctx, Id sess, Id acl, String ticket, long bit, Map<String, Rows> sessionPermMap, Map<String, Rows> grantedPermMap) throws Exception
    {
        String cacheLookupKey = null;
        boolean shouldCachePermissionsCheck = false;
        if (ConfigProperty.enablePermissionsCacheing)
        {
            // Key built from the session and acl ids plus ticket and bit; no user or account id
            // takes part.
            StringBuilder cacheLookupKeyBuilder = CacheUtil.getCacheKeyFromIdList(sess, acl);
            cacheLookupKeyBuilder.append (".");
            cacheLookupKeyBuilder.append (ticket);
            cacheLookupKeyBuilder.append (".");
            cacheLookupKeyBuilder.append (bit);
            cacheLookupKey = cacheLookupKeyBuilder.toString();

            shouldCachePermissionsCheck = false;
            Long scoType = getScoType(ctx, acl);
            if (scoType != null && isScoTypeWithCacheablePermissions(scoType))
            {
                shouldCachePermissionsCheck = true;
                Boolean cachedResult = guestUserPermissionsCache.cacheLookup(cacheLookupKey);
                if (cachedResult != null)
                    return cachedResult;
            }
        }

        String key = String.valueOf(acl.getDatabaseId());

        Rows rows = null;
        if(sessionPermMap.containsKey(key))
            rows = sessionPermMap.get(key);
        else if(ConfigProperty.inheritPermFromMeeting)
        {
            // here we are checking for content added in a class room meeting and being added to class
            // maintenance/recycleBin folder, we need to compute its permission based on parent's permission
            if(ctx.scoPropertyExists(acl.getDatabaseId(), "CONTENT_SHARED_IN_MEETING")&&
                    ctx.getScoProperties(acl.getDatabaseId()).getBoolean("CONTENT_SHARED_IN_MEETING"))
            {
                Boolean isParentPermGranted = isPermGrantedForParentTranscript(ctx,acl,bit,sessionPermMap);
                if(isParentPermGranted!=null)
                    return isParentPermGranted;
            }
            else
            {
                // retrieve the permission properties from fcs if the meeting is still in progress
                Boolean isPermGranted = getPermissionForRunningMeeting(ctx, acl, sess, ticket, bit, sessionPermMap);
                if(isPermGranted!=null)
                    return isPermGranted;
            }
        }
        if(rows == null)
        {
            // Pattern with %s for the transcript table. String.format fills it once for
            // pps_transcripts and, when currentTranscriptTablesEnabled is set, again for
            // pps_current_transcripts in a UNION, giving two or four placeholders.
            String psTextPattern =
                    "SELECT DISTINCT p.permissions_granted AS granted FROM pps_permissions p " + ctx.getUtilityQueries().getWithHint("NOLOCK") +
                   "JOIN %s t " + ctx.getUtilityQueries().getWithHint("NOLOCK") +
                            " ON  t.permission_id = p.permission_id " +
                            "JOIN pps_acls a " + ctx.getUtilityQueries().getWithHint("NOLOCK") +
                            " ON t.sco_id IN (a.acl_id, a.parent_acl_id) " +
                            "WHERE " + "a.acl_id=? " + (sess == null? "AND t.ticket=? " : " AND t.session_id=? ");
            String psText = null;
            psText = String.format(psTextPattern,"pps_transcripts");
            if (ConfigProperty.currentTranscriptTablesEnabled){
                psText += "UNION ";
                psText += String.format(psTextPattern, "pps_current_transcripts");
            }
            Statement ps = ctx.prepareStatement(psText, false);
            // Each branch takes the acl, then the session or ticket, so the second branch binds at
            // 3 and 4.
            ps.setId(1, acl);
            if (sess == null)
            {
                ps.setSensitiveString(2, ticket);
            }
            else
            {
                ps.setId(2, sess);
            }
            if (ConfigProperty.currentTranscriptTablesEnabled)
            {
                ps.setId(3, acl);
                if (sess == null)
                {
                    ps.setSensitiveString(4, ticket);
                }
                else
                {
                    ps.setId(4, sess);
                }
            }
            rows = ps.getRows();
            sessionPermMap.put(key, rows);
        }

        // Any memoized or queried mask with the bit set grants the guest at once.
        Iterator<Row> iter = rows.iterator();
        while (iter.hasNext())
        {
            Row row = iter.next();
            if( (row.getLong("granted") & bit) != 0L)
            {
                if (ConfigProperty.enablePermissionsCacheing && shouldCachePermissionsCheck)
                {
                    // this really shouldn't happen, otherwise we would have hit the PermissionsCache above
                    guestUserPermissionsCache.cacheObject (cacheLookupKey, true, ConfigProperty.checkPermissionsCacheTTLSeconds);
                }

                return true;
            }
        }

        if(grantedPermMap.containsKey(key))
            rows = grantedPermMap.get(key);
        else
        {
            String withHint = ctx.getUtilityQueries().getWithHint("NOLOCK");
            // The index hint is added only when enableGuestPermissionsIndexHint is set; otherwise
            // the plain NOLOCK hint is used.
            String withIndexHint = ConfigProperty.enableGuestPermissionsIndexHint ? ctx.getUtilityQueries().getWithHint("INDEX(PK2_PPS_ACL_ENTRIES)", "NOLOCK") : withHint;
            Statement ps = ctx.prepareStatement("SELECT z.permissions_granted AS granted, " +
                       "       z.permissions_denied AS denied " +
                       "FROM PPS_ACL_ENTRIES AS e " + withIndexHint +
                        "    INNER JOIN PPS_ACL_ROLLUP AS a " + withHint + " ON a.PARENT_ACL_ID = e.ACL_ID " +
                        "    INNER JOIN PPS_GROUP_MEMBER_ROLLUP AS p " + withHint + " ON e.PRINCIPAL_ID = p.GROUP_ID " +
                        "    INNER JOIN PPS_PERMISSIONS AS z " + withHint + " ON e.PERMISSION_ID = z.PERMISSION_ID " +
                        "WHERE a.acl_id = ? " +
                        "    AND p.principal_id=-10 " +
                        "    AND e.acl_id = a.parent_acl_id " +
                        "    AND e.principal_id = p.group_id " +
                       "    AND e.permission_id = z.permission_id " +
                        "ORDER BY a.depth, p.depth ",
                        false);
            ps.setId(1, acl);
            rows = ps.getRows();
            grantedPermMap.put(key, rows);
        }

        // Nearest entries first: any deny ends this walk, and a grant met before one returns true.
        Iterator<Row> iter1 = rows.iterator();
        while (iter1.hasNext())
        {
            Row row = iter1.next();

            if( (row.getLong("denied") & bit) != 0L)
            {
                break;
            }
            if( (row.getLong("granted") & bit) != 0L)
            {
                if (ConfigProperty.enablePermissionsCacheing && shouldCachePermissionsCheck)
                {
                    guestUserPermissionsCache.cacheObject (cacheLookupKey, true, ConfigProperty.checkPermissionsCacheTTLSeconds);
                }
                return true;
            }
        }

        // Rows after the deny grant only when a grant of the bit has been seen and a row carrying
        // the 0x200000 flag follows, as in checkPermissions.
        boolean foundGranted = false;
        while (iter1.hasNext())
        {
            Row row = iter1.next();

            if( (row.getLong("granted") & bit) != 0L)
            {
                foundGranted = true;
            }

            if( (row.getLong("granted") & 0x200000L) != 0L && foundGranted)
            {
                if (ConfigProperty.enablePermissionsCacheing && shouldCachePermissionsCheck)
                {
                    guestUserPermissionsCache.cacheObject (cacheLookupKey, true, ConfigProperty.checkPermissionsCacheTTLSeconds);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Reads the "permissions" property of a meeting still running, by ticket when there is no
     * session, and returns whether it holds the bit. A null property means no answer, so the
     * result is null. The value is stored as a one-row set under the acl id before it is parsed. A
     * non-numeric value therefore leaves that row in the map, while the parse error is logged and
     * null is returned.
     */
    public static Boolean getPermissionForRunningMeeting(Context ctx, Id scoId, Id sess, String ticket,
                                                       Long bit, Map<String, Rows> sessionPermMap){
        try {
            String perm = sess == null ?
                    RTMPHandler.getPropertyByTicket(ctx, scoId, ticket, "permissions") :
                    RTMPHandler.getPropertyBySession(ctx, scoId, sess, "permissions");
            if(perm == null) return null;
            Row permRow = Row.emptyRow();
            permRow.set("granted", perm);
            List<Row> perms = new ArrayList<Row>();
            perms.add(permRow);
            Rows rows = Rows.getRows(perms);
            sessionPermMap.put(String.valueOf(scoId.getDatabaseId()), rows);
            // Property "6" with bit 4 gives 6 & 4 = 4, so true.
            return (Long.parseLong(perm) & bit) != 0L;
        } catch (Exception ex) {
            logger.error("Error getting permissions for running meeting");
        }
        return null;
    }

    /**
     * Answers from the transcript permission recorded in ctx for this acl by hasOpenMeetingTicket
     * or setOpenMeetingTranscriptPermission. The permission id is mapped to its granted mask
     * through ConfigProperty.enumTablesDataMap, stored as a one-row set in sessionPermMap, and
     * tested against the bit. Returns null when nothing is recorded or when any step throws; the
     * error is logged.
     */
    public static Boolean isPermGrantedForParentTranscript(Context ctx, Id acl, Long bit, Map<String, Rows> sessionPermMap){

        Boolean isParentPermGranted = null;
        try {
            if(ctx.getScoTranscriptPermission(acl.getDatabaseId())!=null)
            {
                Long transcriptPermission = ctx.getScoTranscriptPermission(acl.getDatabaseId()).getDatabaseId();
                Long bitPermission = ConfigProperty.enumTablesDataMap.get("PPS_PERMISSIONS").get(transcriptPermission).getLong("permissions-granted");
                if(bitPermission!=null)
                {
                    Row permRow = Row.emptyRow();
                    permRow.set("granted", bitPermission.longValue());
                    List<Row> perms = new ArrayList<Row>();
                    perms.add(permRow);
                    Rows permRows = Rows.getRows(perms);
                    sessionPermMap.put(String.valueOf(acl.getDatabaseId()), permRows);
                    // return true if this the permGranted is what it is requested for
                    if((bitPermission & bit)!=0L)
                        isParentPermGranted = true;
                    else
                        isParentPermGranted = false;
                    logger.info("content is in meeting for which user has a valid ticket, parent permission = " + isParentPermGranted);
                }
            }
        } catch (Exception ex) {
            logger.error("Error getting permissions for parent transcript");
        }
        return isParentPermGranted;
    }


    /**
     * True when a row with this cookie has a positive number of seconds left, so a session ending
     * this very second counts as inactive. The EXISTS wrapper returns one row whose boolean column
     * is named after DBRows.ResultType.EXISTS in lower case.
     */
    public static boolean hasActiveSession(Context ctx, String cookie) throws Exception
    {
        String withHint = ctx.getUtilityQueries().getWithHint("NOLOCK");
        String datediffsql = ctx.getUtilityQueries().getDateDiff("second",
                ctx.getUtilityQueries().getCurrentUTCDate(), "disabled");

        String cmdText =    "SELECT session_id " +
                        "FROM pps_user_sessions " + withHint +
                        " WHERE " +
                        "session_cookie = ? " +
                        "AND " + datediffsql + " > 0";

        String cmdExistsText = ctx.getUtilityQueries().wrapWithExists(cmdText);

        Statement ps = ctx.prepareStatement(cmdExistsText, false);
        ps.setSensitiveString(1, cookie);
        boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
        return result;
    }

    /**
     * Returns the ids among the given sessions whose expiry is already past. Element values are
     * written into the IN list with toString rather than bound, and the trailing ", " is cut off,
     * so {5, 9} gives "in (5, 9)" in set order. An empty set runs no query and returns an empty
     * set.
     */
    public static Set<Long> getClosedSessionSet(Context ctx, Set sessions) throws Exception
    {
        Set<Long> sessionIds = new HashSet<Long>();

        if(sessions.size() > 0) {
            Iterator iterator = sessions.iterator();
            StringBuilder statement =
                    new StringBuilder ("SELECT session_id FROM pps_user_sessions WHERE session_id in (");

            while(iterator.hasNext()) {
                statement.append( iterator.next()+ ", ");
            }

            statement = statement.delete(statement.length()-2, statement.length());
            statement.append( ") AND disabled < CURRENT_TIMESTAMP");
            Statement ps = ctx.prepareStatement(statement.toString());
            Rows rows = ps.getRows();
            Iterator<Row> iteratorRow = rows.iterator();

            // populate set with sessionIds for closed sessions
            while (iteratorRow.hasNext()) {
                Row row = iteratorRow.next();
                sessionIds.add(row.getLong("session-id"));
            }
        }

        return sessionIds;
    }

    /**
     * Looks up the transcript by ticket, reopens it if it was closed within the reconnect period,
     * and returns its row plus the session cookie. ticket_expired is the seconds since
     * date_closed, or null while the ticket is open. Example with reconnectPeriod 30: closed 20
     * seconds ago reopens it. Closed 30 seconds ago, or any period of zero or less, throws
     * TicketExpired.
     */
    public static Row getSessionByTicket(Context ctx, String ticketValue, int reconnectPeriod) throws Exception
    {
        if (NO_TICKET.equalsIgnoreCase(ticketValue))
            throw new StatusException.NoData();

        String datediffsql = ctx.getUtilityQueries().getDateDiff("second",
                "date_closed", ctx.getUtilityQueries().getCurrentUTCDate());

        // Tickets containing "c-" are read from pps_current_transcripts, all others from
        // pps_transcripts; the same choice is passed on to clearTicketClosedDate.
        Statement ps = ctx.prepareStatement("SELECT transcript_id, session_id, sco_id, " + datediffsql + " AS ticket_expired" +
                (ticketValue.contains("c-") ? " FROM pps_current_transcripts" : " FROM pps_transcripts") +
                " WHERE ticket = ?",
                false);
        ps.setSensitiveString(1, ticketValue);
        Row ticket = ps.getRow();

        // only allow expired tickets (date_closed not null) if re-validation is allowed
        if (!ticket.isNull("ticket-expired"))
        {
            if (reconnectPeriod <= 0)
            {
                logger.info("DAL.getSessionByTicket(), expired ticket: " +
                        TextUtil.obfuscateSensitiveData(ticketValue) + ", no reconnect");
                throw new StatusException.NoAccess.TicketExpired();
            }

            long expired = ticket.getLong("ticket-expired");
            if (expired >= reconnectPeriod)
            {
                logger.info("DAL.getSessionByTicket(), expired ticket: " + TextUtil.obfuscateSensitiveData(ticketValue) +
                        ", expired=" + expired + ", reconnectPeriod=" +
                        reconnectPeriod);
                throw new StatusException.NoAccess.TicketExpired();
            }
            logger.debug("DAL.getSessionByTicket(), revalidating ticket: " + TextUtil.obfuscateSensitiveData(ticketValue));
            // just ignore the date_closed field
            clearTicketClosedDate(ctx, ticket.getId("transcript-id"), ticketValue.contains("c-"));
        }

        // The transcript's session id leads to the user session row whose cookie is added to the
        // result.
        Id session_id = ticket.getId("session-id");

        // get the user session cookie

        ps = ctx.prepareStatement("SELECT session_cookie FROM pps_user_sessions WHERE session_id = ?",
                false);
        ps.setId(1, session_id);
        Row session = ps.getRow();

        // The result is the transcript columns plus the session cookie under UserSession.COOKIE.
        Row transcriptDetailsRow = Row.copyRow(ticket);
        transcriptDetailsRow.set(UserSession.COOKIE, session.getString(UserSession.COOKIE));

        return transcriptDetailsRow;
    }

    /**
     * True when a transcript with this ticket exists for the sco, in the table the "c-" test
     * selects. A positive maxAge keeps only transcripts created less than that many seconds ago;
     * zero or less drops the age test.
     */
    public static boolean hasTranscriptByTicketAndScoId(Context ctx, String ticket, String scoId, int maxAge) throws Exception
    {
        boolean found = false;
        boolean filterOnAge = maxAge > 0;

        String cmdText = "SELECT t.transcript_id " +
                (ticket.contains("c-") ? " FROM pps_current_transcripts t WITH(NOLOCK) " : " FROM pps_transcripts t WITH(NOLOCK) ") +
                " WHERE t.ticket = ? AND t.sco_id = ?" +
                (filterOnAge ? " AND t.date_created > ( CURRENT_TIMESTAMP - " + maxAge + " UNITS SECOND)" : "");

        String cmdExistsText = ctx.getUtilityQueries().wrapWithExists(cmdText);

        Statement ps = ctx.prepareStatement(cmdExistsText);
        ps.setSensitiveString(1, ticket);
        ps.setString(2, scoId);
        found = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
        return found;
    }

    /**
     * Looks for any open meeting or archive transcript of the cookie's session, with no sco
     * filter.
     */
    public static boolean hasOpenMeetingTicket(Context ctx, String cookie, int maxAge) throws Exception
    {
        return hasOpenMeetingTicket(ctx, cookie, maxAge, null, false);
    }

    /**
     * Finds the newest session for the cookie, then looks for one matching transcript of that
     * session. With scoId, it must be that sco and be a meeting in INCOMPLETE status or archive
     * content in COMPLETED status. Without scoId, it can be any meeting or archive content not in
     * NOT_ATTEMPTED status. Only open transcripts count unless isWebRTCRecording is set, and a
     * positive maxAge limits transcript age. A proxy viewer who finds nothing gets a second check
     * through isRecordingUserInActiveMeeting.
     */
    public static boolean hasOpenMeetingTicket(Context ctx, String cookie, int maxAge, Id scoId, boolean isWebRTCRecording) throws Exception
    {
        boolean found = false;
        boolean filterOnAge = maxAge > 0;

        StringBuilder query = new StringBuilder();
        // TOP 1 with ORDER BY date_created DESC selects the newest session for the cookie.
        query.append("SELECT TOP 1 session_id, user_id");
        query.append(" FROM pps_user_sessions WITH(NOLOCK)");
        query.append(" WHERE session_cookie = ? ORDER BY date_created DESC");

        Statement ps = ctx.prepareStatement(query.toString());
        ps.setSensitiveString(1, cookie);
        Row session = ps.getRow();
        Id session_id = session.getId("session-id");
        Id user_id = session.getId("user-id");

        query = new StringBuilder();
        query.append("SELECT TOP 1 t.transcript_id, s.sco_id, t.ticket, t.date_created, t.permission_id ");
        query.append(" FROM pps_transcripts t WITH(NOLOCK)");
        query.append(" JOIN pps_scos s WITH(NOLOCK) ON t.sco_id = s.sco_id");
        query.append(" WHERE t.session_id = ?");
        if(!isWebRTCRecording) {
            query.append(" AND t.date_closed IS NULL");
        }
        if (scoId != null)
        {
            query.append(" AND s.sco_id = ?");
            query.append(" AND ((s.type = ? AND t.status = ?) OR (s.type = ? AND s.icon = ? AND t.status = ?))");
        }
        else
        {
            query.append(" AND (s.type = ? OR (s.type = ? AND s.icon = ?))");
            query.append(" AND t.status != ?");
        }

        if (filterOnAge) {
            query.append(" AND t.date_created > DATEADD(second, -" + maxAge + ", CURRENT_TIMESTAMP)");
        }

        ps = ctx.prepareStatement(query.toString());
        int index = 1;
        ps.setId(index++, session_id);
        if (scoId != null)
        {
            ps.setId(index++, scoId);
            ps.setLong(index++, Sco.TYPE_MEETING);
            // The status column is compared as a one-character string made from the enum value.
            ps.setString(index++, Character.toString((char)Transcript.ENUM_STATUS.getEnumValue(Transcript.STATUS_INCOMPLETE)));
            ps.setLong(index++, Sco.TYPE_CONTENT);
            ps.setLong(index++, Sco.ICON_ARCHIVE);
            ps.setString(index++, Character.toString((char)Transcript.ENUM_STATUS.getEnumValue(Transcript.STATUS_COMPLETED)));
        }
        else
        {
            ps.setLong(index++, Sco.TYPE_MEETING);
            ps.setLong(index++, Sco.TYPE_CONTENT);
            ps.setLong(index++, Sco.ICON_ARCHIVE);
            ps.setString(index++, Character.toString((char)Transcript.ENUM_STATUS.getEnumValue(Transcript.STATUS_NOT_ATTEMPTED)));
        }
        Rows openTranscripts = ps.getRows();
        // TOP 1 limits the result, so the count is 0 or 1.
        found = openTranscripts.rowCount() == 1;

        //add to precondition map based on ConfigProperty.inheritPermFromMeeting
        if (ConfigProperty.inheritPermFromMeeting && found && scoId != null && openTranscripts.getRow().getId(Transcript.PERMISSION) != null)
        {
            // The permission id recorded here is what isPermGrantedForParentTranscript later reads
            // for this sco.
            ctx.setScoTranscriptPermission(scoId.getDatabaseId(), openTranscripts.getRow().getId(Transcript.PERMISSION));
        }

        // a recording user might have a different session. Lets handle that case here
        if (!found && user_id != null)
        {
            // Only sessions with a user id reach this fallback; a session without a user skips it.
            Row principal = ctx.fetch(new Principal(user_id));
            boolean isRecordingUser = Principal.TYPE_PROXY_VIEWER.equals(principal.getString(Principal.TYPE));
            if (isRecordingUser) {
                // in this case, lets pick up the latest session for the user
                found = isRecordingUserInActiveMeeting(ctx, user_id, session_id, maxAge);
            }
        }

        return found;
    }

    /**
     * Records the permission of the session's open meeting transcript for both the sco's folder
     * and the sco itself, so content inside a running meeting can take it through
     * isPermGrantedForParentTranscript. The transcript must be on the folder, in INCOMPLETE
     * status, still open and created within maxAgeSessionExtensionForContent seconds. Nothing is
     * recorded when no such transcript exists or it has no permission.
     */
    public static void setOpenMeetingTranscriptPermission(Context ctx, Row sco) throws Exception
    {
        StringBuilder query = new StringBuilder();
        Id scoId = sco.getId(Sco.ID);
        Id folderId = sco.getId(Sco.FOLDER_ID);
        Id session_id = ctx.getSession();
        query.append("SELECT TOP 1 t.transcript_id, t.sco_id, t.ticket, t.date_created, t.permission_id ");
        query.append(" FROM pps_transcripts t WITH(NOLOCK)");
        query.append(" WHERE t.session_id = ?");
        query.append(" AND t.sco_id = ? ");
        query.append(" AND t.date_closed IS NULL");
        query.append(" AND t.status = ?");
        query.append(" AND t.date_created > DATEADD(second, -" + ConfigProperty.maxAgeSessionExtensionForContent + ", CURRENT_TIMESTAMP)");

        Statement ps = ctx.prepareStatement(query.toString());
        int index = 1;
        ps.setId(index++, session_id);
        // The transcript is sought on the folder, not on the sco; the sco's own id is used only
        // when the permission is recorded.
        ps.setId(index++, folderId);
        ps.setString(index++, Character.toString((char)Transcript.ENUM_STATUS.getEnumValue(Transcript.STATUS_INCOMPLETE)));
        Rows openTranscripts = ps.getRows();
        boolean found = openTranscripts.rowCount() == 1;
        if (found && openTranscripts.getRow().getId(Transcript.PERMISSION) != null)
        {
            ctx.setScoTranscriptPermission(folderId.getDatabaseId(), openTranscripts.getRow().getId(Transcript.PERMISSION));
            ctx.setScoTranscriptPermission(scoId.getDatabaseId(), openTranscripts.getRow().getId(Transcript.PERMISSION));
        }
    }

    /**
     * True when this principal and session have a transcript on a sco whose active host row has
     * status 'A', created within maxAge seconds. The age condition is always added, so maxAge 0
     * gives DATEADD(second, -0, CURRENT_TIMESTAMP) and only rows created after now match.
     */
    private static boolean isRecordingUserInActiveMeeting(Context ctx, Id user_id, Id session_id, int maxAge) throws Exception
    {
        boolean found = false;

        StringBuilder query = new StringBuilder();
        query.append("SELECT TOP 1 t.transcript_id, t.sco_id, t.ticket, t.date_created");
        query.append(" FROM pps_transcripts t WITH(NOLOCK)");
        query.append(" JOIN pps_sco_active_hosts sah WITH(NOLOCK) ON t.sco_id = sah.sco_id");
        query.append(" WHERE t.principal_id=? AND t.session_id = ? AND sah.STATUS='A'");
        query.append(" AND t.date_created > DATEADD(second, -" + maxAge + ", CURRENT_TIMESTAMP)");

        Statement ps = ctx.prepareStatement(query.toString());
        int index = 1;
        ps.setId(index++, user_id);
        ps.setId(index++, session_id);
        found = ps.getRows().rowCount() == 1;

        return found;
    }

    /**
     * True when the ticket has an open transcript in pps_transcripts that is a meeting in
     * INCOMPLETE status or archive content in COMPLETED status. Tickets are not routed by the "c-"
     * prefix here. A positive maxAge adds the age limit; zero or less drops it.
     */
    public static boolean isTicketOpenMeetingOrRecording(Context ctx, String ticket, int maxAge) throws Exception
    {
        boolean filterOnAge = maxAge > 0;

        StringBuilder query = new StringBuilder();

        query = new StringBuilder();
        query.append("SELECT TOP 1 t.transcript_id, s.sco_id, t.ticket, t.date_created");
        query.append(" FROM pps_transcripts t WITH(NOLOCK)");
        query.append(" JOIN pps_scos s WITH(NOLOCK) ON t.sco_id = s.sco_id");
        query.append(" WHERE t.ticket = ?");
        query.append(" AND t.date_closed IS NULL");
        query.append(" AND ((s.type = ? AND t.status = ?) OR (s.type = ? AND s.icon = ? AND t.status = ?))");

        if (filterOnAge) {
            query.append(" AND t.date_created > DATEADD(second, -" + maxAge + ", CURRENT_TIMESTAMP)");
        }

        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(query.toString()));
        int index = 1;
        ps.setSensitiveString(index++, ticket);
        ps.setLong(index++, Sco.TYPE_MEETING);
        ps.setString(index++, Character.toString((char)Transcript.ENUM_STATUS.getEnumValue(Transcript.STATUS_INCOMPLETE)));
        ps.setLong(index++, Sco.TYPE_CONTENT);
        ps.setLong(index++, Sco.ICON_ARCHIVE);
        ps.setString(index++, Character.toString((char)Transcript.ENUM_STATUS.getEnumValue(Transcript.STATUS_COMPLETED)));

        boolean found = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
        return found;
    }
    /**
     * Clears the ticket close date allowing for re-use
     *
     * @param ctx Adaptor context
     * @param ticketId Id of the ticket
     * @param useCurrent whether the ticket lives in the current transcripts table
     * @throws Exception
     */
    public static void clearTicketClosedDate(Context ctx, Id ticketId, boolean useCurrent) throws Exception
    {
        // When reconnectingTicketReopenTranscript is off, transcripts in status 'C' keep their
        // close date; getSessionByTicket still goes on with such a ticket.
        Statement ps = ctx.prepareStatement((useCurrent ? "UPDATE pps_current_transcripts " : "UPDATE pps_transcripts ") +
                "SET date_closed=NULL WHERE transcript_id = ? " +
                (ConfigProperty.reconnectingTicketReopenTranscript ? "" : "  AND status <> 'C' "), false);
        ps.setId(1, ticketId);
        ps.executeUpdates();
    }

    /**
     * Sco id, sco account and transcript asset for the ticket, from the table the "c-" prefix
     * selects.
     */
    public static Row getScoInfoByTicket(Context ctx, String ticket) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT s.sco_id, s.account_id, t.asset_id " +
                        " FROM pps_scos s, " +
                        (ticket.contains("c-") ? "pps_current_transcripts t " : "pps_transcripts t ") + "WITH (NOLOCK) " +
                        " WHERE t.ticket = ? AND t.sco_id = s.sco_id "
        );
        ps.setSensitiveString(1, ticket);
        return ps.getRow();
    }

    /**
     * Takes the highest-version asset of type 3 for the sco, together with the sco's account and
     * url path.
     */
    public static Row getScoInfoById(Context ctx, String scoId) throws Exception {
        Statement ps = ctx.prepareStatement(
                  "SELECT TOP 1 s.sco_id, s.account_id, sa.asset_id, s.url_path " +
                        " FROM pps_scos s, pps_sco_assets sa " +
                        " WHERE s.sco_id = ? " +
                        " AND s.sco_id = sa.sco_id " +
                        " AND sa.asset_type=3 " +
                        " ORDER BY sa.version desc "
        );
        ps.setString(1, scoId);
        return ps.getRow();
    }

    /**
     * Version column of the sco with this id, which is bound as a string.
     */
    public static String getScoVersion(Context ctx, String scoId) throws Exception {
        Statement ps = ctx.prepareStatement(
                          "SELECT version " +
                                " FROM pps_scos " +
                                " WHERE sco_id = ?", false
        );
        ps.setString(1, scoId);
        return ps.getRow().getString("version");
    }

    /**
     * Registers with no pool and the generic designated function.
     */
    public static synchronized void registerHost (Context ctx) throws Exception
    {
        registerHost(ctx, null, Host.DESIGNATED_FUNCTION_GENERIC);
    }
    /**
     * Makes sure this server's row in pps_enum_data_hosts exists and is current, then publishes
     * hostId and hostTicket in ConfigProperty. An existing row gets license, zone, status letter,
     * expiry, external name, a new ticket and the rtmp sequence in one transaction. A missing row
     * is inserted and registerHost(ctx) is called, after which the loop runs again and applies
     * this call's pool and function. A first registration therefore updates the row twice and
     * publishes the second ticket. The recursive call re-enters the same lock.
     */
    public static synchronized void registerHost (Context ctx, Long poolId, String designatedFunction) throws Exception
    {
        while( true )
        {
            try {
                // Select and update share one transaction; the NoData handler fails it and opens a
                // new one for the insert.
                ctx.beginTrans();
                Statement ps = ctx.prepareStatement("SELECT host_id, lower(external_name) as external_name, status," +
                                                      " zone_id FROM pps_enum_data_hosts WHERE name=? ",
                                                       false);
                ps.setString(1, ConfigProperty.hostName);
                Row row = ps.getRow();
                m_hostId = row.getId("host-id");
                String externalName = row.getString("external-name");
                String status = row.getString("status");

                // The first time a row in "test" status (any case) is seen, the server switches to
                // test mode. The admin host comes from TEST_SERVER_ADMIN_HOST or the
                // main/config-test-server-admin-host config row. The builder zone comes from
                // TEST_SERVER_BUILDER_ZONE, its config row, or the host row's zone. Any failure
                // here is logged and registration goes on.
                if (!ConfigProperty.testServer && "test".equalsIgnoreCase(status))
                {
                    try {
                        ConfigProperty.testServer = true;
                        String testServerAdminHost = ConfigProperty.getPropertyMap().get("TEST_SERVER_ADMIN_HOST");
                        if (testServerAdminHost == null)
                        {
                            try {
                                logger.debug("Getting test admin host from DB");
                                Config cfg = new Config();
                                cfg.set(Config.SECTION, "main");
                                cfg.set(Config.NAME, "config-test-server-admin-host");
                                Row r = ctx.fetch(cfg);
                                if (r.getString(Config.VALUE) != null &&
                                        r.getString(Config.VALUE).trim().length() > 0) {
                                    testServerAdminHost = r.getString(Config.VALUE).trim();
                                }
                            }
                            catch (Throwable e)
                            {
                            }
                        }
                        // The admin host is replaced only by a non-blank value.
                        ConfigProperty.adminHost = testServerAdminHost != null &&
                                testServerAdminHost.trim().length() > 0 ? testServerAdminHost :
                                ConfigProperty.adminHost;

                        long theZone = row.getLong(Host.ZONE_ID);
                        String cfgZone = ConfigProperty.getPropertyMap().get("TEST_SERVER_BUILDER_ZONE");
                        if (cfgZone == null) {
                            try {
                                logger.debug("Getting test builder zone from DB");
                                Config cfg = new Config();
                                cfg.set(Config.SECTION, "main");
                                cfg.set(Config.NAME, "config-test-server-builder-zone");
                                Row r = ctx.fetch(cfg);
                                if (r.getString(Config.VALUE) != null &&
                                        r.getString(Config.VALUE).trim().length() > 0) {
                                    cfgZone = r.getString(Config.VALUE).trim();
                                }
                            }
                            catch (Throwable e)
                            {
                            }
                        }
                        // A non-numeric zone value throws NumberFormatException, which the outer
                        // Throwable handler catches, leaving builderZone unchanged.
                        if (cfgZone != null && cfgZone.trim().length() > 0) {
                            theZone =   Long.parseLong(cfgZone);
                        }
                        // Keeps BUILDER_ZONE in the property map equal to the field.
                        if (theZone != ConfigProperty.builderZone) {
                            ConfigProperty.builderZone = theZone;
                            ConfigProperty.getPropertyMap().put("BUILDER_ZONE", String.valueOf(ConfigProperty.builderZone));
                        }

                        if (logger.isDebugEnabled()) {
                            StringBuilder sb = new StringBuilder("Starting TEST server with the following settings:");
                            sb.append("{admin host: " + ConfigProperty.adminHost + ", ");
                            sb.append("zone: " + ConfigProperty.builderZone + "}");
                            logger.debug(sb.toString());
                        }
                    }
                    catch (Throwable t)
                    {
                        logger.info("TEST SERVER was not configured correctly. Check config-test-server-admin-host and config-test-server-builder-zone.");
                        if (logger.isDebugEnabled()) {
                            logger.debug("ERROR", t);
                        }
                    }
                }

                // Set only while still null: the row's lower-cased external name, or the
                // lower-cased host name when the row has none.
                if (ConfigProperty.externalhostName == null)
                {
                    ConfigProperty.externalhostName = externalName == null ? ConfigProperty.hostName.toLowerCase() : externalName;
                }
                // designated_function is added as a placeholder only for a non-generic function.
                // pool_id is written as a literal only when a pool id is given. The host id
                // therefore binds at 8 or 9.
                ps = ctx.prepareStatement("UPDATE pps_enum_data_hosts SET" +
                                            " license = ?, zone_id = ?, type = 0, status=?," +
                                            "     date_expired = CURRENT_TIMESTAMP + ? UNITS SECOND," +
                                            "    external_name = ?, " +
                                            "    ticket = ?, " +
                                            "    rtmp_sequence = ? " +
                                            (designatedFunction != null && !designatedFunction.equals(Host.DESIGNATED_FUNCTION_GENERIC) ? " , designated_function = ? " : "") +
                                            (poolId != null ? " , pool_id = " + poolId : "") +
                                            "    WHERE host_id = ?");
                ps.setString(1, ConfigProperty.serialKey);
                ps.setLong(2, ConfigProperty.builderZone);
                // Status letters: "maintenance" becomes M, "test" becomes T, anything else A. This
                // match is case-sensitive, unlike the test check above, so "TEST" is stored as A.
                ps.setString(3, "maintenance".equals(status) ? "M" : "test".equals(status) ? "T" : "A");
                ps.setLong(4, ConfigProperty.healthCheckInterval);
                ps.setString(5, ConfigProperty.externalhostName);
                // New ticket for each registration: "fcs-" plus 20 characters from
                // SecureHashUtil.getRandomString.
                String ticket =  "fcs-" + SecureHashUtil.getRandomString(20);
                ps.setSensitiveString(6, ticket);

                if (ConfigProperty.disableFCS)
                {
                    // With disableFCS set, the rtmp sequence is cleared. Otherwise
                    // "/external-host" in the configured sequence becomes "/" plus the external
                    // name, e.g. "/host1" for an external name of host1.
                    ps.setString(7, null);
                }
                else
                {
                    ps.setString(7, TextUtil.replace(ConfigProperty.rtmpSequence, "/external-host", "/" + ConfigProperty.externalhostName));
                }

                if (designatedFunction != null && !designatedFunction.equals(Host.DESIGNATED_FUNCTION_GENERIC))
                {
                    ps.setLong(8, (long)Host.ENUM_DESIGNATED_FUNCTION.getMap().get(designatedFunction));
                    ps.setId(9, m_hostId);
                }
                else
                {
                    ps.setId(8, m_hostId);
                }
                ps.executeUpdate();
                ctx.commitTrans();
                // Published only after the commit, so a failed update leaves the previous values
                // in place.
                ConfigProperty.hostId = m_hostId;
                ConfigProperty.hostTicket = ticket;
                return;
            }
            catch (StatusException.NoData e)
            {
                ctx.failTrans();
                ctx.beginTrans();
                // host_id is computed in the same statement: 1 for an empty table, otherwise the
                // largest id plus one. Status is T in test mode and A otherwise, the pool is 0
                // when none is given, and a null function is stored as the generic one.
                Statement ps = ctx.prepareStatement("INSERT INTO pps_enum_data_hosts " +
                                                    "(host_id, name, license, type, status, load_factor, connections, zone_id, pool_id, designated_function, date_expired) " +
                                                    "SELECT " +
                                                    " CASE WHEN COUNT(host_id) = 0 THEN 1 ELSE MAX(host_id)+1 END, " +
                                                    " CAST(? AS NVARCHAR(2048)), CAST(? AS NVARCHAR(2048)), 0, ?, 0, 0, CAST(? AS INT)," +
                                                    "   " + String.valueOf(poolId == null ? "0" : poolId) +
                                                    ",   ?, " +
                                                    " CURRENT_TIMESTAMP + ? UNITS SECOND " +
                                                    "FROM pps_enum_data_hosts");
                ps.setString(1, ConfigProperty.hostName);
                ps.setString(2, ConfigProperty.serialKey);
                ps.setString(3, ConfigProperty.testServer ? "T" : "A");
                ps.setLong(4, ConfigProperty.builderZone);
                if (designatedFunction != null) {
                    ps.setLong(5, (long)Host.ENUM_DESIGNATED_FUNCTION.getMap().get(designatedFunction));
                }
                else {
                    ps.setLong(5, (long)Host.ENUM_DESIGNATED_FUNCTION.getMap().get(Host.DESIGNATED_FUNCTION_GENERIC));
                }
                ps.setLong(6, ConfigProperty.healthCheckInterval);
                ps.executeUpdate();
                ctx.commitTrans();
                logger.info("registerHost: try again...");
                // The recursive call finds the new row and updates it; the enclosing loop then
                // repeats with this call's pool and function.
                registerHost(ctx);
            }
        }
    }
    /**
     * Block of ids held in memory: the next id is m_currentSequence, and the block is used up when
     * it reaches m_maxSequence. Both start at 0, so the first getNextLong goes to the database.
     */
    private static long m_currentSequence = 0L;
    private static long m_maxSequence =     0L;
    /**
     * The small increment caps how many ids one pps_sequences read hands out; the large one is the
     * size of a new range reserved for this host.
     */
    public static final long m_smallIncrement = 100L;
    public static final long m_largeIncrement = 10000L;

    /**
     * Hands out ids from an in-memory block under the class lock and refills the block from the
     * database. In "db-sequence" mode a refill reads NEXT VALUE FOR the database sequence and
     * serves dbIdSequenceIncrement ids from it: start 5000 with increment 50 gives 5000 to 5049,
     * and the next call reads again. In any other mode the host's pps_sequences row supplies the
     * block. Each refill opens its own "sequencer" Context and closes it in finally. Any exception
     * is logged and -1 is returned rather than thrown.
     */
    public static synchronized long getNextLong() throws Exception
    {
        String SEQUENCER_CONTEXT_NAME = "sequencer";
        Context ctx = null;
        Statement ps = null;
        try {
            switch(ConfigProperty.dbIdSequencerMode){
                case "db-sequence":
                    // Refills when nothing was fetched yet or the block is used up.
                    if( m_currentSequence == 0L || m_currentSequence >= m_maxSequence ) {
                        ctx = new Context(SEQUENCER_CONTEXT_NAME);
                        ps = ctx.prepareStatement("SELECT NEXT VALUE FOR ConnectId AS start_value", false);
                        m_currentSequence = ps.getRow().getLong("start-value");
                        m_maxSequence = m_currentSequence + ConfigProperty.dbIdSequenceIncrement;
                    }
                    return m_currentSequence++;
                default:
                    if( m_currentSequence < m_maxSequence ) {
                        return m_currentSequence++;
                    }
                    ctx = new Context(SEQUENCER_CONTEXT_NAME);
                    try {
                        // pps_sequences row for this host: start_value is its next free id and
                        // end_value its limit.
                        ps = ctx.prepareStatement("SELECT start_value, end_value FROM pps_sequences WHERE host_id = ?",
                                false);
                        ps.setId(1, m_hostId);
                        Row row = ps.getRow();
                        m_currentSequence = row.getLong("start-value");
                        m_maxSequence = row.getLong("end-value");
                        // Claims at most 100 ids and moves start_value past them. Start 1000 and
                        // end 10000 give the block 1000 to 1099 and a stored start of 1100; start
                        // 9950 and end 10000 give 9950 to 9999 and a stored start of 10000.
                        if (m_currentSequence < m_maxSequence) {
                            if (m_currentSequence + m_smallIncrement < m_maxSequence) {
                                m_maxSequence = m_currentSequence + m_smallIncrement; // increase 100 per query
                            }
                            ps = ctx.prepareStatement("UPDATE pps_sequences SET start_value = ? WHERE host_id = ?", false);
                            ps.setLong(1, m_maxSequence);
                            ps.setId(2, m_hostId);
                            ps.executeUpdate();
                            return m_currentSequence++;
                        } else {
                            // Range used up: the host's row moves to a fresh range from the
                            // highest end_value in the table to that value plus 10000, and the
                            // recursive call claims from it.
                            ps = ctx.prepareStatement("UPDATE pps_sequences " +
                                            "SET start_value = (SELECT MAX(end_value) FROM pps_sequences), " +
                                            "end_value = (SELECT MAX(end_value) FROM pps_sequences)+? " +
                                            "WHERE host_id = ?",
                                    false);
                            ps.setLong(1, m_largeIncrement);
                            ps.setId(2, m_hostId);
                            ps.executeUpdate();
                            return getNextLong();
                        }
                    } catch (StatusException.NoData e) {
                        // No row for this host: one is inserted that starts at the highest
                        // end_value and holds 10000 ids. With no host id yet, the smallest
                        // registered host id is adopted first. Either way, the recursive call then
                        // reads again.
                        if (null != m_hostId) {
                            ps = ctx.prepareStatement("INSERT INTO pps_sequences " +
                                            "(host_id, name, start_value, end_value) " +
                                            "SELECT CAST(? AS INT), 'ACL', seq, seq+? " +
                                            "FROM (SELECT MAX(end_value) AS seq FROM pps_sequences) a",
                                    false);
                            ps.setId(1, m_hostId);
                            ps.setLong(2, m_largeIncrement);
                            ps.executeUpdate();
                        } else {
                            ps = ctx.prepareStatement("SELECT MIN(host_id) as host_id FROM pps_enum_data_hosts", false);
                            m_hostId = ps.getRow().getId("host-id");
                        }
                        return getNextLong();
                    }
            }
        }
        catch(Exception ex){
            logger.error(ex);
        }
        finally
        {
            if (ctx != null)
            {
                ctx.close();
            }
        }
        // Reached only after a logged exception; callers then get -1 as an id.
        return -1L;
    }

    /**
     * Wraps getNextLong in an Id whose getDatabaseId returns the value, including -1 when
     * allocation failed.
     */
    public static Id getNextId() throws Exception
    {
        final long id = getNextLong();
        return new Id() {
            @Override
            public long getDatabaseId() {
                return id;
            }
        };
    }

    /**
     * Drops the id block and host id, so the next getNextLong reloads from the database, then
     * registers the host again with a fresh "sequencer" context. The class lock is held
     * throughout, so getNextLong cannot run in between. Registration and close failures are only
     * logged.
     */
    public static synchronized void resetSequences()
    {
        m_maxSequence = 0L;
        m_currentSequence = 0L;
        m_hostId = null;

        Context ctx = new Context("sequencer");
        try {
            try {
                registerHost(ctx);
            } catch (Exception e) {
                logger.error("Couldn't register host during resetSequences");
            }
        } finally {
            try {
                ctx.close();
            } catch (Exception e) {
                logger.error("Exception thrown", e);
            }
        }
    }

    /**
     * Sets this host's status unless the row is in maintenance ('M'). A or T pushes expiry to at
     * least now plus healthCheckInterval and never shortens it; X sets expiry to now. With an
     * interval of 60, an expiry 10 seconds away becomes 60 seconds away, and one 300 seconds away
     * stays.
     */
    public static void updateFcsHostStatus(Context ctx, String status) throws Exception
    {
        boolean extendsExpiry = status.equals("A") || status.equals("T");
        Statement ps = ctx.prepareStatement("UPDATE pps_enum_data_hosts SET status = ? " +
                (extendsExpiry ?
                        " , date_expired =  CASE WHEN date_expired < (CURRENT_TIMESTAMP + ? UNITS SECOND) THEN (CURRENT_TIMESTAMP + ? UNITS SECOND) ELSE date_expired END " : "") +
                (status.equals("X") ? " , date_expired = CURRENT_TIMESTAMP " : "") +
                "WHERE name = ? " +
                "    AND status <> 'M' ");

        int index = 1;
        ps.setString(index++, status);
        if (extendsExpiry)
        {
            ps.setLong(index++, ConfigProperty.healthCheckInterval);
            ps.setLong(index++, ConfigProperty.healthCheckInterval);
        }
        ps.setString(index++, ConfigProperty.hostName);
        ps.executeUpdates();
    }

    /**
     * All columns of the transcript for the ticket, from the table the "c-" prefix selects.
     */
    public static Row getTranscriptByTicket (Context ctx, String ticket) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT * " + (ticket.contains("c-") ? " FROM pps_current_transcripts t" : " FROM pps_transcripts t") +
                                                    " WHERE t.ticket = ?",
                                              false);
        ps.setSensitiveString(1, ticket);
        return ps.getRow();
    }

    /**
     * Same ticket and table rule, limited to one sco and selecting the column list of Transcript.
     */
    public static Row getTranscriptByTicketAndScoId(Context ctx, String ticket, String scoId) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT " + new Transcript().getSelectStar() + " " + (ticket.contains("c-") ? " FROM pps_current_transcripts t WITH(NOLOCK) " : " FROM pps_transcripts t WITH(NOLOCK) ") +
                        " WHERE t.ticket = ? AND t.sco_id = ?");
        ps.setSensitiveString(1, ticket);
        ps.setString(2, scoId);
        return ps.getRow();
    }

    /**
     * The sco inside the ticket's transcript sco, matched by folder_id, with type 15, icon 1 and
     * the given source sco id.
     */
    public static Row getCourseLinkByTicketAndSourceScoId(Context ctx, String ticket, String sourceScoId) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT S.* FROM " + (ticket.contains("c-") ? "PPS_CURRENT_TRANSCRIPTS T," : "PPS_TRANSCRIPTS T,") +
                        " PPS_SCOS S WHERE T.TICKET=? AND T.SCO_ID=S.FOLDER_ID AND S.TYPE=15 AND S.ICON=1 AND S.SOURCE_SCO_ID=?",
                false);
        ps.setSensitiveString(1, ticket);
        ps.setString(2, sourceScoId);
        return ps.getRow();
    }


    /**
     * Asset id and physical path of the transcript's asset for the ticket.
     */
    public static Row getAssetInfoByTicket (Context ctx, String ticket) throws Exception
    {
        Statement ps = ctx.prepareStatement(
          "SELECT a.asset_id, a.physical_path FROM " + (ticket.contains("c-") ? "PPS_CURRENT_TRANSCRIPTS t," : "PPS_TRANSCRIPTS t,") +
                            " pps_assets a WHERE t.ticket = ? " +
                    "    AND t.asset_id = a.asset_id ",
                    false);
        ps.setSensitiveString(1, ticket);
        return ps.getRow();
    }

    /**
     * Account field in minutes; a null value gives 0, and a missing row rethrows NoData to the
     * caller.
     */
    public static long getWebSessionTimeoutByAccount (Context ctx, Id acl) throws Exception
    {
        Statement ps = ctx.prepareStatement(
                "SELECT value FROM pps_acl_fields WHERE acl_id=? AND field_id=?",
                    false);
        ps.setId(1, acl);
        ps.setLong(2, FieldName.AF_WEB_SESSION_TIMEOUT_MINUTES);

        try {
            Row row = ps.getRow();
            return row.isNull("value")? 0L : row.getLong("value");
        }
        catch (StatusException.NoData e)
        {
            throw e;
        }
    }

    /**
     * Same as getWebSessionTimeoutByAccount, for the app session timeout field.
     */
    public static long getConnectAppSessionTimeoutByAccount (Context ctx, Id acl) throws Exception
    {
        Statement ps = ctx.prepareStatement(
                "SELECT value FROM pps_acl_fields WHERE acl_id=? AND field_id=?",
                false);
        ps.setId(1, acl);
        ps.setLong(2, FieldName.AF_CONNECT_APP_SESSION_TIMEOUT_MINUTES);

        try {
            Row row = ps.getRow();
            return row.isNull("value")? 0L : row.getLong("value");
        }
        catch (StatusException.NoData e)
        {
            throw e;
        }
    }

    /**
     * True only when the field value is exactly "true"; any other value, a null value, a missing
     * row or any other error gives false.
     */
    public static boolean isIDPAuthenticated(Context ctx, Id acl) throws Exception
    {
        Statement ps = ctx.prepareStatement(
                "SELECT value FROM pps_acl_fields WHERE acl_id=? AND field_id=?",
                false);
        ps.setId(1, acl);
        ps.setLong(2, FieldName.AF_IDP_AUTHENTICATED_USER);
        try
        {
            String value = ps.getRow().getString("value");
            if(value.equals("true"))
                return true;
            else
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * True when at least one active-host row for the sco has status STATUS_READY; the status
     * literal is written into the SQL text.
     */
    public static boolean meetingShutdown(Context ctx, String scoId) throws Exception {
        String sql =    "SELECT host_id AS total FROM pps_sco_active_hosts sh WHERE sh.sco_id = ? " +
                                    "    AND sh.status IN ('" + ScoActiveHost.STATUS_READY + "') ";

        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql), false);
        ps.setString(1, scoId);
        boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
        return result;
    }


    /**
     * Chooses how rollup tables are maintained, from ConfigProperty.dbRollups. "java" returns
     * false and the caller runs its own statements; "no" returns true and the caller skips them.
     * Any other value runs as SQL with {cmd} replaced by the command name and the two ids bound in
     * order, e.g. {cmd} becomes setparent for setParent.
     */
    private static boolean handleDBRollups (Context ctx, String cmd, Id firstId, Id secondId) throws Exception
    {
        if ("java".equals(ConfigProperty.dbRollups))
        {
            return false;
        }
        else if ("no".equals(ConfigProperty.dbRollups)) {
            return true;
        }

        Statement ps = ctx.prepareStatement(ConfigProperty.dbRollups.replaceAll("\\{cmd\\}", cmd));
        ps.setId(1, firstId);
        ps.setId(2, secondId);
        ps.executeUpdates();
        return true;
    }

    /**
     * Keeps pps_acl_rollup in step with a move of aclId under parentId. The table holds, for each
     * acl, a row per ancestor with its distance and a depth 0 row to itself. Old ancestor rows of
     * aclId, and those of its descendants above aclId, are deleted, then new ones are built from
     * the parent's ancestors. Example: P has ancestor G at depth 1, and A, with child C, moves
     * under P. A gets P at 1 and G at 2; C gets P at 2 and G at 3.
     */
    public static void setParent(Context ctx, Id aclId, Id parentId) throws Exception
    {
        if (handleDBRollups(ctx, "setparent", aclId, parentId)) {
            return;
        }
        Statement ps = ctx.prepareStatement(
                    "SELECT count(acl_id) AS total FROM pps_acl_rollup WHERE parent_acl_id = ? ",
                    false);
        ps.setId(1, aclId);
        Row row = ps.getRow();

        // Counts rows naming aclId as ancestor, its subtree including itself. Unless unlimited
        // updates are allowed, more than dbTransMaxUpdates is rejected with a Range error before
        // anything changes.
        long total = row.getLong("total");
        if (!ctx.getDBStatsCollector().isAllowUnlimitedUpdates())
            if (total > ConfigProperty.dbTransMaxUpdates)
            {
                throw new StatusException.Invalid.Range("acl-parent", 4, 0, (int)ConfigProperty.dbTransMaxUpdates - 1);
            }


        // Removes aclId's links to all its ancestors, keeping its depth 0 row.
        ps = ctx.prepareStatement("DELETE FROM pps_acl_rollup WHERE acl_id = ? AND depth <> 0 ",
                                                false);
        ps.setId(1, aclId);
        long totalParentsDeleted = ps.executeUpdates();


        // For each descendant, removes ancestor rows deeper than its distance to aclId, which are
        // exactly the ancestors above aclId. C at depth 1 below A loses its depth 2 row to A's old
        // parent and keeps its row to A.
        ps = ctx.prepareStatement(
    "DELETE FROM pps_acl_rollup WHERE acl_id IN " +
    "         (SELECT acl_id FROM pps_acl_rollup WHERE parent_acl_id = ?) " +
    "   AND depth > " +
    "        (SELECT depth " +
    "         FROM pps_acl_rollup r " +
    "         WHERE r.acl_id = pps_acl_rollup.acl_id " +
    "             AND r.parent_acl_id = ?) ",
    false);
        ps.setId(1, aclId);
        ps.setId(2, aclId);

        totalParentsDeleted += ps.executeUpdates();


        // Nothing was deleted, so aclId had no ancestor links of its own or through its
        // descendants. It is linked as a new node: the parent's ancestors one level deeper, itself
        // at 0, the parent at 1.
        if (totalParentsDeleted == 0)
        {
            /* insert new and old parents */
            ps = ctx.prepareStatement(
                  "INSERT INTO pps_acl_rollup " +
                  "   (acl_id, parent_acl_id, depth) SELECT ? acl_id, parent_acl_id, depth + 1 FROM pps_acl_rollup WHERE acl_id = ? " +
                  "    AND depth <> 0 ",
                  false);
            ps.setId(1, aclId);
            ps.setId(2, parentId);
            ps.executeUpdates();

            /* create the new row to itself */
            ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) VALUES (?, ?, 0)",
                                               false);
            ps.setId(1, aclId);
            ps.setId(2, aclId);
            ps.executeUpdate();

            /* create the new row to the parent */
            ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) VALUES (?, ?, 1)",
                    false);
            ps.setId(1, aclId);
            ps.setId(2, parentId);
            ps.executeUpdate();


        }
        else
        {
            // insert old grandparents and new parents
            ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup " +
                    "   (acl_id, parent_acl_id, depth) " +

                      "SELECT chld.acl_id, parent.parent_acl_id, parent.depth + chld.depth + 1 " +
                      "FROM pps_acl_rollup chld, pps_acl_rollup parent " +
                      "WHERE chld.parent_acl_id = ? " +
                      "    AND parent.acl_id = ? " +
                      "    AND chld.depth <> 0 " +
                      "    AND parent.depth <> 0 ",
                      false);

            // Descendants get the parent's ancestors at the parent's distance plus their own
            // distance to aclId plus one.
            ps.setId(1, aclId);
            ps.setId(2, parentId);
            ps.executeUpdates();

            // insert new parents to old aclId
            ps = ctx.prepareStatement(
                  "INSERT INTO pps_acl_rollup " +
                  "    (acl_id, parent_acl_id, depth) SELECT ?, parent_acl_id, depth + 1 FROM pps_acl_rollup WHERE acl_id = ? " +
                  "    AND depth <> 0 ",
                  false);
            // aclId gets the parent's ancestors one level deeper.
            ps.setId(1, aclId);
            ps.setId(2, parentId);
            ps.executeUpdates();

            // insert new parents to old parents
            ps = ctx.prepareStatement("INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) VALUES (?, ?, 1) ",
                                               false);
            ps.setId(1, aclId);
            ps.setId(2, parentId);
            ps.executeUpdate();

            // insert old parents to new parent
            ps = ctx.prepareStatement(
    "INSERT INTO pps_acl_rollup " +
    "    (acl_id, parent_acl_id, depth) SELECT acl_id, ?, depth + 1 FROM pps_acl_rollup WHERE parent_acl_id = ? " +
    "    AND depth <> 0 ",
    false);
            // Each descendant gets the parent itself at its distance to aclId plus one.
            ps.setId(1, parentId);
            ps.setId(2, aclId);
            ps.executeUpdates();
        }
    }

    /**
     * Keeps pps_group_member_rollup in step with adding principalId to groupId. Each row links a
     * group to a member with a depth and a path of comma-terminated group ids in parents. The
     * direct row is added if missing; then the member inherits every group above groupId, and the
     * member's own members gain paths through groupId. Example: with G inside H, adding U to G
     * gives (G, U, "G,", 1) and (H, U, "G,H,", 2).
     */
    public static void addGroupMembership(Context ctx, Id groupId, Id principalId) throws Exception
    {
        if (handleDBRollups(ctx, "addgroup", groupId, principalId)) {
            return;
        }
        // first check if record exists, if not, insert

        StringBuilder sqlSelect = new StringBuilder();
        sqlSelect.append("SELECT TOP 1 * FROM pps_group_member_rollup WHERE group_id = ? AND principal_id = ? AND parents = ? AND depth=?");

        StringBuilder sqlInsert = new StringBuilder();
        sqlInsert.append("INSERT INTO pps_group_member_rollup (group_id, principal_id, parents, depth) VALUES (?, ?, ?, ?) ");


        // The dialect's if-not-exists template wraps both builders. Parameters below are bound
        // only for builders that are still non-empty afterwards, so the binding count follows what
        // the template kept.
        String sqlInsertIf = ctx.getUtilityQueries().getIfNotExistsTemplate(sqlSelect, sqlInsert);
        Statement psInsertIf = ctx.prepareStatement(sqlInsertIf, false);

        String parents = Long.toString(groupId.getDatabaseId()) + ",";
        // Depth 0 marks a principal's row to itself.
        long depth = groupId.getDatabaseId() == principalId.getDatabaseId() ? 0 : 1;
        int index = 1;
        if(sqlSelect.length() > 0) {
            psInsertIf.setId(index++, groupId);
            psInsertIf.setId(index++, principalId);
            psInsertIf.setString(index++, parents);
            psInsertIf.setLong(index++, depth);
        }

        if(sqlInsert.length() > 0) {
            psInsertIf.setId(index++, groupId);
            psInsertIf.setId(index++, principalId);
            psInsertIf.setString(index++, parents);
            psInsertIf.setLong(index++, depth);
        }
        // Duplicate or no-data outcomes of the conditional insert are ignored, so adding an
        // existing membership again does not fail.
        try {
            psInsertIf.executeUpdate();
        }
        catch (StatusException.Invalid.Duplicate e)
        {
        }
        catch (StatusException.NoData e)
        {
        }

        // A self row has no groups to inherit, so processing ends here.
        if (groupId.getDatabaseId() == principalId.getDatabaseId()) {
            return;
        }
        String nvarcharType = ctx.getUtilityQueries().getDataType("nvarchar");
        Statement ps = ctx.prepareStatement("INSERT INTO pps_group_member_rollup " +
                "(group_id, principal_id, parents, depth) " +
                "SELECT group_id, ?, CONCAT(CAST(? AS " + nvarcharType + "), parents), depth + 1 FROM pps_group_member_rollup WHERE principal_id = ? " +
                "    AND group_id <> principal_id ",
                false);

        // assuming group_id is parent and inserting group_id to the parent passed into this
        ps.setId(1, principalId);
        // Path prefix "groupId," placed before each inherited path.
        ps.setString(2, Long.toString(groupId.getDatabaseId())+",");
        ps.setId(3, groupId);

        try{
            ps.executeUpdates();
        }catch (StatusException.NoData e)
        {
        }
        catch (StatusException.Invalid.Duplicate e)
        {
        }

        // Members below principalId get paths through it: each path from principalId that starts
        // with groupId is joined after the member's path to principalId, with depths added. EXCEPT
        // leaves out rows already present.
        ps = ctx.prepareStatement("INSERT INTO pps_group_member_rollup (group_id, principal_id, parents, depth) " +
                                       "SELECT par.group_id, chld.principal_id, " +
                                         "    chld.parents || par.parents, " +
                                         "   chld.depth + par.depth " +
                                       "FROM pps_group_member_rollup par, pps_group_member_rollup chld " +
                                       "WHERE par.principal_id = ? and par.parents like ? " +
                                       "    AND chld.group_id = ? " +
                                       "    AND chld.group_id <> chld.principal_id " +
                                       "    AND par.group_id <> par.principal_id " +
                                       "EXCEPT SELECT group_id, principal_id, parents, depth from pps_group_member_rollup ",
                                    false);

        ps.setId(1, principalId);
        // The trailing comma keeps the prefix exact: group 1 gives "1,%", which does not match a
        // path starting with "12,".
        ps.setString(2, Long.toString(groupId.getDatabaseId()) + ",%");
        ps.setId(3, principalId);
        try {
            ps.executeUpdates();
        } catch (StatusException.NoData e) {
        }
        catch (StatusException.Invalid.Duplicate e)
        {
        }
    }

    /**
     * Undoes addGroupMembership for principalId and groupId. When principalId has children, rows
     * are deleted whose path equals a child's path to principalId followed by one of principalId's
     * paths through groupId. Then principalId's own rows whose path starts with groupId go.
     * Removing U from G deletes (G, U, "G,", 1) and (H, U, "G,H,", 2).
     */
    public  static void deleteGroupMembership(Context ctx, Id groupId, Id principalId) throws Exception
    {
        if (handleDBRollups(ctx, "delgroup", groupId, principalId)) {
            return;
        }
        Statement ps = ctx.prepareStatement("DELETE FROM gmr " +
                "FROM pps_group_member_rollup gmr, pps_principals p " +
                "WHERE " +
                "   p.principal_id= ? " +
                "   AND p.has_children=1 " +
                "   AND (gmr.parents IN " +
                "       (SELECT chld.parents + par.parents " +
                "         FROM pps_group_member_rollup chld, pps_group_member_rollup par " +
                "        WHERE chld.group_id = ? " +
                "           AND par.principal_id = ? " +
                "           AND par.parents like ?)) ",
                false);

        // assuming p are the principals under both indexed groups, we want to get rid of the
        // parents that are in p and go over the paths through the groupID group pair

        ps.setId(1, principalId);
        ps.setId(2, principalId);
        ps.setId(3, principalId);
        // Same exact-prefix pattern as in addGroupMembership, e.g. "1,%" for group 1.
        ps.setString(4, Long.toString(groupId.getDatabaseId()) + ",%");
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_group_member_rollup WHERE principal_id = ? and parents like ? ");
        ps.setId(1, principalId);
        ps.setString(2, Long.toString(groupId.getDatabaseId()) + ",%");
        ps.executeUpdates();
    }
    /**
     * All configuration rows, including the init vector column.
     */
    public static Rows listConfigs(Context ctx) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT SECTION, NAME, VALUE, INIT_VECTOR FROM PPS_CONFIG", false);
        return ps.getRows();
    }

    /**
     * Updates every row with this name, whatever its section.
     */
    public static void updateConfig (Context ctx, String name, String value) throws Exception
    {
        Statement ps = ctx.prepareStatement("UPDATE PPS_CONFIG SET VALUE = ? WHERE NAME = ? ", false);
        ps.setString(1, value);
        ps.setString(2, name);
        ps.executeUpdate();
    }

    /**
     * Same as the other updateConfig, also setting the init vector.
     */
    public static void updateConfig(Context ctx, String name, String value, String initVector) throws Exception
    {
        Statement ps = ctx.prepareStatement("UPDATE PPS_CONFIG SET VALUE = ?, INIT_VECTOR = ? WHERE NAME = ? ", false);
        ps.setString(1, value);
        ps.setString(2, initVector);
        ps.setString(3, name);
        ps.executeUpdate();
    }

    /**
     * One configuration row by name, with its init vector.
     */
    public static Row getConfigByName (Context ctx, String name) throws Exception
    {
        Statement ps = ctx.prepareStatement(
                "select pc.section, pc.name, pc.value, pc.init_vector from PPS_CONFIG pc where pc.name=?",
                 false);
        ps.setString(1, name);
        return ps.getRow();
    }


    /**
     * Rows of one section, without the init vector.
     */
    public static Rows listConfigsBySection(Context ctx, String section) throws Exception
    {
        Statement ps = ctx.prepareStatement(
                "select pc.section, pc.name, pc.value from PPS_CONFIG pc where pc.section=?",
                false);
        ps.setString(1, section);
        return ps.getRows();
    }

    /**
     * Expiry date, status and whole days left for the one account id fixed in the query. A
     * disabled account and the literal expiry date named in the query are excluded. days_left
     * comes from subtracting the timestamps and casting the result to INT.
     */
    public static Row getLicenseTimeLeft(Context ctx) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT date_expired, status, " +
                     "     CAST(date_expired - CURRENT_TIMESTAMP AS INT) days_left FROM pps_accounts WHERE account_id = 7 " +
                    "    AND date_expired <> '3000-1-1' " +
                    "    AND disabled IS NULL ");
        return ps.getRow();
    }

    /**
     * One in-progress ('I') transcript of a session with this cookie, with the user's and the
     * sco's account ids. The row limit has no ORDER BY, so which row comes back when several match
     * is not fixed.
     */
    public static Row getSessionByCookie(Context ctx, String cookie)
        throws Exception
    {
        String withHint = ctx.getUtilityQueries().getWithHint("NOLOCK");
        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithRowLimit(
                        "select t.transcript_id, us.session_id, p.account_id AS user_account_id, s.account_id AS sco_account_id from pps_transcripts t " +
                            withHint +
                            "join pps_user_sessions us " + withHint + " on t.session_id = us.session_id " +
                            "left join pps_principals p " + withHint + " on p.principal_id = us.user_id " +
                            "left join pps_scos s " + withHint + " on t.sco_id = s.sco_id " +
                            "where us.session_cookie=? AND t.status = 'I'",
                        1),
                    false);
        ps.setSensitiveString(1, cookie);
        return ps.getRow();
    }

    /**
     * Opens its own "TimeZone" context and reads the acl's preferences joined to the time zone row
     * for the same zone and language. When no row matches, it logs a warning and returns null;
     * other errors propagate after the context is closed.
     */
    public static Row getTimeZone(String id) throws Exception
    {
        Context ctx = null;
        Row timeZone = null;
        try {
            ctx = new Context("TimeZone");
            Statement st = ctx.prepareStatement("SELECT TOP 1 * FROM pps_acl_preferences ap JOIN pps_enum_time_zones tz ON ap.time_zone_id = tz.time_zone_id AND ap.lang = tz.lang_id WHERE ap.acl_id = ?");
            st.setString(1, id);
            timeZone = st.getRow();
        } catch (StatusException.NoData e) {
            logger.warn(String.format("Falied to fetch a time zone info for zone : %s", id));
        } finally {
            ctx.close();
        }
        return timeZone;
    }

    /**
     * Counts the user's sessions whose expiry is later than the context's clock, which is passed
     * as a bound date rather than taken from the database.
     */
    public static long getUserSessionsCount(Context ctx, Id userId) throws Exception
    {
        StringBuilder query = new StringBuilder();
        query.append("SELECT session_id ");
        query.append("FROM pps_user_sessions WITH(NOLOCK) ");
        query.append("WHERE user_id=? AND disabled > ?");

        // wrapWithCount exposes the count under the column read as "count" below.
        String countQuery = ctx.getUtilityQueries().wrapWithCount(query.toString());

        Statement ps = ctx.prepareStatement(countQuery);
        ps.setId(1, userId);
        ps.setDate(2, ctx.getDate());

        Row countRow = ps.getRow();
        return countRow.getLong("count");
    }

    /**
     * Returns the zone of the host's account domain, or null for an empty host. A fresh entry in
     * the domain/zone cache is returned without a query. Otherwise the smallest zone of enabled
     * accounts whose domain starts with the host pattern is read and cached, null included.
     * getUserSession treats a cached null zone as a miss and queries instead.
     */
    public static Long getZoneFromAccounts(Context ctx, String host) throws Exception
    {
        Long zone = null;
        if(host == null || host.length() == 0)
            return  zone;

        if (ConfigProperty.enableDomainZoneCache && ConfigProperty.domainZoneCache.containsKey(host))
        {
            ConfigProperty.ZoneCachedEntry zoneEntry = ConfigProperty.domainZoneCache.get(host);
            if ((zoneEntry.getCacheTime().getEpochSecond() + ConfigProperty.domainZoneCacheTTL) > (Instant.now().getEpochSecond()))
            {
                zone = zoneEntry.getZone();
                logger.debug("Fetching domain \""+ host +"\" with zone "+ zone +" from domain/zone cache map");
                return zone;
            }
        }

        StringBuilder query = new StringBuilder();
        query.append("SELECT MIN(zone_id) as zone_id ");
        query.append("FROM pps_accounts a WITH(NOLOCK) ");
        query.append("WHERE a.domain_name LIKE ? AND a.disabled IS NULL ");

        Statement ps = ctx.prepareStatement(query.toString());
        ps.setString(1, ConfigProperty.removeZone(host) + "%");

        Row zoneRow = ps.getRow();
        // The zone column is read through getId, and its database id is taken as the number.
        if (!zoneRow.isNull("zone-id"))
            zone = zoneRow.getId("zone-id").getDatabaseId();

        if (ConfigProperty.enableDomainZoneCache)
        {
            ConfigProperty.domainZoneCache.put(host, new ConfigProperty.ZoneCachedEntry(zone));
            logger.debug("Adding domain \"" + host + "\" with zone " + zone + " to domain/zone cache map");
        }

        return zone;
    }
}
