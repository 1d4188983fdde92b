/*
 * Runs five fixed database queries once a minute, a few seconds after each minute boundary, and
 * sends all their rows as one analytics event. A lazily created singleton registers itself as a
 * scheduler listener and schedules its own run method on a single-thread executor. run does work
 * only when the configuration flag is on and Scheduler.isController() is true at that moment. Each
 * query's rows are flattened into positional value lists, collected by query name into sorted maps
 * along with per-query elapsed times, serialized with Gson and passed to CASEventQueue. shutdown
 * stops the executor and clears the singleton, so a later getInstance builds a fresh instance with
 * a new schedule.
 */
package com.adobe.connect.dal;

import com.adobe.connect.webrtc.CASEventQueue;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.builder.SchedulerListener;

import java.text.DecimalFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomerDashboardDAL implements SchedulerListener, Runnable {
    /**
     * Configuration constants
     */
    private static final long EXECUTE_AT_SECONDS_AFTER_MINUTE_BOUNDARY = 5;
    /**
     * Hour window on user-session creation in the content query; the inline SQL also derives a
     * transcript window of this minus 2, i.e. 3 hours.
     */
    private static final int CONTENT_MAX_HOURS_SINCE_SESSION_CREATION = 5;
    /**
     * Minutes back within which a transcript must have been created for the first branch of the
     * content query.
     */
    private static final int CONTENT_TRANSCRIPT_CREATION_CUTOFF_MINUTES = 5;
    /**
     * Minutes back within which the newest transcript-detail row must fall for the second branch
     * of the content query.
     */
    private static final int CONTENT_TRANSCRIPT_DETAILS_CUTOFF_MINUTES = 5;
    /**
     * Day window on session creation used by the meeting-concurrency query.
     */
    private static final int MEETING_CONCURRENCY_SESSION_CUTOFF_DAYS = 1;
    /**
     * Sent as the "version" property; Double.toString renders it as "1.0".
     */
    private static final double SCHEMA_VERSION = 1.0;

    /**
     * Written only inside the synchronized getInstance and shutdown; volatile makes a new or
     * cleared value visible to other threads.
     */
    private static volatile CustomerDashboardDAL m_instance = null;

    /**
     * A single thread means runs never overlap; with scheduleAtFixedRate, a run that takes longer
     * than the period delays the next one instead of starting a second copy.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("customer-dashboard-%d").build());
    /**
     * Holds the last controller state seen by stateChanged and is used only to log transitions;
     * run checks Scheduler.isController() directly instead of this flag.
     */
    private final AtomicBoolean isScheduler = new AtomicBoolean(false);
    private static final Logger logger = LogManager.getLogger(CustomerDashboardDAL.class);
    private static final Gson gson = new Gson();
    /**
     * Groups thousands in logged elapsed times, e.g. 12345 millis is logged as "12,345".
     */
    private DecimalFormat df = new DecimalFormat("#,##0");

    /**
     * Reusable stopwatch: init resets the name and start time, and done logs and returns the
     * millis since the last init. One instance is shared by all five queries, so each query must
     * call init before it runs.
     */
    private class QueryExecutionTimer {
        private String name;
        private long startMillis = System.currentTimeMillis();

        private void init(String name) {
            this.name = name;
            this.startMillis = System.currentTimeMillis();
        }

        /**
         * The elapsed time covers both statement execution and copying the rows, because done is
         * called after each copy loop.
         */
        private final long done() {
            long elapsed = System.currentTimeMillis() - startMillis;
            logger.info("CustomerDashboardDAL {} executed in {} millis", name, df.format(elapsed));
            return elapsed;
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; this matters because
     * the constructor registers a listener and starts a timer.
     */
    public static synchronized CustomerDashboardDAL getInstance() {
        if (m_instance == null) {
            m_instance = new CustomerDashboardDAL();
        }

        return m_instance;
    }

    /**
     * Creating the instance is what starts the schedule. Failures are logged rather than thrown,
     * so the caller's startup continues.
     */
    public static void startup() {
        try {
            getInstance();
        } catch (Throwable e) {
            logger.error("CustomerDashboardDAL exception on startup", e);
        }
    }

    /**
     * shutdownNow interrupts a run in progress and drops pending ones. Clearing the field lets a
     * later getInstance create a new instance with its own executor.
     */
    public static synchronized void shutdown() {
        try {
            if (m_instance != null) {
                m_instance.scheduler.shutdownNow();
                m_instance = null;
            }
        } catch (Throwable e) {
            logger.error("CustomerDashboardDAL exception on shutdown", e);
        }
    }

    private CustomerDashboardDAL() {
        Scheduler.addSchedulerListener(this);

        // Example: at 12:00:37.400, truncation gives 12:00:00, plus one minute gives 12:01:00, and
        // plus 5,000 ms gives 12:01:05, so the initial delay is 27,600 ms.
        long executionStartTime = Instant.now()
                .truncatedTo(ChronoUnit.MINUTES)
                .plus(1, ChronoUnit.MINUTES)
                .toEpochMilli()
            + 1000 * EXECUTE_AT_SECONDS_AFTER_MINUTE_BOUNDARY;
        // The initial delay is the target time minus now, which is always positive because the
        // target lies past the next minute; the 60,000 ms period keeps later runs at the same
        // offset.
        this.scheduler.scheduleAtFixedRate(this, executionStartTime - System.currentTimeMillis(), 60L * 1000, TimeUnit.MILLISECONDS);

        logger.info("CustomerDashboardDAL initialized, first run at " + new Date(executionStartTime));
    }

    /**
     * Callback from Scheduler. getAndSet returns the previous value, so only a real change is
     * logged and repeated notifications of the same state stay silent.
     */
    public void stateChanged(boolean isController) {
        boolean lastIsScheduler = isScheduler.getAndSet(isController);

        if (isController && !lastIsScheduler) {
            logger.info("CustomerDashboardDAL, we just became the scheduler");
        } else if (!isController && lastIsScheduler) {
            logger.info("CustomerDashboardDAL, we are no longer the scheduler");
        }
    }

    public void run() {
        // Everything is caught as Throwable because an exception escaping a scheduleAtFixedRate
        // task cancels all of its later runs; catching it keeps the once-a-minute schedule alive.
        try {
            /* execute queries only if enabled in the configuration */
            if (ConfigProperty.enableCustomerDashboardQueries) {
                /* only run queries if we are the scheduler */
                if (Scheduler.isController()) {
                    logger.info("CustomerDashboardDAL, we are the scheduler, executing queries");
                    // One Context serves all five statements and is closed in the finally block
                    // whether or not the event is sent.
                    Context ctx = new Context("customer-dashboard");

                    try {
                        long startMillis = System.currentTimeMillis();
                        // TreeMap keeps the keys sorted, so the serialized JSON lists query names
                        // alphabetically.
                        Map<String, List<List<Object>>> queryResultMap = new TreeMap<>();
                        Map<String, Long> queryMillisMap = new TreeMap<>();
                        QueryExecutionTimer queryTimer = new QueryExecutionTimer();

                        /* Query 1: PPS_TRANSCRIPTS, content */
                        queryTimer.init("non-meeting content per account");

                        Statement contentStatement = null;
                        if (
                            ConfigProperty.dbUseStoredProcedures
                                && TextUtil.shouldMethodUseStoredProcedure("CustomerDashboardDAL.getActiveNonMeetingContentPerSco")
                        ) {
                            // Parameters in order: the context's current date, the hour window,
                            // the transcript-creation cutoff and the transcript-details cutoff.
                            String sqlText = ctx.getSqlForCommand("CustomerDashboardDAL_getActiveNonMeetingContentPerSco(?,?,?,?)");
                            contentStatement = ctx.prepareStatement(sqlText, false);
                            contentStatement.setDate(1, ctx.getDate());
                            contentStatement.setLong(2, CONTENT_MAX_HOURS_SINCE_SESSION_CREATION);
                            contentStatement.setLong(3, CONTENT_TRANSCRIPT_CREATION_CUTOFF_MINUTES);
                            contentStatement.setLong(4, CONTENT_TRANSCRIPT_DETAILS_CUTOFF_MINUTES);
                        } else {
                            // AND binds tighter than OR, so the WHERE clause has two branches.
                            // Both require a session from the last 5 hours, an open transcript and
                            // type not 3. The first branch also needs a transcript created in the
                            // last 5 minutes; the second needs one created in the last 3 hours
                            // whose newest detail row is under 5 minutes old.
                            contentStatement = ctx.prepareStatement("SELECT s.sco_id, s.account_id, s.name, s.url_path, s.icon, COUNT(*) AS user_sessions\n"
                                    + "  FROM PPS_SCOS s WITH(FORCESEEK) \n"
                                    + "    JOIN PPS_TRANSCRIPTS t WITH(FORCESEEK) ON s.sco_id = t.sco_id \n"
                                    + "    JOIN PPS_USER_SESSIONS us WITH(FORCESEEK) ON t.session_id = us.session_id\n"
                                    + "  WHERE  \n"
                                    + "    (us.date_created > DATEADD(hour, - " + CONTENT_MAX_HOURS_SINCE_SESSION_CREATION + ", GETUTCDATE())) \n"
                                    + "    AND (t.date_closed IS NULL) \n"
                                    + "    AND (s.type <> 3) \n"
                                    + "    AND (t.date_created > DATEADD(minute, - " + CONTENT_TRANSCRIPT_CREATION_CUTOFF_MINUTES + ", GETUTCDATE())) \n"
                                    + "    OR\n"
                                    + "        (us.date_created > DATEADD(hour, - " + CONTENT_MAX_HOURS_SINCE_SESSION_CREATION + ", getutcdate())) \n"
                                    + "    AND (t.date_closed IS NULL) AND (s.TYPE <> 3) \n"
                                    + "    AND (t.date_created > DATEADD(hour, - " + (CONTENT_MAX_HOURS_SINCE_SESSION_CREATION - 2) + ", GETUTCDATE())) \n"
                                    + "    AND (\n"
                                    + "        (SELECT TOP 1 date_created\n"
                                    + "          FROM PPS_TRANSCRIPT_DETAILS AS td\n"
                                    + "          WHERE (td.TRANSCRIPT_ID = t.TRANSCRIPT_ID)\n"
                                    + "          ORDER BY DATE_CREATED DESC\n"
                                    + "        ) > DATEADD(minute, - " + CONTENT_TRANSCRIPT_DETAILS_CUTOFF_MINUTES + ", getutcdate())\n"
                                    + "    )\n"
                                    + "GROUP BY s.sco_id, s.account_id, s.name, s.url_path, s.icon", true);
                        }

                        // Result columns are looked up by hyphenated names (sco-id for sco_id),
                        // which is the form Row lookups use throughout this class.
                        Iterator<Row> contentIterator = contentStatement.getRows().iterator();
                        List<List<Object>> contentList = new LinkedList<>();

                        while (contentIterator.hasNext()) {
                            Row row = contentIterator.next();
                            // The position of each value carries its meaning: sco id, account id,
                            // name, url path, icon, then session count.
                            LinkedList<Object> values = new LinkedList<>();
                            values.add(row.getLong("sco-id"));
                            values.add(row.getLong("account-id"));
                            values.add(row.getString("name"));
                            values.add(row.getString("url-path"));
                            values.add(row.getLong("icon"));
                            values.add(row.getLong("user-sessions"));
                            contentList.add(values);
                        }
                        long contentElapsed = queryTimer.done();
                        final String contentName = "content";
                        queryResultMap.put(contentName, contentList);
                        queryMillisMap.put(contentName, contentElapsed);
                        /* Query 1 done */

                        /* Query 2: PPS_ACL_QUOTAS, Meeting Quotas */
                        queryTimer.init("quota used/limit per account");
                        // Only quota ids 9 and 12 with nonzero usage are returned, each row giving
                        // account, quota id, limit and used.
                        Statement quotaStatement = ctx.prepareStatement("SELECT        \n"
                                +"  a.account_id, q.quota_id, q.limit, q.used\n"
                                +"  FROM \n"
                                +"    PPS_ACL_QUOTAS q --with(index(PK_PPS_ACL_QUOTAS)) \n"
                                +"    JOIN PPS_ACCOUNTS a --with(index(PK_PPS_ACCOUNTS)) \n"
                                +"       ON q.acl_id = a.account_id\n"
                                +"WHERE q.quota_id IN (9, 12) AND (q.used > 0)");

                        Iterator<Row> quotaIterator = quotaStatement.getRows().iterator();
                        List<List<Object>> quotaList = new LinkedList<>();

                        while (quotaIterator.hasNext()) {
                            Row row = quotaIterator.next();
                            LinkedList<Object> values = new LinkedList<>();
                            values.add(row.getLong("account-id"));
                            values.add(row.getLong("quota-id"));
                            values.add(row.getLong("limit"));
                            values.add(row.getLong("used"));
                            quotaList.add(values);
                        }
                        long quotaElapsed = queryTimer.done();
                        final String quotaName = "quotas";
                        queryResultMap.put(quotaName, quotaList);
                        queryMillisMap.put(quotaName, quotaElapsed);
                        /* Query 2 done */

                        /* Query 3: PPS_USER_SESSIONS, Guest Logins */
                        queryTimer.init("guest logins per account");
                        // Counts sessions created in the last minute that have no user id, grouped
                        // by the account of the content they joined. The window equals the run
                        // period. Because the count comes after the join, a session with several
                        // transcripts is counted once per transcript.
                        Statement guestStatement = ctx.prepareStatement("SELECT s.account_id, COUNT(*) as guest_accesses\n"
                                +"  FROM pps_user_sessions usess \n"
                                +"    JOIN pps_transcripts t ON usess.session_id = t.session_id \n"
                                +"    JOIN pps_scos s ON t.sco_id = s.sco_id\n"
                                +"  WHERE usess.date_created >= DATEADD(minute, - 1, GETUTCDATE()) and usess.user_id is null\n"
                                +"  GROUP BY s.account_id");

                        Iterator<Row> guestIterator = guestStatement.getRows().iterator();
                        List<List<Object>> guestList = new LinkedList<>();

                        while (guestIterator.hasNext()) {
                            Row row = guestIterator.next();
                            LinkedList<Object> values = new LinkedList<>();
                            values.add(row.getLong("account-id"));
                            values.add(row.getLong("guest-accesses"));
                            guestList.add(values);
                        }
                        long guestElapsed = queryTimer.done();
                        final String guestName = "guest-accesses";
                        queryResultMap.put(guestName, guestList);
                        queryMillisMap.put(guestName, guestElapsed);
                        /* Query 3 done */

                        /* Query 4: PPS_USER_SESSIONS, Principal Logins */
                        queryTimer.init("authenticated-user logins per account");
                        // Counts sessions from the last minute whose user matches a principal,
                        // grouped by that principal's account.
                        Statement loginStatement = ctx.prepareStatement("SELECT p.account_id, COUNT(*) AS user_logins\n"
                                +"  FROM pps_user_sessions usess \n"
                                +"    JOIN pps_principals p ON usess.user_id = p.principal_id\n"
                                +"  WHERE usess.date_created >= DATEADD(minute, - 1, getutcdate())\n"
                                +"  GROUP BY p.account_id");

                        Iterator<Row> loginIterator = loginStatement.getRows().iterator();
                        List<List<Object>> loginList = new LinkedList<>();

                        while (loginIterator.hasNext()) {
                            Row row = loginIterator.next();
                            LinkedList<Object> values = new LinkedList<>();
                            values.add(row.getLong("account-id"));
                            values.add(row.getLong("user-logins"));
                            loginList.add(values);
                        }
                        long loginElapsed = queryTimer.done();
                        final String loginName = "authenticated-user-logins";
                        queryResultMap.put(loginName, loginList);
                        queryMillisMap.put(loginName, loginElapsed);
                        /* Query 4 done */

                        /* Query 5: Meeting Concurrency */
                        queryTimer.init("per-minute meeting concurrency per account");
                        // The inner query counts users per actively hosted meeting from sessions
                        // under a day old; the outer query rolls these up per account and type.
                        // Example: meetings with 4 and 10 users give meeting_users 14,
                        // largest_meeting 10 and meeting_count 2.
                        Statement concurrencyStatement = ctx.prepareStatement("SELECT\n"
                                +"  sum(meeting_users) as meeting_users,\n"
                                +"  max (meeting_users) as largest_meeting,\n"
                                +"  COUNT(DISTINCT SCO_ID) AS meeting_count,\n"
                                +"  type,\n"
                                +"  account_id\n"
                                +"from\n"
                                +"  (\n"
                                +"    SELECT\n"
                                +"      COUNT(*) AS meeting_users,\n"
                                +"      s.account_id,\n"
                                +"      s.type,\n"
                                +"      s.sco_id\n"
                                +"    FROM\n"
                                +"      PPS_TRANSCRIPTS AS t\n"
                                +"      INNER JOIN PPS_USER_SESSIONS AS usess ON t.SESSION_ID = usess.SESSION_ID\n"
                                +"      INNER JOIN PPS_SCOS AS s ON s.sco_id = t.sco_id\n"
                                +"      INNER JOIN PPS_SCO_ACTIVE_HOSTS AS ah ON s.SCO_ID = ah.SCO_ID\n"
                                +"    WHERE\n"
                                +"      (ah.STATUS = 'A')\n"
                                +"      AND (s.SCO_ID > 0)\n"
                                +"      AND (t.STATUS = 'I')\n"
                                +"      AND (\n"
                                +"        usess.DATE_CREATED > DATEADD(\n"
                                +"          day,\n"
                                +"          -" + MEETING_CONCURRENCY_SESSION_CUTOFF_DAYS + ",\n"
                                +"          GETUTCDATE()\n"
                                +"        )\n"
                                +"      )\n"
                                +"    GROUP BY\n"
                                +"      s.ACCOUNT_ID,\n"
                                +"      s.TYPE,\n"
                                +"      s.sco_id\n"
                                +"  ) foo\n"
                                +"group by\n"
                                +"  account_id,\n"
                                +"  type");

                        Iterator<Row> concurrencyIterator = concurrencyStatement.getRows().iterator();
                        List<List<Object>> concurrencyList = new LinkedList<>();

                        while (concurrencyIterator.hasNext()) {
                            Row row = concurrencyIterator.next();
                            // The list order differs from the SQL column order: count, users,
                            // largest, account, type.
                            LinkedList<Object> values = new LinkedList<>();
                            values.add(row.getLong("meeting-count"));
                            values.add(row.getLong("meeting-users"));
                            values.add(row.getLong("largest-meeting"));
                            values.add(row.getLong("account-id"));
                            values.add(row.getLong("type"));
                            concurrencyList.add(values);
                        }
                        long concurrencyElapsed = queryTimer.done();
                        final String concurrencyName = "meeting-concurrency";
                        queryResultMap.put(concurrencyName, concurrencyList);
                        queryMillisMap.put(concurrencyName, concurrencyElapsed);
                        /* Query 5 done */

                        Map<String, String> props = new HashMap<>();
                        props.put("version", Double.toString(SCHEMA_VERSION));
                        // Gson writes the map as a JSON object keyed by query name, with each
                        // value an array of row arrays.
                        props.put("query-results", gson.toJson(queryResultMap));
                        props.put("query-millis", gson.toJson(queryMillisMap));
                        // start-millis is taken before the first query and end-millis after the
                        // last, so their difference covers all five queries plus row copying.
                        props.put("start-millis", Long.toString(startMillis));
                        props.put("end-millis", Long.toString(System.currentTimeMillis()));
                        // Reached only if all five queries succeed; any exception skips this
                        // minute's event, is logged below, and the next run tries again.
                        CASEventQueue.sendCASNonWebRTCAnalyticsEvent("customerDashboardQueries", props);
                    } finally {
                        ctx.close();
                    }
                } else {
                    // Logged every minute on nodes that are not the controller, while the feature
                    // is enabled.
                    logger.info("CustomerDashboardDAL, not executing queries because we are not the scheduler");
                }
            }
        } catch (Throwable e) {
            logger.error("unexpected execution error", e);
        }
    }
}
