/*
 * Runs a host's background work as several threads that are all Scheduler objects, and run() tells
 * them apart by comparing itself with static instance fields that startup() sets. The health-check
 * thread renews this host's row in pps_enum_data_hosts and rebuilds the static host lookup maps.
 * It also decides whether this host is its zone's controller, and it either records failures in
 * the cached health data or requests a server shutdown. The sweeper thread updates bandwidth,
 * closes dead meetings and cleans quotas on every host; on the controller it also dispatches due
 * batch actions by type and reschedules them. A cache sweeper and, when a CQ publish URL is set, a
 * CQ emailer thread run their own loops. The sweeper and CQ emailer stamp progress times that the
 * health check compares against configurable timeouts, and nearly all shared state is static.
 */
package com.lanvadex.breeze.builder;

import com.adobe.connect.omniture.OmnitureManager;
import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.airspeed.servlet.ContentHandler;
import com.lanvadex.airspeed.servlet.TranscriptMapping;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.FileUtil;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.TemplateUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.batch.BatchAction;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.cache.key.HealthCheckKey;
import com.lanvadex.breeze.cache.vo.ServerHealthCheckData;
import com.lanvadex.breeze.cluster.ClusterManager;
import com.lanvadex.breeze.commserver.CommServerManager;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.meeting.RoomAssetManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;
import com.lanvadex.breeze.model.ThresholdExceeded;
import com.lanvadex.breeze.monitoring.cache.MonitorKey;
import com.lanvadex.breeze.monitoring.cache.ServerConfig;
import com.lanvadex.breeze.monitoring.cache.ServerConfigKey;
import com.lanvadex.breeze.monitoring.cache.ServerData;
import com.lanvadex.breeze.sco.NotificationManager;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class Scheduler extends ActionDispatcher implements Runnable
{
    private static final Logger logger = Logger.getLogger(Scheduler.class);

    private static final String LOG_PREFIX = "Scheduler: ";

    /**
     * SQLSTATE values and vendor error code that isDBFailingOver matches; the error code counts
     * only together with the generic SQLSTATE, never alone.
     */
    private static final String DB_FAILURE_SQLSTATE = "08S01";
    private static final String DB_GENERIC_ERROR_SQLSTATE = "HY000";
    private static final int    DB_SHUT_DOWN_ERROR_CODE = 6005;

    /**
     * Ceiling for the runtime setters: a requested value of 30 * 60 * 1000 = 1,800,000 ms or more
     * is ignored and the current value stays in effect.
     */
    private static  long                 MAX_TIMEOUT_VALUE        = 30 * 60 * 1000;
    
    /**
     * Wait in ms between sweeper passes and between health-check wake-ups; the asset sweeper waits
     * twice this. sendEmail, sendNotification and doSweep also use it as the time budget of one
     * sweeper pass, counted from the pass's start time.
     */
    private static int    m_sleepLength = 5000;
    /**
     * Serves the CQ emailer thread the same two ways: the wait between its passes and the budget
     * for one pass, both 30,000 ms by default.
     */
    private static int    m_CQEmailerSleepLength = 30000;
    /**
     * Minimum gap in ms between two bandwidth flushes; updateBandwidth returns at once when called
     * sooner.
     */
    private static int    m_transcriptUpdate = 60000;
    /**
     * Minimum gap in ms between two runs of activeMeetingsSweep, with m_nextActiveMeetingSweep
     * holding the next due time.
     */
    private static int    m_activeMeetingSweep = 60000;
    private static long   m_nextActiveMeetingSweep;
    /**
     * Seconds a PPS_SCO_ACTIVE_HOSTS row must go unmodified before activeMeetingsSweep probes its
     * meeting; the number is spliced into the SQL text.
     */
    private static int    ACTIVE_MEETING_TIMEOUT = 600;//10 minutes;
    /**
     * Wall-clock time of the sweeper thread's last updateJobProgress call. It stays 0 until the
     * first stamp, and the health check skips its sweep-timeout test while it is 0.
     */
    private static AtomicLong m_schedulerProgress =  new AtomicLong();
    /**
     * Wall-clock time of the CQ emailer thread's last updateJobProgress call; the health check
     * only logs a warning when it lags.
     */
    private static AtomicLong m_CQEmailerProgress =  new AtomicLong();
    /**
     * Default and floor for the sweeper progress timeout; startup replaces it from
     * MASTER_THREAD_TIMEOUT when that key exists, and setSweepTimeout raises smaller values to it.
     */
    private static long SWEEP_TIMEOUT = 2 * 60 * 1000;
    private static AtomicLong m_sweepTimeout = new AtomicLong(SWEEP_TIMEOUT);
    /**
     * Default and floor for the server timeout, which is how far ahead incrementExpiryDate pushes
     * date_expired and the extension used after a rollback exception; startup always overwrites it
     * from HEALTH_CHECK_INTERVAL.
     */
    private static long SERVER_TIMEOUT = 40000;//40 seconds
    private static AtomicLong m_serverTimeout = new AtomicLong(SERVER_TIMEOUT);
    /**
     * Lag beyond which the health check warns that the CQ emailer is hung; startup copies it from
     * ConfigProperty.cqEmailerSweepTimeout.
     */
    private static long CQ_EMAILER_SWEEP_TIMEOUT = 5 * 60 * 1000;
    private static AtomicLong m_cqEmailerSweepTimeout = new AtomicLong(CQ_EMAILER_SWEEP_TIMEOUT);
    /**
     * Floor and default for the spacing of full health checks; the health loop wakes every
     * m_sleepLength but performServerHealthCheck returns early until this much time has passed.
     */
    private static final int SERVER_CHECK_INTERVAL = 10000;
    private static AtomicInteger m_serverCheckInterval = new AtomicInteger(SERVER_CHECK_INTERVAL);
    /**
     * Earliest time of the next full health check; set at the start of each check, before any
     * work, so a slow or failing check still waits a full interval.
     */
    private static long m_nextServerCheck;
    /**
     * Starts at class load so the first health check runs the license query. It advances one day
     * after each check that found a license row, and becomes -1, which turns the check off, when
     * the query throws NoData.
     */
    private static long m_nextLicenseExpiryCheck = System.currentTimeMillis(); // check for first time immediately
    /**
     * Action rows that NotificationManager.notificationCallback queues and that the sweeper and
     * the CQ emailer both drain within their time budgets. Each drain iterates inside synchronized
     * on this list because the iterator of a synchronized wrapper is not itself locked.
     */
    private static List<Row> m_pendingActionUpdates = Collections.synchronizedList(new LinkedList<Row>());

    // Active host list
    private static List<Row> m_activeHosts = null;                        // fast lookup (read-only)
    /**
     * Edge hosts' external names, lowercased, mapped to their zone id; getEdgeZone lowercases its
     * argument to match.
     */
    private static Map<String, String> m_edgeZoneByExternalName = null;      // fast lookup (read-only)
    /**
     * Edge hosts that have an external name, keyed by name and by id; getActiveHostId and
     * getHostInfo consult them after the non-edge maps.
     */
    private static Map<String, Row> m_activeEdgesByName = null;           // fast lookup (read-only)
    private static Map<String, Row> m_activeEdgesById = null;             // fast lookup (read-only)
    /**
     * Rows from the first non-edge host on, keyed by name and by id, whatever their status; only
     * m_activeHosts is filtered to active or test status.
     */
    private static Map<String, Row> m_activeHostsByName = null;           // fast lookup (read-only)
    private static Map<String, Row> m_activeHostsById = null;             // fast lookup (read-only)
    /**
     * True while this host is its zone's controller; changed through setIsController, which
     * notifies listeners only on an actual change.
     */
    private static boolean m_isController = false;
    private static List<SchedulerListener> schedulerListenerList = new ArrayList<SchedulerListener>();
    /**
     * Grace period in days that getLicenseTimeLeft adds to the account expiry to form
     * disable_date; each license check sets it from the returned status, so the value chosen in
     * one check is bound in the next check's query.
     */
    private static long m_licenseGracePeriod = 30;

    
    // Private attributes
    private boolean m_firstPass;
    /**
     * Next date computed by the last notificationCallback; sendNotification returns only its skip
     * flag, so callers read the date from here.
     */
    private Date m_nextNotificationDate;
    /**
     * Shared lock object that every thread loop waits on between passes; a notify on it from
     * elsewhere ends those waits early.
     */
    public static Object m_monitor = new Object();

    // Interval between expired host cleanups and comm server ticket updates
    private static int FCS_TIMEOUT = 60000;
    /**
     * Floor and current interval in ms for closing expired hosts and updating comm server tickets
     * in doSweep; setFCSTimeout changes the current value.
     */
    private static AtomicInteger m_fcsTimeout = new AtomicInteger(FCS_TIMEOUT);

    /**
     * Next due times for the FCS work in doSweep and for updateBandwidth; both start at 0, so the
     * first pass runs each at once.
     */
    private static long m_nextFcsUpdate;
    private static long m_nextTranscriptUpdate;

    /**
     * The object startup was called on; run() on it takes the health-check loop, and while it is
     * non-null a second startup throws.
     */
    private static Scheduler m_healthCheckThread;

    /**
     * Runnables created by startup; run() compares itself with these to pick the sweeper, asset
     * sweeper or CQ emailer loop.
     */
    private static Scheduler m_sweeperThread;
    private static Scheduler m_assetSweeperThread;
    private static Scheduler m_CQEmailerThread;
    
    /**
     * Thread objects for the four loops. updateJobProgress compares the current thread against two
     * of them to choose a progress stamp, the health check reads the sweeper thread's stack, and
     * shutdown interrupts each one.
     */
    private static Thread sweeperThread;
    private static Thread healthCheckThread;
    private static Thread assetSweeperThread;
    private static Thread cqEmailerThread;
    
    /**
     * Transcript mappings moved out of ContentHandler.m_hitList; updateBandwidth removes them one
     * at a time, so items left after an error stay here for its next run.
     */
    private static List<TranscriptMapping> quotaUpdateList = new ArrayList<TranscriptMapping>();

    /**
     * Milliseconds added to the sweeper's progress stamp in the next health check after a database
     * failover; while positive it also keeps an expired host from shutting the server down. The
     * SQLException handler sets it, and the end of a completed check resets it to 0.
     */
    private long expiryExtension = 0;
    
    /**
     * Reads timeouts, refuses a second start or a reached server limit, waits for FCS, renews this
     * host's row, then starts the threads. The health check starts on this object and the others
     * on new Scheduler objects.
     */
    public synchronized void startup(Context ctx) throws Exception
    {
        // HEALTH_CHECK_INTERVAL is parsed with no presence check, so a missing key makes
        // Long.parseLong throw and startup fail before any state changes; the value becomes both
        // the floor and the current server timeout.
        Map<String, String> config = ConfigProperty.getPropertyMap();
        SERVER_TIMEOUT = Long.parseLong(config.get("HEALTH_CHECK_INTERVAL"));
        m_serverTimeout.set(SERVER_TIMEOUT);
        // MASTER_THREAD_TIMEOUT is optional; without it the sweep timeout keeps its 120,000 ms
        // default.
        if (config.containsKey("MASTER_THREAD_TIMEOUT")) {
            SWEEP_TIMEOUT = Long.parseLong(config.get("MASTER_THREAD_TIMEOUT"));
            m_sweepTimeout.set(SWEEP_TIMEOUT);
        } 
        // Like the other settings, the CQ emailer timeout is set before the already-started check,
        // so a rejected second call still overwrites these values.
        CQ_EMAILER_SWEEP_TIMEOUT = ConfigProperty.cqEmailerSweepTimeout;
        m_cqEmailerSweepTimeout.set(CQ_EMAILER_SWEEP_TIMEOUT);
        logger.info("Scheduler config, SERVER_TIMEOUT=" + getServerTimeout() + ", SWEEP_TIMEOUT=" + getSweepTimeout() 
            + ", m_fcsTimeout=" + getFCSTimeout() + ", m_cqEmailerSweepTimeout=" + m_cqEmailerSweepTimeout 
            + ", SERVER_CHECK_INTERVAL=" + getServerCheckInterval());
        
        // Startup runs once until shutdown(), which clears m_healthCheckThread.
        if (m_healthCheckThread != null)
            throw new Exception("Scheduler already initialized!");

        // Checked before this object is registered, so a NoQuota failure leaves
        // m_healthCheckThread null and a later startup may try again.
        if (DAL.reachedServerLimit(ctx))
            throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_SERVER_LIMIT);

        // Registering this object here makes run() on it take the health-check loop and blocks any
        // further startup until shutdown.
        m_healthCheckThread = this;

        // Blocks until FCS is alive unless FCS is disabled. The first retry waits 1 s and logs
        // nothing; each later one waits 5 s and logs an info line, and the customer error is
        // logged only once.
        boolean firstTry = true;
        boolean loggedError = false;
        while(!ConfigProperty.disableFCS && !RTMPHandler.fcsIsAlive()) {
            if(!firstTry) {
                logger.info("Scheduler Startup Error: FCS not running!!!");
                if (!loggedError) {
                    Log.custError.log(
                        "PLATFORM_FRAMEWORK",
                        "WS_FMS_NOT_FOUND",
                        null);
                    loggedError = true;
                }
            }
            // The sleep is interruptible, so an interrupt during startup ends this wait with
            // InterruptedException, and the threads are not started.
            Thread.sleep(firstTry ? 1000 : 5000);
            firstTry = false;
        }
        
        // Push this host's expiry date forward before the threads start.
        incrementExpiryDate(ctx, (ConfigProperty.testServer ? "T" : "A"));
        
        // The expiry renewal just above runs first, so this host's row is current before any loop
        // starts.
        healthCheckThread = new Thread(m_healthCheckThread, "host-health-check");
        healthCheckThread.start();
        
        // Each loop gets a new Scheduler whose identity run() checks; the instances share only
        // static state.
        m_sweeperThread = new Scheduler();
        sweeperThread = new Thread(m_sweeperThread, "sche");
        sweeperThread.start();
        
        // Asset cache sweeper
        if (!ConfigProperty.fullDeploy) {
            // This sweeper thread runs on every node.
            m_assetSweeperThread = new Scheduler();
            assetSweeperThread = new Thread(m_assetSweeperThread, "cache");
            assetSweeperThread.start();
        }
        
        // The health check guards its CQ emailer lag warning with this same test.
        if (ConfigProperty.cqPublishServerURL != null && !ConfigProperty.cqPublishServerURL.isEmpty()) {
            launchCQEmailerThread();
        }
        
    }

    /**
     * Synchronized on this object, which is the one startup runs on; it starts a fourth Scheduler
     * whose identity selects runCQEmailer.
     */
    private synchronized void launchCQEmailerThread() throws Exception
    {
        logger.info("Launching CQEmailer thread");
        m_CQEmailerThread = new Scheduler();
        cqEmailerThread = new Thread(m_CQEmailerThread, "cqEmailer");
        cqEmailerThread.start();
    }

    /**
     * Interrupts each live thread; the InterruptedException from the thread's monitor wait, or
     * from a pass that rethrows it, ends its loop in run(). Only the health-check reference is
     * cleared, which lets startup run again.
     */
    protected void shutdown(Context ctx) throws Exception
    {
        logger.info("Scheduler.shutdown() called.");

        if (healthCheckThread != null && healthCheckThread.isAlive()) {
            healthCheckThread.interrupt();
            healthCheckThread = null;
        }
        // Cleared even when the thread was already dead, so run() on the old object would now
        // report it as orphaned.
        m_healthCheckThread = null;
        
        if (sweeperThread != null && sweeperThread.isAlive()) {
            sweeperThread.interrupt();
            sweeperThread = null;
        }

        if (assetSweeperThread != null && assetSweeperThread.isAlive()) {
            assetSweeperThread.interrupt();
            assetSweeperThread = null;
        }
        
        if (cqEmailerThread != null && cqEmailerThread.isAlive()) {
            cqEmailerThread.interrupt();
            cqEmailerThread = null;
        }
    }

    /**
     * Sends one TYPE_EMAIL batch action and marks it complete, or aborted when no SMTP host is
     * configured. Counts go into returnMap as decimal strings, split into CQ and plain. When the
     * pass started at millis has used up the thread's budget, it returns without touching the
     * action. details is the same map as action.m_details, so every key written through it stays
     * on the action.
     */
    private synchronized void sendEmail(BatchAction action, boolean bUseParticipantsEmails, long millis, Map<String, String> returnMap, Context ctx) throws Exception {
        logger.info("Scheduler Sending Email");

        // A non-empty CQ template id selects the rich HTML path, its counters and the
        // downloaded-folder cleanup.
        String richTemplateId = action.m_details.get(FieldName.AF_CQ_EMAIL_TEMPLATE);
        if(richTemplateId != null && !richTemplateId.isEmpty()) {
            // Counters are strings: an existing "2" under total-cq-emails is parsed, incremented
            // and stored as "3"; a missing key starts at "1".
            if(returnMap.containsKey("total-cq-emails")) {
                Integer totalCQEmailActions = Integer.parseInt(returnMap.get("total-cq-emails"));
                totalCQEmailActions++;
                returnMap.put("total-cq-emails",totalCQEmailActions.toString());
            } else {
                returnMap.put("total-cq-emails","1");
            }
        } else {
            if(returnMap.containsKey("total-plain-emails")) {
                Integer totalPlainEmailActions = Integer.parseInt(returnMap.get("total-plain-emails"));
                totalPlainEmailActions++;
                returnMap.put("total-plain-emails",totalPlainEmailActions.toString());
            } else {
                returnMap.put("total-plain-emails","1");
            }         
        }
        
        // This check follows the total count, so an aborted action counts as attempted and never
        // as completed.
        if (ConfigProperty.smtpHosts == null || ConfigProperty.smtpHosts.length() == 0) {
            logger.error("Scheduler Aborting email action " + action.m_action.getString(Action.ID) +
                " because SMTP is not configured.");
            ctx.update(new Action().set(Action.ID, action.m_action.getId(Action.ID))
                    .set(Action.STATUS, Action.STATUS_ABORTED));
            return;
        }

        // The budget depends on the thread's name: with the sweeper's 5,000 ms, a pass started at
        // millis 1,000,000 stops sending after 1,005,000. The action is left as fetched.
        if ((System.currentTimeMillis() > millis + ("cqEmailer".equals(Thread.currentThread().getName()) ? Scheduler.m_CQEmailerSleepLength : Scheduler.m_sleepLength))) {
            logger.debug(LOG_PREFIX + "Don't have enough time to send out emails, will try in next sweep");
            return;
        }

        String encoding = null;
        Sco sco = null;
        Row scoInfo = null;
        String lang = action.m_lang;

        Map<String, String> details = action.m_details;

        // Message key for a localized template that, when set, replaces the action body further
        // down.
        String template = details.get(FieldName.AF_AD_EMAIL_TEMPLATE);
        String body = action.m_action.getString(Action.BODY);
        
        // Retrieve the scoId and fetch the Sco
        String scoId = details.get(FieldName.AF_EMAIL_SCO_ID);
        String templatePath = null;
        // The SCO is fetched only when the details carry an SCO id; otherwise scoInfo stays null,
        // which turns off the rich path and the event BCC rule.
        if (scoId != null) {
            sco = new Sco();
            sco.set(Sco.ID, scoId);
            scoInfo = ctx.fetch(sco);
        }
        
        // Indicate this email is a preview email
        if ("true".equalsIgnoreCase(details.get(FieldName.AF_IS_PREVIEW))){
            // Overwrites any existing document-url so the formatted template carries the preview
            // marker instead.
            details.put("document-url", "preview-email");
        }
        
        boolean isCQTemplate = false;
        String downloadedTemplateFolder = null;
        // The rich path needs both a template id and a fetched SCO. fetchRichTemplate returns the
        // downloaded folder, template path and body; the folder is deleted after the send attempt.
        if(richTemplateId != null && !richTemplateId.isEmpty() && scoInfo != null) {
            //Based on the richTemplateId, we now have to determine the template from the content repository.
            Map<String,String> resultMap = CQManager.fetchRichTemplate(ctx, richTemplateId, scoId, scoInfo.getString(Sco.ACCOUNT_ID));
            // Stamps progress after the template fetch, so time spent fetching does not count
            // toward this thread's progress timeout.
            updateJobProgress();
            downloadedTemplateFolder = resultMap.get("downloaded-folder");
            templatePath = resultMap.get("template-path");
            body = resultMap.get("body");
            isCQTemplate = true;
            // Call the method which replaces #{Key} with the information about the SCO
            Id emailPrincipalId = null;
            // The action's ACL id is looked up as a principal; when no principal exists, NoData is
            // swallowed and the markers are filled with a null principal id.
            if (action.m_action.contains(Action.ACL_ID)) {
                try {
                    Row emailPrinicpal = new Principal(action.m_action.getId(Action.ACL_ID));
                    emailPrinicpal = ctx.fetch(emailPrinicpal);
                    emailPrincipalId = emailPrinicpal.getId(Principal.ID);
                } catch (StatusException.NoData ex) {
                    
                }
            }
            // Markers are replaced using a copy of the details, so this call cannot add keys to
            // action.m_details; a null body becomes an empty string without any replacement.
            body =  (body == null) ? "" : NotificationManager.replaceMarkersWithScoInfo(ctx, lang, scoInfo, emailPrincipalId, body, new HashMap(action.m_details), isCQTemplate, isCQTemplate);
            
            // Process the subject after the rich authored template body
            String subject = action.m_details.get(FieldName.AF_AD_EMAIL_SUBJECT);
            // The subject uses the shorter overload without a principal id; a missing subject
            // becomes an empty string that is still written back into the details below.
            subject = (subject == null) ? "" : NotificationManager.replaceMarkersWithScoInfo(ctx, lang, scoInfo, subject, new HashMap(action.m_details), false);
            // The iCal text goes into the details so that template formatting can insert it later.
            String iCalText = NotificationManager.getIcalText(details, emailPrincipalId, lang, scoInfo, ctx);
            details.put("ical-text", iCalText);
            
            //Adding URL and label for email alias link
            NotificationManager.addEmailAliasRelatedDetails(ctx, sco, action.m_details, action.m_action.getId(Action.ID));
            //Important: after this, email subject should be picked up from "AF_AD_EMAIL_SUBJECT" in action.m_details.
            action.m_details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
        } 

        // The template references the body through the details map
        details.put("email-body", body);
        
        // The localized text is stored under its own key for the template to reference; with the
        // false flag, a missing message gives null rather than a fallback, as far as this code
        // relies on it.
        String aboutAdobe = (String) LocalizedMessages.getMessage(
            lang, Action.ABOUT_ADOBE_STRING, false );
        details.put( Action.ABOUT_ADOBE_STRING, aboutAdobe );
        
        // A caller-supplied account contact wins; otherwise the configured system email fills the
        // key.
        if (!details.containsKey("account-contact")) {
            details.put("account-contact", ConfigProperty.systemEmail);
        }

        // The encoding is used by the plain send and the BCC mail; the rich send does not take it.
        encoding = (String) LocalizedMessages.getMessage(lang, "email-encoding", false);

        // A template key replaces the body with its localized text, discarding the body set above.
        // When the key has no message, a default rich or plain template is used instead and
        // participant emails are forced on, which changes how {AttendeeEntry} is filled below.
        if (template != null) {
            details.put("LANG", lang);
            body = (String) LocalizedMessages.getMessage(lang, template, false);
            if (body == null) {
                if (details.containsKey(FieldName.AF_CQ_EMAIL_TEMPLATE)) {
                    body = (String) LocalizedMessages.getMessage(lang, "default-rich-email-template");
                } else {
                    body = (String) LocalizedMessages.getMessage(lang, "default-email-template");
                }
                bUseParticipantsEmails = true;
            }
        }
        
        // Check if the sender/from system admin features are disabled for the account
        boolean setFromAddressSystemAdmin = false;
        boolean setSenderAddressSystemAdmin = false;
        Row acl = null;
        // The Acl is fetched by the action's id; when none exists, both system-admin flags stay
        // false and use-sender-email is not written.
        try {
            acl = ctx.fetch(new Acl(action.m_action.getId(Action.ID)));
        } catch (StatusException.NoData e) {
        }
        if (acl != null) {
            Id accountId = acl.getId(Acl.PARENT_ID);
            // When this feature is disabled, the From address becomes the system email: the plain
            // body is rewritten below, and the rich send receives the flag.
            if (FeatureManager.isDisabled( accountId, AccountFeature.FEATURE_EMAIL_FROM_NOT_SYSTEM_ADMIN)) {
                setFromAddressSystemAdmin = true;
            }
            // The sender address is switched to the system admin only when the system email passes
            // validation; otherwise use-sender-email becomes "false" and an info line notes the
            // configuration.
            if (FeatureManager.isDisabled( accountId, AccountFeature.FEATURE_EMAIL_SENDER_NOT_SYSTEM_ADMIN)) {
                
                if (Mail.validateEmail(ConfigProperty.systemEmail)) {
                    setSenderAddressSystemAdmin = true;
                    // Mark that a sender address will be used
                    action.m_details.put("use-sender-email", "true");
                    // A sender email already present is kept; since details and action.m_details
                    // are the same map, either write lands in it.
                    if (action.m_details.get("sender-email") == null) {
                        // No sender email given, use the system admin as the sender
                        details.put("sender-email", ConfigProperty.systemEmail);
                    }
                } else {
                    action.m_details.put("use-sender-email", "false");
                    logger.info("system email is not configured properly.");
                }
            } else {
                 action.m_details.put("use-sender-email","false");
            }
        }
            
        // Course notifications without an end date get one 30 days after the begin date
        if (!details.containsKey(FieldName.AF_AD_DATE_END_ISO_8601) && details.containsKey(FieldName.AF_AD_DATE_BEGIN_ISO_8601) && 
                details.containsKey("email-template") && Action.COURSE_NOTIFICATION.equalsIgnoreCase(details.get("email-template"))) {
            
            // Example: a begin date plus 2,592,000,000 ms (30 × 86,400,000) gives the same clock
            // time 30 days later, written back as ISO 8601 in the context's time zone.
            String beginDateStr = details.get(FieldName.AF_AD_DATE_BEGIN_ISO_8601);
            Date beginDate = Row.toDate(beginDateStr, ctx.getTimezone());
            // add 30 days in milliseconds
            long endDateInMillis = beginDate.getTime() + 2592000000l;
            String endDateStr = Row.toISO8601(endDateInMillis, ctx.getTimezone(), true);
            details.put(FieldName.AF_AD_DATE_END_ISO_8601, endDateStr);
        }
                
        // Set the calendar timestamp for each email
        details.put("cal-timestamp", Row.toISO8601(ctx.getDate().getTime(), TimeZone.getTimeZone("UTC"), true));
        
        // First substitution pass, into whichever body was chosen above; entries inserted for
        // {AttendeeEntry} get a second pass below.
        body = TemplateUtil.formatDetails(body, details, true, true);
        body = body.trim();
        
        // Replace {AttendeeEntry} with the recipient entries or the legacy entry
        if(body.contains("{AttendeeEntry}")) {
            // Without participant emails, the single legacy entry replaces the marker and the SCO
            // id is removed from the details, so the second pass has no SCO id to substitute.
            if(!bUseParticipantsEmails) {
                details.remove(FieldName.AF_EMAIL_SCO_ID);
                String szParticipantEntryOld = (String) LocalizedMessages.getMessage(lang, "meeting-participant-entry-old");
                body = body.replaceAll("\\{AttendeeEntry\\}", szParticipantEntryOld);
            } else {
                // The recipient type selects host, mini-host for presenter, or view; any other
                // value leaves the permission null, and it is passed to listPrincipals as it is.
                String recipientType = details.get(FieldName.AF_AD_RECIPIENT_TYPE);
                String permission = null,szParticipantEntryReplacement = "";
                if(recipientType != null && scoId != null) {
                    String szParticipantEntry = (String) LocalizedMessages.getMessage(lang, "meeting-participant-entry");
                    if(recipientType.equals("permission-host")) {
                        permission = AclEntry.HOST;
                    } else if(recipientType.equals("permission-presenter")){
                        permission = AclEntry.MINI_HOST;
                    }  else if(recipientType.equals("permission-view")){
                        permission = AclEntry.VIEW;
                    }
                    try {
                        // Builds one localized entry per principal that has an email, each ending
                        // in CRLF; an exception is logged and leaves whatever entries were built
                        // before it.
                        Rows rows = com.lanvadex.breeze.sco.DAL.listPrincipals(ctx, sco, permission);

                        Iterator<Row> iter = rows.iterator();
                        while (iter.hasNext()) {
                            Row row = iter.next();
                            if (!row.isNull(FieldName.AF_EMAIL)) {
                                szParticipantEntryReplacement += szParticipantEntry.replaceAll("\\{email-to\\}",row.getString(FieldName.AF_EMAIL)) + "\r\n";
                            }
                        }
                    } catch (Exception exp) {
                        logger.info("Exception thrown",exp);
                    }
                } 
                // Without a recipient type or SCO id, the marker is replaced by an empty string.
                body = body.replaceAll("\\{AttendeeEntry\\}", szParticipantEntryReplacement);
            }
            
            // The replaced entries may contain further parameters
            body = TemplateUtil.formatDetails(body, details, true, true);
            body = body.trim();
        } 

        boolean bccTemplateExists = false;
        // Looked up in ConfigProperty.bccLang under "<template>-bcc"; a null template key yields
        // the lookup key "null-bcc".
        String bccTemplate = (String) LocalizedMessages.getMessage(ConfigProperty.bccLang, template + "-bcc", false);
        if (bccTemplate != null) {
            bccTemplate = TemplateUtil.formatDetails(bccTemplate, details, true, true).trim();
            if (bccTemplate.length() > 0)
                bccTemplateExists = true;
        }
        // On enterprise accounts, copies go out as BCC of the same message only when there is no
        // non-blank BCC template. With such a template, its text is mailed separately after a
        // successful send.
        boolean sendBcc = (AccountManager.isEnterprise() && !bccTemplateExists);
        
        // Event emails with BCC addresses always send BCC
        if(scoInfo != null && Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE)) && details.get(FieldName.AF_BCC_EMAILS) != null 
                && !details.get(FieldName.AF_BCC_EMAILS).isEmpty())
            sendBcc = true;
        
        // Rewrites the formatted body so the From header uses the system email; this runs after
        // all formatting, so template values cannot override it.
        if (setFromAddressSystemAdmin) {
            body = Mail.setFromSystemEmail(body);
        }
        boolean success;
        if(richTemplateId != null && !richTemplateId.isEmpty()) {
            // The budget is checked again because the preparation above may overrun it; &&
            // short-circuits, so no mail is attempted once the deadline has passed.
            success = 
            (System.currentTimeMillis() < millis + 
                ("cqEmailer".equals(Thread.currentThread().getName()) 
                ?  Scheduler.m_CQEmailerSleepLength 
                : Scheduler.m_sleepLength))
                && Mail.sendRichHtmlEmail(body, ConfigProperty.smtpHosts, ConfigProperty.smtpUsername, ConfigProperty.smtpPassword, 
                         setFromAddressSystemAdmin, sendBcc, templatePath,  downloadedTemplateFolder, sco.getId(Sco.ID), ctx);
            if(success) {
                if(returnMap.containsKey("completed-cq-emails")) {
                    Integer completedCQEmailActions = Integer.parseInt(returnMap.get("completed-cq-emails"));
                    completedCQEmailActions++;
                    returnMap.put("completed-cq-emails",completedCQEmailActions.toString());
                } else {
                    returnMap.put("completed-cq-emails","1");
                }
            }
            //Delete the downloaded folder after usage
            try{
                // Runs whether or not the send succeeded; a deletion error is logged as a warning
                // and does not affect the action's status.
                if(downloadedTemplateFolder!= null && !downloadedTemplateFolder.isEmpty()) {
                    FileUtil.deleteRecursive(new File(downloadedTemplateFolder));
                }
            } catch (Exception ex) {
                logger.warn(ex.getMessage(),ex);
            }
            
        } else {
            // On the plain path the formatted body is the whole message handed to Mail.sendMail,
            // together with the localized encoding.
            success = (System.currentTimeMillis() < millis + 
                ("cqEmailer".equals(Thread.currentThread().getName()) 
                ?  Scheduler.m_CQEmailerSleepLength 
                : Scheduler.m_sleepLength)
                )
                && Mail.sendMail(body, encoding, setSenderAddressSystemAdmin, sendBcc);
            if(success) {
                if(returnMap.containsKey("completed-plain-emails")) {
                    Integer completedPlainEmailActions = Integer.parseInt(returnMap.get("completed-plain-emails"));
                    completedPlainEmailActions++;
                    returnMap.put("completed-plain-emails",completedPlainEmailActions.toString());
                } else {
                    returnMap.put("completed-plain-emails","1");
                }
            }
        } 

        // On success the action is completed with the context's date; on failure nothing is
        // written, so the action keeps its fetched status.
        if (success) {
            ctx.update(new Action().
                    set(Action.ID, action.m_action.getId(Action.ID)).
                    set(Action.STATUS, Action.STATUS_COMPLETE).
                    set(Action.DATE_COMPLETED, ctx.getDate()));
            // The separate BCC mail goes out only after the main send succeeded, with sendBcc
            // forced off.
            if (bccTemplateExists) {
                Mail.sendMail(bccTemplate, encoding, setSenderAddressSystemAdmin, false);
            }
            // Reset the mail health check data so that it does not report a failure.
            Cache cache = LocalCacheManager.getCache("SERVERSTATS");
            // The cached health object is changed in place without a put, so the reset takes
            // effect only when the cache hands back the shared object.
            ServerHealthCheckData data = (ServerHealthCheckData)cache.get(
                    new HealthCheckKey(String.valueOf(ConfigProperty.hostId.getDatabaseId())));
            if (data != null && data.hasSmtpFailed()) {
                     data.setSmtpFailed(false);
                     data.setNumberFailures(0);
            }
        }
    }

    /**
     * Runs the notification callback for a TYPE_NOTIFY action and returns true when it was
     * skipped, either for lack of budget or because SMTP is missing, in which case the action is
     * also aborted. The newDate parameter is overwritten and not read; callers take the computed
     * date from m_nextNotificationDate. The callback may queue rows into m_pendingActionUpdates.
     */
    private synchronized boolean sendNotification(BatchAction action, Date newDate, long millis, Map<String, String> returnMap, Context ctx) throws Exception {
        boolean notificationSkipped = false;
        // Unlike sendEmail, the budget test comes before counting, so out-of-time notifications
        // are not counted at all.
        if (System.currentTimeMillis() > millis + ("cqEmailer".equals(Thread.currentThread().getName()) 
                ? Scheduler.m_CQEmailerSleepLength : Scheduler.m_sleepLength)) {
            logger.debug(LOG_PREFIX + "Don't have enough time to send out notifications, will try in next sweep");
            notificationSkipped = true;
            return notificationSkipped;
        }
        logger.info("Scheduler Notifying");
        String richTemplateId = action.m_details.get(FieldName.AF_CQ_EMAIL_TEMPLATE);
        // The same string counters as sendEmail, under notification keys, split by CQ template.
        if(richTemplateId != null && !richTemplateId.isEmpty()) {
            if(returnMap.containsKey("total-cq-notifications")) {
                Integer totalCQNotificationActions = Integer.parseInt(returnMap.get("total-cq-notifications"));
                totalCQNotificationActions++;
                returnMap.put("total-cq-notifications",totalCQNotificationActions.toString());
            } else {
                returnMap.put("total-cq-notifications","1");
            }
        } else if(returnMap.containsKey("total-plain-notifications")) {
                Integer totalPlainNotificationActions = Integer.parseInt(returnMap.get("total-plain-notifications"));
                totalPlainNotificationActions++;
                returnMap.put("total-plain-notifications",totalPlainNotificationActions.toString());
        } else {
            returnMap.put("total-plain-notifications","1");
        }
        // Counted as attempted before the abort, so aborted notifications appear in the totals but
        // not among the completed ones.
        if (ConfigProperty.smtpHosts == null || ConfigProperty.smtpHosts.length() == 0) {
            logger.error("Scheduler Aborting notification action " + action.m_action.getString(Action.ID) +
                " because SMTP is not configured.");
            ctx.update(new Action().set(Action.ID, action.m_action.getId(Action.ID))
                    .set(Action.STATUS, Action.STATUS_ABORTED));
            notificationSkipped = true;
            return notificationSkipped;
        }
        Map<String,String> notifyResult = new HashMap<String,String>();
        // The timestamp passed in is the context date as UTC ISO 8601; notifyResult collects the
        // callback's outcome, of which only the "result" key is read.
        newDate = NotificationManager.notificationCallback(ctx, action, action.m_lang, m_pendingActionUpdates,
                                                  Row.toISO8601(ctx.getDate().getTime(), TimeZone.getTimeZone("UTC"), true), notifyResult);
        // Published through the field because the return value is the skip flag.
        m_nextNotificationDate = newDate;
        // A notification counts as completed only when the callback reported "complete"; any other
        // result is counted as attempted only.
        if(richTemplateId != null && !richTemplateId.isEmpty()) {
            if("complete".equals(notifyResult.get("result"))) {
                if(returnMap.containsKey("completed-cq-notifications")) {
                    Integer completedCQNotificationActions = Integer.parseInt(returnMap.get("completed-cq-notifications"));
                    completedCQNotificationActions++;
                    returnMap.put("completed-cq-notifications",completedCQNotificationActions.toString());
                } else {
                   returnMap.put("completed-cq-notifications","1");
                }
            }
        } else {
            if("complete".equals(notifyResult.get("result"))) {
                if(returnMap.containsKey("completed-plain-notifications")) {
                    Integer completedPlainNotificationActions = Integer.parseInt(returnMap.get("completed-plain-notifications"));
                    completedPlainNotificationActions++;
                    returnMap.put("completed-plain-notifications",completedPlainNotificationActions.toString());
                } else {
                   returnMap.put("completed-plain-notifications","1");
                }
            }
        }
        // Reset the SMTP health check data so that it does not report a failure.
        Cache cache = LocalCacheManager.getCache("SERVERSTATS");
        // The shared health object is cleared in place without a put, the same way as in
        // sendEmail.
        ServerHealthCheckData data = (ServerHealthCheckData)cache.get(
                new HealthCheckKey(String.valueOf(ConfigProperty.hostId.getDatabaseId())));
        if (data != null && data.hasSmtpFailed()) {
                 data.setSmtpFailed(false);
                 data.setNumberFailures(0);
        }
        return notificationSkipped;
    }

    /**
     * One CQ emailer pass. It does nothing unless this host is controller; otherwise it handles
     * new actions that carry a CQ template, reschedules the ones that are not emails, and drains
     * pending updates within m_CQEmailerSleepLength. InterruptedException is rethrown so the loop
     * can stop; other exceptions are logged and end the pass.
     */
    private synchronized void sendCQbasedEmails() throws InterruptedException
    {
        updateJobProgress();
        // Both values are the pass start: startTime for the duration log, millis as the base that
        // sendEmail, sendNotification and the drain measure their budget from.
        long startTime = System.currentTimeMillis();
        long millis = System.currentTimeMillis();

        // The context is closed on every path: the early return, the normal end, or finally when
        // an exception left it non-null.
        Context ctx = new Context("cqEmailer");
        try
        {
            // Reads the flag set by the health check, which runs on another thread; a host that
            // loses control finishes any pass already past this test.
            if (!m_isController)   // Do nothing if I am not the controlling Scheduler
            {
                ctx.close();
                ctx = null;
                return;
            }

            // Get any new ACL actions applicable to this zone and handle them
            
            List actions = BatchManager.getNewActions(ctx, m_firstPass, new String[] {FieldName.AF_CQ_EMAIL_TEMPLATE}, "include");
            
            logger.info("cqEmailer: New actions fetched numActionsPending = " + actions.size());
            m_firstPass = false;

            Iterator i = actions.iterator();
            Map<String,String> emailAndNotifyCounts = new HashMap<String,String>();
            while (i.hasNext())
            {
                BatchAction action = (BatchAction) i.next();
                Date newDate = null;

                try {
                    String type = action.m_action.getString(Action.TYPE);
                    boolean bUseParticipantsEmails = false;

                    // Email actions are removed and never rescheduled; the status written inside
                    // sendEmail is all they get.
                    if (Action.TYPE_EMAIL.equals(type)) {
                        sendEmail(action, bUseParticipantsEmails, millis, emailAndNotifyCounts, ctx);
                        i.remove();
                        continue;
                        
                    } else if (Action.TYPE_NOTIFY.equals(type)) {
                        // A skipped notification stays in the local list and is not rescheduled,
                        // so its stored row is unchanged.
                        boolean skipBatchUpdate = sendNotification(action,newDate,millis, emailAndNotifyCounts, ctx);
                        if (skipBatchUpdate) { // skipped batch update
                            continue;
                        }
                        // A notification is rescheduled to the date the callback computed, which
                        // may be null.
                        newDate = m_nextNotificationDate;
                    } else {
                        // Unknown types are logged and still rescheduled below with a null date.
                        logger.error("Unknown action type in cqEmailer: " +
                                     "action:" + action.m_action.getId(Action.ID).getDatabaseId() + " " +
                                     "type:" + type);
                    }
                    i.remove();
                    
                    // Writes back the status the action was fetched with, plus newDate; a null
                    // newDate is passed to BatchManager as it is.
                    Action updateAction = new Action(action.m_action.getId(Action.ID));
                    updateAction.set(Action.STATUS, action.m_action.getString(Action.STATUS));
                    BatchManager.rescheduleAction(ctx, updateAction, newDate);
                }
                catch (Throwable t) {
                    // Any throwable marks only this action as error, so the pass continues with
                    // the next action.
                    logger.error("Exception thrown", t);
                    ctx.update(new Action().
                            set(Action.ID, action.m_action.getId(Action.ID)).
                            set(Action.STATUS, Action.STATUS_ERROR));
                    i.remove();
                }
                // Stamped once per action, so a pass with many slow actions keeps the CQ progress
                // time fresh.
                updateJobProgress();
            }
            logger.info("CQEmailer: Email and Notification Sweep Report " + emailAndNotifyCounts);
            // Apply the pending action updates queued by the notification callbacks
            synchronized (m_pendingActionUpdates) {
            // Pending updates are written one at a time until the list empties or the budget runs
            // out; because the sweeper drains the same static list, leftovers may be written by
            // either thread later.
            int initNumPendingUpdates = m_pendingActionUpdates.size();
            if (initNumPendingUpdates > 0 &&
                System.currentTimeMillis() >= millis + m_CQEmailerSleepLength) {
                logger.info("CQEmailer - Action updates: timeout exceeded, no actions will be updated.");
            }
            Iterator<Row> pIter = m_pendingActionUpdates.iterator();
            while (pIter.hasNext()
                    // Only update actions if within timeout window
                    && System.currentTimeMillis() < millis + m_CQEmailerSleepLength
                    ) {
                updateJobProgress();
                ctx.update(pIter.next());
                pIter.remove();
            }
            if (initNumPendingUpdates > 0) {
                // Example: 12 pending at the start and 9 written gives "actionsUpdated = 9" and
                // "remaining pendingActionUpdates = 3".
                int completedUpdates = initNumPendingUpdates - m_pendingActionUpdates.size();
                logger.info("CQEmailer - Action updates: new/changed actionsUpdated = "
                    + completedUpdates + ", remaining pendingActionUpdates = " + m_pendingActionUpdates.size());
            }
            }

            ctx.close();
            ctx = null;
            logger.info("CQEmailer Total time in sendCQbasedEmails = " + (System.currentTimeMillis() - startTime) + "ms");
        }
        catch (InterruptedException e) {
            logger.error("CQEmailer: Interrupted while sending CQ based Emails.", e);
            // Rethrown so runCQEmailer ends its loop; the finally block below still closes the
            // context.
            throw e; // for orderly shutdown
        }
        catch (Exception e) {
            logger.error("CQEmailer: Error while sending CQ based Emails.", e);
        }
        finally {
            // ctx is null after a normal close or the early return, so this closes only after an
            // exception.
            if (ctx != null) {
                try { ctx.close(); } catch (Exception ce) { logger.error("And can't release context"); }
            }
        }
    }
    
    /**
     * One sweeper pass. Bandwidth, active-meeting and cached-quota work runs on every host. Only
     * the controller goes on to dispatch new non-CQ actions by type, reschedule each with the next
     * date it computed, drain pending updates within m_sleepLength, sweep GenAIManager's pending
     * actions, and run the FCS work when due. A failing action marks only itself as error.
     */
    private synchronized void doSweep() throws RemoteException
    {
        long startTime = System.currentTimeMillis();
        logger.info("Scheduler Starting doSweep");
        updateJobProgress();
        // Update bandwith on transcripts
        updateBandwidth();
        // updateBandwidth and activeMeetingsSweep check their own due times, so on most passes
        // they return at once.
        logger.info("Scheduler Finished updateBandwidth");
        updateJobProgress();
        // Close active meetings that are no longer alive on this host
        activeMeetingsSweep();
        updateJobProgress();
        // The action budget starts after those sweeps, so their time does not use it up.
        long millis = System.currentTimeMillis();

        Context ctx = new Context("sweeper");
        try
        {
            // Clean up the cached quotas
            QuotaManager.cleanupCachedQuotas(ctx);
            // Quota cleanup runs before the controller test, so every host cleans its own cache.
            updateJobProgress();

            // Only the controller processes actions; other hosts close the context and return
            // here.
            if (!m_isController)   // Do nothing if I am not the controlling Scheduler
            {
                ctx.close();
                ctx = null;
                return;
            }
            // Get any new ACL actions applicable to this zone and handle them
            
            List actions = BatchManager.getNewActions(ctx, m_firstPass, new String[] {FieldName.AF_CQ_EMAIL_TEMPLATE}, "exclude");
            
            logger.info(LOG_PREFIX + "New actions fetched numActionsPending = " + actions.size());
            m_firstPass = false;

            Iterator i = actions.iterator();
            Map<String,String> emailAndNotifyCounts = new HashMap<String,String>();
            while (i.hasNext())
            {
                updateJobProgress();
                BatchAction action = (BatchAction) i.next();
                Date newDate = null;

                try {
                    String type = action.m_action.getString(Action.TYPE);
                    boolean bUseParticipantsEmails = false;

                    // Email actions are removed and not rescheduled, the same as in the CQ
                    // emailer.
                    if (Action.TYPE_EMAIL.equals(type)) {
                        sendEmail(action, bUseParticipantsEmails, millis, emailAndNotifyCounts, ctx);
                        i.remove();
                        continue;

                    } else if (Action.TYPE_NOTIFY.equals(type)) {
                        // A skipped notification is neither removed nor rescheduled and keeps its
                        // stored state.
                        boolean skipBatchUpdate = sendNotification(action,newDate,millis, emailAndNotifyCounts, ctx);
                        if (skipBatchUpdate) { // skipped batch update
                            continue;
                        }
                        newDate = m_nextNotificationDate;
                        // Removed here before the shared rescheduling tail; every other branch
                        // removes in its own code or not at all.
                        i.remove();
                    } else if (Action.TYPE_BUILD.equals(type)) {
                        logger.info("Scheduler Build");

                        // Execute the "build-input" action.
                        ActionRequest req =
                            new ActionRequest(new HashMap(), ctx);
                        // Stays false when the SCO cannot be fetched, so a missing SCO is built as
                        // a normal input.
                        boolean isDSSync = false; 

                        try {
                            // Directory sync SCOs are built as archives
                            Row scoInfo = ctx.fetch(new Sco(action.m_action.getId(Action.ACL_ID)));
                            isDSSync = "{ds-sync}".equalsIgnoreCase(
                                scoInfo.getString(Sco.NAME));
                            req.set("set-account-id",
                                scoInfo.getId(Sco.ACCOUNT_ID));
                        }
                        catch (StatusException.NoData e) {
                        }

                        // The action's ACL id is the SCO to build.
                        req.set(Sco.ID, action.m_action.getId(Action.ACL_ID));
                        Map<String,String> details = action.m_details;
                        // An AF_TELE_SERVER detail is passed through to the build only when
                        // present.
                        if (details.containsKey(FieldName.AF_TELE_SERVER))
                            req.set(FieldName.AF_TELE_SERVER, details.get(FieldName.AF_TELE_SERVER));
                        if (isDSSync){
                            req.set("asset-name", "{sync-sco-scheduled}");
                            req.set(Sco.ICON, Sco.ICON_ARCHIVE);
                        }

                        updateJobProgress();
                        ActionResponse resp = new ActionResponse();
                        // build-input runs through the context dispatcher, and runQueuedActions
                        // runs what it queued before the next date is computed.
                        ctx.dispatch("build-input", req, resp);
                        updateJobProgress();
                        ctx.runQueuedActions();
                        // A past date is stepped forward from itself until it is not. Example:
                        // hourly, scheduled 10:00, now 12:30 gives 11:00, then 12:00, then 13:00,
                        // which is kept.
                        newDate = getNextActionDate(ctx, action.m_action);
                        String LOG_NAME = "SyncScheduler";
                        // The loop breaks after just over 10,000 steps, because the counter is
                        // compared before it is incremented; the last date, possibly still in the
                        // past, is kept.
                        int infinityShield = 0;
                        while (newDate != null && newDate.before(ctx.getDate())) {
                            logger.info(LOG_NAME + " Advancing next directory synchronization date to " + ctx.getDate());
                            newDate = getNextActionDate(ctx, action.m_action, newDate);
                            if (infinityShield++ > 10000) {
                                // keep the last computed date
                                logger.error(LOG_NAME + " Error: Could not determine next directory synchronization date");
                                break;
                            }
                        }
                    }
                    else if (Action.TYPE_THRESHOLD_MONTHLY_EMAIL.equals(type)) {
                        logger.info("Scheduler Threshold monthly email");
                        // Monthly mail goes out only for an active, unexpired account; otherwise
                        // the action gets a null next date.
                        Id account = action.m_action.getId(Action.ACL_ID);
                        Account acc = new Account(account);
                        Row accountInfo = ctx.fetch(acc);
                        if (Account.STATUS_ACTIVE.equals(accountInfo.getString(Account.STATUS)) && !accountInfo.getDate(Account.DATE_EXPIRED).before(ctx.getDate())) {
                            ActionRequest request = new ActionRequest(new HashMap(), ctx);
                            request.set(Account.ID, account);
                            // Send the monthly mail
                            ctx.dispatch("send-monthly-mail", request, new ActionResponse());
                            updateJobProgress();
                            // One month after the scheduled date, then further months while still
                            // past. A day 31 can land on a shorter month's last day, and later
                            // steps continue from that earlier day.
                            newDate = getDateAfterOneMonth(action.m_action.getDate(Action.DATE_SCHEDULED));
                            String LOG_NAME = "SyncScheduler";
                            int infinityShield = 0;
                            while (newDate != null && newDate.before(ctx.getDate())) {
                                logger.info(LOG_NAME + " Advancing next directory synchronization date to " + ctx.getDate());
                                newDate = getDateAfterOneMonth(newDate);
                                if (infinityShield++ > 10000) {
                                    // keep the last computed date
                                    logger.error(LOG_NAME + " Error: Could not determine next directory synchronization date");
                                    break;
                                }
                            }
                        }
                        else {
                            // no need to send the monthly mail for this account
                            newDate = null;
                        }
                        // Removed, then rescheduled by the shared tail with the date computed
                        // above.
                        i.remove();
                    } else if (Action.TYPE_ACCOUNT_EXPIRY_REMINDER.equals(type)) {
                        logger.info("Scheduler Expiry reminder");
                        // The action's ACL id is the account whose expiry is being tracked.
                        Id account = action.m_action.getId(Action.ACL_ID);
                        Account acc = new Account(account);
                        Row accountInfo = ctx.fetch(acc);
                        // Reminders go out only for an active, unexpired account whose payment
                        // type is null or anything other than 0 or 1; otherwise the next date is
                        // null.
                        Date expiryDate = accountInfo.getDate(Account.DATE_EXPIRED);
                        // Make sure the account has not expired or been paid
                        if (Account.STATUS_ACTIVE.equals(accountInfo.getString(Account.STATUS)) && (accountInfo.isNull(Account.PAYMENT_TYPE) || (accountInfo.getLong(Account.PAYMENT_TYPE) != 0L && accountInfo.getLong(Account.PAYMENT_TYPE) != 1L)) && !expiryDate.before(ctx.getDate())) {
                            // Get the expiry date of the account and the number of days the mail should be sent before
                            Calendar calendar = GregorianCalendar.getInstance();
                            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                            calendar.setTime(expiryDate);
                            // The number of days before expiry to start reminding comes from an
                            // account ACL field, with 30 when the field is missing.
                            AclField aclField = new AclField(account, FieldName.AF_ACCOUNT_EXPIRY_NUM_OF_DAYS_OPTION);
                            long numOfDays;
                            try {
                                Row aclFieldInfo = ctx.fetch(aclField);
                                numOfDays = aclFieldInfo.getLong(AclField.VALUE);
                            }
                            catch (StatusException.NoData e) {
                                numOfDays = 30;
                            }
                            // The calendar is in UTC at the expiry date; subtracting the days
                            // gives the first reminder date.
                            calendar.add(Calendar.DAY_OF_MONTH, -(int) numOfDays);
                            Date thresholdDate = calendar.getTime();
                            // Scheduled before the threshold: no mail is sent, and the action
                            // moves to the threshold date.
                            if (action.m_action.getDate(Action.DATE_SCHEDULED).before(thresholdDate)) {
                                // Too early: the first reminder goes out on the threshold date
                                newDate = thresholdDate;
                            }
                            else {
                                // A failing dispatch is logged only; the schedule still advances,
                                // so that reminder is not retried.
                                try {
                                    ActionRequest request = new ActionRequest(new HashMap(), ctx);
                                    request.set(Account.ID, account);
                                    // Send the account expiry reminder mail
                                    ctx.dispatch("send-account-expiry-mail", request, new ActionResponse());
                                }
                                catch (Exception e) {
                                    logger.info("Exception thrown", e);
                                }
                                // The calendar restarts at the scheduled date while newDate starts
                                // at the threshold, and each step adds 15 days when over 30 days
                                // remain from the previous newDate, else 7. Example: expiry day
                                // 100, 60-day option, threshold day 40, scheduled day 45: 60 days
                                // left gives day 60.
                                calendar.setTime(action.m_action.getDate(Action.DATE_SCHEDULED));
                                newDate = thresholdDate;
                                // More than 30 days left: remind every 15 days, otherwise every 7 days
                                do {
                                    long diff = expiryDate.getTime() - newDate.getTime();
                                    diff = diff / (1000 * 60 * 60 * 24);
                                    calendar.add(Calendar.DAY_OF_MONTH, diff > 30 ? 15 : 7);
                                    newDate = calendar.getTime();
                                }
                                while (newDate.before(ctx.getDate()));
                                // A next reminder past the expiry date ends the series.
                                if (newDate.after(expiryDate)) {
                                    newDate = null;
                                }
                            }
                        }
                        else {
                            // No need to send the expiry reminder for this account
                            newDate = null;
                        }
                    } else if (Action.TYPE_LEARNERS_THRESHOLD_NOTIFICATION.equals(type)) {
                        logger.info("Scheduler Learners threshold notification");
                        Id account = action.m_action.getId(Action.ACL_ID);
                        Account acc = new Account(account);
                        Row accountInfo = ctx.fetch(acc);
                        // Sends only for an active, unexpired account; otherwise the next date is
                        // null.
                        if (Account.STATUS_ACTIVE.equals(accountInfo.getString(Account.STATUS)) && !accountInfo.getDate(Account.DATE_EXPIRED).before(ctx.getDate())) {
                            Calendar calendar = GregorianCalendar.getInstance();
                            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // Works in UTC: the record date is the day before the scheduled date,
                            // and the next run is the day after, by subtracting one day and then
                            // adding two. Example: scheduled day 10, record day 9, next day 11.
                            calendar.setTime(action.m_action.getDate(Action.DATE_SCHEDULED));
                            calendar.add(Calendar.DAY_OF_MONTH, -1);
                            ActionRequest request = new ActionRequest(new HashMap(), ctx);
                            request.set(Account.ID, account);
                            request.set(ThresholdExceeded.RECORD_DATE, calendar.getTime());
                            // Send the learner threshold notification mail
                            ctx.dispatch("send-learner-notification-mail", request, new ActionResponse());
                            
                            calendar.add(Calendar.DAY_OF_MONTH, 2);
                            newDate = calendar.getTime();
                        }
                        else {
                            // no need to send the notification for this account
                            newDate = null;
                        }
                    } else if (Action.TYPE_POST_POPULATE_SEMINAR_TRANSCRIPT_TABLES.equals(type)) {
                        // These managers compute the next date themselves; the action is not
                        // removed from the local list, but the shared tail still reschedules it.
                        newDate = RoomAssetManager.executePostPopulateAction(ctx, action.m_action);
                    } else if (Action.TYPE_ACTIVATE_EVENT_IN_ADVANCE.equals(type)) {
                        newDate = EventManager.executeActivateEventInAdvanceAction(ctx, action.m_action);
                    } else if (Action.TYPE_CONFIRM_OMNITURE_REPORT_SUITE_CREATION.equals(type)) {
                        // Handled by its manager, then removed and rescheduled with a null date.
                        OmnitureManager.ExecuteOmnitureReportSuiteCreationConfirmationAction(ctx, action);
                        i.remove();
                    } else {
                        // Unknown types are logged, removed and rescheduled with a null date.
                        logger.error("Unknown action type in sweeper: " +
                                     "action:" + action.m_action.getId(Action.ID).getDatabaseId() + " " +
                                     "type:" + type);
                        i.remove();
                    }
                    // Shared tail for all non-email types that were not skipped: writes back the
                    // fetched status and newDate, null included.
                    Action updateAction = new Action(action.m_action.getId(Action.ID));
                    updateAction.set(Action.STATUS, action.m_action.getString(Action.STATUS));
                    BatchManager.rescheduleAction(ctx, updateAction, newDate);
                }
                catch (Throwable t) {
                    // Any throwable marks only this action as error and removes it, so later
                    // actions still run.
                    logger.error("Exception thrown", t);
                    ctx.update(new Action().
                            set(Action.ID, action.m_action.getId(Action.ID)).
                            set(Action.STATUS, Action.STATUS_ERROR));
                    i.remove();                }
            }
            
            logger.info(LOG_PREFIX + "Email and Notification Sweep Report " + emailAndNotifyCounts);

            // Apply the pending action updates queued by the notification callbacks
            synchronized (m_pendingActionUpdates) {
            // Same drain as in the CQ emailer, but bounded by the sweeper's m_sleepLength from
            // millis.
            int initNumPendingUpdates = m_pendingActionUpdates.size();
            if (initNumPendingUpdates > 0 &&
                System.currentTimeMillis() >= millis + m_sleepLength) {
                logger.info("Sweeper - Action updates: timeout exceeded, no actions will be updated.");
            }
            Iterator<Row> pIter = m_pendingActionUpdates.iterator();
            while (pIter.hasNext()
                    // Only update actions if within timeout window
                    && System.currentTimeMillis() < millis + m_sleepLength
                    ) {
                updateJobProgress();
                ctx.update(pIter.next());
                pIter.remove();
            }
            if (initNumPendingUpdates > 0) {
                int completedUpdates = initNumPendingUpdates - m_pendingActionUpdates.size();
                logger.info("Sweeper - Action updates: new/changed actionsUpdated = "
                    + completedUpdates + ", remaining pendingActionUpdates = " + m_pendingActionUpdates.size());
            }
            }

            // Runs on the controller only, after the drain and whatever budget remains.
            com.lanvadex.breeze.sco.GenAIManager.sweepPendingActions();
            // Now see if we should update the FCS (returns + external tickets stuff)
            updateJobProgress();
            // When closeExpiredHosts throws, the next time is not set and the work is retried on
            // the next pass. When updateTickets throws, the next update is already scheduled one
            // FCS timeout ahead.
            if (millis >= m_nextFcsUpdate)
            {
                try {
                    // Close any expired external hosts
                    closeExpiredHosts(ctx);
                    // Calculate next update time and update the tickets
                    m_nextFcsUpdate = millis + getFCSTimeout();
                    CommServerManager.updateTickets(ctx);
                }
                catch (Throwable t) {
                    logger.error("Exception thrown", t);
                }
            }
            updateJobProgress();
            ctx.close();
            ctx = null;
            logger.info("Scheduler Total time in doSweep = " + (System.currentTimeMillis() - startTime) + "ms");
        }
        catch (Exception e)
        {
            logger.error("Error while sweeping.", e);
        }
        finally {
            if (ctx != null) {
                try { ctx.close(); } catch (Exception ce) { logger.error("And can't release context"); }
            }
        }
    }

    /**
     * Picks the loop by comparing this object with the static instance fields; an object matching
     * none returns at once. InterruptedException is the normal stop and only logs. Any other
     * throwable from the non-CQ loops records an "other" failure when that fast-fail is disabled
     * and otherwise requests shutdown with code 1; a CQ emailer failure is only logged. An error
     * while handling ends in shutdown.
     */
    public void run()
    {
        try {
            if (this == m_sweeperThread){
                runSweeper();
            }else if (this == m_healthCheckThread) {
                runHealthCheck();
            }else if (this == m_assetSweeperThread){
                runAssetSweeper();
            } else if (this == m_CQEmailerThread){
                runCQEmailer();
            }
        }catch (InterruptedException ie) {
            // Names the thread for the log; "Orphaned-" covers an object that no longer matches,
            // for example the health-check object after shutdown cleared m_healthCheckThread.
            String threadName = (this == m_sweeperThread) 
            ? "Scheduler" 
            : (this == m_healthCheckThread) 
                ? "HealthCheck"
                : (this == m_CQEmailerThread)
                 ? "CQEmailer"
                 : (this == m_assetSweeperThread)
                  ? "AssetSweeper"
                  : ("Orphaned-" + Thread.currentThread().getName());
            logger.info(threadName + " thread interrupted, stopping...");
        }catch (Throwable t)
        {
            try {
                logger.info("Scheduler Exception occurred in run method: " + t.getMessage());
                logger.info(t);
                // A dying non-CQ thread either marks the host as failed or shuts the server down
                if (this != m_CQEmailerThread) {
                    Cache cache = LocalCacheManager.getCache("SERVERSTATS");
                    ServerHealthCheckData data = (ServerHealthCheckData)cache.get(
                            new HealthCheckKey(String.valueOf(ConfigProperty.hostId.getDatabaseId())));
                    ServerConfigKey sck = new ServerConfigKey(
                            "serverconfig", ConfigProperty.hostId.getDatabaseId());
                    ServerConfig sc = (ServerConfig) cache.get(sck);
                    // Create a default config if none is cached yet
                    if (sc == null) {
                        // A default configuration is cached, so later reads and the health check
                        // share it.
                        sc = new ServerConfig(true);
                        cache.put(sck, sc);
                    }
                    // A disabled fast-fail keeps the server running and records the failure in the
                    // cached health data, where enough good checks later clear it.
                    boolean ignoreFailure = sc.isOtherFastFailDisabled();
                    if (ignoreFailure) {
                        data.setOtherFailed(true);
                        data.setTimeLastFailure(System.currentTimeMillis());
                        data.setNumberFailures(data.getNumberFailures() + 1);
                        data.setNumberGoodChecksSinceFailure(0);
                        cache.put(new HealthCheckKey(
                            String.valueOf(ConfigProperty.hostId.getDatabaseId())), data);
                        
                    } else {
                        // Shutdown is requested with exit code 1.
                        Main.requestShutdown(1);
                    }
                } else {
                    logger.error("CQEmailer thread died", t);
                }
            } catch (Throwable t2) {
                // The failure handling itself failed, for example on missing cache data, so the
                // server shuts down.
                logger.error("Scheduler Unrecoverable exception in scheduler. Shutting server down.");
                logger.info(t2.getMessage());
                logger.error(t2);
                logger.info("Shutting down.");
                Main.requestShutdown(1);
            }
        }
    }
    
    /**
     * Each pass is followed by a progress stamp and a wait of m_sleepLength on the shared monitor.
     * An interrupt ends the wait with InterruptedException, and any exception that escapes doSweep
     * ends the loop in run().
     */
    private void runSweeper() throws Exception {
        while(true) {
            doSweep();
            updateJobProgress();
            synchronized(m_monitor) {
                m_monitor.wait(m_sleepLength);
            }
        }
    }

    /**
     * Waits m_CQEmailerSleepLength, 30,000 ms by default, between passes.
     */
    private void runCQEmailer() throws Exception {
        while(true) {
            // An InterruptedException that sendCQbasedEmails rethrows ends the loop. Any other
            // Throwable from a pass is logged here and the loop continues.
            try {
                sendCQbasedEmails();
            } catch (InterruptedException ie) {
                throw ie;
            } catch (Throwable t) {
                logger.warn("CQEmailer encountered an error", t);
            }
            synchronized(m_monitor) {
                m_monitor.wait(m_CQEmailerSleepLength);
            }
        }
    }
    
    /**
     * Wakes every m_sleepLength, while performServerHealthCheck returns early until
     * m_nextServerCheck. With 5,000 ms sleeps and a 10,000 ms interval, roughly every second
     * wake-up does a full check.
     */
    private void runHealthCheck() throws Exception {
        while(true) {
            performServerHealthCheck();
            synchronized(m_monitor) {
                m_monitor.wait(m_sleepLength);
            }
        }
    }
    
    /**
     * Only a real change updates the flag and calls every listener with the new value; calls with
     * the current value do nothing.
     */
    private static void setIsController(boolean isController) {
        if (m_isController != isController) {
            m_isController = isController;
            if (schedulerListenerList.size() > 0) {
                for (SchedulerListener listener : schedulerListenerList) {
                    listener.stateChanged(m_isController);
                }
            }
        }
    }

    /**
     * Reads the flag without locking; it is written by the health-check thread and by
     * becomeScheduler and relinquishScheduler.
     */
    public static boolean isController() {
        return m_isController;
    }
    
    /**
     * Each pass gets its own context, closed in finally; exceptions are logged so the loop
     * continues, and the wait is 2 × m_sleepLength, 10,000 ms by default.
     */
    private void runAssetSweeper() throws Exception {
        while(true) {
            Context ctx = null;
            try {
                ctx = new Context("asset-sweeper");
                ClusterManager.assetSweep(ctx);
            } catch (Exception e) {
                logger.info("Exception thrown", e);
            } finally {
                if (null != ctx)
                    ctx.close();
            }
            synchronized(m_monitor) {
                m_monitor.wait(m_sleepLength * 2);
            }
        }
    }
    
    /**
     * Checks license expiry, sweeper and FMS health, refreshes the active host
     * list and moves this host's expiry date forward.
     * @throws Exception
     */
    private void performServerHealthCheck() throws Exception{
        // Gate for full checks: the next time is set before any work, so the interval is measured
        // from check start to check start.
        long millis = System.currentTimeMillis();
        if(millis < m_nextServerCheck) { 
            return;
        }
        m_nextServerCheck = millis + getServerCheckInterval();
        logger.info("Memory - free:" + TextUtil.formatBytes(Runtime.getRuntime().freeMemory())
                + " max:" + TextUtil.formatBytes(Runtime.getRuntime().maxMemory())
                + " total:" + TextUtil.formatBytes(Runtime.getRuntime().totalMemory()));

        // Closed in finally on every path, including the SQLException handler.
        Context ctx = new Context("host-health-check");
        boolean ignoreFailure = false;
        boolean ignoreSqlFailure = false;
        boolean ignoreSchedulerFailure = false;
        boolean ignoreFmsFailure = false;
        Cache cache = LocalCacheManager.getCache("SERVERSTATS");
        boolean updatedStats = false;
        // More than 10 good checks in a row, that is the 11th, clear every failure flag and the
        // failure count.
        long failureReset = 10;
        ServerConfigKey sck = new ServerConfigKey(
                "serverconfig", ConfigProperty.hostId.getDatabaseId());
        // Configuration cached under this host's id, created with defaults when missing. Each flag
        // read below, when true, means that failure type is recorded in the health data instead of
        // ending the server.
        ServerConfig sc = (ServerConfig) cache.get(sck);
        // Create a default config if none is cached yet
        if (sc == null) {
            sc = new ServerConfig(true);
            cache.put(sck, sc);
        }
        ignoreFailure = sc.isFastFailDisabled();
        ignoreSqlFailure = sc.isSqlFastFailDisabled();
        ignoreSchedulerFailure = sc.isSchedulerFastFailDisabled();
        ignoreFmsFailure = sc.isFmsFastFailDisabled();
        // The health object is reused across checks through the cache; a new object is used when
        // none is cached, and it is stored at the end.
        ServerHealthCheckData data = (ServerHealthCheckData)cache.get(
                new HealthCheckKey(String.valueOf(ConfigProperty.hostId.getDatabaseId())));
        if (data == null)
            data = new ServerHealthCheckData();
        
        try{
        // License expiry check
        if ((m_nextLicenseExpiryCheck != -1) && (m_nextLicenseExpiryCheck < millis)) {
            try {
                // Returns status, expiry, expiry plus grace days as disable_date, and whole days
                // left; NoData sets the next check time to -1, turning the check off.
                Row expiryInfo = getLicenseTimeLeft(ctx);
                // Trial accounts get a 5 day grace period, others 30 days.
                if (Account.STATUS_TRIAL.equals(expiryInfo.getString(Account.STATUS))) {
                    m_licenseGracePeriod = 5;
                } else {
                    m_licenseGracePeriod = 30;
                }

                // A NO_LICENSE_FILE status skips the warnings and leaves the next check time
                // unchanged, so the query runs again on every full check.
                if(!Account.STATUS_NO_LICENSE_FILE.equals(expiryInfo.getString(Account.STATUS)))
                {
                long daysBeforeExpiry = expiryInfo.getLong("days-left");
                // 0 or fewer days logs the expired error with the disable date; 1 to 14 days logs
                // a warning with the expiry date; 15 or more logs nothing.
                if (daysBeforeExpiry <= 0) {
                    Log.custError.log(
                            "PLATFORM_FRAMEWORK", 
                            "CS_LICENSE_EXPIRED", 
                            new String[] {expiryInfo.getString("disable-date")});
                } else if (daysBeforeExpiry < 15) {
                    Log.custError.log(
                            "PLATFORM_FRAMEWORK", 
                            "ES_LICENSE_EXPIRY_WARNING", 
                            new String[] {expiryInfo.getString(Account.DATE_EXPIRED)});
                }
                // Adds 86,400,000 ms to the previous due time rather than to now.
                m_nextLicenseExpiryCheck += 86400 * 1000L;
            } } catch (StatusException.NoData e) {
                m_nextLicenseExpiryCheck = -1;
            }
        }
        // Sweeper thread timeout check
        long diff = millis - (getSchedulerProgress() + expiryExtension);
        diff = (diff  < 0) ? 0 : diff;
        long now = System.currentTimeMillis();
        long scheTime = now - millis;
        data.setCurTimeInCheck(scheTime);
        // A stamp of 0 means the sweeper has not stamped yet, so no timeout is judged.
        if (getSchedulerProgress() != 0 && diff > getSweepTimeout()) {
            Log.custError.log(
                    "PLATFORM_FRAMEWORK", 
                    "CS_MASTER_THREAD_TIMED_OUT", 
                    new String[] {String.valueOf(diff)});
            logger.error("####Scheduler: sweeper thread timed out (" + diff + ")");
            logger.info("####Scheduler: time in current health check: " + scheTime);
            // When scheduler fast-fail is disabled, the timeout is only recorded as a scheduler
            // failure.
            if (ignoreSchedulerFailure) {
                data.setSchedulerFailed(true);
                data.setNumberFailures(data.getNumberFailures() + 1);
                data.setTimeLastFailure(now);
                data.setNumberGoodChecksSinceFailure(0);
                cache.put(new HealthCheckKey(
                    String.valueOf(ConfigProperty.hostId.getDatabaseId())), data);
                updatedStats = true;
            } else {
                // Check if it was the Mail which caused this error
                StackTraceElement[] trace = sweeperThread.getStackTrace();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < trace.length; i++)
                    sb.append(trace[i].toString());
                // With fast-fail active, a sweeper stuck inside Mail.sendMail records an SMTP
                // failure instead of shutting down, unless it has gone without a stamp for over
                // 300,000 ms. In that case shutDown is requested and the failure is still
                // recorded.
                if (sb.indexOf("Mail.sendMail") > 0) {
                    if (getSchedulerProgress() != 0 && millis - getSchedulerProgress() > 300000)
                        shutDown(ctx, false);
                    logger.error("####Scheduler: Mail send failed and caused sweeper thread to time out");
                    data.setSmtpFailed(true);
                    data.setNumberFailures(data.getNumberFailures() + 1);
                    data.setTimeLastFailure(now);
                    data.setNumberGoodChecksSinceFailure(0);
                    cache.put(new HealthCheckKey(
                        String.valueOf(ConfigProperty.hostId.getDatabaseId())), data);
                    updatedStats = true;
                } else {
                    // Any other stuck sweeper requests shutdown.
                    shutDown(ctx, false);
                }
            }
        }

        //CQEmailer Thread Timeout check
        if (ConfigProperty.cqPublishServerURL != null && !ConfigProperty.cqPublishServerURL.isEmpty()) {
            // Only a warning: the value is how far the last CQ stamp is beyond
            // m_cqEmailerSweepTimeout, and the log adds the timeout back to show the total age.
            long cqEmailerDiff = System.currentTimeMillis() - m_CQEmailerProgress.get() -  m_cqEmailerSweepTimeout.get();
            if(cqEmailerDiff > 0) {
                logger.warn("####CQEmailer thread is hung or killed since: " + (cqEmailerDiff + m_cqEmailerSweepTimeout.get()) + " ms");
            }
        }
        // FMS connection check
        if (!ConfigProperty.disableFCS && !RTMPHandler.fcsIsAlive()) {
            // Broken FCS with FMS fast-fail disabled records an FMS failure only if nothing was
            // recorded earlier in this check; otherwise the server shuts down.
            Log.custError.log(
                            "MEETING",
                            "CS_FMS_CON_BROKEN",
                            null);
            now = System.currentTimeMillis();
            logger.info("####Scheduler: time in current health check: " + (now - millis));
            // updatedStats keeps one check from counting several failures; the first recorded type
            // wins.
            if (ignoreFmsFailure) {
                if (!updatedStats) {
                    data.setCurTimeInCheck(now - millis);
                    data.setFmsFailed(true);
                    data.setNumberFailures(data.getNumberFailures() + 1);
                    data.setTimeLastFailure(now);
                    data.setNumberGoodChecksSinceFailure(0);
                    cache.put(new HealthCheckKey(
                        String.valueOf(ConfigProperty.hostId.getDatabaseId())), data);
                    updatedStats = true;
                }
            } else {
                shutDown(ctx, false);
            }
        }
        
        // The collections are built fresh and assigned to the static fields after the scan, so
        // readers see either the previous set or the new one.
        List<Row> activeHosts = Collections.synchronizedList(new ArrayList<Row>());
        Map<String,String> edgeZoneByExternalName = Collections.synchronizedMap(new HashMap<String,String>());
        Map<String,Row> activeHostsById = new LinkedHashMap<String,Row>();
        Map<String,Row> activeHostsByName = new LinkedHashMap<String,Row>();
        Map<String,Row> edgeHostsById = new LinkedHashMap<String,Row>();
        Map<String,Row> edgeHostsByName = new LinkedHashMap<String,Row>();
        Row host = null, myHost = null;
 
        // The rows come ordered by type descending, then host id ascending; the first loop relies
        // on edge rows coming first.
        Rows hosts = getActiveHosts(ctx);
        if (hosts.rowCount() > 0) {
            Iterator<Row> hostIterator = hosts.iterator();

            // Edge hosts sort first; stop at the first non-edge host
            while (hostIterator.hasNext()) {
                host = hostIterator.next();
                // Runs only for rows reached by this first loop, up to and including the first
                // non-edge row; a caching error is logged and does not stop the scan.
                if (host.getId(Host.ID).getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
                    try{
                        Cache srvCache = LocalCacheManager.getCache("SERVERSTATS");
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("name", ConfigProperty.hostName);
                        map.put("id", String.valueOf(ConfigProperty.hostId.getDatabaseId()));
                        map.put("status", host.getString(Host.STATUS));
                        map.put("scheduler",Host.TYPE_SCHEDULER.equals(host.getString(Host.TYPE)) ? "true" : "false");
                        map.put("pool", host.getString(Host.POOL_ID));
                        srvCache.put(new MonitorKey("minimumStats"), new ServerData(map, System.currentTimeMillis()));
                    } catch(Exception hostE){
                        logger.error("Could not update server data during health check:"+hostE.getMessage());
                    }
                }
                // The break leaves host at the first non-edge row, which is handled after the
                // loop. If every row is an edge, host is the last edge row.
                if (!Host.TYPE_EDGE.equals(host.getString(Host.TYPE))) {
                    break;
                }
                // An edge without an external name is left out of all three edge maps.
                if (host.isNull(Host.EXTERNAL_NAME)) {
                    logger.info("Scheduler Edge host " + host.getString(Host.NAME) + " has a null external name.");
                    continue;
                }
                edgeHostsById.put(host.getString(Host.ID), host);
                edgeHostsByName.put(host.getString(Host.NAME), host);
                edgeZoneByExternalName.put(
                    host.getString(Host.EXTERNAL_NAME).toLowerCase(),
                    host.getString(Host.ZONE_ID));
            }
            // The first non-edge row goes into the id and name maps whatever its status; only
            // active or test rows join m_activeHosts.
            if (Host.STATUS_ACTIVE.equals(host.getString(Host.STATUS)) || Host.STATUS_TEST.equals(host.getString(Host.STATUS))) {
                activeHosts.add(host);
            }
            activeHostsById.put(host.getString(Host.ID), host);
            activeHostsByName.put(host.getString(Host.NAME), host);
            // myHost set here means this host is the first non-edge row, which is what makes it
            // controller.
            if (host.getId(Host.ID).getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
                myHost = host; // save myself
            }
            
            // If the first host is me and not yet the scheduler, take over
            if (!host.getString(Host.TYPE).equals(Host.TYPE_SCHEDULER) && myHost != null) {
                // becomeScheduler demotes every scheduler-type host in the zone, promotes this
                // one, and sets the controller flag, so the master log below is then skipped.
                becomeScheduler(ctx);
            }
            // Determine if I am the scheduler.
            if (myHost != null && !m_isController) {
                Log.custError.log(
                        "PLATFORM_FRAMEWORK", 
                        "IS_BECAME_MASTER", 
                        new String[] { ConfigProperty.hostName });
                logger.info("Scheduler host " + ConfigProperty.hostName + " has been designated the master.");
            }
            else if (myHost == null && m_isController) {
                logger.info("Scheduler host " + ConfigProperty.hostName + " is no longer the master.");
            }
            // Runs before the second loop, so only being the first non-edge row makes this host
            // controller; being found later in the list clears the flag.
            setIsController(myHost != null);
            // Every host points its stateful server at the first non-edge host's name.
            BaseServlet.setStatefulServer(host.getString(Host.NAME)); // set the stateful server to be the scheduler
            
            // The remaining rows fill the maps. myHost may be set here too, which counts only for
            // the expiry test below and not for control.
            while (hostIterator.hasNext()) {
                host = hostIterator.next();
                if (host.getId(Host.ID).getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
                    myHost = host; // save myself
                }
                if (Host.STATUS_ACTIVE.equals(host.getString(Host.STATUS)) || Host.STATUS_TEST.equals(host.getString(Host.STATUS))) {
                    activeHosts.add(host);
                }
                activeHostsById.put(host.getString(Host.ID), host);
                activeHostsByName.put(host.getString(Host.NAME), host);
            }
        }
        // Keep a list of what is current
        m_activeHosts = activeHosts;
        m_edgeZoneByExternalName = edgeZoneByExternalName;
        m_activeHostsById = activeHostsById;
        m_activeHostsByName = activeHostsByName;
        m_activeEdgesById = edgeHostsById;
        m_activeEdgesByName = edgeHostsByName;
        // myHost null means this host's row did not match the query, for example because its
        // date_expired has passed.
        if (myHost == null) {
            // We don't exist any more
            logger.info("####Scheduler: server expired (active host count = " + hosts.rowCount() + ")!!!");
            now = System.currentTimeMillis();
            logger.info("####Scheduler: time in current health check: " + (now - millis));
            // Shuts down with the expired log unless general fast-fail is disabled or a failover
            // extension is active; in either of those cases a general failure is recorded, if none
            // was recorded yet in this check.
            if (!ignoreFailure && expiryExtension <= 0) {
                shutDown(ctx, true);
            } else if (!updatedStats) {
                data.setCurTimeInCheck(now - millis);
                data.setFailed(true);
                data.setNumberFailures(data.getNumberFailures() + 1);
                data.setTimeLastFailure(now);
                data.setNumberGoodChecksSinceFailure(0);
                cache.put(new HealthCheckKey(
                    String.valueOf(ConfigProperty.hostId.getDatabaseId())), data);
                updatedStats = true;
            }
        } else {
            // Reset the server tickets, etc, to track trouble if any
            ConfigProperty.hostTicket = myHost.getString(Host.TICKET);
            ConfigProperty.rtmpSequence = myHost.getString(Host.RTMP_SEQUENCE);
            ConfigProperty.externalhostName = myHost.getString(Host.EXTERNAL_NAME);
            // A null external name falls back to the lowercased host name.
            ConfigProperty.externalhostName = (ConfigProperty.externalhostName == null) ? 
                ConfigProperty.hostName.toLowerCase() : ConfigProperty.externalhostName;
        }
        
        // move the expire date forward.
        String stat = "A";
        // Renewal status is "T" for a test-status row and "A" otherwise, matching startup's choice
        // for test servers.
        if(myHost != null && Host.STATUS_TEST.equals(myHost.getString(Host.STATUS))) {
            stat = "T";
        }
        // Renewal runs on every full check, whether or not this host's row was found and even
        // after a shutdown was requested above.
        incrementExpiryDate(ctx, stat);
        if (!updatedStats) {
            data.setNumberGoodChecksSinceFailure(data.getNumberGoodChecksSinceFailure() + 1);
            // Counts up only in checks with no recorded failure; any recorded failure resets it to
            // 0.
            if(data.getNumberGoodChecksSinceFailure() > failureReset) {
                // Enough good checks in a row: reset the failure stats.
                data.setFailed(false);
                data.setNumberFailures(0);
                data.setFmsFailed(false);
                data.setOtherFailed(false);
                data.setSchedulerFailed(false);
                data.setSqlFailed(false);
            }
        }
        // Timing and the health object are stored on every completed check, good or bad.
        data.setCurTimeInCheck(System.currentTimeMillis() - millis);
        data.setTimeLastCheck(System.currentTimeMillis());
        cache.put(new HealthCheckKey(
            String.valueOf(ConfigProperty.hostId.getDatabaseId())), data); 
        // An extension lasts for one completed check and is then cleared.
        expiryExtension = 0;
        logger.info("host-health-check Time taken to finish health check: " 
            + (System.currentTimeMillis() - millis) + "ms");
        } catch (SQLException e) {
            // A SQLException anywhere in the check lands here, skipping renewal and the map swap,
            // so the previous host maps stay in effect.
            logger.error("Exception thrown", e);
            Log.custError.log("PLATFORM_FRAMEWORK", 
                "ES_DB_CONNECTION_ERROR", 
                new String[] {ConfigProperty.dbName});
            long now = System.currentTimeMillis();
            logger.info("####Scheduler - SQLException: time in current health check: " + (now - millis));           
            // A disabled SQL fast-fail only records the failure, without testing for failover.
            if (ignoreSqlFailure) {
                data.setCurTimeInCheck(now - millis);
                data.setSqlFailed(true);
                data.setNumberFailures(data.getNumberFailures() + 1);
                data.setTimeLastFailure(now);
                data.setNumberGoodChecksSinceFailure(0);
                cache.put(new HealthCheckKey(
                    String.valueOf(ConfigProperty.hostId.getDatabaseId())), data);
                updatedStats = true;
            } else {
                // A failover SQLSTATE extends the next check by getDBFailoverTime, and only if
                // that is positive; a rollback exception extends it by one server timeout; any
                // other SQLException requests shutdown.
                if (isDBFailingOver(e)) {
                    long extension = getDBFailoverTime();
                    if(extension > 0) {
                        logger.warn("####Scheduler - DB is failing over, skip health check and extend Scheduler expiry by " + extension + " ms.");
                        expiryExtension = extension;
                    }
                } else if(isDBConnectionFailingOver(e)) {
                    long extension = getServerTimeout();
                    logger.warn("####Scheduler - Health check db connection is failing over, skip health check and extend Scheduler expiry by " + extension + " ms.");
                    expiryExtension = extension;
                } else {
                    Main.requestShutdown(1);
                }
            }
        } catch (Throwable t) {
            // Other throwables are only logged; the next check runs as usual.
            logger.error("Exception thrown", t);
        } finally {
            if (ctx != null) {
                ctx.close();
            }
        }
    }

    /**
     * True for SQLSTATE DB_FAILURE_SQLSTATE in any letter case, or for DB_GENERIC_ERROR_SQLSTATE
     * together with DB_SHUT_DOWN_ERROR_CODE; a null SQLSTATE never counts.
     */
    private boolean isDBFailingOver(SQLException sqle) {
        boolean isDBFailingOver = false;
        String sqlState = sqle.getSQLState();
        int errorCode = sqle.getErrorCode();
        
        if (sqlState != null) {
            isDBFailingOver = DB_FAILURE_SQLSTATE.equalsIgnoreCase(sqlState) || 
                (DB_GENERIC_ERROR_SQLSTATE.equalsIgnoreCase(sqlState) && DB_SHUT_DOWN_ERROR_CODE == errorCode);
            
            if (isDBFailingOver) {
                logger.warn("####Scheduler - DB is failing over - SQLState: " + sqlState + ", errorCode: " + errorCode);
            }
        }
        
        return isDBFailingOver;
    }
    
    /**
     * Any SQLTransactionRollbackException, including its subclasses, counts as a connection
     * failover.
     */
    private boolean isDBConnectionFailingOver(SQLException sqle) {
        boolean isConnectionFailingOver = sqle instanceof SQLTransactionRollbackException;  
        return isConnectionFailingOver;
    }

    /**
     * Retry count × (retry delay + pool wait) seconds, in ms. Example: 3 × (10 + 20) × 1000 =
     * 90,000 ms; a zero count gives 0, which adds no extension.
     */
    private long getDBFailoverTime() {
        return (ConfigProperty.dbUrlConnectionRetryCount * (ConfigProperty.dbUrlConnectionRetryDelay + ConfigProperty.dbPoolWaitForConnectionSeconds)) * 1000;
    }
    
    /**
     * Adding and removing lock the list itself; setIsController iterates it to notify.
     */
    public static void addSchedulerListener(SchedulerListener listener) {
        synchronized (schedulerListenerList) {
            schedulerListenerList.add(listener);
        }
    }

    public static void removeSchedulerListener(SchedulerListener listener) {
        synchronized (schedulerListenerList) {
            schedulerListenerList.remove(listener);
        }
    }

    /**
     * Filters the latest active list by the seminar-dedicated flag. Throws NoServer when no health
     * check has built the list yet, or when no host matches.
     */
    public static List<Row> getActiveHosts(boolean dedicatedServersForSeminar) throws Exception {
        if (m_activeHosts == null)
            throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
        List<Row> hostsList = new ArrayList<Row>();
        Iterator<Row> i = m_activeHosts.iterator();
        while (i.hasNext()) {
            Row host = i.next();
            if (host.getBoolean(Host.IS_DEDICATED_FOR_SEMINAR) == dedicatedServersForSeminar) {
                hostsList.add(host);
            }
        }
        if (hostsList.size() == 0) {
            throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
        } else {
            return hostsList;
        }
    }
    
    // These methods read host maps that the health check replaces as a whole
    // rather than modifying in place.
    public static String getEdgeZone(String edgeExternalName) throws Exception {
        // Lowercased to match the keys stored by the health check; null stays null and fails the
        // lookup.
        edgeExternalName = (edgeExternalName == null) ? null : edgeExternalName.toLowerCase();
        // An unknown edge is logged here and then gets NoServer below; a missing map gives
        // NoServer without the log.
        if (m_edgeZoneByExternalName != null && !m_edgeZoneByExternalName.containsKey(edgeExternalName)) {
            logger.error("Scheduler Unregistered edge " + edgeExternalName + " detected!!!");
        }
        if (m_edgeZoneByExternalName != null && m_edgeZoneByExternalName.containsKey(edgeExternalName)) {
            return m_edgeZoneByExternalName.get(edgeExternalName);
        } else {
            throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
        }
    }
    
    /**
     * Non-edge hosts are searched first, then edges; NoServer when neither map has the name or no
     * check has run yet.
     */
    public static Id getActiveHostId(String name) throws Exception {
        if (m_activeHostsByName == null)
            throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
        if (m_activeHostsByName.containsKey(name)) {
            return m_activeHostsByName.get(name).getId(Host.ID);
        } else {
            if (m_activeEdgesByName == null)
                throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
            if (m_activeEdgesByName.containsKey(name)) {
                return m_activeEdgesByName.get(name).getId(Host.ID);
            } else {
                throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
            }
        }
    }

    /**
     * Returns one field of the host row with this id, searching non-edge then edge maps; logs and
     * throws NoServer when neither has it or no check has run.
     */
    public static String getHostInfo(String hostId, String infoKey) throws Exception {
        if (m_activeHostsById != null) {
            if (m_activeHostsById.containsKey(hostId)) {
                return (m_activeHostsById.get(hostId)).getString(infoKey);
            } else {
                if (m_activeEdgesById != null) {
                    if (m_activeEdgesById.containsKey(hostId)) {
                        return (m_activeEdgesById.get(hostId)).getString(infoKey);
                    }
                }
            }
        }
        logger.info(LOG_PREFIX + "Host "+hostId+" is not active in zone " + ConfigProperty.builderZone);
        throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
    }
    
    /**
     * Sets this host's status and pushes date_expired to now plus the server timeout in seconds
     * (40,000 / 1000 = 40), except on an 'M' row. If the first update raises NoData, only
     * date_expired is updated, with no status condition.
     */
    private void incrementExpiryDate(Context ctx, String stat) throws Exception {
        try{
            Statement ps = ctx.prepareStatement(
                "UPDATE pps_enum_data_hosts SET status = ?, date_expired = CURRENT_TIMESTAMP" 
                    + " + (" + String.valueOf(Scheduler.getServerTimeout()) + " / 1000) UNITS SECOND"
                    + " WHERE host_id = ? AND status != 'M'");
            ps.setString(1, stat);
            ps.setId(2, ConfigProperty.hostId);
            // Up to three retries after the first attempt, without any pause between them.
            executeUpdateWithRetry(ps, 3);
        } catch (StatusException.NoData e){
            // Fall back to updating only the expiry date
            Statement ps = ctx.prepareStatement(
            "UPDATE pps_enum_data_hosts SET " +
            "date_expired = CURRENT_TIMESTAMP" + " + (" +
            String.valueOf(Scheduler.getServerTimeout()) + " / 1000) UNITS SECOND" +
            " WHERE host_id = ?");
            ps.setId(1, ConfigProperty.hostId);
            executeUpdateWithRetry(ps, 3);
        }
    }

    /**
     * Retries only on SQLException: with numRetries 3, the statement runs up to four times and the
     * fourth failure is rethrown. Other exceptions pass through at once.
     */
    private void executeUpdateWithRetry(Statement ps, int numRetries) throws Exception {
        int retries = 0;

        while (true) {
            try {
                ps.executeUpdate();
                break; //if executeUpdate succeeds, break out
            } catch (SQLException sqle) {
                if (retries++ >= numRetries) {
                    throw sqle;
                }
            }
        }
    }
                    
    /**
     * Marks as 'X' every host of this zone, or of type 4, whose date_expired has passed, except
     * rows with status M, X or T.
     */
    private void closeExpiredHosts(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
            "UPDATE pps_enum_data_hosts SET status = 'X' " +
            "WHERE (zone_id = ?  OR type=4) " +
            "   AND date_expired < CURRENT_TIMESTAMP " +
            "    AND status not in ('M', 'X', 'T') ");
        ps.setLong(1, ConfigProperty.builderZone);
        ps.executeUpdates();
    }

    /**
     * The grace period is bound as a number of days added to date_expired, and the account id is
     * bound as a string. The caller treats NoData as there being no license row.
     */
    private Row getLicenseTimeLeft(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
            "SELECT status, date_expired, (date_expired + ?) AS disable_date, "
            + "     CAST(date_expired - CURRENT_TIMESTAMP AS INT) days_left FROM pps_accounts WHERE account_id = ? "
            + "    AND date_expired <> '3000-1-1' ");
        ps.setLong(1, m_licenseGracePeriod);
        ps.setString(2, "7");
        return ps.getRow();
    }
    
    /**
     * Returns this zone's rows plus type 4 rows whose expiry is still ahead, with any status;
     * callers filter by status themselves.
     */
    private Rows getActiveHosts(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
            "SELECT host_id, name, external_name, type, ticket, rtmp_sequence, status, zone_id, pool_id, is_dedicated_for_seminar "
            + " FROM pps_enum_data_hosts "
            + " WHERE (zone_id = ? OR type=4) "
            + "   AND date_expired > CURRENT_TIMESTAMP "
            + " ORDER BY type desc, host_id asc ");
        ps.setLong(1, ConfigProperty.builderZone);
        return ps.getRows();
    }

    /**
     * Makes this host the scheduler of its zone.
     * @param ctx a context
     * @throws Exception on error
     */
    public static void becomeScheduler(Context ctx) throws Exception {
        
        // Logs the master message itself, so the health check skips its own once this call has set
        // the controller flag.
        Log.custError.log(
                "PLATFORM_FRAMEWORK", 
                "IS_BECAME_MASTER", 
                new String[] { ConfigProperty.hostName });
        logger.info("Scheduler host " + ConfigProperty.hostName + " has been designated the master.");

        // Demotes every scheduler-type host in the zone and then promotes this one, as two
        // separate statements.
        Statement ps = ctx.prepareStatement(
            "UPDATE pps_enum_data_hosts SET type = ? " +
            "WHERE type = ? " +
            "    AND zone_id = ? ");
        ps.setLong(1, Host.TYPE_STD);
        ps.setLong(2, Host.TYPE_SCHEDULER);
        ps.setLong(3, ConfigProperty.builderZone);
        ps.executeUpdates();

        ps = ctx.prepareStatement("UPDATE pps_enum_data_hosts SET type = ? WHERE host_id = ? ");
        ps.setLong(1, Host.TYPE_SCHEDULER);
        ps.setId(2, ConfigProperty.hostId);
        ps.executeUpdate();

        // Notifies listeners when the flag was false before.
        setIsController(true);
        
    }
    
    /**
     * Turns this host back into a standard host.
     * @param ctx a context
     * @throws Exception on error
     */
    public static void relinquishScheduler(Context ctx) throws Exception {
        // Only this host's row in this zone goes back to standard; no other host is promoted here.
        logger.info("Scheduler host " + ConfigProperty.hostName + " has relinquished being the master.");

        Statement ps = ctx.prepareStatement(
            "UPDATE pps_enum_data_hosts SET type = ? WHERE host_id = ? " +
            "    AND zone_id = ? ");
        ps.setLong(1, Host.TYPE_STD);
        ps.setId(2, ConfigProperty.hostId);
        ps.setLong(3, ConfigProperty.builderZone);
        ps.executeUpdates();

        setIsController(false);
        
    }
    
    /**
     * Reads this host's row with the database time for the log, flushes transcripts, and logs the
     * expired error when asked. Shutdown with code 1 is requested in finally, so it happens even
     * if the read or the flush fails.
     */
    private void shutDown(Context ctx, boolean expired) throws Exception {
        try {
            Statement ps = ctx.prepareStatement("SELECT " + new Host().getSelectStar() + ", CURRENT_TIMESTAMP AS now " +
                "FROM pps_enum_data_hosts WHERE host_id = ? ");
            ps.setId(1, ConfigProperty.hostId);
            Row thisHost = ps.getRow();
            // The flush uses a new Shutdown context in place of the caller's.
            ctx = new Context("Shutdown");
            ctx.dispatch("flush-transcripts", new ActionRequest(new HashMap(), ctx), new ActionResponse());
            logger.info("####Scheduler: shutting down (status=" + thisHost.getString(Host.STATUS) +
                 ", date_expired=" + thisHost.getDate(Host.DATE_EXPIRED) + ", DB TIME=" + thisHost.getDate("now") + ").");

            if (expired) {
                // host expired
                Log.custError.log(
                    "PLATFORM_FRAMEWORK", 
                    "CS_SERVER_EXPIRED",
                    new String[] {
                        thisHost.getString(Host.DATE_EXPIRED),
                        thisHost.getString("now")
                    });
            }
        }catch (Throwable t) {
            logger.error("Exception thrown", t);
        } finally {
            // Runs on every path, including after a failed read or flush.
            Main.requestShutdown(1);
        }
    }

    /**
     * At most once per m_transcriptUpdate, adds each mapping's collected bytes to its transcript
     * row and raises the SCO's quota. Zero-byte mappings are dropped, exceeded quota is ignored,
     * and any other error stops the drain with the rest left queued.
     */
    private void updateBandwidth() {
        long millis = System.currentTimeMillis();
        if (millis < m_nextTranscriptUpdate)
            return;
        m_nextTranscriptUpdate = millis + m_transcriptUpdate;
        // Move the collected hits into the update list under the hit list lock
        synchronized(ContentHandler.m_hitList) {
            // Moving and clearing under ContentHandler's own lock keeps hits recorded at the same
            // time from being lost or counted twice.
            quotaUpdateList.addAll(ContentHandler.m_hitList);
            ContentHandler.m_hitList.clear();
        }
        
        List<TranscriptMapping> list = quotaUpdateList;
        if (0 == list.size()) return;
        Context ctx = new Context("bandwith-updater");
        try {
            Statement s1 = ctx.prepareStatement(
                "UPDATE PPS_TRANSCRIPTS SET BYTES_DOWN = BYTES_DOWN + ? WHERE TRANSCRIPT_ID = ?");
            Statement s2 = ctx.prepareStatement(
                "UPDATE PPS_CURRENT_TRANSCRIPTS SET BYTES_DOWN = BYTES_DOWN + ? WHERE TRANSCRIPT_ID = ?");
            while (list.size() > 0) {
                TranscriptMapping mapping = list.remove(0);
                // Tickets containing "c-" update PPS_CURRENT_TRANSCRIPTS; all others update
                // PPS_TRANSCRIPTS.
                Statement s = mapping.ticket.contains("c-") /* CS return transcript */ ? s2 : s1;
                long size = mapping.getAndResetBytesDown();
                if(size > 0){
                    s.setId(2, mapping.transcriptId);
                    s.setLong(1, size);
                    s.executeUpdate();
                    // Try updating bandwidth quota.
                    try {
                        Sco sco = new Sco();
                        sco.set(Sco.ID, mapping.sco);
                        // (int)size / 1024 drops the remainder, so 5,000 bytes adds 4 and anything
                        // under 1,024 adds 0.
                        QuotaManager.incrementQuota(ctx, sco.getId(Sco.ID), null, 2, (int)size / 1024);
                    } catch (StatusException.NoAccess.NoQuota e) {}
                }
                updateJobProgress();
            }
        }catch (Throwable t) {
            logger.error("Exception thrown", t);
        }
        finally {
            try{
                ctx.close();
            }catch(Exception e){
                logger.error("Exception thrown", e);
            }
        }
    }
    
    /**
     * At most once per m_activeMeetingSweep, finds this host's meetings that are in status A and
     * unmodified for ACTIVE_MEETING_TIMEOUT seconds, then closes the session of any whose instance
     * RTMPHandler reports as not active here. Errors are logged, and the run time is logged in
     * finally.
     */
    private void activeMeetingsSweep(){
        
        long start = System.currentTimeMillis();
        if (start < m_nextActiveMeetingSweep)
            return;

        m_nextActiveMeetingSweep = start + m_activeMeetingSweep;
        Context ctx = new Context("active-meetings-sweep");
        try
        {
            // The timeout is spliced into the SQL text, while the host id is bound.
            Statement ps = ctx.prepareStatement(
                "SELECT s.account_id, ah.sco_id FROM PPS_SCO_ACTIVE_HOSTS ah, PPS_SCOS s "
                + "WHERE ah.sco_id = s.sco_id AND ah.host_id = ? AND ah.status = 'A' AND ah.date_modified < (CURRENT_TIMESTAMP - "+ACTIVE_MEETING_TIMEOUT+" UNITS SECOND)");
            ps.setId(1, ConfigProperty.hostId);
            Iterator<Row> iter = ps.getRows().iterator();
            while(iter.hasNext()){
                Row meeting = iter.next();
                Id sco_id = meeting.getId(ScoActiveHost.ID);
                Id account_id = meeting.getId(Sco.ACCOUNT_ID);
                String appInst = RTMPManager.getMeetingInstance(account_id, sco_id);
                // Only meetings whose instance is not active on this host are closed; stale rows
                // for live meetings are left alone.
                if(!RTMPHandler.isActiveOnHost(appInst)){
                    logger.info("active meeting ["+appInst+"] is not healthy.");
                    RTMPHandler.closeMeetingSession(String.valueOf(sco_id.getDatabaseId()));
                    logger.info("closed active meeting ["+appInst+"]");
                }
                Scheduler.updateJobProgress();
            }
        } catch (Throwable t){
            logger.error("Exception thrown", t);
        } finally {
            try {
                ctx.close();
            } catch (Exception e) {
                logger.error("Exception thrown", e);
            }
            logger.info("Scheduler Finished activeMeetingsSweep in " + (System.currentTimeMillis() - start));
        }
    }
    
    private static Date getNextActionDate(Context ctx, Action action) throws Exception {
        return getNextActionDate(ctx, action, action.getDate(Action.DATE_SCHEDULED));
    }

    /**
     * Returns null for no schedule, for "once", when the SCO is missing, or when the next date is
     * not before the SCO's end date. Hourly and daily add one step. Weekly and monthly step until
     * not before now. An unrecognised schedule returns the last date unchanged, subject to the SCO
     * check.
     */
    private static Date getNextActionDate(Context ctx, Action action, Date lastActionDate) throws Exception {
        // Now check if that was a repeating action
        String schedule = action.getString(Action.SCHEDULE);
        if (schedule == null || schedule.length() == 0)
            return null;
        Date currentDate = ctx.getDate();

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(lastActionDate);
        Date nextDate = null;
        // Example for weekly: last run day 1, now day 16 steps to day 8, day 15, then day 22,
        // which is returned.
        if (schedule.equals("once")) {
            // no repeat
            return null;
        }
        else if (schedule.equals("hourly")) {
            // add an hour
            calendar.add(Calendar.HOUR, 1);
        }
        else if (schedule.equals("daily")) {
            // add a day
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        else if (schedule.equals("weekly")) {
            // add one week on
            while (calendar.getTime().before(currentDate)) {
                // If the last date is already not before now, no week is added and that date is
                // returned as it is.
                calendar.add(Calendar.DAY_OF_YEAR, 7);
            }
        }
        else if (schedule.equals("monthly")) {
            // add one month on
            while (calendar.getTime().before(currentDate)) {
                calendar.add(Calendar.MONTH, 1);
            }
        }
        nextDate = calendar.getTime();
        // Check if the Sco has expired and cancel this recurring action if so
        try {
            Row sco = ctx.fetch(new Sco(action.getId(Action.ACL_ID)));
            Date dateEnd = sco.getDate(Sco.DATE_END);
            // A SCO without an end date keeps the recurrence going; a next date on or after the
            // end date cancels it.
            if (nextDate == null || (dateEnd != null && !nextDate.before(dateEnd))) {
                // set the next scheduled time to null
                return null;
            }
        }
        catch (StatusException.NoData e) {
            return null;
        }
        return nextDate;
    }

    /**
     * Adds one calendar month in UTC; from a day 31, Calendar lands on the target month's last day
     * when the month is shorter.
     */
    public static Date getDateAfterOneMonth(Date date) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTime();
    }
    
    /**
     * Only the sweeper and CQ emailer threads stamp; calls from any other thread do nothing.
     */
    public static void updateJobProgress() {
        if(Thread.currentThread() == sweeperThread){
            m_schedulerProgress.set(System.currentTimeMillis());
        } else if(Thread.currentThread() == cqEmailerThread){
            m_CQEmailerProgress.set(System.currentTimeMillis());
        }
    }
    
    public static long getSchedulerProgress(){
        return m_schedulerProgress.get();
    }
    
    public static long getSweepTimeout() {
        return m_sweepTimeout.get();
    }
    
    /**
     * Raises values below the SWEEP_TIMEOUT floor to it and ignores values at or above
     * MAX_TIMEOUT_VALUE, returning the value in effect. Example with the 120,000 default: 60,000
     * becomes 120,000; 2,000,000 keeps the old value.
     */
    public static long setSweepTimeout(long sweepTimeout) {
        sweepTimeout = sweepTimeout < SWEEP_TIMEOUT ? 
            SWEEP_TIMEOUT : sweepTimeout;
        if (sweepTimeout < MAX_TIMEOUT_VALUE) {
            m_sweepTimeout.set(sweepTimeout);
            logger.info("Scheduler.setSweepTimeout, new value=" + sweepTimeout);
        }
        return (getSweepTimeout());
    }
    
    public static long getServerTimeout() {
        return m_serverTimeout.get();
    }
    
    /**
     * Same floor and ceiling rule as setSweepTimeout; the new value is used by the next expiry
     * renewal and the next rollback extension.
     */
    public static long setServerTimeout(long serverTimeout) {
        serverTimeout = serverTimeout < SERVER_TIMEOUT ? 
            SERVER_TIMEOUT : serverTimeout;
        if (serverTimeout < MAX_TIMEOUT_VALUE) {
            m_serverTimeout.set(serverTimeout);
            logger.info("Scheduler.setServerTimeout, new value=" + serverTimeout);
        }
        return (getServerTimeout());
    }
    
    public static int getFCSTimeout() {
        return m_fcsTimeout.get();
    }
    
    /**
     * Same floor and ceiling rule as the other setters, using FCS_TIMEOUT as the floor.
     */
    public static int setFCSTimeout(int fcsTimeout) {
        fcsTimeout = fcsTimeout < FCS_TIMEOUT ? 
            FCS_TIMEOUT : fcsTimeout;
        if (fcsTimeout < MAX_TIMEOUT_VALUE) {
            m_fcsTimeout.set(fcsTimeout);
            logger.info("Scheduler.setFCSTimeout, new value=" + fcsTimeout);
        }
        // The next FCS run is moved to now plus the effective timeout, even when the requested
        // value was ignored.
        m_nextFcsUpdate = System.currentTimeMillis() + getFCSTimeout();
        return (getFCSTimeout());
    }

    public static int getServerCheckInterval() {
        return m_serverCheckInterval.get();
    }
    
    /**
     * Raises values below 10,000 ms to it and ignores values at or above the ceiling; the new
     * spacing applies from the next full health check.
     */
    public static int setServerCheckInterval(int serverCheckInterval) {
        serverCheckInterval = serverCheckInterval < SERVER_CHECK_INTERVAL ? 
            SERVER_CHECK_INTERVAL : serverCheckInterval;
        if (serverCheckInterval < MAX_TIMEOUT_VALUE) {
            m_serverCheckInterval.set(serverCheckInterval);
            logger.info("Scheduler.setServerCheckInterval, new value=" + serverCheckInterval);
        }
        return (getServerCheckInterval());
    }

}
