/*
 * Holds everything one request or batch job needs to reach the database: the caller's session
 * identity, connections borrowed from five pools, transaction state, and per-context caches for
 * permissions, fetched rows, SCO properties and account properties. Request constructors record
 * the cookie, ticket, host and language. populate then resolves the session from the cookie or
 * ticket, creating a session when none is found, and fills the user, account, zone and
 * localization fields that the getters read. getConnection borrows a connection on first use and,
 * after beginTrans, starts the database transaction at that moment, so commitTrans and failTrans
 * touch the database only if a statement ran. close rolls back an open transaction and returns
 * every borrowed connection, and finalize calls it as a fallback.
 */
package com.lanvadex.airspeed;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.google.common.hash.Hashing;
import com.lanvadex.airspeed.db.DB;
import com.lanvadex.airspeed.db.DBConnection;
import com.lanvadex.airspeed.db.DBStatsCollector;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.APIRequestType;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.airspeed.servlet.TranscriptMapping;
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountLockService;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.account.MigrationConstants;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.account.SkuManager;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.EnumTimeZone;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.UserSession;
import com.lanvadex.breeze.model.UserSessionMobileClient;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.timezone.TimezoneManager;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.helpers.AttributeListImpl;

public class Context extends ActionResponse.Response {

    private static final Logger logger = LogManager.getLogger(Context.class);
    private static final boolean MULTILANGUAGE = true;
    public void setJourneyId(String journeyId) {
        this.m_journeyId = journeyId;
    }
    public String getJourneyId() {
        return this.m_journeyId;
    }
    /**
     * Bit flags for permission masks. Each constant is a single power of two, so masks are built
     * with | and tested with &, as checkPermissions does for the self-service case and
     * checkScoPermissions does against a row's granted value. The values are not declared in bit
     * order: HOSTED_ADMIN is 2^14 while HOST is 2^22.
     */
    public static class Perm {
        public static final long SEE_IN_LIST = 2;
        public static final long VIEW = 4;
        public static final long MODIFY = 8;
        public static final long SET_PERMISSIONS = 64;
        public static final long DELETE = 128;
        public static final long VIEW_REPORT = 1024;
        public static final long MODIFY_MY_INFO = 65536;
        public static final long AUTHOR = 524288;
        public static final long OVERRIDE_DENY = 2097152;    // can get through even if deny VIEW set
        public static final long HOST = 4194304;    // can host sessions
        public static final long HOSTED_ADMIN = 16384;		// can administer hosted acct
        public static final long HOSTED_VIEW = 8388608;		// view hosted acct info
        public static final long REGISTER = 16777216;
        public static final long PRESENTER = 33554432;
        public static final long LEARNER = 67108864;
        public static final long VIEW_PRINCIPAL = 134217728;
        public static final long SYSTEM = 1073741824;
        public static final long READ_ANNOTATIONS = 2147483648L;
        public static final long WRITE_ANNOTATIONS = 4294967296L;
        public static final long MANAGE_ANNOTATIONS = 8589934592L;
        public static final long PROMOTE_TO_ADMIN = 17179869184L;
        public static final long NO_KNOCKING_REQUIRED = 34359738368L;
        public static final long VIEW_USER_DATA = 68719476736L;
        public static final long ADD_USERS_GROUPS_WEBUI = 137438953472L;
        public static final long ADD_USERS_GROUPS_CSV = 274877906944L;
        public static final long SET_CONTENT_MEETING_PERMISSIONS = 549755813888L;
        public static final long USER_PROFILE_FIELDS = 1099511627776L;
        /**
         * From here the flags are written as a low bit shifted left by 32. 0x00000200L << 32 is
         * 2^41, the bit after USER_PROFILE_FIELDS (2^40), and each following line doubles the
         * previous one, up to 0x08000000L << 32, which is 2^59.
         */
        public static final long CHANGE_LOGIN_PW_POLICY =		0x00000200L << 32;
        public static final long DELETE_USERS_GROUPS =			0x00000400L << 32;
        public static final long MODIFY_CURRENT_USERS_GROUPS = 0x00000800L << 32;
        public static final long CUSTOMIZATION =				0x00001000L << 32;
        public static final long COMPLIANCE =					0x00002000L << 32;
        public static final long CHARGEBACKS =					0x00004000L << 32;
        public static final long VIEW_SYSTEM_USAGE_REPORTS =	0x00008000L << 32;
        public static final long QUOTA_THRESHOLD_NOTIFICATIONS = 0x00010000L << 32;
        public static final long PENDING =						0x00020000L << 32;
        public static final long VIEW_HOSTED_PRINCIPALS =		0x00040000L << 32;
        public static final long MODIFY_HOSTED_PRINCIPALS =		0x00080000L << 32;
        public static final long VIEW_ACCOUNT_TEMPLATE =		0x00100000L << 32;
        public static final long MODIFY_ACCOUNT_TEMPLATE =		0x00200000L << 32;
        public static final long HOSTED_SUPER_ADMIN =			0x00400000L << 32;
        public static final long FMS_ACCOUNTS =					0x00800000L << 32;
        public static final long EVENT_SUPER_ADMIN =			0x01000000L << 32;
        public static final long MANAGE_CQ_TEMPLATES =          0x02000000L << 32;
        public static final long TAG_ACL =                      0x04000000L << 32;
        public static final long VIEW_ANALYTIC_REPORT =         0x08000000L << 32;

    }

    /**
     * Static pools shared by every context, and replaced by refreshDB. The main and system pools
     * use the same URL under different names. m_db is fixed per context at construction, while
     * close hands report, bulk report and warehouse connections back to whatever these static
     * fields hold at that moment.
     */
    private static DB	m_interactiveDB = new DB(ConfigProperty.dbUrl, "main");
    private static DB	m_systemDB = new DB(ConfigProperty.dbUrl, "system");
    private static DB	m_reportDB = new DB(ConfigProperty.dbReportUrl, "report");
    private static DB	m_bulkReportDB = new DB(ConfigProperty.dbBulkReportUrl, "bulkReport");
    private static DB	m_warehouseDB = new DB(ConfigProperty.dbWarehouseUrl, "warehouse");

    /**
     * Compared by reference (==) in checkPermissions, checkPermissionsOnSCOList and getUserDesc,
     * so only this exact instance marks a system context; another Id whose database id is 0 gets
     * no such treatment.
     */
    public static final Id		BATCH_SESSION = new Id()
    {
        public long	getDatabaseId()	{ return 0; }
    };
    /**
     * Fixed account for batch contexts built with the caller-only constructor. getAccount returns
     * it without any session lookup because those contexts start out populated.
     */
    private static final Id		BATCH_ACCOUNT =	new Id()
    {
        public long	getDatabaseId()	{ return 7; }
    };

    /**
     * Set by beginTrans and cleared by commitTrans and failTrans. It only records that a
     * transaction is wanted; the database transaction itself is begun lazily in getConnection.
     */
    public	boolean				m_inTransaction = false;
    /**
     * True once getConnection has issued begin on the main connection. commitTrans and failTrans
     * call commit or rollback only when it is set, so a transaction that ran no statement never
     * reaches the database.
     */
    private boolean				m_startedTrans = false;
    // precalc these from the session
    private boolean				m_populated;
    private Id					m_sessionId;
    private Id					m_userId;
    private String				m_principalType;
    private long				m_accountType = 0;
    /**
     * Starts at the configured builder zone. populate replaces it with the session's zone-id or,
     * failing that, the zone for the host; getUserSession also sets it when session creation is
     * limited.
     */
    private long				m_zone = ConfigProperty.builderZone;
    private Id					m_accountId;
    private Id					m_originalAccountId = null;
    private String				m_accountDomain = null;
    private String				m_userLogin;
    private String				m_userName;
    private String				m_sessionName;
    private String				m_proxy = null;

    /**
     * Default session lifetime, used as seconds: getSessionTimeout falls back to it when the
     * account has no valid timeout, and it multiplies the account's minutes by 60 to match this
     * unit.
     */
    private int					m_sessionTimeout = ConfigProperty.sessionTimeout;
    /**
     * Counts reads and row updates for this context. It is built with the configured maximum of
     * updates per transaction, and beginTrans passes it the current m_allowUnlimitedUpdates flag.
     */
    private DBStatsCollector	m_dbStatsCollector = new DBStatsCollector(ConfigProperty.dbTransMaxUpdates);

    // based on request, think about further abstracting these out (to
    // separate out Context + Session: Context creates Session)
    private LocalizationPrefs	m_prefs =	new LocalizationPrefs();
    /**
     * Session cookie sent with the request. checkUserTicket may replace it with the cookie of the
     * ticket's session, and populate clears it when a ticket-derived session is not allowed.
     */
    private String				m_cookie;
    private String				m_ipAddress;
    private String				m_host;
    private String				m_proto;
    private String				m_method;
    private String				m_domainOverride;
    private String				m_userAgent;
    private boolean             m_isMobile;
    private boolean             m_isConnectApp;
    private int					m_port;

    //adding journey variable to context
    private String                 m_journeyId;
    /**
     * Optional result of external authentication; parse writes it as an external-auth element when
     * set.
     */
    private ExternalAuthenticationInfo m_extAuthInfo = null;

    private String				m_filterToCookie;
    private String				m_filterFromCookie;
    private String                m_passcodeCookie;
    private String              m_langDefault =	ConfigProperty.lang;
    private String              m_langOverride;
    private String				m_callerInfo;
    private String				m_aclFieldValueCacheContext;

    private String				m_ticket;
    private Row					m_transcriptRow;
    /**
     * checkPermissions results keyed by "databaseId.permission". The session and granted maps are
     * handed to CoreDAL.checkPermissions so it can reuse its lookups. clearPermissionCache drops
     * all of them, and populate calls it.
     */
    private Map<String, Boolean> m_permissionMap;
    private Map<String, Rows> m_sessionPermMap;
    private Map<String, Rows> m_grantedPermMap;
    private Map<String, Rows> m_meetingPermMap;
    /**
     * When set, fetchRows caches results by row key for cacheable tables. m_cacheFetchLocked stops
     * setCacheFetch from changing this flag.
     */
    private boolean				m_cacheFetch;
    private boolean				m_cacheFetchLocked;
    /**
     * Lazily created cache of fetchRows results keyed by getKeyFromRow; only clearFetchCache
     * empties it.
     */
    private HashMap<String, Rows>		m_fetchMap;

    /*
     * m_actionQueue is a set of actions to be run when the
     * transaction is committed.  see  Context.queue(ActionHandler).
     */
    private LinkedList<ActionHandler> m_actionQueue;

    /**
     * Decides whether a ticket may supply the session. When false, populate wipes cookie, session
     * and user after a ticket lookup; checkUserTicket sets it back to true when the request cookie
     * already matches the ticket's session.
     */
    private boolean				m_sessionFromTicketAllowed = true;
    private boolean				m_hasTicket = false;
    private boolean				m_useCSRFTicket = false;
    private boolean				m_hasCSRFTicket = false;
    private boolean				m_reconnecting = false;
    private boolean				m_autocleanup = false;
    private boolean 			m_postFailOverLaunch = false;
    private boolean 			m_useBackupAssets = false;
    private Id 					m_installAssetId = null;
    private boolean				m_allowUnlimitedUpdates = false;

    /**
     * Pool for the main connection, chosen once by the constructor: interactive for requests,
     * system for batch work, or a pool picked by name.
     */
    private final DB			m_db;
    /**
     * Passed to every prepared statement. It is true by default; useSimpleDates turns it off and
     * useFullDates turns it back on.
     */
    private boolean				m_useTs;
    /**
     * Connections are borrowed lazily by getConnection, one per pool, and close returns each one
     * to its pool and clears the field.
     */
    private DBConnection		m_connection = null;
    private DBConnection		m_reportcon = null;
    private DBConnection		m_bulkreportcon = null;
    private DBConnection		m_warehousecon = null;
    /**
     * Applied to the main connection on every getConnection call, and at once by
     * setAllowAutoCommit if a connection is already held.
     */
    private boolean				m_allowAutoCommit = true;
    private boolean				m_useReportDB = false;
    private boolean				m_useBulkReportDB = false;
    private boolean				m_useWarehouseDB = false;
    /**
     * Opaque value passed to each pool's getConnection when a connection is borrowed.
     */
    private Object				m_contextGroup = null;
    private boolean				m_addRefreshToken = false;
    private String 				m_loginCookie;
    private String				m_recSessionCookie;
    private boolean				m_replaceCookie = false;
    private String 				m_exCookie;
    private boolean             m_isDeleteAccount = false;
    private boolean 			m_isDomainNameRequired = false;
    private Id                  m_reqAccountId = null;
    private String              m_csrfToken;
    private boolean             m_isLoginRequired = true;
    private boolean				m_isSWFUploadBlocked = false;
    private boolean				m_keepInputAssetHostMapping = false;
    private boolean				m_hmacVerified = false; // set when the request HMAC signature was verified

    private boolean m_isSeminarTree = false; // this is for seminar API authorization

    /**
     * Feature names recorded with setAccountFeatureEnabledOnce; they stay recorded for the life of
     * the context.
     */
    private Set<String> m_accountFeaturesEnabledOnce = new HashSet<>();
    private int m_Sku23MigrationStep = -1; // -1 means no migration in progress
    private int m_Sku23MigrationRollBackStep = -1; // -1 means no migration roll back in progress

    private boolean m_IgnoreDisabledFeaturesMap = false;    // this is to ignore AF_DISABLED_FEATURES_MAP

    private boolean m_isRequestFromUI = false;
    private boolean m_isRequestContentUploadFromUI = false;
    private boolean m_isRequestContentUploadFromMeeting = false;

    private Id m_actionId = null;
    private boolean m_isJwtValidated = false;// for outlook addin request
    private boolean isSkipAccessKeyCheck = false;
    /**
     * Batch context: uses the system pool, the fixed BATCH_SESSION and BATCH_ACCOUNT, and starts
     * populated so populate never looks up a session. The protocol points at the local console
     * port, and the language and JVM default time zone come from configuration.
     */
    public Context(String caller)
    {
        m_db = m_systemDB;
        m_callerInfo = caller;
        m_sessionId = BATCH_SESSION;
        m_populated = true;
        m_useTs = true;
        m_accountId = BATCH_ACCOUNT;
        m_proto = "http://localhost:" + ConfigProperty.consolePort;
        m_prefs = new LocalizationPrefs(ConfigProperty.lang,
                TimeZone.getDefault());

        // With port 0, isConsolePort is true only if the console port is configured as 0.
        m_port = 0;
    }

    /**
     * Context for a known account and session on a pool picked by name, using getDB's prefix
     * rules. It starts populated, so no session lookup happens, and with no user id isLoggedIn
     * stays false.
     */
    public Context(String caller, Id accountId, Id sessionId, String db)
    {
        m_db =	getDB(db);
        m_callerInfo = caller;
        m_sessionId =	sessionId;
        m_populated = true;
        m_useTs = true;
        m_accountId = accountId;
    }

    /**
     * Batch context that also records the HTTP method, which isCacheable reads, and the port,
     * which isConsolePort reads.
     */
    public Context(String caller, String method, int port)
    {
        this(caller);
        m_method = method;
        m_port = port;
    }

    /**
     * Request context for calls signed with a shared secret. The constructor checks the HMAC and
     * the request time before setting any field and throws a plain Exception when either check
     * fails, so no context is built for an unsigned or stale call. Once built it behaves like the
     * unsigned request constructor, except that checkPermissions lets every permission through.
     */
    public Context(String url, String cookie, String host, String ip,
                   String proto, String method, String domainOverride, String lang,
                   boolean langOverride, Object contextGroup, String proxy, String timestamp, String requestHash, String payload, int port) throws Exception {

        final String dateHeaderName = "x-request-time";
        // The signed text is the header name, a colon, the timestamp, a newline and the payload;
        // with timestamp T and payload P it is "x-request-time:T\nP".
        final String canonicalString = dateHeaderName + ":" + timestamp + "\n" + payload;
        // The header may carry several comma-separated signatures; one exact match among them is
        // enough.
        List<String> reqAuthHash = Arrays.asList(requestHash.split(","));

        // The expected value keeps the literal "HMAC-SHA256 Signature=" prefix, so a candidate
        // must be that whole string followed by the Base64 of HMAC-SHA256 over the signed text,
        // not the bare Base64.
        String hash = "HMAC-SHA256 Signature=" + Base64.getEncoder().encodeToString(
                Hashing.hmacSha256(ConfigProperty.webRTCCASSharedSecret.getBytes("UTF-8")).hashString(canonicalString, Charset.forName("UTF-8")).asBytes());

        byte[] expectedHash = hash.getBytes(Charset.forName("UTF-8"));
        boolean hashMatched = false;
        for (String candidate : reqAuthHash) {
            // MessageDigest.isEqual takes the same time whichever byte differs, and the loop
            // checks every candidate even after one matches.
            if (MessageDigest.isEqual(expectedHash, candidate.getBytes(Charset.forName("UTF-8")))) {
                hashMatched = true;
            }
        }
        if (!hashMatched) {
            throw new Exception("HMAC hash did not match. Ignorning CAS request");
        }
        // The signed time (ISO 8601 UTC, as CASEventManager.getCustomISO8601Date writes it) must lie within the
        // clock skew SAMLClient allows (180 s) of now, so a captured request is not accepted when sent again later
        if (Math.abs(Duration.between(Instant.parse(timestamp), Instant.now()).getSeconds()) > 180) {
            // Reached when the signed time is more than 180 seconds before or after now. The
            // absolute value rejects future times as well, and Instant.parse throws on a value
            // that is not ISO-8601, which also stops construction.
            throw new Exception("HMAC request time is too far from now. Ignoring CAS request");
        }
        // Set only after both checks pass; checkPermissions returns at once for a context with
        // this flag.
        m_hmacVerified = true;

        m_db =	m_interactiveDB;
        m_callerInfo = url;
        m_cookie = cookie;
        m_ipAddress =	ip;
        m_host =	fixHostHeader(host);
        m_proto =	proto;
        m_method = method;
        m_contextGroup = contextGroup;
        m_domainOverride =
                domainOverride != null && domainOverride.indexOf("://") != -1 ?
                        domainOverride.substring(domainOverride.indexOf("://") + 3) : domainOverride;
        m_proxy = proxy;
        m_port = port;
        // An override language wins over the session's language in populate. A plain language only
        // replaces the default, which a language stored on the session still beats.
        if (langOverride)
        {
            m_langOverride = lang;
        }
        else if (lang != null)
        {
            m_langDefault = lang;
        }
        m_useTs = true;
    }


    public Context(String url, String cookie, String host, String ip,
                   String proto, String method, String domainOverride, String lang,
                   boolean langOverride, Object contextGroup, String proxy, int port)
    {
        // Same field setup as the signed constructor but without signature checks, so
        // m_hmacVerified stays false and permissions are checked normally.
        m_db =	m_interactiveDB;
        m_callerInfo = url;
        m_cookie = cookie;
        m_ipAddress =	ip;
        m_host =	fixHostHeader(host);
        m_proto =	proto;
        m_method = method;
        m_contextGroup = contextGroup;
        m_domainOverride =
                domainOverride != null && domainOverride.indexOf("://") != -1 ?
                        domainOverride.substring(domainOverride.indexOf("://") + 3) : domainOverride;
        m_proxy = proxy;
        m_port = port;
        if (langOverride)
        {
            m_langOverride = lang;
        }
        else if (lang != null)
        {
            m_langDefault = lang;
        }
        m_useTs = true;
    }

    public Context(String url, String cookie, String ticket, String host,
                   String proto, String method, Object contextGroup, String proxy,
                   boolean sessionFromTicketAllowed, boolean reconnecting) {
        // Delegates with port 0.
        this(url, cookie, ticket, host, proto, method, contextGroup, 0, proxy, sessionFromTicketAllowed, reconnecting);
    }

    /**
     * Ticket-based request context. When a ticket is given without a cookie it populates at once,
     * so the session comes from the ticket before any other call.
     */
    public Context(String url, String cookie, String ticket, String host,
                   String proto, String method, Object contextGroup, int port, String proxy,
                   boolean sessionFromTicketAllowed, boolean reconnecting) {
        m_db =	m_interactiveDB;
        m_callerInfo = url;
        m_host =	fixHostHeader(host);
        m_proto =	proto;
        m_method = method;
        m_useTs = true;
        m_cookie = cookie;
        m_ticket = ticket;
        m_contextGroup =	contextGroup;
        m_port = port;
        m_proxy = proxy;
        m_sessionFromTicketAllowed =	sessionFromTicketAllowed;
        m_reconnecting =	reconnecting; // allow reconnection for meetings
        // populate sets m_populated before it looks up the session, so if this call fails with an
        // exception that populate does not catch, later populate calls do nothing and the context
        // stays without identity.
        if(null != m_ticket && null == cookie)
        {
            try
            {
                populate();
            }
            catch(Exception e)
            {
                logger.info("Can't populate context!", e);
            }
        }
    }

    /**
     * Context for an already known session id with an optional ticket. It is not populated, so the
     * first call that needs identity runs populate, and any session populate resolves replaces
     * this id.
     */
    public Context(String url, Id session, String ticket, String host,
                   String proto, String method, Object contextGroup, int port, String proxy,
                   boolean sessionFromTicketAllowed, boolean reconnecting) {
        m_db =	m_interactiveDB;
        m_callerInfo = url;
        m_host =	fixHostHeader(host);
        m_proto =	proto;
        m_method = method;
        m_useTs = true;
        m_sessionId =	session;
        m_ticket = ticket;
        m_contextGroup =	contextGroup;
        m_port = port;
        m_proxy = proxy;
        m_sessionFromTicketAllowed =	sessionFromTicketAllowed;
        m_reconnecting =	reconnecting; // allow reconnection for meetings
    }

    /**
     * Replaces all five static pools from the current configuration. Contexts keep the m_db they
     * were built with; connections they hold are not moved.
     */
    public static void refreshDB()
    {
        m_interactiveDB = new DB(ConfigProperty.dbUrl, "main");
        m_systemDB = new DB(ConfigProperty.dbUrl, "system");
        m_reportDB = new DB(ConfigProperty.dbReportUrl, "report");
        m_bulkReportDB = new DB(ConfigProperty.dbBulkReportUrl, "bulkReport");
        m_warehouseDB = new DB(ConfigProperty.dbWarehouseUrl, "warehouse");
    }

    /**
     * Batch context with fetch caching turned on or off from the start.
     */
    public Context(String caller, boolean cacheFetch)
    {
        this(caller);
        m_cacheFetch = cacheFetch;
    }

    /**
     * Context for a known session cookie with its own timeout in seconds, on the interactive pool;
     * it is not populated, so the session is resolved on first use.
     */
    protected Context(String sessionCookie, int sessionTimeout)
    {
        m_db =	m_interactiveDB;
        m_cookie = sessionCookie;
        m_sessionTimeout = sessionTimeout;
        m_useTs = true;
    }

    /**
     * Normalizes a Host header. It removes one ignored port suffix and, when the allow-list is
     * enforced, replaces any host whose lowercase form does not end with an allowed domain by the
     * local domain. A blank host is returned unchanged.
     */
    public static String fixHostHeader(String host) {
        if (StringUtils.isBlank(host)) return host;
        //Remove unnecessary ports
        for (int port : ConfigProperty.httpHostHeaderIgnoredPorts) {
            // With 443 in the ignored list, "h:443" becomes "h"; only the first matching port is
            // removed.
            if (host.endsWith(":" + port)) {
                host = host.substring(0, host.lastIndexOf(":"));
                break;
            }
        }
        if (ConfigProperty.enforceAllowedHostHeaderlist) {
            // Stays null if the domain lookup throws, so a rejected host can then be replaced by
            // null.
            String localDomain = null;
            try {
                if (AccountManager.isEnterprise()) {
                    localDomain = AccountManager.getEnterpriseAccountDomain(false).toLowerCase();
                } else {
                    localDomain = ConfigProperty.adminHost;
                }
            } catch (Exception ex) {
                logger.info("Account domain not initialized or unavailable");
            }
            boolean allowedHost = false;
            for(String domain: ConfigProperty.allowedHostsList) {
                // Suffix match on the lowercased host; the list entries are compared as stored.
                if (host.toLowerCase().endsWith(domain)) {
                    allowedHost = true;
                    break;
                }
            }
            if (!allowedHost) {
                logger.info("Resetting invalid host header " + host + " to " + localDomain);
                host = localDomain;
            }
        }
        return host;
    }

    public void jwtGotValidatedForOutlookAddIn(){
        this.m_isJwtValidated = true;
    }

    public boolean isJwtValidatedForOutlookAddIn(){
        return this.m_isJwtValidated;
    }

    public void setIsSeminarTree(boolean isSeminarTree) {
        this.m_isSeminarTree = isSeminarTree;
    }

    public boolean isSeminarTree() {
        return this.m_isSeminarTree;
    }

    public void setAccountFeatureEnabledOnce(String featureName) {
        this.m_accountFeaturesEnabledOnce.add(featureName);
    }

    public boolean isAccountFeatureEnabledOnce(String featureName) {
        return this.m_accountFeaturesEnabledOnce.contains(featureName);
    }

    public void setSku23MigrationStep(int step) {
        this.m_Sku23MigrationStep = step;
    }

    public int getSku23MigrationStep() {
        return this.m_Sku23MigrationStep;
    }

    public boolean isSku23Migration() {
        boolean isSku23Migration = this.m_Sku23MigrationStep > 0;
        return isSku23Migration;
    }

    public void setSku23MigrationRollbackStep(int step) {
        this.m_Sku23MigrationRollBackStep = step;
    }

    public int getSku23MigrationRollbackStep() {
        return this.m_Sku23MigrationRollBackStep;
    }

    public boolean isSku23MigrationRollback() {
        boolean isSku23MigrationRollback = this.m_Sku23MigrationRollBackStep > 0;
        return isSku23MigrationRollback;
    }

    public void setIgnoreDisabledFeaturesMap(boolean ignoreMap) {
        this.m_IgnoreDisabledFeaturesMap = ignoreMap;
    }

    public boolean getIgnoreDisabledFeaturesMap() {
        return this.m_IgnoreDisabledFeaturesMap;
    }

    public boolean isReconnecting(){
        return this.m_reconnecting;
    }

    public static boolean corsHeadersNeeded(String origDomain, String host) {
        boolean isNeeded = false;
        if (host == null || origDomain == null || host.isEmpty() || origDomain.isEmpty())
            return isNeeded;

        // If origin header contains protocol, lets ignore it
        if (origDomain.toLowerCase().startsWith("http://") || origDomain.toLowerCase().startsWith("https://")) {
            String[] s_URL = origDomain.split("://");
            if (s_URL.length > 1)
                origDomain = s_URL[1];
        }

        if (!host.equalsIgnoreCase(origDomain)) {
            isNeeded = true;
        }
        return isNeeded;
    }

    public static boolean isAllowedCorsDomain (String origDomain) {
        boolean isAllowed = false;
        if (origDomain == null || origDomain.isEmpty())
            return isAllowed;

        // If origin header contains protocol, lets ignore it
        if (origDomain.toLowerCase().startsWith("http://") || origDomain.toLowerCase().startsWith("https://")) {
            String[] s_URL = origDomain.split("://");
            if (s_URL.length > 1)
                origDomain = s_URL[1];
        }

        // If origin header contains port, ignore it while comparing allowed list
        origDomain = origDomain.split(":")[0];

        if (ConfigProperty.allowedCorsHostsList.contains(origDomain)) {
            isAllowed = true;
        }
        return isAllowed;
    }

    /**
     * Derives a per-host session header name: the configured prefix plus the first 16 characters
     * of the SHA-256 digest string of salt+host. It returns null when the feature is off or
     * hashing fails, and "" for a null or empty host.
     */
    public static String getSessionHeaderName(String hostName) {
        if (!ConfigProperty.useSessionHeader)
            return null;
        String headerName = "";
        try {
            if (hostName == null || hostName.isEmpty()) {
                logger.info("Provided host name should not be null or empty");
            } else {
                String hashPart = TextUtil.generateMessageDigest(ConfigProperty.sessionHeaderSalt + hostName, "SHA-256");
                headerName = ConfigProperty.sessionHeaderNamePrefix + hashPart.substring(0, 16);
            }
        }
        catch(Exception NoSuchAlgorithm) {
            logger.error("Error occurred while creating header name from session " + NoSuchAlgorithm.getMessage());
            headerName = null;
        }
        return headerName;
    }

    /**
     * Marks a transaction as open and starts stats collection. No database call happens here;
     * getConnection begins the transaction on the first statement. Nested calls throw, because
     * there is only one flag and one connection.
     */
    public void beginTrans() throws Exception
    {
        if (m_inTransaction)
        {
            throw new Exception("beginTrans: previous transaction not closed");
        }
        populate();	// so we can keep statements in order in log
        m_inTransaction = true;
        m_dbStatsCollector.beginTransaction();
        m_dbStatsCollector.setAllowUnlimitedUpdates(m_allowUnlimitedUpdates);
    }

    /**
     * Commits only if getConnection actually began a transaction; either way both flags are
     * cleared and the stats transaction is ended. Queued actions are not run here.
     */
    public void commitTrans() throws Exception
    {
        if (!m_inTransaction)
            throw new Exception("commitTrans: not in a transaction");
        if(m_startedTrans)
        {
            getConnection(true).commit();
        }
        m_inTransaction = false;
        m_startedTrans = false;
        if(ConfigProperty.dbLogTransUpdateCount)
            logger.info("####Context Transaction Row Insert/Update Count = " + m_dbStatsCollector.getRowUpdateCount());
        m_dbStatsCollector.endTransaction();
    }

    /**
     * Unlike commitTrans it only warns when no transaction is open, so it can be called twice or
     * from cleanup paths. Rollback happens only if a statement began the database transaction.
     */
    public void failTrans() throws Exception
    {
        if (!m_inTransaction)
            logger.warn("Transaction has already been closed");
        if (m_startedTrans)
        {
            getConnection(true).rollback();
            logger.warn("Transaction rollback");
        }
        m_inTransaction = false;
        m_startedTrans = false;
        m_dbStatsCollector.endTransaction();
    }

    /**
     * Rolls back an unfinished transaction, then in finally returns every borrowed connection to
     * its pool, even when the rollback throws. Each field is cleared, so a second close does
     * nothing.
     */
    public void close() throws Exception
    {
        try
        {
            if (m_connection != null && m_inTransaction)
                failTrans();
        } finally
        {
            if(m_connection != null)
            {
                // Auto-commit is reset to false before the connection goes back to the pool;
                // getConnection sets it again from m_allowAutoCommit each time the connection is
                // used.
                m_connection.setAllowAutoCommit(false);
                m_db.returnConnection(m_connection);
                m_connection = null;
            }
            if(m_reportcon !=null)
            {
                m_reportDB.returnConnection(m_reportcon);
                m_reportcon = null;
            }
            if(m_bulkreportcon !=null)
            {
                m_bulkReportDB.returnConnection(m_bulkreportcon);
                m_bulkreportcon = null;
            }
            if(m_warehousecon !=null)
            {
                m_warehouseDB.returnConnection(m_warehousecon);
                m_warehousecon = null;
            }
        }
    }

    /**
     * Fallback cleanup when a context is garbage collected without close; any failure is only
     * logged at debug level.
     */
    protected void finalize() throws Throwable
    {
        try
        {
            close();
        }
        catch(Exception e)
        {
            logger.debug("Context.finalize can't close connection", e);
        }
        super.finalize();
    }

    /**
     * Runs queued actions in the order they were queued. Because the loop rechecks the size on
     * each pass, actions queued by a running action are also run. An exception stops the loop and
     * leaves the rest queued.
     */
    public void runQueuedActions() throws Exception {
        if (null != m_actionQueue) {
            while (m_actionQueue.size() > 0) {
                m_actionQueue.removeFirst().run(this);
            }
        }
    }

    public void runScript(String file, Row map) throws Exception
    {
        // Runs the SQL script from the file on the primary connection, passed for both connection
        // arguments, so the script joins an open transaction.
        getUtilityQueries().runScript(getConnection(true), getConnection(true), new LineNumberReader(new FileReader(file)), map);
    }

    /**
     * The file flag chooses whether sql is a path or the script text itself.
     */
    public void runScript(String sql, Row map, boolean file) throws Exception
    {
        if(file)
            runScript(sql, map);
        else
            getUtilityQueries().runScript(getConnection(true), getConnection(true), new LineNumberReader(new StringReader(sql)), map);
    }

    /**
     * @param action is deferred until runQueuedActions() is called (ideally, right before context is closed).  commitTrans() does not run actions.
     */
    protected void queue(ActionHandler action) {
        // The queue is created on first use, so contexts that never queue anything keep it null
        // and runQueuedActions returns at once.
        if (null == m_actionQueue) {
            m_actionQueue = new LinkedList<>();
        }
        m_actionQueue.addLast(action);
    }

    public Date	getDate() throws Exception
    {
        // Uses the timestamp kept on the primary connection, so calling it borrows that connection
        // and begins the transaction if one is open.
        return getConnection(true).currentTimestamp;
    }

    public Id getNextId() throws Exception
    {
        return CoreDAL.getNextId();
    }

    /**
     * Populates first, then throws NoLogin when neither the URL, the session nor a setAccount call
     * supplied an account.
     */
    public Id getAccount() throws Exception
    {
        populate();
        if (null == m_accountId)
            throw new	StatusException.NoAccess.NoLogin();
        return m_accountId;
    }

    /**
     * To override the accountId; the original one is remembered until it is set again or restored.
     */

    public void setAccount(Id account) throws Exception {
        // forget the original account id if the given account id is the same as the m_originalAccountId
        if (m_originalAccountId == null) m_originalAccountId = m_accountId;
        // Remembers the account in place before the first override and forgets it once the
        // original is set again: starting from 5, setAccount(9) keeps 5 as original, and a later
        // setAccount(5) clears the original and leaves 5 active. The original can be null if no
        // account was loaded yet.
        if (m_originalAccountId != null && account.getDatabaseId() == m_originalAccountId.getDatabaseId()) m_originalAccountId = null;
        m_accountId = account;
    }

    /**
     * True while an account set with setAccount differs from the one the context started with;
     * isBamaAccountId uses it.
     */
    private boolean isOverridenAccountId() {
        if (m_originalAccountId == null)
            return false;
        return true;
    }

    /**
     * Puts back the account from before the first override; it does nothing if none is remembered.
     */
    public void restoreOriginalAccountId() {
        if (m_originalAccountId != null) {
            m_accountId = m_originalAccountId;
            m_originalAccountId = null;
        }
    }

    /**
     * An account set with setReqAccount takes priority; otherwise this is the same as getAccount
     * and can throw NoLogin.
     */
    public Id getReqAccount() throws Exception
    {
        if(m_reqAccountId != null)
            return m_reqAccountId;
        return getAccount();
    }

    public void setReqAccount(Id account) throws Exception {
        m_reqAccountId = account;
    }

    public	String getProto()
    {
        return m_proto;
    }

    public	String getHost()
    {
        return	m_host;
    }

    public int getPort() {
        return this.m_port;
    }

    public void checkLocalRequest() throws Exception {
        String host = getHost();
        boolean isLocal = false;
        if (host != null) {
            if (host.indexOf(":") >= 0) {
                host = host.substring(0, host.indexOf(":"));
            }
            isLocal = host.equalsIgnoreCase("localhost");
        }
        if (!isLocal) {
            throw new StatusException.NoAccess.Denied();
        }
    }

    /**
     * Like isLoggedIn, but an InvalidDomain failure becomes false unless throwException is set;
     * other exceptions always propagate.
     */
    public boolean isLoggedIn(boolean throwException) throws Exception {
        boolean result = false;
        try {
            result = this.isLoggedIn();
        } catch (StatusException.NoAccess.InvalidDomain ex) {
            if (throwException)
                throw ex;
        }
        return result;
    }

    /**
     * Logged in means populate found a session with a user id. With domain-restricted sessions on
     * a non-enterprise install, the request host must also be the local host name, the admin host
     * or the account's domain, or come in on the console port; otherwise InvalidDomain is thrown.
     */
    public boolean isLoggedIn() throws Exception
    {
        populate();
        boolean loggedIn =
                null != m_userId;

        // restrict login sessions to the local or account domain
        if (loggedIn &&
                ConfigProperty.isDomainRestrictedLoginSessions &&
                !AccountManager.isEnterprise()) {
            String host = getHost();
            // A request on the console port counts as local whatever Host header it carries.
            Boolean isLocalDomain =
                    isConsolePort() ?
                            true :
                            (host.equalsIgnoreCase(ConfigProperty.hostName) ||
                                    host.equalsIgnoreCase(ConfigProperty.adminHost));

            boolean isAccountDomain =
                    host.equalsIgnoreCase(
                            m_accountDomain);

            loggedIn = isAccountDomain || isLocalDomain;


            if (!loggedIn) {
                final String messagePattern ="InvalidDomain error while accessing " +
                        "host=%s admin-host=%s host-name=%s account-domain=%s";
                final String message = String.format(
                        messagePattern,
                        host,
                        ConfigProperty.adminHost,
                        ConfigProperty.hostName,
                        m_accountDomain);
                logger.warn(message);
                throw new StatusException.NoAccess.InvalidDomain();
            }
        }

        return loggedIn;
    }

    /**
     * Returns false when the session behind the current cookie is bound to a transcript (it has a
     * sco-account-id) for a different account than accountId. Sessions without a sco-account-id
     * and cookies with no session (NoData) pass, and any other error fails closed.
     */
    public boolean checkCrossDomainSession(Id accountId){
        boolean result = true;

        try {
            Row sessionRow = CoreDAL.getSessionByCookie(this, this.getCookie());

            Long scoTranscriptAccountIdValue = sessionRow.getLongObject("sco-account-id");

            // in case for cookies which are not transcripts, sco-account-id will be null and should allow the cookie
            // For transcript id, scoTranscriptAdIdValue will be different then accountId passed in param
            //and not allow site admin session for different domains.
            Long accountIdValue = (Long) accountId.getDatabaseId();
            result = scoTranscriptAccountIdValue == null || accountIdValue.equals(scoTranscriptAccountIdValue);

        } catch (StatusException.NoData exNoData) {
            result = true;
        }
        catch (Exception ex) {
            logger.warn("Attempt for cross domain session access", ex);
            result = false;
        }

        return result;
    }

    /**
     * True for every method except GET, including a null method on contexts built without one.
     */
    public boolean	isCacheable()
    {
        return	!"GET".equals(m_method);
    }

    /**
     * Throws NoLogin instead of returning null, and can throw InvalidDomain through isLoggedIn.
     */
    public	Id	getUser() throws Exception
    {
        if (isLoggedIn())
            return	m_userId;
        else
            throw new	StatusException.NoAccess.NoLogin();
    }

    public	String	getUserLogin()
    {
        return	m_userLogin;
    }

    public	String	getProxy()
    {
        return	m_proxy;
    }

    /**
     * This and the following getters call populate first, so they read values from the resolved
     * session; on a batch context they return the values set by the constructor.
     */
    public	String	getUserType() throws Exception
    {
        populate();
        return	m_principalType;
    }

    public	long getAccountType() throws Exception
    {
        populate();
        return	m_accountType;
    }

    public	String getAccountDomain() throws Exception
    {
        populate();
        return	m_accountDomain;
    }

    public	String getAccountDomain(Id accountID) throws Exception
    {
        return CoreDAL.getAccountDomain(this, accountID);
    }

    public	String getAccountName(Id accountID) throws Exception
    {
        return CoreDAL.getAccountName(this, accountID);
    }

    public	Id getSession()	throws Exception
    {
        populate();
        return	m_sessionId;
    }

    public	String	getLanguage() throws Exception
    {
        populate();
        if (m_prefs.getLanguage() == null)
        {
            return null;
        }
        return	m_prefs.getLanguage();
    }

    public	Id	getTimeZoneId() throws Exception
    {
        populate();
        return	m_prefs.getTimezoneId();
    }

    public	long	getZone() throws Exception
    {
        populate();
        return	m_zone;
    }

    /**
     * Offset of the context time zone at the current instant, so daylight saving applies:
     * UTC+05:30 gives 19800000 ms / 60000 = 330. Any failure is logged and gives 0.
     */
    public int getUtcOffsetInMinutes()
    {
        int offsetInMinutes = 0;
        try
        {
            TimeZone timeZone = getTimezone();
            long now = Calendar.getInstance().getTimeInMillis();
            offsetInMinutes = timeZone.getOffset(now) / 60000;
        }
        catch (Exception ex)
        {
            logger.warn("Invalid TZ offset: " + ex.getMessage());
        }
        return offsetInMinutes;
    }

    public String getCookie()
    {
        return	m_cookie;
    }

    /**
     * Result is in seconds: an account timeout of 30 minutes gives 1800. It falls back to
     * m_sessionTimeout when the account has no valid value (0) or the lookup fails.
     */
    public int getSessionTimeout()
    {
        int sessionTimeout;
        try {
            sessionTimeout = getAccountWebSession(m_accountId) * 60;
            // no session timeout value from the account properties, default / existing user session handling
            if (sessionTimeout == 0)
                sessionTimeout = this.m_sessionTimeout;
        }  catch (Exception e) {
            sessionTimeout = this.m_sessionTimeout;
        }
        return sessionTimeout;
    }

    /**
     * Any lookup failure, including no user, is reported as not authenticated.
     */
    public boolean isIDPAuthenticated()
    {
        try
        {
            return CoreDAL.isIDPAuthenticated(this, m_userId);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public String getPasscodeCookie()
    {
        return	m_passcodeCookie;
    }

    public void setPasscodeCookie(String passcodeCookie)
    {
        m_passcodeCookie = passcodeCookie;
    }

    public String getExCookie()
    {
        return	m_exCookie;
    }

    public void setExCookie(String exCookie)
    {
        m_exCookie = exCookie;
    }

    public String getFilterFromCookie()
    {
        return	m_filterFromCookie;
    }

    public void setFilterFromCookie(String fromCookie)
    {
        m_filterFromCookie = fromCookie;
    }

    public String getFilterToCookie()
    {
        return	m_filterToCookie;
    }

    public void setFilterToCookie(String toCookie)
    {
        m_filterToCookie = toCookie;
    }

    /**
     * Resolves the ticket into a session cookie and sets m_hasTicket. With the global setting on,
     * a valid ticket always supplies the cookie and its row. Otherwise the ticket's session is
     * adopted only when this context allows it and the request brought no cookie, or counts as a
     * ticket when the request cookie already belongs to the ticket's session.
     */
    public void checkUserTicket() throws Exception
    {
        // A reconnecting meeting client gets a grace period of ticketReconnectTime for an already
        // used ticket; everyone else passes 0.
        int reconnectPeriod = m_reconnecting ? ConfigProperty.ticketReconnectTime : 0;
        boolean hasTicket = m_ticket != null && m_ticket.length() > 0;
        if (hasTicket)
        {
            if (ConfigProperty.allowSessionFromTicket)
            {
                Row ticket = null;
                ticket = CoreDAL.getSessionByTicket(this, m_ticket, reconnectPeriod);
                // Replaces any cookie from the request with the cookie of the ticket's session.
                m_cookie = ticket.getString("session-cookie");
                m_transcriptRow = ticket;
            }
            else
            {
                hasTicket = m_sessionFromTicketAllowed && m_cookie == null;
                // The lookup runs whether or not the ticket will be adopted, so its exceptions
                // propagate in both cases.
                Row ticket = CoreDAL.getSessionByTicket(this, m_ticket, reconnectPeriod);
                // The CSRF ticket flag is set only after the lookup returned a row.
                if (m_useCSRFTicket) {
                    m_hasCSRFTicket	= true;
                }
                if(hasTicket)
                {
                    m_cookie = ticket.getString("session-cookie");
                    m_transcriptRow = ticket;
                }
                else if (m_cookie != null &&
                        m_cookie.equals(ticket.getString("session-cookie")))
                {
                    hasTicket = true;
                    m_sessionFromTicketAllowed = true;
                }
            }
        }
        // Stays false when there is no ticket or when neither branch accepted it.
        m_hasTicket = hasTicket;
    }

    public boolean hasUserTicket()
    {
        return	m_hasTicket;
    }

    /**
     * Rejects a ticket issued for another meeting: when the ticket's row carries a SCO id that
     * differs from scoId, TicketExpired is thrown. Without a ticket, a row or a SCO id in it, the
     * check passes.
     */
    public void checkTicketSco(Id scoId) throws Exception {
        //Forbidden if got transcript, transcript has SCO-ID, SCO-ID is not the same.
        if ((this.m_hasTicket) &&
                (this.m_transcriptRow != null) &&
                (this.m_transcriptRow.contains(Transcript.SCO_ID)) &&
                (!this.m_transcriptRow.isNull(Transcript.SCO_ID))) {
            Long transcriptScoId = this.m_transcriptRow.getId(Transcript.SCO_ID).getDatabaseId();
            if (transcriptScoId != scoId.getDatabaseId()) {
                logger.warn("ctx.checkTicket() - reject ticket because it was issued for meeting " + transcriptScoId);
                throw new StatusException.NoAccess.TicketExpired();
            }
        }
    }

    public boolean hasCSRFTicket() {
        return  m_hasCSRFTicket;
    }

    public void useCSRFTicket(boolean csrfTicket) {
        m_useCSRFTicket = csrfTicket;
    }


    /**
     * Sets the user ticket.  THIS MUST BE A LOGIN TICKET (not a meeting ticket, etc).<br>
     * @param ticket.
     */

    protected	void	setTicket(String ticket)
    {
        // Not used until checkUserTicket runs, which happens through populate.
        m_ticket	= ticket;
    }

    public String getLoginCookie(){
        return m_loginCookie;
    }
    public void setLoginCookie(String loginCookie){
        m_loginCookie = loginCookie;
    }
    public String getRecSessionCookie() {
        return m_recSessionCookie;
    }

    public void setRecSessionCookie(String recSessionCookie) {
        m_recSessionCookie = recSessionCookie;
    }

    public String getCallerName()
    {
        return m_callerInfo;
    }

// this needs some cleanup, perhaps derive from it by system page caller
    public String aclFieldValueCacheContext()
    {
        return m_aclFieldValueCacheContext;
    }

    public void setAclFieldValueCacheContext(String cacheContext)
    {
        m_aclFieldValueCacheContext = cacheContext;
    }

    public boolean getIsAutoCleanup()
    {
        return this.m_autocleanup;
    }

    public void setIsAutoCleanup(boolean autocleanup)
    {
        this.m_autocleanup = autocleanup;
    }

    public boolean getIsPostFailoverLaunch()
    {
        return this.m_postFailOverLaunch;
    }

    public void setIsPostFailoverLaunch(boolean postfailover)
    {
        this.m_postFailOverLaunch = postfailover;
    }

    public boolean getIsUseBackupAssets()
    {
        return this.m_useBackupAssets;
    }

    public void setIsUseBackupAssets(boolean useBackupAssets)
    {
        this.m_useBackupAssets = useBackupAssets;
    }

    public Id getInstallAssetId(){
        return this.m_installAssetId;
    }

    public void setInstallAssetId(Id assetId){
        this.m_installAssetId = assetId;
    }

    public boolean getAllowUnlimitedUpdates(){
        return this.m_allowUnlimitedUpdates;
    }

    public void setAllowUnlimitedUpdates(boolean allowUnlimitedUpdates){
        this.m_allowUnlimitedUpdates = allowUnlimitedUpdates;
    }

    /**
     * The timeout is in seconds and must lie within the configured minimum and maximum minutes
     * times 60; a value out of range is only logged and nothing is changed. A missing session
     * (NoData) is logged and rethrown.
     */
    public void updateSessionExpirationDate(int sessionTimeout) throws Exception {
        try {
            // set the session expiration date to given value , if in valid range
            if (sessionTimeout >= (ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES * 60)
                    && sessionTimeout <= (ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES * 60))
                CoreDAL.extendSessionExpirationDate(this, this.getConnection(true,false), this.m_sessionId, sessionTimeout);
            else
                logger.info("Context.updateSessionExpirationDate(), invalid range, cannot update the session exipiration date to: " + sessionTimeout + " secs" );
        } catch (StatusException.NoData e) {
            logger.info("Context.updateSessionExpirationDate(), cannot update the session exipiration date to: " + sessionTimeout + " secs" );
            throw e;
        }
    }

    /*
     * Returns information about the user's session (params, etc). To
     * obtain it we use the cookie, or if there is no cookie we use the
     * ticket. A new session is created when none is found.
     */
    private Row getUserSession() throws Exception
    {
        // Finds the session for the cookie (or ticket) and host, refreshing its expiry, or creates
        // a new session when the lookup reports NoData. populate is its only caller and reads
        // identity from the returned row.
        Row session = null;
        // Must run first because a ticket may replace m_cookie, which every step below depends on.
        checkUserTicket();
        // With limited session creation a request without a cookie gets no session: the zone is
        // set from the account matching the host (or the host itself) and NoData is thrown outside
        // the try below, so populate leaves the context without identity and no session is
        // created.
        if (ConfigProperty.limitedXMLAPISessionCreation && m_cookie == null) {
            Long zone = CoreDAL.getZoneFromAccounts(this, null != m_domainOverride ? m_domainOverride : getHost());
            if (zone != null) {
                m_zone = zone;
            } else {
                m_zone = ConfigProperty.getZone(getHost());
            }
            throw new	StatusException.NoData();
        }

        try
        {
            // The domain override, when present, takes the place of the Host header for the
            // lookup.
            session = CoreDAL.getUserSession(this, getConnection(true, false), m_cookie, null != m_domainOverride ? m_domainOverride : m_host, hasUserTicket());

            // Marks desktop-app sessions so isConnectAppUser picks the app timeouts below.
            m_isConnectApp = session.isNull(UserSession.CLIENT_TYPE) ? false : UserSession.CLIENT_TYPE_DESKTOP.equals(session.getString(UserSession.CLIENT_TYPE));
            // An IP mismatch is only logged; the session is still used.
            if (m_ipAddress != null )
            {
                String expectedIp = session.getString("ip-address");
                if(expectedIp.contains(":"))
                {
                    expectedIp = expectedIp.substring(0,expectedIp.indexOf(":"));
                }
                String currentIp = m_ipAddress;
                if(currentIp.contains(":"))
                {
                    currentIp = currentIp.substring(0,currentIp.indexOf(":"));
                }
                if(!expectedIp.equals(currentIp))
                    logger.warn("Request came from ip: " + currentIp + ", but was expected from: " + expectedIp );
            }
            // Stays 0 if time-left is missing or not a number, which makes the window checks below
            // always refresh.
            long timeLeft = 0;
            try {
                timeLeft = Long.parseLong(session.getString("time-left"));
            } catch (Exception e){
            }

            // SAAS - handle hybrid account- (session has internal/tree account-id; otherwise, it's a Connect account-id)
            if(!hasUserTicket() && !isStatefulCookie()) {
                // Only cookie sessions that are not stateful get their expiry moved; ticket and
                // stateful sessions keep theirs. getUserWebSession returns minutes, or 0 when the
                // user has no valid value.
                int userSessionTimeout = getUserWebSession(session);
                // A valid user timeout wins and is written on every request, without the 5%
                // window; nothing is written while the account is locked, and then the account or
                // default timeout below is used instead.
                if ( userSessionTimeout > 0 && !AccountLockService.getInstance().isLocked(this, m_accountId) ) {
                    userSessionTimeout = userSessionTimeout * 60;
                    // update to user timeout, based on user timeout value
                    CoreDAL.extendSessionExpirationDate(this, this.getConnection(true,false), session.getId("session-id"), userSessionTimeout);
                } else {
                    // get the applicable timeout value
                    Id accountId = session.getId("account-id");
                    // Falls back to the tree account only for sessions that have neither an
                    // account nor a user.
                    if (accountId == null) {
                        Id userId = session.getId("user-id");
                        if (userId == null) {
                            accountId = session.getId("tree-account-id");
                        }
                    }

                    int accSessionTimeout = getAccountWebSession(accountId);
                    if (accSessionTimeout != 0) {
                        accSessionTimeout = accSessionTimeout * 60;
                        // Refreshes only when the remaining time leaves the top 5% of the timeout:
                        // with 30 minutes the timeout is 1800 s and the window 90, so 1750 s left
                        // is kept while 1700 s, or more than 1800 s, is reset to 1800. Below 20 s
                        // the window is 0 and every request refreshes. Locked accounts are not
                        // refreshed.
                        int window = accSessionTimeout / 20; // 5%
                        if ((window == 0 || timeLeft < accSessionTimeout - window || timeLeft > accSessionTimeout) && !AccountLockService.getInstance().isLocked(this, m_accountId)) {
                            // update to account timeout value, if account timeout value is provided
                            CoreDAL.extendSessionExpirationDate(this, this.getConnection(true,false), session.getId("session-id"), accSessionTimeout);
                        }
                    } else {
                        // Default lifetime when the account has no timeout; app and mobile clients
                        // use the connect-app timeout instead, with the same 5% window.
                        int sessionTimeout = this.m_sessionTimeout;
                        if (isConnectAppUser(this.m_userAgent) || detectMobileUser(this.m_userAgent))
                            sessionTimeout = ConfigProperty.connectAppSessionTimeout;
                        int window = sessionTimeout / 20; // 5%
                        if ((window == 0 || timeLeft < sessionTimeout - window || timeLeft > sessionTimeout) && !AccountLockService.getInstance().isLocked(this, m_accountId)) {
                            // update to default timeout, generic session handling
                            CoreDAL.extendSessionExpirationDate(this, this.getConnection(true,false), session.getId("session-id"), sessionTimeout);
                        }
                    }
                }
            }
        } catch	(StatusException.NoData e) {
            // No session exists for this cookie and host, so one is created here; the timeout
            // depends on the client.
            int sessionTimeout = this.m_sessionTimeout;
            if (isStatefulCookie())
            {
                // stateful (WebDAV) cookies use their own timeout
                sessionTimeout = ConfigProperty.webDAVSessionTimeout;
            }
            else if (isConnectAppUser(this.m_userAgent) || detectMobileUser(this.m_userAgent))
            {
                sessionTimeout = ConfigProperty.connectAppSessionTimeout; // we are using mobile session timeout same as connectapp timeout, so we don't have to change UI
            }

            // Computed before creation so tracking below uses the same answer as deviceType.
            boolean isMobile = detectMobileUser(this.m_userAgent);

            // userAgent : "ConnectMobile (iOS; ARM; iPhone; 7.0.6 ...)" means mobile user

            // 1 = mobile, 2 = connect app, 0 = other
            int deviceType = 0;
            // Mobile is checked first, so a mobile app agent that also contains "ConnectApp" is
            // stored as 1.
            if(detectMobileUser(this.m_userAgent)) {
                deviceType = 1;
            }
            else if(isConnectAppUser(this.m_userAgent)) {
                deviceType = 2;
            }

            // The new session is created on the main connection and is bound to the request IP and
            // to the domain override or Host header.
            session = CoreDAL.createUserSession(this, this.getConnection(true,false), m_cookie, m_ipAddress, null != m_domainOverride ? m_domainOverride : m_host, sessionTimeout, deviceType);

            // track mobile session
            if(isMobile) {
                // Mobile client details are stored on the session only at creation time here;
                // checkMobileSession covers sessions that become mobile later.
                trackMobileSession(session.getId(UserSession.ID));
            }
            else if(ConfigProperty.trackDesktopClientUserAgent && m_userAgent != null){

                /*
                    example full agent is: ConnectAppAdobe ;ua-10.3.3.165 (ConnectNowApp; Powered by MAKO; MSTeams; UtilityCenter)
                    We want to strip user agent to "ConnectAppAdobe ;ua-10.3.3.165".
                */
                int subIndex = m_userAgent.indexOf("; ua-");
                if(subIndex >= 0)
                    m_userAgent = m_userAgent.substring(0, subIndex);
            }
        }
        return	session;
    }

    /**
     * Only the mobile app's exact prefix counts; browser mobile agents are handled by
     * isMobileRequest.
     */
    private static boolean detectMobileUser(String userAgent){
        return (userAgent != null && userAgent.startsWith("ConnectMobile ("));
    }

    /**
     * True for sessions already marked as desktop-app sessions, or for any agent containing
     * "ConnectApp".
     */
    private boolean isConnectAppUser(String userAgent){
        return (m_isConnectApp || (userAgent != null && userAgent.contains("ConnectApp")));
    }


    /**
     * Number of semicolon-separated parts trackMobileSession requires in the mobile user agent.
     */
    public static final long CONNECT_MOBILE_USER_AGENT_LENGTH = 7;
    public static final String CONNECT_MOBILE_USER_AGENT_PREFIX = "ConnectMobile (";
    public static final String CONNECT_APP_USER_AGENT_PREFIX = "ConnectApp";

    /**
     * Parses the mobile app user agent into a mobile-client row for the session. It drops the
     * "ConnectMobile (" prefix and the last character, splits on ";", and stores the parts only
     * when there are exactly seven; any other count, or a parse failure, is only logged.
     */
    private void trackMobileSession(Id sessionId){
        // userAgent sample : ConnectMobile (Android; CPU-TYPE; Xiaomi/sdk_gphone64_arm64;RUN-TIME:2.13.2.807;v:ClientVersion:MobileUserAgentVersion;d:Google-Nexus7;android_10_3_1)

        // Capture mobile client details in companion table -
        // Mobile OS, CPU type, Run-Time, ClientVersion, MobileUserAgentVersion, DeviceType, Language

        String userAgent = m_userAgent.substring(CONNECT_MOBILE_USER_AGENT_PREFIX.length());
        // Removes the closing parenthesis; an inner text of one character or less is kept as is.
        if(userAgent.length() > 1)
            userAgent = userAgent.substring(0, userAgent.length() - 1);

        String[] clientInfo = userAgent.split(";");

        if(clientInfo.length == CONNECT_MOBILE_USER_AGENT_LENGTH)
        {
            try{

                UserSessionMobileClient mobileClient = new UserSessionMobileClient(sessionId);
                mobileClient.set(UserSessionMobileClient.MOBILE_OS, clientInfo[0].trim());
                mobileClient.set(UserSessionMobileClient.CPU_TYPE, clientInfo[1].trim());
                mobileClient.set(UserSessionMobileClient.DEVICE_NAME, clientInfo[2].trim());
                mobileClient.set(UserSessionMobileClient.RUN_TIME, clientInfo[3].trim());
                // Parts 5 and 6 keep only the text between their first and second colon, so
                // "v:5.0.0" gives "5.0.0"; a part without a colon throws and is caught below.
                mobileClient.set(UserSessionMobileClient.CLIENT_VERSION, (clientInfo[4].split(":")[1]).trim());
                mobileClient.set(UserSessionMobileClient.DEVICE_TYPE, (clientInfo[5].split(":")[1]).trim());
                mobileClient.set(UserSessionMobileClient.LANGUAGE, clientInfo[6].trim());

                // Goes through update, so the row is inserted if the session has none yet.
                this.update(mobileClient);

            }catch(Exception ex){
                logger.warn("Exception caught in Context.trackMobileSession, e=" + ex +", userAgent="+m_userAgent+", parsed userAgent=" + TextUtil.arrayToString(clientInfo));
            }
        }
        else{
            logger.warn("Context.trackMobileSession(), failed check for length:" + clientInfo.length +", user agent="+m_userAgent+", parsed userAgent=" + TextUtil.arrayToString(clientInfo));
        }
    }

    /**
     * Upgrades a session to mobile once the mobile app agent appears on a later request: the
     * session's mobile status is updated and the client details are stored. It does nothing when
     * the session is already mobile or the agent is not the app's.
     */
    public void checkMobileSession() throws Exception {
        // During login, user information is not yet known, thus credentials fails to find the user-agent header.
        // But we can identify the user-agent header post login.
        // Such as -

        // user agent : ConnectMobile (Android;ARM/LEGACY;samsung/dreamlte/dreamlte;3.1.0.152;v:5.0.0:d:GALAXY S6;en)
        // Pre-mobile-update : user agent : Mozilla/5.0 (mobile; rv:11.0) like Gecko
        // To summarize, pre-mobile-update : isMobileUser false. (reiterating for clarity)
        // Post mobile update : isMobileUser true.

        if( !m_isMobile && this.detectMobileUser(m_userAgent) ){
            logger.debug("Context.checkMobileSession(), resetting session to mobile: ");

            m_isMobile = true;
            CoreDAL.updateSessionMobileStatus(this, m_sessionId, m_isMobile);
            trackMobileSession(m_sessionId);
        }
    }

    /**
     * Get the account web session timeout value from the account properties table
     * @param account-id
     * @return web-session-timeout-minutes
     */

    private int getAccountWebSession(Id accId) throws Exception {
        // Returns the account's session timeout in minutes, using the connect-app setting for app
        // and mobile clients and the web setting otherwise. A null account, a missing value or a
        // value outside the configured range all give 0, which callers treat as "use the default".
        int accSessionTimeout = 0;
        try {
            if (accId != null) {
                if (isConnectAppUser(this.m_userAgent) || detectMobileUser(this.m_userAgent)) {
                    accSessionTimeout = (int)CoreDAL.getConnectAppSessionTimeoutByAccount(this, accId);
                    if (accSessionTimeout < ConfigProperty.MIN_CONNECT_APP_SESSION_TIMEOUT_MINUTES ||
                            accSessionTimeout > ConfigProperty.MAX_CONNECT_APP_SESSION_TIMEOUT_MINUTES) {
                        logger.info("Context.getAccountWebSession(), invalid range for the account web session timeout, using global session time out");
                        accSessionTimeout = 0;
                    }
                } else {
                    accSessionTimeout = (int)CoreDAL.getWebSessionTimeoutByAccount(this, accId);
                    if (accSessionTimeout < ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES ||
                            accSessionTimeout > ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES) {
                        logger.info("Context.getAccountWebSession(), invalid range for the account web session timeout, using global session time out");
                        accSessionTimeout = 0;
                    }
                }
            }
        } catch (StatusException.NoData nd) {
            accSessionTimeout = 0;
            if (logger.isDebugEnabled())
                logger.debug("Context.getAccountWebSession(Row), web-session-timeout-minutes not found or available for account id: " + accId.getDatabaseId());
        }
        return accSessionTimeout;
    }


    /**
     * Same rules as getAccountWebSession, but looked up with the session's user id; sessions
     * without a user, missing values and values out of range give 0.
     */
    private int getUserWebSession(Row session) throws Exception {
        int userSessionTimeout = 0;
        try {
            if (session.getId("user-id") != null) {
                if (isConnectAppUser(this.m_userAgent) || detectMobileUser(this.m_userAgent)) {
                    userSessionTimeout = (int)CoreDAL.getConnectAppSessionTimeoutByAccount(this, session.getId("user-id"));
                    if (userSessionTimeout < ConfigProperty.MIN_CONNECT_APP_SESSION_TIMEOUT_MINUTES ||
                            userSessionTimeout > ConfigProperty.MAX_CONNECT_APP_SESSION_TIMEOUT_MINUTES) {
                        logger.info("getUserWebSession(), invalid range for the user web session timeout");
                        userSessionTimeout = 0;
                    }
                } else {
                    userSessionTimeout = (int)CoreDAL.getWebSessionTimeoutByAccount(this, session.getId("user-id"));
                    if (userSessionTimeout < ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES ||
                            userSessionTimeout > ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES) {
                        logger.info("getUserWebSession(), invalid range for the user web session timeout");
                        userSessionTimeout = 0;
                    }
                }
            }
        } catch (StatusException.NoData nd) {
            userSessionTimeout = 0;
        }
        return userSessionTimeout;
    }

    public Row getSessionForCookie(String sessionCookie) throws Exception {
        // Looks up any cookie's session for the current host, passing true for the ticket argument
        // that getUserSession passes from hasUserTicket.
        Row session = CoreDAL.getUserSession(this, this.getConnection(true, false), sessionCookie,null != m_domainOverride ? m_domainOverride : m_host, true);
        return session;
    }

    /**
     * Memoized answer; null means not yet computed.
     */
    private Boolean m_isUseRefreshToken = null;
    /**
     * True only with persistent cookies enabled, an app or mobile client, a known account and the
     * persistent-session feature not disabled. The answer is computed once per context; not being
     * logged in gives false.
     */
    public boolean isUseRefreshToken() throws Exception {
        if (m_isUseRefreshToken == null) {
            m_isUseRefreshToken = false;
            try {
                if (ConfigProperty.persistentCookie && (isConnectAppUser(this.m_userAgent) || detectMobileUser(this.m_userAgent))) {
                    Id account = this.getAccount();
                    if (null != m_accountId) {
                        m_isUseRefreshToken = !FeatureManager.isDisabled(account, AccountFeature.FEATURE_PERSISTENT_SESSION);
                    }
                }
            } catch (StatusException.NoAccess.NoLogin e) {
                m_isUseRefreshToken = false;
            }
        }
        return m_isUseRefreshToken;
    }

    /**
     * Loads identity from the session once per context. m_populated is set before the lookup, so
     * calls back into populate while the session is being resolved return at once, and a failed
     * lookup is not retried until invalidateContext resets it.
     */
    private void populate() throws Exception
    {
        if(!m_populated)
        {
            m_populated = true;
            // Permission results depend on the user, so they are dropped before the identity is
            // replaced.
            clearPermissionCache();
            Row	rs = null;
            try
            {
                rs = getUserSession();
            }
            catch (StatusException.NoData nde){
                // No session found for the user.
                return;
            }
            catch (StatusException.NoAccess.TicketExpired tee){
                // The ticket expired or was already used; leave the context unpopulated.
                return;
            }

            // Reached only when getUserSession returned a row; NoData and an expired ticket leave
            // user and session unset, which makes isLoggedIn false.
            m_sessionId = rs.getId("session-id");
            m_userId = rs.getId("user-id");
            m_principalType = rs.getString("type");

            // The request's IP is replaced by the IP recorded on the session.
            m_ipAddress = rs.getString("ip-address");


            m_isMobile = rs.isNull(UserSession.CLIENT_TYPE) ? false : UserSession.CLIENT_TYPE_MOBILE.equals(rs.getString(UserSession.CLIENT_TYPE));
            m_isConnectApp = rs.isNull(UserSession.CLIENT_TYPE) ? false : UserSession.CLIENT_TYPE_DESKTOP.equals(rs.getString(UserSession.CLIENT_TYPE));

            if (!rs.isNull("account-type"))
                m_accountType = rs.getLong("account-type");
            if (!rs.isNull("domain-name"))
                m_accountDomain = rs.getString("domain-name");
            // Without a zone on the session the zone is derived from the request host.
            if (!rs.isNull("zone-id"))
                m_zone = rs.getId("zone-id").getDatabaseId();
            else
                m_zone = ConfigProperty.getZone(getHost());

            // A caller URL of the form "/_a<id>/..." picks the account: "/_a123/path" gives "123",
            // because the first "/" after position 1 ends the id. A bare "/_a" leaves the account
            // to the session. An account already set, as on batch contexts, is kept.
            if (null == m_accountId && m_callerInfo != null && m_callerInfo.startsWith("/_a")){
                int accountEnd = m_callerInfo.indexOf('/', 1);
                String accountStr = m_callerInfo.substring(3, (accountEnd < 0) ? m_callerInfo.length() : accountEnd);
                if (accountStr.length() > 0){
                    m_accountId = Row.emptyRow().set("id",accountStr).getId("id");
                }
            }
            // Falls back to the session's account, then to its tree account.
            if (null == m_accountId)
                m_accountId = rs.getId("account-id");
            if (null == m_accountId)
               m_accountId = rs.getId("tree-account-id");

            // Language precedence: override, then the session's language, then the default. The
            // time zone falls back to the LocalizationPrefs default when the session has no
            // java-id.
            String lang = m_langOverride == null ? m_langDefault : m_langOverride;
            TimeZone timezone = LocalizationPrefs.DEFAULT_TIME_ZONE;
            Id	timezoneId = null;
            if (m_langOverride == null && !rs.isNull("lang"))
            {
                lang = rs.getString("lang");
            }
            if (!rs.isNull("java-id"))
            {
                timezone = TimeZone.getTimeZone(rs.getString("java-id"));
            }
            if (!rs.isNull("time-zone-id"))
            {
                timezoneId = rs.getId("time-zone-id");
            }
            // The three-argument form is used only when the session names a time zone id, so
            // getTimeZoneId can be null for sessions without one.
            m_prefs = timezoneId == null ? new LocalizationPrefs(lang, timezone) : new LocalizationPrefs(lang, timezone, timezoneId);

            // Don't set the locale calendar, in case this is batch
            m_userLogin = rs.getString("login");
            m_userName = rs.getString("name");
            m_sessionName = rs.getString("session-name");

            // A ticket whose session may not be adopted leaves the context anonymous: cookie,
            // session and user are cleared, while account and preferences stay loaded.
            if (hasUserTicket() && !m_sessionFromTicketAllowed)
            {
                m_cookie = null;
                m_sessionId = null;
                m_userId = null;
            }
        }
    }

    /**
     * All prepareStatement variants use the read connection (primary false), so report, bulk
     * report and warehouse modes apply, and bind the context time zone, language, date style and
     * stats collector. The forms without transpile leave it on.
     */
    public Statement prepareStatement(String sql, boolean transpile)	throws Exception {
        return getConnection(false, transpile).prepareStatement(sql, getTimezone(), null, m_useTs, null, getLanguage(), m_dbStatsCollector, null);
    }

    public Statement prepareStatement(String sql)	throws Exception
    {
        return getConnection(false).prepareStatement(sql, getTimezone(), null, m_useTs, null, getLanguage(), m_dbStatsCollector, null);
    }

    public Statement prepareStatement(String sql, Filter f, boolean transpile) throws Exception {
        return getConnection(false, transpile).prepareStatement(sql, getTimezone(), f, m_useTs, null, getLanguage(), m_dbStatsCollector, null);
    }

    public Statement prepareStatement(String sql, Filter f)	throws Exception
    {
        return getConnection(false).prepareStatement(sql, getTimezone(), f, m_useTs, null, getLanguage(), m_dbStatsCollector, null);
    }

    /**
     * Insert-or-update: validation runs first, then an update; when the update reports a missing
     * row (Missing or NoData) the row is inserted instead. Extra fields are then written and the
     * row's after-update hook runs. All of this uses the primary connection, so it joins an open
     * transaction.
     */
    public void	update(Row info) throws Exception
    {
        // With CSRF tracing on, writes from pages not marked CSRF-protected are logged; the write
        // still happens.
        if(ConfigProperty.csrfTrace && !isCSRFProtectedPage() && getUri() != null)
            logger.warn("CSRF pages check :: Unprotected page is performing update, uri = " + getUri());
        ((Info)info).validate(this);
        try
        {
            getConnection(true, false).update(((Info)info).getFields(), info, getTimezone(), m_dbStatsCollector);
        }
        catch (StatusException.Invalid.Missing e)
        {
            getConnection(true, false).insert(((Info)info).getFields(), info, getTimezone(), m_dbStatsCollector);
        }
        catch (StatusException.NoData e)
        {
            getConnection(true, false).insert(((Info)info).getFields(), info, getTimezone(), m_dbStatsCollector);
        }

        getConnection(true, false).insertOrUpdateExtra(((Info)info).getFields(), ((Info)info).getExtraFields(), info, getTimezone(), m_dbStatsCollector);
        ((Info)info).onAfterUpdate(this, false);
    }

    /**
     * Plain insert with the same validation, extra-field write and after-update hook as update,
     * but with no fallback if the row exists.
     */
    public void	insert(Row info) throws Exception
    {
        if(ConfigProperty.csrfTrace && !isCSRFProtectedPage() && getUri() != null)
            logger.warn("CSRF pages check :: Unprotected page is performing insert, uri = " + getUri());
        ((Info)info).validate(this);
        getConnection(true, false).insert(((Info)info).getFields(), info, getTimezone(), m_dbStatsCollector);
        getConnection(true, false).insertOrUpdateExtra(((Info)info).getFields(), ((Info)info).getExtraFields(), info, getTimezone(), m_dbStatsCollector);
        ((Info)info).onAfterUpdate(this, false);
    }

    public	Row	fetch(Row info) throws Exception
    {
        return fetchRows(info).getRow();
    }

    /**
     * Builds the fetch cache key from the key fields present in the row (special kinds 1 to 3)
     * plus the table name, all uppercased. It returns null when no such field is set or anything
     * throws, and fetchRows then skips the cache.
     */
    private String getKeyFromRow(Row info) throws Exception
    {
        String keyFromRow = null;
        try
        {
            StringBuilder key = new StringBuilder();
            String tableName = ((Info) info).getFields().table;
            Iterator fieldIterator = ((Info) info).getFields().fields.values().iterator();
            while (fieldIterator.hasNext())
            {
                Info.Field field = (Info.Field) fieldIterator.next();
                // fields with special kind 1-3 make up the cache key
                if (info.contains(field.name) && (field.special == 1 || field.special == 2 || field.special == 3))
                {
                    // With field "sco-id" = 42 in table "t" the key becomes "SCO-ID.42.T"; fields
                    // are appended in the order the field map iterates them.
                    key.append(field.name).append(".").append(info.getString(field.name)).append(".");
                }
            }

            if (key.length() != 0)
            {
                key = key.append(tableName);
                keyFromRow = key.toString().toUpperCase();
                logger.info("key for fetch caching: " + keyFromRow);
            }
        }
        catch (Exception ex)
        {
            logger.error("Exception thrown while getting key for fetch caching: ", ex);
        }

        return keyFromRow;
    }

    private boolean isTableCacheable(Row info) throws Exception
    {
        // A "*" entry makes every table cacheable; otherwise the uppercased table name must be
        // listed.
        if (!ConfigProperty.cacheableTableNames.contains("*") && !ConfigProperty.cacheableTableNames.contains(((Info) info).getFields().table.toUpperCase()))
            return false;

        return true;
    }

    public	Row	fetch(Class	className, Long id) throws Exception
    {
        // Builds an empty row of the given Info class by reflection and sets only its primary key,
        // so exactly one row is looked up by id.
        Info info = (Info)className.newInstance();
        String	pkeyName = info.getFields().primaryKey.name;
        info.set(pkeyName, id.longValue());
        Row row = fetch(info);
        return	row;
    }

    /**
     * Serves repeated fetches of the same key from m_fetchMap when caching is on and the table
     * qualifies. Hits return the same Rows object to every caller, so changes one caller makes to
     * it are seen by later hits.
     */
    public	Rows	fetchRows(Row info) throws Exception
    {
        if (m_cacheFetch && isTableCacheable(info))
        {
            Rows fetchResult = null;
            String key = getKeyFromRow(info);
            if (null != key)
            {
                if (null == m_fetchMap)
                    m_fetchMap = new HashMap<>();

                fetchResult = m_fetchMap.get(key);
                if (fetchResult == null)
                {
                    fetchResult = fetchRowsFromDB(info);
                    m_fetchMap.put(key, fetchResult);
                    logger.info(key + " added to cache");
                }
                else
                {
                    logger.info(key + " fetched from cache");
                }
            }

            // Taken when the row has no key fields; the result is fetched but not cached.
            if (fetchResult == null)
            {
                fetchResult = fetchRowsFromDB(info);
            }
            return fetchResult;
        }
        else {
            return fetchRowsFromDB(info);
        }
    }

    /**
     * Tables held in the configured enum-table cache are answered in memory by filtering the
     * cached rows; all others are read through the read connection.
     */
    public Rows fetchRowsFromDB(Row info) throws Exception {
        // Use cached enum table data if enabled and available for this table
        if (ConfigProperty.useCachedEnumTablesForFetch && ConfigProperty.enumTablesFullDataMap.size() > 0) {
            Info.Fields fields = ((Info) info).getFields();
            String tableName = fields.table.toUpperCase();

            if (ConfigProperty.enumTablesFullDataMap.containsKey(tableName)) {
                return ConfigProperty.enumTablesFullDataMap.get(tableName).filterRows(info, fields);
            }
        }

        return getConnection(false, false).fetch(((Info)info).getFields(), ((Info)info).getExtraFields(), info, getTimezone(),
                getLanguage(), m_dbStatsCollector);
    }

    /**
     * Deletes the matching rows and requires at most one. With more than one, TooMuchData is
     * thrown after the delete has already run, so only a rollback of the surrounding transaction
     * undoes it, and the after-update hook is skipped. Returns false when nothing matched.
     */
    public boolean delete(Row info) throws Exception
    {
        int	count = deleteRows(info);
        if (count > 1) {
            throw new StatusException.TooMuchData();
        }
        ((Info)info).onAfterUpdate(this, true);
        return	count == 1;
    }

    public int deleteRows(Row info) throws Exception
    {
        if(ConfigProperty.csrfTrace && !isCSRFProtectedPage() && getUri() != null)
            logger.warn("CSRF pages check :: Unprotected page is performing delete, uri = " + getUri());
        // Runs on the primary connection with the same CSRF trace logging as update and insert.
        return	getConnection(true, false).delete(((Info)info).getFields(), info, getTimezone(), m_dbStatsCollector);
    }

    public TimeZone	getTimezone() throws Exception
    {
        populate();
        return	m_prefs.getTimezone();
    }

    /**
     * Report mode wins over bulk report, which wins over warehouse; with none set the main pool's
     * queries are used. dbName follows the same order.
     */
    public DBUtilityQueries	getUtilityQueries() throws Exception
    {
        if (m_useReportDB)
            return m_reportDB.getUtilityQueries();
        else if (m_useBulkReportDB)
            return m_bulkReportDB.getUtilityQueries();
        else if (m_useWarehouseDB)
            return m_warehouseDB.getUtilityQueries();
        else
            return m_db.getUtilityQueries();
    }

    public String dbName() throws Exception {
        if(m_useReportDB)
            return m_reportDB.getDBName();
        else if(m_useBulkReportDB)
            return m_bulkReportDB.getDBName();
        else if(m_useWarehouseDB)
            return m_warehouseDB.getDBName();
        else
            return m_db.getDBName();
    }
    public String getSqlForCommand(String commandString)
            throws Exception
    {
        return getUtilityQueries().getSqlForCommand(dbName(),commandString);
    }

    /**
     * Defaults to transpiling; the writes, locks and session calls use the two-argument form with
     * transpile off.
     */
    protected DBConnection getConnection(boolean primary)
            throws Exception
    {
        return getConnection(primary, true);
    }

    /**
     * Returns the connection for the active mode, borrowing it on first use and recording how long
     * that took. primary=true always gives the main connection, whatever report mode is on, and
     * only the main connection starts the pending transaction.
     */
    protected DBConnection getConnection(boolean primary, boolean transpile)
            throws Exception
    {
        long getConnectionStartTime = System.currentTimeMillis();
        if(m_useReportDB && !primary)
        {
            if (m_reportcon == null)
                m_reportcon = m_reportDB.getConnection(m_contextGroup);
            m_dbStatsCollector.setdBConnectionInitTime(m_reportcon.getInitTime());
            m_dbStatsCollector.setDBConnectionTime(System.currentTimeMillis() - getConnectionStartTime);
            m_reportcon.setTranspile(transpile);
            return m_reportcon;
        }
        else if(m_useBulkReportDB && !primary)
        {
            if (m_bulkreportcon == null)
                m_bulkreportcon = m_bulkReportDB.getConnection(m_contextGroup);
            m_dbStatsCollector.setdBConnectionInitTime(m_bulkreportcon.getInitTime());
            m_dbStatsCollector.setDBConnectionTime(System.currentTimeMillis() - getConnectionStartTime);
            m_bulkreportcon.setTranspile(transpile);
            return m_bulkreportcon;
        }
        else if(m_useWarehouseDB && !primary)
        {
            if (m_warehousecon == null)
                m_warehousecon = m_warehouseDB.getConnection(m_contextGroup);
            m_dbStatsCollector.setdBConnectionInitTime(m_warehousecon.getInitTime());
            m_dbStatsCollector.setDBConnectionTime(System.currentTimeMillis() - getConnectionStartTime);
            m_warehousecon.setTranspile(transpile);
            return m_warehousecon;
        }
        else
        {
            if (m_connection == null)
                m_connection = m_db.getConnection(m_contextGroup);
            m_dbStatsCollector.setdBConnectionInitTime(m_connection.getInitTime());
            m_dbStatsCollector.setDBConnectionTime(System.currentTimeMillis() - getConnectionStartTime);
            m_connection.setAllowAutoCommit(m_allowAutoCommit);
            // The database transaction begins here, on the first main-connection use after
            // beginTrans, not in beginTrans itself.
            if (m_inTransaction && !m_startedTrans)
            {
                m_connection.begin();
                m_startedTrans = true;
            }
            m_connection.setTranspile(transpile);
            return	m_connection;
        }
    }

    /**
     * Throws unless the current user holds every bit of permission on id. Contexts with a verified
     * HMAC, batch contexts and users acting on their own principal with self-service bits pass at
     * once; the rest are answered by CoreDAL and cached per context.
     */
    public void checkPermissions(long permission, Id id) throws Exception
    {
        // allowing all permissions for hmac-verified contexts
        if (this.m_hmacVerified) {
            logger.info("HMAC-verified, allowing permissions to context.");
            return;
        }

        boolean isReportMode = m_useReportDB;
        boolean isBulkReportMode = m_useBulkReportDB;
        boolean isWarehouseMode = m_useWarehouseDB;
        try {
            // The modes are switched off so the lookups here, including populate, use the main
            // database; finally restores the caller's modes even when a check throws.
            setReportMode(false);
            setBulkReportMode(false);
            setWarehouseMode(false);
            populate();
            // Don't check if SYSTEM
            if(Context.BATCH_SESSION == m_sessionId)
                return;

            // We should change all callers that have us improperly call with null...  For now, throw an exception
            if(null == id)
            {
                // A null id is always refused, even for callers that would otherwise pass.
                throw new StatusException.NoAccess.Denied();
            }

            // Userid granted permissions on themselves: let them modify their login, projectId, customer id, etc
            if( null != m_userId && m_userId.getDatabaseId() == id.getDatabaseId() &&
                    permission == ( permission & (Perm.MODIFY_MY_INFO | Perm.VIEW | Perm.SEE_IN_LIST) ) )
            {
                // Users may act on their own principal when the requested mask contains only
                // MODIFY_MY_INFO, VIEW and SEE_IN_LIST: VIEW|SEE_IN_LIST (6) passes since 6 &
                // 65542 == 6, while MODIFY (8) goes on to the full check.
                return;
            }

            // For id 42 and VIEW the key is "42.4"; a combined mask is cached under its own key,
            // apart from its single bits.
            String	key = id.getDatabaseId() + "." + permission;
            if (null == m_permissionMap) {
                m_permissionMap = new HashMap<>();
                m_sessionPermMap = new HashMap<>();
                m_grantedPermMap = new HashMap<>();
            }
            Boolean allowed = m_permissionMap.get(key);
            if (allowed == null)
            {
                allowed = new Boolean( CoreDAL.checkPermissions(this, m_sessionId, m_userId, id, m_ticket, permission, m_sessionPermMap, m_grantedPermMap) );
                m_permissionMap.put(key, allowed);
            }
            if (!allowed.booleanValue()) {
                // Anonymous callers get NoLogin so they can be sent to log in; logged-in users get
                // Denied.
                if (null == m_userId)
                    throw new	StatusException.NoAccess.NoLogin();
                else
                    throw new	StatusException.NoAccess.Denied();
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            setReportMode(isReportMode);
            setBulkReportMode(isBulkReportMode);
            setWarehouseMode(isWarehouseMode);
        }
    }

    /**
     * Filters a SCO list down to those the user may act on with the given permission. The login
     * check comes before the batch check, so a batch context without a user gets NoLogin here
     * rather than the full list.
     */
    public Rows checkPermissionsOnSCOList(long permission, Rows scoList) throws Exception
    {
        // XXX this possibly shouldn't be here- should get something
        // to tell you whether or not the user is logged in, and then
        // throw it in the permission system.
        if (!isLoggedIn())
            throw new	StatusException.NoAccess.NoLogin();

        // Don't check if SYSTEM
        if(Context.BATCH_SESSION == m_sessionId)
            return scoList;

        Rows permittedScos = CoreDAL.checkPermissionsOnSCOList(this, m_sessionId, m_userId, scoList, m_ticket, permission);
        return permittedScos;
    }

    /**
     * Writes the common-info element through the SAX handler: locale and time-zone attributes,
     * then cookie, date, hosts, url, version, optional analytics settings, account, user, user
     * agent, external auth and SKU children, ending with endElement(name).
     */
    public void	parse(DocumentHandler dh, String name) throws Exception
    {
        populate();
        String	javaId = m_prefs.getTimezone().getID();
        Long langId = null;
        String lang = getLanguage();
        // Without a language the configured default picks the language id for the time-zone name.
        if(lang == null)
            langId = Preferences.getLangId(ConfigProperty.lang);
        else
            langId = Preferences.getLangId(lang);

        Id timezoneId = getTimeZoneId();

        EnumTimeZone timeZoneRow = new EnumTimeZone();
        timeZoneRow.set(EnumTimeZone.TIME_ZONE_ID, timezoneId);
        timeZoneRow.set(EnumTimeZone.LANG_ID, langId.longValue());

        Context ctx = null;
        Row timezoneInfo = null;

        try {
            // A separate batch context on the system pool fetches the time-zone name, so this
            // lookup does not use this context's connection or join its transaction; finally
            // closes it even when the fetch fails.
            ctx = new Context("Getting the timezone information for the time-zone-id and lang-id");
            timezoneInfo = ctx.fetch(timeZoneRow);
        } finally {
            if(ctx != null)
                ctx.close();
        }

        String timezoneName = timezoneInfo.getString(EnumTimeZone.NAME);
        String offset = TimezoneManager.getOffset(javaId);
        // The displayed name is the offset string for the java id, a space, then the localized
        // name.
        timezoneName = offset + " " + timezoneName;

        dh.startElement(
                name,
                new ActionResponse.Atts(
                        new String[] { "locale", "time-zone-id", "time-zone-java-id", "time-zone-name" },
                        new String[] { lang, String.valueOf(timezoneId.getDatabaseId()), javaId, timezoneName } ) );

        // The cookie is written only when isCommonInfoWithCookieEnabled allows it.
        if(isCommonInfoWithCookieEnabled())
            ActionResponse.addElement(dh, "cookie", m_cookie);

        try {
            // A date failure is logged at debug level and the element is left out instead of
            // failing the whole response.
            ActionResponse.addElement(dh, "date",
                    Row.toISO8601(getDate().getTime(), getTimezone(), true));
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
        }
        ActionResponse.addElement(dh, "host", m_proto);
        ActionResponse.addElement(dh, "local-host", ConfigProperty.hostName);
        ActionResponse.addElement(dh, "admin-host", ConfigProperty.adminHost);
        ActionResponse.addElement(dh, "url", m_callerInfo);
        ActionResponse.addElement(dh, "version", ConfigProperty.version);
        if(ConfigProperty.tosCheck)
            ActionResponse.addElement(dh, "tos-version", ConfigProperty.tosRequiredVersion);
        if(ConfigProperty.productNotification)
            ActionResponse.addElement(dh, "product-notification", String.valueOf(ConfigProperty.productNotification));
        // Analytics settings are added only for logged-in users of accounts where the analytics
        // report feature is not disabled.
        if (ConfigProperty.analyticsReport && isLoggedIn() && null != m_accountId && !(FeatureManager.isDisabled(m_accountId, AccountFeature.FEATURE_WEBAPP_ANALYTICS_REPORT))) {
            ActionResponse.addElement(dh, "webapp-analytics-report", "true");
            ActionResponse.addElement(dh, "analytics-server-name", ConfigProperty.analyticsServerName);
            ActionResponse.addElement(dh, "analytics-account-name", ConfigProperty.analyticsAccountName);
            ActionResponse.addElement(dh, "analytics-visitor-namespace", ConfigProperty.analyticsVisitorNamespace);
            ActionResponse.addElement(dh, "analytics-non-script-url", ConfigProperty.analyticsNonScriptUrl);
            ActionResponse.addElement(dh, "analytics-account-domain-periods", Integer.valueOf(ConfigProperty.analyticsAccountDomainPeriods).toString());
        }

        if (null != m_accountId) {
            AttributeList atts = new ActionResponse.Atts(
                    new String[] { "account-id" },
                    new String[] { String.valueOf(m_accountId.getDatabaseId()) });
            dh.startElement("account", atts);
            dh.endElement("account");
        }
        ActionResponse.addElement(dh, "zone-id",
                ConfigProperty.aemZoneID);
        if (null != m_userId) {
            AttributeList atts = new ActionResponse.Atts(new String[] {
                    "user-id", "type" }, new String[] {
                    String.valueOf(m_userId.getDatabaseId()),
                    m_principalType });
            dh.startElement("user", atts);
            ActionResponse.addElement(dh, "name", m_userName);
            ActionResponse.addElement(dh, "login", getUserLogin());
            dh.endElement("user");
        }
        if (null != m_userAgent) {
            char[] chars = m_userAgent.toCharArray();
            dh.startElement("user-agent", new AttributeListImpl());
            dh.characters(chars, 0, chars.length);
            dh.endElement("user-agent");
        }
        if (null != m_extAuthInfo){
            AttributeList atts = new ActionResponse.Atts(
                    new String[] { "method", "user", "valid" },
                    new String[] { m_extAuthInfo.getMethod(), m_extAuthInfo.getUser(), ""+m_extAuthInfo.getState() });
            dh.startElement("external-auth", atts);
            dh.endElement("external-auth");
        }

        ActionResponse.addElement(dh, "mobile-app-package",
                ConfigProperty.mobileAppPackage);

        // SKU details are written only for a non-BAMA account id, which includes a BAMA context
        // whose account was overridden with setAccount.
        if(!isBamaAccountId() && m_accountId != null) {
            Sku sku = skuManager().getAccountSku(m_accountId);
            boolean isSku23 = Sku.SKU_2023.equals(sku);
            ActionResponse.addElement(dh, "sku", sku.getName());
            ActionResponse.addElement(dh, "is-sku-2023", String.valueOf(isSku23));
        }

        dh.endElement(name);

    }

    //To invalidate Context.
    public void invalidateSession() {
        // Only drops the cookie; identity fields already loaded stay in place.
        m_cookie = null;
    }

    //To invalidate whole data including fields.(To use it at logouts)
    public void invalidateContext(){
        // The next getter runs populate again, but populate only fills m_accountId when it is
        // null, so the previous account survives the reload.
        m_populated = false;
    }

    public boolean getReplaceCookie(){
        return m_replaceCookie;
    }

    public void setReplaceCookie(boolean replaceCookie){
        m_replaceCookie = replaceCookie;
    }

    private boolean isNewSessionCookie = false;

    public boolean isNewSessionCookie() {
        return this.isNewSessionCookie;
    }

    public void createNewSessionCookie() {
        // Unpopulates first so that the next populate resolves the session for the new cookie
        // instead of keeping the old identity.
        invalidateContext();

        this.m_cookie = BaseServlet.generateSessionCookie();
        this.isNewSessionCookie = true;
        logger.info("new session cookie " + TextUtil.obfuscateSensitiveData(this.m_cookie));
    }

    public void	useSimpleDates()
    {
        // Statements prepared after this call get m_useTs false; statements prepared earlier are
        // unaffected.
        m_useTs = false;
    }

    public boolean isUsingSimpleDates()
    {
        return !m_useTs;
    }

    public void	useFullDates()
    {
        m_useTs = true;
    }

    public String getMessage(String	messageId)	throws Exception
    {
        // Looks up the message in the context language, which can run populate.
        return (String) LocalizedMessages.getMessage(getLanguage(), messageId);
    }


    public static String debugInfo()
    {
        return	"Active DB: " + m_interactiveDB + "\nSystem DB: " + m_systemDB + "\nReport DB: " + m_reportDB;
    }

    public static String getConnectionPoolState(String dbName){
        return getDB(dbName).getConnectionPoolState();
    }

    public static int fillPool(String dbName, int numConnections){
        return getDB(dbName).fillConnectionPool(numConnections);
    }

    public static int drainPool(String dbName, int numConnections){
        return getDB(dbName).drainConnectionPool(numConnections);
    }

    /**
     * Picks a pool by prefix, ignoring case: "rep" selects report, "sys" system, "ware" warehouse
     * and "b" bulk report, while a name that prefixes none of them, such as "main", gives the
     * interactive pool. Report is tested first. A null name throws.
     */
    public static DB getDB(String dbName){
        DB selectedDB = m_interactiveDB;
        if("report".toLowerCase().startsWith(dbName.toLowerCase()))
            selectedDB = m_reportDB;
        else if("system".toLowerCase().startsWith(dbName.toLowerCase()))
            selectedDB = m_systemDB;
        else if("warehouse".toLowerCase().startsWith(dbName.toLowerCase()))
            selectedDB = m_warehouseDB;
        else if("bulkReport".toLowerCase().startsWith(dbName.toLowerCase()))
            selectedDB = m_bulkReportDB;

        return selectedDB;
    }


    /**
     * Changes the current preferences in place. If populate has not run yet, it later replaces
     * m_prefs and this language with the session's values.
     */
    public	void setLang(String	lang)
    {
        m_prefs.setLanguage(lang);
    }

    /**
     * Turning off fetch caching keeps later fetches, which convert dates with the context time
     * zone, from reusing cached rows; the existing cache is not cleared, and a locked cache flag
     * stays as it is.
     */
    public void setTimezone(TimeZone timezone)
    {
        m_prefs.setTimeZone(timezone);
        setCacheFetch(false);
    }


    public void setUserAgent(String ua)
    {
        m_userAgent = ua;
    }

    public String getUserAgent()
    {
        return m_userAgent;
    }


    public boolean getIsMobile()
    {
        return m_isMobile;
    }


    public boolean getIsConnectApp()
    {
        return m_isConnectApp;
    }


    /**
     * Substrings that mark a browser or device agent as mobile; tablets such as iPad count too.
     */
    private static String[] mobileUserAgents = {"iPad", "iPhone", "iPod", "Android", "IEMobile", "Windows Phone"};
    public boolean isMobileRequest()
    {
        return isMobileRequest(m_userAgent);
    }

    /**
     * A null agent is not mobile; otherwise any listed substring is enough.
     */
    public static boolean isMobileRequest(String userAgent)
    {
        if(userAgent == null){
            return false;
        }

        for(String curAgentStr : mobileUserAgents)
        {
            if(userAgent.contains(curAgentStr))
                return true;
        }

        return false;
    }

    /*
     * Note that we do NOT consider tablets to be mobile devices in this method
     */
    public boolean isMobileOnlyRequest()
    {
        // Mobile but not tablet: an Android agent without "Mobile" counts as a tablet and is
        // excluded here.
        return !isTabletDeviceRequest() && isMobileRequest();
    }

    /**
     * @return true if the request comes from the Connect mobile app
     */
    public boolean isConnectMobileAppUser() {
        return detectMobileUser(this.m_userAgent);
    }

    /**
     * iPad, or Android without the "Mobile" token, is treated as a tablet.
     */
    public boolean isTabletDeviceRequest()
    {
        if (this.m_userAgent == null)
            return false;

        return (m_userAgent.contains("iPad") || (m_userAgent.contains("Android") && !m_userAgent.contains("Mobile")));
    }

    /**
     * Android browsers only; the mobile app's own agent is excluded even on Android.
     */
    public boolean isAndroidRequest()
    {
        if (this.m_userAgent == null)
            return false;

        boolean isConnectMobileAppReq = m_userAgent.indexOf("ConnectMobile (") != -1;
        if (isConnectMobileAppReq)
            return false;

        return (m_userAgent.indexOf("Android") != -1);
    }

    public void setExtAuthInfo(ExternalAuthenticationInfo info)
    {
        m_extAuthInfo = info;
    }

    public ExternalAuthenticationInfo getExtAuthInfo()
    {
        return m_extAuthInfo;
    }

    public void dispatch(String	action, ActionRequest req, ActionResponse resp)
            throws Exception
    {
        // This overload always lets status exceptions propagate.
        ActionDispatcher.dispatch(action, this, req, resp, true);
    }

    public void dispatch(String action, ActionRequest req, ActionResponse resp, boolean throwStatusException)
            throws Exception
    {
        ActionDispatcher.dispatch(action, this, req, resp, throwStatusException);
    }

    public void lockTable(String table) throws Exception
    {
        // Locks on the primary connection, so the lock is taken inside the open transaction and
        // held until it ends.
        getUtilityQueries().lockTableExclusive(getConnection(true, false), table);
    }

    public void lockScoRows(Id scoId) throws Exception
    {
        getUtilityQueries().lockRowExclusive(getConnection(true, false), scoId);
    }

    /**
     * Stores the setting for future getConnection calls and applies it at once to a connection
     * already held.
     */
    protected	void	setAllowAutoCommit(boolean b)
    {
        m_allowAutoCommit = b;
        if(m_connection != null)
        {
            m_connection.setAllowAutoCommit(b);
        }
    }

    /**
     * These mode setters only change which connection read calls get next; checkPermissions and
     * the group checks save and restore them around their own work.
     */
    protected	void	setReportMode(boolean mode)
    {
        m_useReportDB = mode;
    }

    protected	void	setBulkReportMode(boolean mode)
    {
        m_useBulkReportDB = mode;
    }

    protected	void	setWarehouseMode(boolean mode)
    {
        m_useWarehouseDB = mode;
    }


    protected	boolean	allowAutoCommit()
    {
        return m_allowAutoCommit;
    }

    /**
     * Short identity for logs: the login when logged in, SYSTEM for the batch session, or PUBLIC,
     * followed by a map of user id, cookie, account id, ticket and IP when known. The placeholder
     * ticket "no-ticket" is left out, and any throwable gives "ERROR".
     */
    public String getUserDesc() {
        StringBuilder desc = new StringBuilder();
        Map<String, String> info = new LinkedHashMap<>();
        try {
            if (isLoggedIn()) {
                desc.append(getUserLogin());
                info.put("user-id", String.valueOf(m_userId.getDatabaseId()));
            } else if (m_sessionId == BATCH_SESSION) {
                desc.append("SYSTEM");
            } else {
                desc.append("PUBLIC");
            }
            if (m_cookie != null) {
                info.put("cookie", m_cookie);
            }
            if (m_accountId != null) {
                info.put("account-id", String
                        .valueOf(m_accountId.getDatabaseId()));
            }
            if (m_ticket != null && !"no-ticket".equals(m_ticket)) {
                info.put("ticket", m_ticket);
            }
            if (m_ipAddress != null) {
                info.put("ip", m_ipAddress);
            }
            if (info.size() > 0) {
                desc.append(" ").append(TextUtil.mapToString(info));
            }
            return desc.toString();
        } catch (Throwable t) {
            logger.info(t);
            return "ERROR";
        }
    }

    public DBStatsCollector getDBStatsCollector()
    {
        return m_dbStatsCollector;
    }

    public String getDBLogicalIO()
    {
        // Formatted as reads/rows from the stats collector.
        return String.valueOf(m_dbStatsCollector.getReadCount()) + "/" + String.valueOf(m_dbStatsCollector.getRowCount());
    }

    public long getDBRowUpdateCount()
    {
        return m_dbStatsCollector.getTotalRowUpdateCount();
    }

    /*
     * Call before trying to obtain the checkPermission cache.
     * We shouldn't keep it to long, as the webapp does GETs,
     * and we don't look at the online/offline cache path values
     * from our cached results.
     */
    public void clearPermissionCache() {
        // The meeting permission map is dropped too; checkPermissions and checkScoPermissions
        // rebuild their maps lazily.
        m_permissionMap = null;
        m_sessionPermMap = null;
        m_grantedPermMap = null;
        m_meetingPermMap = null;
    }

    /*
     * Clears the cached results of fetch().
     */
    public void clearFetchCache() {
        m_fetchMap = null;
    }

    /**
     * Memoized per context; null means not yet computed.
     */
    private Boolean m_isLimitedAdmin = null;
    /**
     * A limited admin is a member of the limited-admins group who fails the PROMOTE_TO_ADMIN check
     * on the account. Errors leave the cached answer false.
     */
    public boolean isLimitedAdmin() {
        if (m_isLimitedAdmin != null) {
            return m_isLimitedAdmin.booleanValue();
        }
        m_isLimitedAdmin = Boolean.FALSE;
        try
        {
            if(isCurrentUserMemberOfLimitedAdminGroup()){
                try
                {
                    // Any exception from the check, not only Denied, marks the user as a limited
                    // admin.
                    this.checkPermissions(
                            Context.Perm.PROMOTE_TO_ADMIN, this.getAccount());
                } catch (Exception e)
                {
                    m_isLimitedAdmin = Boolean.TRUE;
                }
            }
        }
        catch (Exception e) {
            logger.warn("Context.isLimitedAdmin responded with: " + e.getMessage());
        }
        return m_isLimitedAdmin.booleanValue();
    }

    private Boolean m_isCurrentUserMemberOfLimitedAdminGroup = null;

    /**
     * Membership in the account's limited-admins group, computed once per context; anonymous users
     * and lookup errors give a cached false.
     */
    public boolean isCurrentUserMemberOfLimitedAdminGroup() {
        if (m_isCurrentUserMemberOfLimitedAdminGroup != null) {
            return m_isCurrentUserMemberOfLimitedAdminGroup.booleanValue();
        }
        m_isCurrentUserMemberOfLimitedAdminGroup = Boolean.FALSE;
        try {
            if(isLoggedIn()){
                Row row =
                        PrincipalManager.getGroupByType(this, Principal.TYPE_ADMINS_LIMITED, getAccount());
                Principal group = new Principal(row.getId(Principal.ID));
                m_isCurrentUserMemberOfLimitedAdminGroup = PrincipalManager
                        .isMemberOf(this, getUser(), group);
            }
        } catch (Exception e) {
            logger.warn("Context.isLimitedAdminGroupMember responded with: " + e.getMessage());
        }

        return m_isCurrentUserMemberOfLimitedAdminGroup.booleanValue();
    }

    public boolean isBama() throws Exception
    {
        // Account type 1 is what isBama checks for; getAccountType populates first.
        Long typeGroup = Long.valueOf("1");
        return (typeGroup.equals(this.getAccountType()));
    }

    public boolean isBamaAccountId() throws Exception {
        if (isBama() && !isOverridenAccountId()) {
            return true;
        }
        return false;
    }

    /**
     * Compares the port given at construction with the configured console port; contexts built
     * without a port have 0.
     */
    public boolean isConsolePort() throws Exception {
        boolean isConsolePort = (this.m_port == ConfigProperty.consolePort);
        return isConsolePort;
    }

    /**
     * Account administrator means holding MODIFY on the account itself. Anonymous users and failed
     * checks give false; other errors are logged with the account id when it can be read.
     */
    public boolean isAdmin() {
        try {

            if(!isLoggedIn()){
                return false;
            }
            try {
                this.checkPermissions(Context.Perm.MODIFY, this.getAccount());
            } catch (Exception e) {
                return false;
            }

            return true;

        } catch (Exception e) {

            //get accountId for logging purposes
            String accId = "";
            try {
                accId = accId + this.m_accountId.getDatabaseId();
            } catch (Exception e1) {
                accId = "-=Couldn't determine account id=-";
            }

            logger.error("Exception thrown while checking if user is an Administrator of account: " + accId, e);
            return false;
        }
    }
    /**
     * Use this method to determine if the current logged in user is a Training Manager.<br>
     * @return True if user is a Training Manager, false otherwise.
     */
    public boolean isTrainingManager() {
        return isTrainingManager(true);
    }

    /**
     * Use this method to determine if the current logged in user is a Training Manager.<br>
     *
     * @param excludeAdmins True if we should exclude admins, false if we should include them.
     * @return True if user is a Training Manager, false otherwise.
     */
    public boolean isTrainingManager(boolean excludeAdmins) {
        // Admins are excluded first when asked. Then SKU-2023 training pro-pack hosts, members of
        // the course-admins group and named VC managers all count; a missing course-admins group
        // (NoData) gives false.
        try {
            if(excludeAdmins && this.isAdmin())
                return false;

            if (!isLoggedIn())
                return false;

            if(skuManager().isSku23() && PrincipalManager.isPrincipalTrainingProPackHost(this, getUser()))
                return true;

            Row row = PrincipalManager.getGroupByType(this, Principal.TYPE_COURSE_ADMINS, getAccount());

            Principal group = new Principal(row.getId(Principal.ID));

            if (PrincipalManager.isMemberOf(this, getUser(), group))
                return true;

            if(!isNamedVirtualManager())
                return false;

            return true;
        } catch(StatusException.NoData nde) {
            logger.error("Training Manager group is not available for this account.");
            return false;
        } catch (Exception e) {
            logger.error("Exception thrown", e);
            return false;
        }
    }

    /**
     * Use this method to determine if current logged in user is a Named VC Admin (pre-2023 SKU only).
     * @return True if user is an VC Admin. False, otherwise.
     */
    public boolean isNamedVirtualManager() {
        // Only pre-2023 SKU accounts have this role, so other SKUs give false before any group
        // lookup.
        try
        {
            if (!isLoggedIn())
                return false;

            if(!Sku.SKU_PRE_2023.equals(skuManager().getAccountSku()))
                return false;

            Row row = PrincipalManager.getGroupByType(this, Principal.TYPE_NAMED_VC_ADMINS, getAccount());

            Principal group = new Principal(row.getId(Principal.ID));

            if (PrincipalManager.isMemberOf(this, getUser(), group))
                return true;

        } catch(StatusException.NoData nde) {
            logger.error("Named VC Admins group is not available for this account.");
        } catch (Exception e) {
            logger.error("Exception thrown", e);
        }
        return false;
    }

    public boolean isNamedWebinarManager() {
        try
        {
            if (!isLoggedIn())
                return false;

            // Delegates to the webinar-group check with no specific group; a missing group or any
            // error gives false.
            return PrincipalManager.isPrincipalMemberOfWebinarGroups(this, getUser(), getAccount(), null);
        } catch(StatusException.NoData nde) {
            logger.error("Named Webinar Manager group is not available for this account.");
        } catch (Exception e) {
            logger.error("Exception thrown", e);
        }
        return false;
    }

    public boolean isWebinarOrTrainingHost() {
            try
            {
                if (!isLoggedIn())
                    return false;

                // True for hosts on either the webinar or the training base plan.
                return (PrincipalManager.isPrincipalWebinarBasePlanHost(this, getUser()) || PrincipalManager.isPrincipalTrainingBasePlanHost(this, getUser()));
            } catch (Exception ex) {
                logger.error("Exception thrown", ex);
            }
            return false;
    }

    // is module based host (webinar/training) with Flex
    public boolean isNamedHostWithWebinarProPack() {
        try
        {
            if (!isLoggedIn())
                return false;

            // A base-plan host with a webinar pro pack counts, and so does a named upgrade host.
            if(isWebinarOrTrainingHost() && isWebinarProPackHost())
                return true;

            if(PrincipalManager.isPrincipalNamedUpgradeHost(this, getUser()))
                return true;

        } catch (Exception ex) {
            logger.error("Exception thrown", ex);
        }
        return false;
    }

    public boolean isNamedHostWithTrainingProPack() {
        try
        {
            if (!isLoggedIn())
                return false;

            // Requires both a base-plan host role and a training pro pack.
            if(isWebinarOrTrainingHost() && isTrainingProPackHost())
                return true;
        } catch (Exception ex) {
            logger.error("Exception thrown", ex);
        }
        return false;
    }

    public boolean isTrainingProPackHost() {
        try
        {
            if (!isLoggedIn())
                return false;

            return PrincipalManager.isPrincipalTrainingProPackHost(this, getUser());
        } catch (Exception ex) {
            logger.error("Exception thrown", ex);
        }
        return false;
    }

    public boolean isWebinarProPackHost() {
        try
        {
            if (!isLoggedIn())
                return false;

            return PrincipalManager.isPrincipalWebinarProPackHosts(this, getUser());
        } catch (Exception ex) {
            logger.error("Exception thrown", ex);
        }
        return false;
    }

    public boolean isRoomHost() {
        try
        {
            if (!isLoggedIn())
                return false;

            return PrincipalManager.isPrincipalRoomHost(this, getUser());
        } catch (Exception ex) {
            logger.error("Exception thrown", ex);
        }
        return false;
    }

    /**
     * Check if user is member of at least one of the event manager roles supported by the account's SKU.
     *
     * @return true if the user has such a role
     */
    public boolean isMemberOfOtherEventManagerRoles() {
        // Which roles count depends on the account's SKU: 2025 needs an events tree for the
        // requested account and a room host; 2023 takes a webinar pro-pack host or seminar admin;
        // older SKUs take named VC, named webinar or seminar admin. Errors give false.
        try {
            if(skuManager().isSku25()) {
                return PrincipalManager.checkForUserEventsTree(this, getReqAccount()) && (isRoomHost());
            }  else if(skuManager().isSku23()) {
                return isWebinarProPackHost() || isSeminarAdmin();
            } else {
                return isNamedVirtualManager() || isNamedWebinarManager() || isSeminarAdmin();
            }


        } catch (Exception ex) {
            logger.error("Exception thrown", ex);
        }
        return false;
    }


    /**
     * Check if user is member of at least one of the host roles of the account's SKU.
     *
     * @return true if the user has such a role
     */
    public boolean isMemberOfHostRoles() {
        // Dispatches on the account's SKU to the matching host-role check; an unknown SKU or any
        // error gives false.
        try {
            if (!isLoggedIn())
                return false;

            switch(skuManager().getAccountSku()) {
                case SKU_2025:
                    return PrincipalManager.isPrincipalMemberOfSku25HostRoles(this, getUser());
                case SKU_2023:
                    return PrincipalManager.isPrincipalMemberOfSku23HostRoles(this, getUser());
                case SKU_PRE_2023:
                    return PrincipalManager.isPrincipalMemberOfOldSkuHostRoles(this, getUser());
                default:
                    return false;
            }

        } catch (Exception ex) {
            logger.error("Exception thrown", ex);
        }
        return false;
    }

    /**
     * Using getPrincipalGroups() to get all groups this user is member of, besides of Users and Everyone group
     *
     * @return true if the current user is member of any group
     */
    public boolean isMemberOfAnyGroup() throws Exception {
        // Counts the user's groups and subtracts the built-in user and everyone types: with groups
        // of types user, everyone and admins the count is 3 - 2 = 1, so the answer is true.
        Rows principalGroups = PrincipalDAL.getPrincipalGroups(this, getUser());
        int groups = principalGroups.rowCount();
        Iterator<Row> iterator = principalGroups.iterator();
        while(iterator.hasNext()){
            Row group = iterator.next();
            if (group.getString(Principal.TYPE).equals(Principal.TYPE_USER) ||
                    group.getString(Principal.TYPE).equals(Principal.TYPE_EVERYONE)){
                groups--;
            }
        }
        return (groups > 0);
    }

    public boolean isViewGroupReport() throws Exception{
        String[] groupList = {Principal.TYPE_ADMINS, Principal.TYPE_NAMED_VC_ADMINS,
                Principal.TYPE_COURSE_ADMINS, Principal.TYPE_LIVE_ADMINS, Principal.TYPE_AUTHORS,
                Principal.TYPE_STANDARD_TRAINING_HOST, Principal.TYPE_STANDARD_WEBINAR_HOST,
                Principal.TYPE_PREMIUM_TRAINING_HOST, Principal.TYPE_PREMIUM_WEBINAR_HOST,
                Principal.TYPE_ENTERPRISE_TRAINING_HOST, Principal.TYPE_ENTERPRISE_WEBINAR_HOST,
                Principal.TYPE_TRAINING_PRO_PACK_USERS, Principal.TYPE_WEBINAR_PRO_PACK_USERS,
                Principal.TYPE_CONCURRENT_HOSTS, Principal.TYPE_SEMINAR_ADMINS, Principal.TYPE_ROOM_HOSTS};
        // Checked against the main database, since isReport is false.
        return isMemberOfGroupList(groupList, false);
    }

    /**
     * This api identifies if the current logged in user is member of any of the given group types
     * @return True if user is member of one of the groups. If any error is encountered, returns false.
     */

    public boolean isMemberOfGroupList(String [] groupList, boolean isReport){
        // isReport switches all three read modes on together, so the lookup goes to the report
        // database, which getConnection checks first. The caller's modes are restored in finally,
        // and any error gives false.
        boolean isReportMode = m_useReportDB;
        boolean isBulkReportMode = m_useBulkReportDB;
        boolean isWarehouseMode = m_useWarehouseDB;
        try{
            setReportMode(isReport);
            setBulkReportMode(isReport);
            setWarehouseMode(isReport);
            Rows principalGroups = PrincipalDAL.getPrincipalGroups(this, getUser());
            Iterator<Row> iterator = principalGroups.iterator();
            while(iterator.hasNext()){
                Row group = iterator.next();
                // Using stream for grouplist contains check
                if (Arrays.stream(groupList).anyMatch(group.getString(Principal.TYPE)::equals)){
                    return true;
                }
            }

            return false;

        }
        catch(Exception e){
            logger.error(e.getMessage());
            return false;
        }
        finally {
            setReportMode(isReportMode);
            setBulkReportMode(isBulkReportMode);
            setWarehouseMode(isWarehouseMode);
        }
    }

    /**
     * @param groupId
     * @return true if user is member of a particular group
     */
    public boolean isMemberOfGroup(String groupId){
        // Checks membership in the current account's group of that type; no account or any error
        // gives false.
        boolean isMember = false;

        try {
            isMember = isMemberOfGroup(groupId, this.getAccount());
        }
        catch(Exception e){
            logger.error(e.getMessage());
        }

        return isMember;
    }

    /**
     * Forces the main database for the lookup and restores the caller's modes afterwards.
     * Anonymous users, a missing group and errors all give false.
     */
    public boolean isMemberOfGroup(String groupId, Id accountId){
        boolean isReportMode = m_useReportDB;
        boolean isBulkReportMode = m_useBulkReportDB;
        boolean isWarehouseMode = m_useWarehouseDB;
        try{
            setReportMode(false);
            setBulkReportMode(false);
            setWarehouseMode(false);
            if (!isLoggedIn())
                return false;
            Row row  = PrincipalManager.getGroupByType(this, groupId, accountId);
            Principal group = new Principal(row.getId(Principal.ID));
            if (PrincipalManager.isMemberOf(this, getUser(), group))
                return true;
        }
        catch(Exception e){
            logger.error(e.getMessage());
        }
        finally {
            setReportMode(isReportMode);
            setBulkReportMode(isBulkReportMode);
            setWarehouseMode(isWarehouseMode);
        }
        return false;
    }

    /**
     *
     * @return true if the current user is anonymous user or false if a logged-in user is using current session
     * @throws Exception
     */
    public boolean isAnonymous() throws Exception {
        // Reads the session row for the current session id. A row with either a user id or a name
        // counts as not anonymous; no row (NoData) or a row with neither counts as anonymous.
        try {
            Row session = fetch(new UserSession(m_sessionId));
            if (session.getId(UserSession.USER_ID) != null || session.getString(UserSession.NAME) != null)
                return false; // session using by a logged-in user.
        } catch(StatusException.NoData ex) {
            return true;
        }
        return true;
    }


    public void setBatchSessionId() throws Exception {
        // Populates first so a later populate cannot overwrite the batch session; afterwards
        // permission checks are skipped for this context.
        this.populate();
        this.m_sessionId = BATCH_SESSION;
    }

    /**
     * Return true if cookie is stateful
     */
    public boolean isStatefulCookie(){
        // Stateful cookies are recognized only by their "state" prefix; they get the WebDAV
        // timeout and no expiry refresh in getUserSession.
        boolean isStateful = false;
        if (m_cookie != null && m_cookie.length() > 0) {
            isStateful = m_cookie.startsWith("state");
        }
        return isStateful;
    }

    public String getCsrfToken(){
        return m_csrfToken;
    }

    public void setCsrfToken(String m_csrfToken) {
        this.m_csrfToken = m_csrfToken;
    }

    public boolean isSeminarAdmin() {
        return this.isMemberOfGroup(Principal.TYPE_SEMINAR_ADMINS);
    }


    /**
     *
     * @return true if the current user is member of the concurrent hosts group
     */
    public boolean isConcurrentHost() {
        return this.isMemberOfGroup(Principal.TYPE_CONCURRENT_HOSTS);
    }

    public boolean isDeleteAccount(){
        return m_isDeleteAccount;
    }

    public void setIsDeleteAccount(boolean isDeleteAccount){
        m_isDeleteAccount = isDeleteAccount;
    }

    public boolean isDomainNameRequired(){
        return m_isDomainNameRequired;
    }

    public void setIsDomainNameRequired(boolean isDomainNameRequired){
        m_isDomainNameRequired = isDomainNameRequired;
    }

    public boolean isLoginRequired(){
        return m_isLoginRequired;
    }

    public void setIsLoginRequired(boolean isLoginRequired){
        this.m_isLoginRequired = isLoginRequired;
    }

    private String m_uri;
    public void setUri(String requestURI){
        m_uri = requestURI;
    }

    public String getUri(){
        return m_uri;
    }

    private Boolean m_isAccountAPICsrfProtected = null;
    private String m_CSRFExemptAPIPath = null;
    /**
     * Computed once per context: true unless the account disables CSRF token protection, and in
     * that case the account's exempt API path is loaded too. An anonymous context is not
     * protected. When not protected the exempt path is set to "", so getCSRFExemptAPIPath does not
     * try again.
     */
    public boolean isAccountAPICsrfProtected() throws Exception {
        if (m_isAccountAPICsrfProtected == null) {
            try {
                Id account = this.getAccount();
                if (null != m_accountId) {
                    m_isAccountAPICsrfProtected = !(FeatureManager.isDisabled(account, AccountFeature.FEATURE_CSRF_TOKEN_PROTECTION));
                    if(m_isAccountAPICsrfProtected && m_CSRFExemptAPIPath == null) {
                        m_CSRFExemptAPIPath = AccountManager.getExemptAPIPath(this, m_accountId);
                    }
                }
            } catch (StatusException.NoAccess.NoLogin e) {
                m_isAccountAPICsrfProtected = false;
            }
        }
        if (!m_isAccountAPICsrfProtected) {
            // Clear the path beforehand if API is disabled from account.
            m_CSRFExemptAPIPath = "";
        }
        return m_isAccountAPICsrfProtected;
    }

    public String getCSRFExemptAPIPath() throws Exception {
        // Loads the path through isAccountAPICsrfProtected on first use.
        if(m_CSRFExemptAPIPath == null)
            isAccountAPICsrfProtected();
        return m_CSRFExemptAPIPath;
    }

    /**
     * True only when the account has an exempt path and the uri, with a trailing "/" added if
     * missing, matches it under APIRequestType's rules.
     */
    public boolean isCSRFExemptAPIPath(String uri) throws Exception {
        boolean isCSRFExemptAPIPath = false;
        String exemptAPIPath = getCSRFExemptAPIPath();

        if(exemptAPIPath == null || getCSRFExemptAPIPath().length() <=0 ) {
            return isCSRFExemptAPIPath;
        }

        if(!uri.endsWith("/"))
            uri += "/";

        if(APIRequestType.isCSRFExemptAPIPath(uri, m_CSRFExemptAPIPath))
            isCSRFExemptAPIPath = true;

        return isCSRFExemptAPIPath;
    }

    private boolean m_isCSRFProtectedPage;
    public boolean isCSRFProtectedPage() {
        return m_isCSRFProtectedPage;
    }

    public void setIsCSRFProtectedPage(boolean isCSRFProtectedPage) {
        this.m_isCSRFProtectedPage = isCSRFProtectedPage;
    }

    private String m_requestMethod;
    public String getRequestMethod() {
        return m_requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.m_requestMethod = requestMethod;
    }

    private boolean m_protectedAPIOnUnprotectedMethod = false;
    public boolean isProtectedAPIOnUnprotectedMethod() {
        return m_protectedAPIOnUnprotectedMethod;
    }

    public void setProtectedAPIOnUnprotectedMethod(boolean isProtectedAPIOnUnprotectedMethod) {
        this.m_protectedAPIOnUnprotectedMethod = isProtectedAPIOnUnprotectedMethod;
    }

    public boolean getIsSWFUploadBlocked()
    {
        return this.m_isSWFUploadBlocked;
    }

    public void setSWFUploadBlocked(boolean blockSWF)
    {
        this.m_isSWFUploadBlocked = blockSWF;
    }

    public boolean getKeepInputAssetHostMapping() {
        return m_keepInputAssetHostMapping;
    }

    public void setKeepInputAssetHostMapping(boolean keepMapping) {
        m_keepInputAssetHostMapping = keepMapping;
    }

    // has no effect while the cache fetch setting is locked
    public void setCacheFetch(boolean cache) {
        // Has no effect while m_cacheFetchLocked is set, which lets a caller keep caching fixed
        // against later setTimezone calls.
        if(!isCacheFetchLocked())
            m_cacheFetch = cache;
    }

    public boolean isCacheFetch() {
        return m_cacheFetch;
    }

    public void setCacheFetchLocked(boolean cache) {
        m_cacheFetchLocked = cache;
    }

    public boolean isCacheFetchLocked() {
        return m_cacheFetchLocked;
    }

    public boolean isAddRefreshToken() {
        return m_addRefreshToken;
    }

    public void setAddRefreshToken(boolean addRefreshToken) {
        m_addRefreshToken = addRefreshToken;
    }

    // account permissions, cached for the lifetime of the context
    private Rows m_accountPermissions = null;
    /**
     * Loaded for the current account on first call and reused for the life of the context, even if
     * setAccount later changes the account.
     */
    public Rows getAccountPermissions() throws Exception {
        if (m_accountPermissions == null) {
                m_accountPermissions = AccountDAL.getAccountPermissionsByAccountId(this, this.getAccount());
        }
        return m_accountPermissions;
    }
    //SCO object properties that can be used in case the DB call is expensive or better perform with in context scope configuration or property.
    private HashMap<Long, Row> m_scoProperties;

    /**
     * Returns the live per-SCO property row, creating it on first use with only the "SCO" key set.
     * Callers store properties by setting fields on this row, and they last until invalidated.
     */
    public Row getScoProperties(long sco) throws Exception
    {
        Row scoProperty = null;
        if (m_scoProperties == null) {
            m_scoProperties = new HashMap<>();
        }
        if (m_scoProperties.containsKey(sco) == false) {
            Row scoRow = Row.emptyRow();
            scoRow.set("SCO", sco);
            m_scoProperties.put(sco, scoRow);
        }
        scoProperty = m_scoProperties.get(sco);
        return scoProperty;
    }

    /**
     * True if the property was stored on the SCO's row; asking creates the row, so "SCO" always
     * reads as present.
     */
    public boolean scoPropertyExists(long sco, String propertyName) throws Exception
    {
        Row scoProperty = this.getScoProperties(sco);
        boolean isExists = scoProperty.contains(propertyName);
        return isExists;
    }

    public Info.Fields getFields(Info infoTable) {
        return infoTable.getFields();
    }


    // transcript mappings per session cookie
    private HashMap<String, HashMap<String,TranscriptMapping>> m_sessionTranscriptMapping = new HashMap<String, HashMap<String,TranscriptMapping>>();
    /**
     * Transcript permission ids cached per SCO database id; getScoTranscriptPermission returns
     * null for SCOs not stored.
     */
    private HashMap<Long, Id> m_scoTranscriptPermission = new HashMap<Long, Id>();

    public Id getScoTranscriptPermission(long sco){
        Id perm = null;
        if(m_scoTranscriptPermission.containsKey(sco)){
            perm = m_scoTranscriptPermission.get(sco);
        }
        return perm;
    }

    public void setScoTranscriptPermission(long sco, Id transcriptPermission){
        m_scoTranscriptPermission.put(sco, transcriptPermission);
    }

    public void setSessionTranscriptMapping(Map map) {
        // Stored under the current cookie, so each session cookie keeps its own mapping; the map
        // must be a HashMap or the cast throws.
        m_sessionTranscriptMapping.put(this.getCookie(), (HashMap<String, TranscriptMapping>) map);
    }

    public HashMap<String, TranscriptMapping> getSessionTranscriptMapping() {
        HashMap<String,TranscriptMapping> m = new HashMap<String,TranscriptMapping>();
        // The new map on the line above is replaced here, so null comes back when the current
        // cookie has no mapping.
        m = m_sessionTranscriptMapping.get(this.getCookie());
        return m;

    }

    //HashMap used to cache SCO and associated branches
    private HashMap<Long, HashMap<String, Row>> m_scoTree = new HashMap<Long, HashMap<String, Row>>();

    /**
     * Returns the cached row for a SCO and branch (SCO, FOLDER or SOURCE), or null when either is
     * not cached.
     */
    public Row getscoTreeRow(Id scoId, String branchName) throws Exception {
        Row property = null;
        if(m_scoTree.containsKey(scoId.getDatabaseId())) {
            if (m_scoTree.get(scoId.getDatabaseId()).containsKey(branchName)) {
                property = m_scoTree.get(scoId.getDatabaseId()).get(branchName);
            }
        }
        return property;
    }

    /**
     * Stores a branch row for the SCO. Once the SCO branch itself is present, every put
     * revalidates that the cached folder and source rows match it.
     */
    public void putscoTreeRow(Id scoId, String branchName, Row property) throws Exception{
        if(m_scoTree.containsKey(scoId.getDatabaseId())){
            m_scoTree.get(scoId.getDatabaseId()).put(branchName,property);
        } else {
            HashMap<String, Row> propertyMap = new HashMap<String, Row>();
            propertyMap.put(branchName, property);
            m_scoTree.put(scoId.getDatabaseId(), propertyMap);
        }
        if(m_scoTree.get(scoId.getDatabaseId()).containsKey(ScoProperties.SCO)){
            validateScoTree(scoId);

        }
    }

    /**
     * Throws when a cached FOLDER row's id differs from the SCO's folder id, or a SOURCE row's id
     * from its source id. A null on exactly one side also fails; two nulls pass, and a branch that
     * was never cached is not checked.
     */
    public void validateScoTree(Id scoId) throws Exception{
        boolean success = true;
        Id folderId = m_scoTree.get(scoId.getDatabaseId()).get(ScoProperties.SCO).getId(Sco.FOLDER_ID);
        Id sourceScoId = m_scoTree.get(scoId.getDatabaseId()).get(ScoProperties.SCO).getId(Sco.SOURCE_ID);

        if(m_scoTree.get(scoId.getDatabaseId()).containsKey(ScoProperties.FOLDER)) {
            Id treeFolder = m_scoTree.get(scoId.getDatabaseId()).get(ScoProperties.FOLDER).getId(Sco.ID);
            if(folderId != null && treeFolder != null) {
                if (folderId.getDatabaseId() != treeFolder.getDatabaseId()) {
                    success = false;
                }
            } else if(folderId != null || treeFolder != null) {
                success = false;
            }
        }
        if(m_scoTree.get(scoId.getDatabaseId()).containsKey(ScoProperties.SOURCE)){
            Id treeSourceSco = m_scoTree.get(scoId.getDatabaseId()).get(ScoProperties.SOURCE).getId(Sco.ID);
            if(sourceScoId != null && treeSourceSco != null){
                if(sourceScoId.getDatabaseId() != treeSourceSco.getDatabaseId()) {
                    success = false;
                }
            } else if(sourceScoId != null || treeSourceSco != null){
                success = false;
            }
        }
        if(!success){
            throw new Exception("incorrect sco tree, IDs do not match");
        }
    }

    /**
     * Drops one SCO's cached properties; the next getScoProperties call starts a fresh row.
     */
    public void invalidateScoProperties(long sco) {
        if (m_scoProperties == null) {
            return;
        }
        if (m_scoProperties.containsKey(sco)) {
        m_scoProperties.remove(sco);
        }
    }

    public void invalidateAllScoProperties() {
        m_scoProperties = new HashMap<>();
    }

    //Account property consumer and provider to save DB call while fetching Account Property and perform some operation On it.
    private HashMap<Long, Row> m_accountProperties;
    /**
     * Same per-context scheme as getScoProperties, keyed by account database id and seeded with
     * the ACCOUNT key.
     */
    public Row getAccountProperties(long account) throws Exception
    {
        Row accountProperty = null;
        if (m_accountProperties == null) {
            m_accountProperties = new HashMap<>();
        }
        if (m_accountProperties.containsKey(account) == false) {
            Row accountRow = Row.emptyRow();
            accountRow.set(AccountProperties.ACCOUNT, account);
            m_accountProperties.put(account, accountRow);
        }

        accountProperty = m_accountProperties.get(account);
        return accountProperty;
    }

    public boolean accountPropertyExists(long account, String propertyName) throws Exception
    {
        Row accountProperty = this.getAccountProperties(account);
        boolean isExists = accountProperty.contains(propertyName);
        return isExists;
    }

    public void invalidateAllaccountProperties() {
        m_accountProperties = new HashMap<>();
    }

    /**
     * Property names used as keys in the account property rows.
     */
    public class AccountProperties {
        public static final String ACCOUNT = "ACCOUNT";
        public static final String MIGRATEDTOSKU23 = "MIGRATEDTOSKU23";
        public static final String SKU = "SKU";
    }

    /**
     * Branch and property names used in the SCO property and SCO tree caches.
     */
    public class ScoProperties{
        public static final String SCO = "SCO";
        public static final String FOLDER = "FOLDER";
        public static final String SOURCE = "SOURCE";
        public static final String ACCOUNT = "ACCOUNT";
        public static final String OWNER_PRINCIPAL_ID = "OWNER_PRINCIPAL_ID";
        public static final String TYPE = "TYPE"; // This value of this property will have SCO_TYPE_* values, from com.lanvadex.jvtc.util.TechCoreConstants
        public static final String ICON = "ICON";
        public static final String SPACE = "SPACE";
        public static final String BASE_PLAN = "BASE_PLAN";
        public static final String VIRTUAL_CLASSROOM = "VIRTUAL_CLASSROOM";
        public static final String MEETING = "MEETING";
        public static final String SEMINAR = "SEMINAR";
        public static final String PAGE_MEETING_CONTEXT = "PAGE_MEETING_CONTEXT";
        public static final String CONTENT_SHARED_IN_MEETING = "CONTENT_SHARED_IN_MEETING";
        public static final String PARENT_MEETING_TRANSCRIPT_ID = "PARENT_MEETING_TRANSCRIPT_ID";
        public static final String PARENT_MEETING_BASE_URL = "PARENT_MEETING_BASE_URL";
        public static final String SESSION_TRANSCRIPT_MAPPINGS = "SESSION_TRANSCRIPT_MAPPINGS";
    }

    /**
     * Created on first use and kept for the life of the context.
     */
    public SkuManager skuManager() {
        if(m_skuManager == null) {
            m_skuManager = new SkuManager(this);
        }
        return m_skuManager;
    }

    private SkuManager m_skuManager;

    /**
     * An account counts as migrated when its current migration step equals the total number of
     * steps and that step's status is complete. The answer is cached in the account property row,
     * so it is computed once per account per context.
     */
    public boolean isMigratedToSku23(Id accountId) throws Exception {
        Boolean isMigratedToSku23 = null;

        if(accountPropertyExists(accountId.getDatabaseId(), AccountProperties.MIGRATEDTOSKU23)) {
            isMigratedToSku23 = this.getAccountProperties(accountId.getDatabaseId()).getBoolean(AccountProperties.MIGRATEDTOSKU23);

            if(ConfigProperty.logSkuChecks)
                logger.info("Got result of isMigratedToSku23() check from account property: account-id={}, isMigratedToSku23={}",
                    accountId.getDatabaseId(), isMigratedToSku23);

        }

        if(isMigratedToSku23 == null) {
            // Only logs when the check concerns the current BAMA account; the check still runs.
            if(this.isBamaAccountId() && this.getAccount().getDatabaseId() == accountId.getDatabaseId()) {
                logger.warn("isMigratedToSku23() check done for BAMA account-id={}", accountId.getDatabaseId());
            }

            String migrationStepStatus = null;
            long migrationStep = 0;
            try {
                Row row = ACLDAL.getAclFieldValueById(this, accountId,
                        FieldName.AF_ACCOUNT_MIGRATION_CURRENT_STEP);

                if (!row.isNull(AclField.VALUE)) {
                    migrationStep = row.getLong(AclField.VALUE);
                }

                row = ACLDAL.getAclFieldValueById(this, accountId,
                        FieldName.AF_ACCOUNT_MIGRATION_CURRENT_STEP_STATUS);

                if (!row.isNull(AclField.VALUE)) {
                    migrationStepStatus = row.getString(AclField.VALUE);
                }
            } catch(StatusException.NoData nd)
            {
                // With no migration fields the answer is false and, unlike the normal path,
                // nothing is cached, so the next call queries again.
                return false;
            }

            // With the final step reached but a status other than complete the account is not yet
            // migrated; a step value missing from its row counts as 0.
            isMigratedToSku23 = (migrationStep == MigrationConstants.SKU23_MIGRATION_NUM_STEPS &&
                    Action.STATUS_COMPLETE.equals(migrationStepStatus));

            if(ConfigProperty.logSkuChecks)
                logger.info("Performed isMigratedToSku23() check: account-id={}, isMigratedToSku23={}", accountId.getDatabaseId(), isMigratedToSku23);

            getAccountProperties(accountId.getDatabaseId()).set(AccountProperties.MIGRATEDTOSKU23, isMigratedToSku23.booleanValue());
        }

        return isMigratedToSku23.booleanValue();
    }

    public String getUserName() {
        return m_userName;
    }

    public void setIsRequestFromUI(boolean isRequestFromUI) {
        m_isRequestFromUI = isRequestFromUI;
    }

    public void setIsRequestContentUploadFromUI(boolean isContentUploadUI) {
        // only counts when the request comes from the UI
        m_isRequestContentUploadFromUI = (m_isRequestFromUI && isContentUploadUI);
    }

    public boolean isRequestContentUploadFromUI() {
        return m_isRequestContentUploadFromUI;
    }

    public void setIsRequestContentUploadFromMeeting(boolean isContentUploadMeeting) {
        // only counts when the request comes from the UI
        m_isRequestContentUploadFromMeeting = (m_isRequestFromUI && isContentUploadMeeting);
    }

    public boolean isRequestContentUploadFromMeeting() {
        return m_isRequestContentUploadFromMeeting;
    }

    /**
     * Decides whether common info may include the cookie. It is always included when the
     * without-cookie option is off and never when that option covers all accounts. Otherwise it is
     * included for accounts with the feature disabled and for BAMA, left out for logged-in users
     * and named sessions, and included for everyone else or on any error.
     */
    public boolean isCommonInfoWithCookieEnabled() {
        if (!ConfigProperty.allowCommonInfoWithoutCookie)
            return true;

        if (ConfigProperty.commonInfoWithoutCookieAllAccounts)
            return false;

        try {
            if (FeatureManager.isDisabled(this.getAccount(), AccountFeature.FEATURE_COMMON_INFO_WITH_COOKIE))
                return true;
            if (this.isBama())
                return true;

            if (this.isLoggedIn(false))
                return false;

            if (this.m_sessionName != null)
                return false;
        } catch (Exception e) {
            // on any error keep common info with cookie
            return true;
        }

        return true;
    }

    /**
     * Returns true when any of the user's meeting permission rows for the ACL shares a bit with
     * the mask: granted 12 (MODIFY|VIEW) against VIEW (4) is true. Rows are cached by ACL id
     * alone, so a later call for the same ACL reuses the first user's rows.
     */
    public boolean checkScoPermissions(Id aclId, Id userId, long permissionToCheck)
            throws Exception {

        if (m_meetingPermMap == null) {
            m_meetingPermMap = new HashMap<String, Rows>();
        }

        if (!m_meetingPermMap.containsKey(aclId.toString())) {
            Rows rows = MeetingDAL.getMeetingPermissions(this, aclId,
                    userId);
            m_meetingPermMap.put(aclId.toString(), rows);
        }

        Rows rows = m_meetingPermMap.get(aclId.toString());
        Iterator<Row> iter = rows.iterator();

        while (iter.hasNext()) {
            Row row = iter.next();
            if ((row.getLong("granted") & permissionToCheck) != 0) {
                return true;
            }
        }

        return false;
    }

    public void setActionId(Id actionId) {
        // The id is kept only when action-principal status tracking is configured; otherwise
        // getActionId stays null.
        if (ConfigProperty.actionForActionPrincipalStatus) {
            m_actionId = actionId;
        }
    }

    public Id getActionId() {
        return m_actionId;
    }

    public boolean isSkipAccessKeyCheck() {
        return isSkipAccessKeyCheck;
    }

    public void setSkipAccessKeyCheck(boolean skipAccessKeyCheck) {
        isSkipAccessKeyCheck = skipAccessKeyCheck;
    }

    private String scoAssetType;

    public void setScoAssetType(String scoAssetType){
        this.scoAssetType = scoAssetType;
    }

    public boolean isMeetingAsset() {
        // True only after setScoAssetType recorded the meeting asset type; the default null is not
        // a meeting asset.
        return (ScoAsset.TYPE_FCS_MEETING.equals(this.scoAssetType));
    }
}
