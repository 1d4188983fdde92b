package com.lanvadex.airspeed;

import com.lanvadex.airspeed.dal.DAL;
import com.lanvadex.airspeed.db.DB;
import com.lanvadex.airspeed.db.DBConnection;
import com.lanvadex.airspeed.db.DBStatsCollector;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.UserSessionMobileClient;
import com.lanvadex.breeze.principal.PrincipalManager;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * The context represents everything necessary to provide a request with
 * information about the state of the request. This includes things like the
 * currently authenticated user, the current date and time, the current time
 * zone and locale, etc.
 */
public class Context extends ActionResponse.Response
{

    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(Context.class);

    private static final boolean MULTILANGUAGE = true;

    /**
     * Permissions type
     */
    public static class Perm
    {
        public static final long SEE_IN_LIST = 0x2;

        public static final long VIEW = 0x4;
        public static final long MODIFY = 0x8;
        public static final long SET_PERMISSIONS = 0x40;
        public static final long DELETE = 0x80;
        public static final long VIEW_REPORT = 0x400;

        public static final long MODIFY_MY_INFO = 0x10000;
        public static final long AUTHOR = 0x80000;

        /**
         * Allows access to a resource even where a 'deny all' permission applies.
         */
        public static final long OVERRIDE_DENY = 0x200000;

        public static final long HOST = 0x400000;
        public static final long HOSTED_ADMIN = 0x4000;

        public static final long HOSTED_VIEW = 0x800000;
        public static final long REGISTER = 0x1000000;
        public static final long PRESENTER = 0x2000000;
        public static final long LEARNER = 0x4000000;

        public static final long VIEW_PRINCIPAL = 0x8000000;

        public static final long SYSTEM = 0x40000000;

        public static final long READ_ANNOTATIONS = 0x80000000L;
        public static final long WRITE_ANNOTATIONS = 0x100000000L;
        public static final long MANAGE_ANNOTATIONS = 0x200000000L;

        public static final long PROMOTE_TO_ADMIN = 0x400000000L;
        public static final long NO_KNOCKING_REQUIRED = 0x800000000L;
        public static final long VIEW_USER_DATA = 0x1000000000L;
        public static final long ADD_USERS_GROUPS_WEBUI = 0x2000000000L;
        public static final long ADD_USERS_GROUPS_CSV = 0x4000000000L;
        public static final long SET_CONTENT_MEETING_PERMISSIONS = 0x8000000000L;
        public static final long USER_PROFILE_FIELDS = 0x10000000000L;
        public static final long CHANGE_LOGIN_PW_POLICY = 0x20000000000L;
        public static final long DELETE_USERS_GROUPS = 0x40000000000L;
        public static final long MODIFY_CURRENT_USERS_GROUPS = 0x80000000000L;
        public static final long CUSTOMIZATION = 0x100000000000L;
        public static final long COMPLIANCE = 0x200000000000L;
        public static final long CHARGEBACKS = 0x400000000000L;
        public static final long VIEW_SYSTEM_USAGE_REPORTS = 0x800000000000L;
        public static final long QUOTA_THRESHOLD_NOTIFICATIONS = 0x1000000000000L;

        public static final long PENDING = 0x2000000000000L;

        public static final long VIEW_HOSTED_PRINCIPALS = 0x4000000000000L;
        public static final long MODIFY_HOSTED_PRINCIPALS = 0x8000000000000L;
        public static final long VIEW_ACCOUNT_TEMPLATE = 0x10000000000000L;
        public static final long MODIFY_ACCOUNT_TEMPLATE = 0x20000000000000L;
        public static final long HOSTED_SUPER_ADMIN = 0x40000000000000L;
        public static final long FMS_ACCOUNTS = 0x80000000000000L;

        public static final long EVENT_SUPER_ADMIN = 0x100000000000000L;

        public static final long MANAGE_CQ_TEMPLATES = 0x200000000000000L;

        // Allow override of subtree metadata ACL
        public static final long TAG_ACL = 0x400000000000000L;

    } // Perm;

    /**
     * The connection pools
     */
    private static final DB m_interactiveDB = new DB(ConfigProperty.dbUrl, "MAIN_POOL");
    private static final DB m_systemDB = new DB(ConfigProperty.dbUrl, "SYSTEM_POOL");
    private static final DB m_reportDB = new DB(ConfigProperty.dbReportUrl, "REPORT_POOL");
    private static final DB m_bulkReportDB = new DB(ConfigProperty.dbBulkReportUrl, "BULK_REPORT_POOL");
    private static final DB m_warehouseDB = new DB(ConfigProperty.dbWarehouseUrl, "WAREHOUSE_POOL");

    public static final Id BATCH_SESSION = new Id()
    {
        public long getDatabaseId()
        {
            return 0;
        }
    };

    private static final Id BATCH_ACCOUNT = new Id()
    {
        public long getDatabaseId()
        {
            return 7;
        }
    };

    /**
     * Indicates if we're in a transaction
     */
    protected boolean m_inTransaction = false;

    /**
     * Indicates if we've actually started the transaction on the connection
     */
    private boolean m_startedTrans = false;

    /**
     * Indicates if we've already looked up the user session
     */
    private boolean m_populated;

    /**
     * The session id
     */
    private Id m_sessionId;

    /**
     * The user id
     */
    private Id m_userId;

    /**
     * The type of the user
     */
    private String m_principalType;

    /**
     * The account type
     */
    private long m_accountType = 0;

    /**
     * The zone that the user is hosted in
     */
    private long m_zone;

    /**
     * The account id
     */
    private Id m_accountId;

    /**
     * The account domain
     */
    private String m_accountDomain = null;

    /**
     * The user login
     */
    private String m_userLogin;

    /**
     * The user name
     */
    private String m_userName;

    /**
     * The proxy
     */
    private String m_proxy = null;

    /**
     * The session timeout
     */
    private int m_sessionTimeout = ConfigProperty.sessionTimeout;

    private DBStatsCollector m_dbStatsCollector = new DBStatsCollector(ConfigProperty.dbTransMaxUpdates);

    private LocalizationPrefs m_prefs = new LocalizationPrefs();

    /**
     * The session cookie
     */
    private String m_cookie;

    /**
     * IP address
     */
    private String m_ipAddress;

    /**
     * The host the user is connecting to
     */
    private String m_host;

    /**
     * The proto the user is connecting to
     */
    private String m_proto;

    /**
     * The method the user is connecting to
     */
    private String m_method;

    /**
     * Override of the host used when matching a user's session
     */
    private String m_domainOverride;

    /**
     * The user's user agent
     */
    private String m_userAgent;

    /**
     * Indicates if a user is on a mobile device
     */
    private boolean m_isMobile;

    /**
     * The port number
     */
    private int m_port;

    /**
     * External authentication information
     */
    private ExternalAuthenticationInfo m_extAuthInfo = null;
    /**
     * The filter request cookie
     */
    private String m_filterToCookie;
    /**
     * The filter result cookie
     */
    private String m_filterFromCookie;

    private String m_passcodeCookie;

    /**
     * The default language
     */
    private String m_langDefault = ConfigProperty.lang;

    /**
     * The override language
     */
    private String m_langOverride;

    /**
     * Context information for top level
     */
    private String m_callerInfo;

    /**
     * Ticket for inbound request if present
     */
    private String m_ticket;

    /**
     * Session permission cache
     */
    private Map<String, Boolean> m_permissionMap;
    private Map<String, Rows> m_sessionPermMap;
    private Map<String, Rows> m_grantedPermMap;

    /**
     * A batch of actions to invoke afterwards
     */
    private LinkedList<ActionHandler> m_actionQueue;

    /**
     * Flag that indicates whether a session can be created from an SCO ticket.
     */
    private boolean m_sessionFromTicketAllowed = true;

    /**
     * Indicates a ticket reconnect, which allows a reconnect period for the ticket
     */
    private boolean m_reconnecting = false;

    /**
     * The connection pool that will be used
     */
    private final DB m_db;

    /**
     * A flag to indicate if a Date or Timestamp is used
     */
    private boolean m_useTs;

    /**
     * The cached primary connection, if present
     */
    private DBConnection m_connection = null;

    private DBConnection m_reportcon = null;

    private DBConnection m_bulkreportcon = null;

    private DBConnection m_warehousecon = null;

    /**
     * Indicates if auto commit is allowed on the connection
     */
    private boolean m_allowAutoCommit = true;

    /**
     * Indicates if the report DB is used for non-primary connections
     */
    private boolean m_useReportDB = false;

    /**
     * Indicates if the bulk report DB is used for non-primary connections
     */
    private boolean m_useBulkReportDB = false;

    /**
     * Indicates if the warehouse DB is used for non-primary connections
     */
    private boolean m_useWarehouseDB = false;

    /**
     * The group passed to the pools when getting connections
     */
    private Object m_contextGroup = null;

    private String m_loginCookie;

    /**
     * Inbound constructor
     *
     * @param url          The heirarchical url being used
     * @param cookie       The user's session cookie
     * @param host         The host being used
     * @param ip           Address of the remote host
     * @param proto        The protocol used (HTTP or HTTPS)
     * @param method       The CGI method used (GET or POST)
     * @param contextGroup An allocator for better concurrency. Not used for
     *                     things like tools and admin requests only user requests
     */
    public Context(String url, String cookie, String host, String ip, String proto, String method, String domainOverride, String lang, boolean langOverride, Object contextGroup, String proxy, int port)
    {
        m_db = m_interactiveDB;
        m_callerInfo = url;
        m_cookie = cookie;
        m_ipAddress = ip;
        m_host = host;
        m_proto = proto;
        m_method = method;
        m_contextGroup = contextGroup;
        m_domainOverride = (null != domainOverride && domainOverride.indexOf("://") != -1) ? domainOverride.substring(domainOverride.indexOf("://") + 3) : domainOverride;
        m_proxy = proxy;
        m_port = port;
        if (langOverride)
        {
            m_langOverride = lang;
        } else
        {
            if (lang != null)
                m_langDefault = lang;
        }
        m_useTs = true;
    }

    /**
     * User constructor
     *
     * @param url          The heirarchical url being used
     * @param cookie       The user's session cookie
     * @param ticket
     * @param host         The host being used
     * @param proto
     * @param method
     * @param contextGroup An allocator for better concurrency. Not used for
     *                     things like tools and admin requests only user requests
     */
    public Context(String url, String cookie, String ticket, String host, String proto, String method, Object contextGroup, String proxy, boolean sessionFromTicketAllowed, boolean reconnecting)
    {
        this(url, cookie, ticket, host, proto, method, contextGroup, 0, proxy, sessionFromTicketAllowed, reconnecting);
    }

    /**
     * User constructor
     *
     * @param url          The heirarchical url being used
     * @param cookie       The user's session cookie
     * @param ticket
     * @param host         The host being used
     * @param proto
     * @param method
     * @param contextGroup An allocator for better concurrency. Not used for
     *                     things like tools and admin requests only user requests
     * @param port         The port
     */
    public Context(String url, String cookie, String ticket, String host, String proto, String method, Object contextGroup, int port, String proxy, boolean sessionFromTicketAllowed, boolean reconnecting)
    {
        m_db = m_interactiveDB;
        m_callerInfo = url;
        m_host = host;
        m_proto = proto;
        m_method = method;
        m_useTs = true;
        m_cookie = cookie;
        m_ticket = ticket;
        m_contextGroup = contextGroup;
        m_port = port;
        m_proxy = proxy;
        m_sessionFromTicketAllowed = sessionFromTicketAllowed;
        m_reconnecting = reconnecting;
        if ((null != m_ticket) && (null == cookie))
        {
            try
            {
                populate();
            } catch (Exception e)
            {
                logger.info("Can't populate context!", e);
            }
        }
    }

    /**
     * Batch constructor
     *
     * @param caller The caller's name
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
        m_prefs = new LocalizationPrefs(ConfigProperty.lang, TimeZone.getDefault());
        m_port = 0;
    }

    /**
     * Batch constructor
     *
     * @param caller The caller's name
     */
    public Context(String caller, String method, int port)
    {
        this(caller);
        m_method = method;
        m_port = port;
    }

    /**
     * Session constructor
     */
    protected Context(String sessionCookie, int sessionTimeout)
    {
        m_db = m_interactiveDB;
        m_cookie = sessionCookie;
        m_sessionTimeout = sessionTimeout;
        m_useTs = true;
    }

    /**
     * Begin a transaction and flag that we're in one.
     *
     * @throws Exception on error
     */
    public void beginTrans() throws Exception
    {
        if (m_inTransaction)
            throw new Exception("beginTrans: previous transaction not closed");
        populate();
        m_inTransaction = true;
        m_dbStatsCollector.beginTransaction();
    }

    /**
     * Commit a transaction.
     *
     * @throws Exception on error
     */
    public void commitTrans() throws Exception
    {
        if (!m_inTransaction)
            throw new Exception("commitTrans: not in a transaction");
        if (m_startedTrans)
            getConnection(true).commit();
        m_inTransaction = false;
        m_startedTrans = false;
        if (ConfigProperty.dbLogTransUpdateCount)
        {
            if(logger.isInfoEnabled()) {
                logger.info("####Context Transaction Row Insert/Update Count = " + m_dbStatsCollector.getRowUpdateCount());
            }
        }
        m_dbStatsCollector.endTransaction();
    }

    /**
     * Cancel a transaction
     */
    public void failTrans() throws Exception
    {
        // A missing transaction is only logged, not thrown
        if (!m_inTransaction)
        {
            logger.error("failTrans: not in a transaction!  VERY BAD.");
        } else
        {
            if (m_startedTrans)
                getConnection(true).rollback();
        }
        m_inTransaction = false;
        m_startedTrans = false;
        m_dbStatsCollector.endTransaction();
    }

    /**
     * Close the DB connections
     *
     * @throws Exception on error
     */
    public void close() throws Exception
    {
        try
        {
            if (m_connection != null && m_inTransaction)
                failTrans();
        } finally
        {
            if (m_connection != null)
            {
                m_connection.setAllowAutoCommit(false);
                m_db.returnConnection(m_connection);
                m_connection = null;
            }
            if (m_reportcon != null)
            {
                m_reportDB.returnConnection(m_reportcon);
                m_reportcon = null;
            }
            if (m_bulkreportcon != null)
            {
                m_bulkReportDB.returnConnection(m_bulkreportcon);
                m_bulkreportcon = null;
            }
            if (m_warehousecon != null)
            {
                m_warehouseDB.returnConnection(m_warehousecon);
                m_warehousecon = null;
            }
        }
    }

    /**
     * Run any queued actions
     */
    public void runQueuedActions() throws Exception
    {
        if (null != m_actionQueue)
        {
            while (m_actionQueue.size() > 0)
                // We remove before running in case the action adds a new one...
                m_actionQueue.removeFirst().run(this);
        }
    }

    /**
     * Run a script file
     *
     * @param file     The script file
     * @param metadata The macro values for the script
     */
    public void runScript(String file, Row metadata) throws Exception
    {
        DB.getUtilityQueries().runScript(getConnection(true), getConnection(true), new LineNumberReader(new FileReader(file)), metadata);
    }

    /**
     * Run a script file
     *
     * @param sql      The script as a simple string
     * @param metadata The macro values for the script
     * @param file     If set, the script string is actually the file name
     */
    public void runScript(String sql, Row metadata, boolean file) throws Exception
    {
        if (file)
            runScript(sql, metadata);
        else
            DB.getUtilityQueries().runScript(getConnection(true), getConnection(true), new LineNumberReader(new StringReader(sql)), metadata);
    }

    /**
     * Queue an action to run afterwards
     *
     * @param action The action handler
     */
    protected void queue(ActionHandler action)
    {
        if (null == m_actionQueue)
            m_actionQueue = new LinkedList<ActionHandler>();
        m_actionQueue.addLast(action);
    }

    /**
     * Get the current time stamp
     *
     * @return The date object
     */
    public Date getDate() throws Exception
    {
        return getConnection(true).currentTimestamp;
    }

    /**
     * Get the next unused DB id for use
     *
     * @return The id for use.
     */
    public Id getNextId() throws Exception
    {
        return DAL.getNextId();
    }

    /**
     * Get the account
     *
     * @return The account id (not numeric)
     * @throws Exception on error
     */
    public Id getAccount() throws Exception
    {
        populate();
        if (null == m_accountId)
            throw new StatusException.NoAccess.NoLogin();
        return m_accountId;
    }

    /**
     * Set the account
     *
     * @param account The account id (not numeric)
     * @throws Exception on error
     */
    protected void setAccount(Id account) throws Exception
    {
        m_accountId = account;
    }

    /**
     * Get the target hosting domain.
     *
     * @return The target HTTP protocol and domain (http://domain:port)
     */
    public String getProto()
    {
        return m_proto;
    }

    /**
     * Get the target hosting domain.
     *
     * @return The target domain (host.example)
     */
    public String getHost()
    {
        return m_host;
    }

    /**
     * Get the target hosting domain's port.
     *
     * @return The target HTTP port (80,443,8080)
     */
    public int getPort()
    {
        return m_port;
    }

    /**
     * get the user status
     *
     * @return true for user, false for public
     * @throws Exception on error
     */
    public boolean isLoggedIn() throws Exception
    {
        populate();
        return null != m_userId;
    }

    /**
     * Is cacheable
     *
     * @return True for anything but GETs
     */
    public boolean isCacheable()
    {
        return !"GET".equals(m_method);
    }

    /**
     * Get the user id
     *
     * @return The user id
     * @throws Exception if not logged in...
     */
    public Id getUser() throws Exception
    {
        if (isLoggedIn())
            return m_userId;
        throw new StatusException.NoAccess.NoLogin();
    }

    /**
     * Get the proxy  By default this will be null
     */
    public String getProxy()
    {
        return m_proxy;
    }

    /**
     * Get the user type
     *
     * @return The principal type
     * @throws Exception on error
     */
    public String getUserType() throws Exception
    {
        populate();
        return m_principalType;
    }

    /**
     * Get the account type
     *
     * @return The account type
     */
    public long getAccountType() throws Exception
    {
        populate();
        return m_accountType;
    }

    /**
     * Get the account domain
     *
     * @return The account domain
     */
    public String getAccountDomain() throws Exception
    {
        populate();
        return m_accountDomain;
    }

    /**
     * Get the account domain
     *
     * @return The account domain
     */
    public String getAccountDomain(Id accountID) throws Exception
    {
        return DAL.getAccountDomain(this, accountID);
    }

    /**
     * Get the account name
     *
     * @return The account name
     */
    public String getAccountName(Id accountID) throws Exception
    {
        return DAL.getAccountName(this, accountID);
    }

    /**
     * Get the current session
     *
     * @return The session id
     * @throws Exception on error
     */
    public Id getSession() throws Exception
    {
        populate();
        return m_sessionId;
    }

    /**
     * Get the language
     *
     * @return The language in ISO Language code format (like en-us)
     * @throws Exception on error
     */
    public String getLanguage() throws Exception
    {
        populate();
        if (m_prefs.getLanguage() == null)
            return null;

        return m_prefs.getLanguage();
    }

    /**
     * Get the time zone ID
     *
     * @return The timezone id
     * @throws Exception on error
     */
    public Id getTimeZoneId() throws Exception
    {
        populate();
        return m_prefs.getTimezoneId();
    }

    /**
     * Get the zone
     *
     * @return The zone id
     * @throws Exception on error
     */
    public long getZone() throws Exception
    {
        populate();
        return m_zone;
    }

    /**
     * Get the session cookie
     *
     * @return The cookie
     */
    public String getCookie()
    {
        return m_cookie;
    }

    /**
     * Get the session timeout (in seconds)
     *
     * @return The timeout
     */
    public int getSessionTimeout()
    {
        int sessionTimeout = 0;
        try
        {
            sessionTimeout = getAccountWebSession(m_accountId) * 60;
            if (0 == sessionTimeout)
                sessionTimeout = m_sessionTimeout;
        } catch (Exception e)
        {
            sessionTimeout = m_sessionTimeout;
        }
        return sessionTimeout;
    }

    /**
     * @return whether the user is IDP authenticated, false on error
     */
    public boolean isIDPAuthenticated()
    {
        try
        {
            return DAL.isIDPAuthenticated(this, m_userId);
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns the passcode cookie
     */
    public String getPasscodeCookie()
    {
        return m_passcodeCookie;
    }

    /**
     * Set the passcode cookie
     *
     * @param passcodeCookie The cookie
     */
    public void setPasscodeCookie(String passcodeCookie)
    {
        m_passcodeCookie = passcodeCookie;
    }

    /**
     * Return the filter from cookie
     */
    public String getFilterFromCookie()
    {
        return m_filterFromCookie;
    }

    /**
     * Set the filter from cookie
     *
     * @param fromCookie The cookie
     */
    public void setFilterFromCookie(String fromCookie)
    {
        m_filterFromCookie = fromCookie;
    }

    /**
     * Return the filter to cookie
     */
    public String getFilterToCookie()
    {
        return m_filterToCookie;
    }

    /**
     * Set the filter to cookie
     *
     * @param toCookie The cookie
     */
    public void setFilterToCookie(String toCookie)
    {
        m_filterToCookie = toCookie;
    }

    /**
     * Get the ticket value
     *
     * @return True if we have a valid ticket
     */
    public boolean hasUserTicket()
    {
        boolean hasTicket = ((null != m_ticket) && (0 < m_ticket.length()));
        if (hasTicket && "no-ticket".equalsIgnoreCase(m_ticket))
        {
            hasTicket = (null == m_cookie);
        }
        return hasTicket;
    }

    /**
     * Set the ticket.
     *
     * @param ticket The ticket to set. Can be null
     */
    protected void setTicket(String ticket)
    {
        m_ticket = ticket;
    }

    public String getLoginCookie()
    {
        return m_loginCookie;
    }

    public void setLoginCookie(String loginCookie)
    {
        m_loginCookie = loginCookie;
    }

    public void updateSessionExpirationDate(int sessionTimeout) throws Exception
    {
        try
        {
            if ((sessionTimeout >= ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES * 60) && (sessionTimeout <= ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES * 60))
            {
                DAL.extendSessionExpirationDate(this, getConnection(true), m_sessionId, Integer.valueOf(sessionTimeout));
            } else
            {
                logger.info("Context.updateSessionExpirationDate(), invalid range, cannot update the session exipiration date to: " + sessionTimeout + " secs");
            }
        } catch (StatusException.NoData e)
        {
            logger.info("Context.updateSessionExpirationDate(), cannot update the session exipiration date to: " + sessionTimeout + " secs");

            throw e;
        }
    }

    /**
     * Return the session row, creating a new session if none matches the cookie
     *
     * @return A row with session-id, user-id, account-id and type columns
     */
    private Row getUserSession() throws Exception
    {
        Row session = null;

        // Try with ticket
        if (hasUserTicket())
        {
            /* Get the user cookie from the ticket's session */
            int reconnectPeriod = (m_reconnecting) ? ConfigProperty.ticketReconnectTime : 0;
            Row ticket = DAL.getSessionByTicket(this, m_ticket, reconnectPeriod);
            m_cookie = ticket.getString("session-cookie");
        }

        // Do the user session matching.
        try
        {
            session = DAL.getUserSession(this, getConnection(true), m_cookie, (null != m_domainOverride) ? m_domainOverride : m_host, hasUserTicket());
            if (!hasUserTicket() && !isStatefulCookie())
            {
                int userSessionTimeout = getUserWebSession(session);
                if (userSessionTimeout > 0)
                {
                    userSessionTimeout = userSessionTimeout * 60;
                    DAL.extendSessionExpirationDate(this, getConnection(true), session.getId("session-id"), Integer.valueOf(userSessionTimeout));
                } else
                {
                    int accSessionTimeout = getAccountWebSession(session.getId("account-id"));
                    if (accSessionTimeout != 0)
                    {
                        accSessionTimeout = accSessionTimeout * 60;
                        DAL.extendSessionExpirationDate(this, getConnection(true), session.getId("session-id"), Integer.valueOf(accSessionTimeout));
                    } else
                    {
                        DAL.extendSessionExpirationDate(this, getConnection(true), session.getId("session-id"), Integer.valueOf(m_sessionTimeout));
                    }
                }
            }
        } catch (StatusException.NoData e)
        {
            /* No session matched the cookie so create a new row */
            int sessionTimeout = m_sessionTimeout;
            if (isStatefulCookie())
            {
                sessionTimeout = ConfigProperty.webDAVSessionTimeout;
            }
            boolean isMobile = detectMobileUser(m_userAgent);
            session = DAL.createUserSession(this, getConnection(true), m_cookie, m_ipAddress, (null != m_domainOverride) ? m_domainOverride : m_host, sessionTimeout, isMobile);
            if (isMobile)
            {
                trackMobileSession(session.getId(Session.ID));
            } else if (ConfigProperty.trackDesktopClientUserAgent && null != m_userAgent)
            {
                // Drop 'ua-' internal feature flags
                int subIndex = m_userAgent.indexOf("; ua-");
                if (subIndex >= 0)
                {
                    m_userAgent = m_userAgent.substring(0, subIndex);
                }
            }
        }
        return session;
    }

    // User agent prefix and field count of the Connect Mobile client
    public static final String CONNECT_MOBILE_USER_AGENT_PREFIX = "ConnectMobile (";
    public static final long CONNECT_MOBILE_USER_AGENT_LENGTH = 7;

    private static boolean detectMobileUser(String userAgent)
    {
        return (null != userAgent && userAgent.startsWith(CONNECT_MOBILE_USER_AGENT_PREFIX));
    }

    private void trackMobileSession(Id sessionId)
    {
        String userAgent = m_userAgent.substring(CONNECT_MOBILE_USER_AGENT_PREFIX.length());
        if (userAgent.length() > 1)
        {
            // Get rid of trailing ")"
            userAgent = userAgent.substring(0, userAgent.length() - 1);
        }

        String[] clientInfo = userAgent.split(";");
        if (clientInfo.length == CONNECT_MOBILE_USER_AGENT_LENGTH)
        {
            try
            {
                UserSessionMobileClient mobileClient = new UserSessionMobileClient(sessionId);
                mobileClient.set(UserSessionMobileClient.MOBILE_OS, clientInfo[0].trim());
                mobileClient.set(UserSessionMobileClient.CPU_TYPE, clientInfo[1].trim());
                mobileClient.set(UserSessionMobileClient.DEVICE_NAME, clientInfo[2].trim());
                mobileClient.set(UserSessionMobileClient.RUN_TIME, clientInfo[3].trim());
                mobileClient.set(UserSessionMobileClient.CLIENT_VERSION, clientInfo[4].split(":")[1].trim());
                mobileClient.set(UserSessionMobileClient.DEVICE_TYPE, clientInfo[5].split(":")[1].trim());
                mobileClient.set(UserSessionMobileClient.LANGUAGE, clientInfo[6].trim());

                update(mobileClient);
            } catch (Exception ex)
            {
                logger.warn("Exception caught in Context.trackMobileSession, e=" + ex +
                        ", userAgent=" + m_userAgent +
                        ", parsed userAgent=" + TextUtil.arrayToString(clientInfo));
            }
        } else
        {
            logger.warn("Context.trackMobileSession(), failed check for length:" + clientInfo.length +
                    ", user agent=" + m_userAgent +
                    ", parsed userAgent=" + TextUtil.arrayToString(clientInfo));
        }

    }

    /**
     * If the session is not yet marked as mobile but the user agent is a mobile
     * client, mark it as mobile and track the mobile client.
     */
    public void checkMobileSession() throws Exception
    {
        if (!m_isMobile && detectMobileUser(m_userAgent))
        {
            if (logger.isDebugEnabled())
                logger.debug("Context.checkMobileSession(), resetting session to mobile: " + m_sessionId);
            m_isMobile = true;
            DAL.updateSessionMobileStatus(this, m_sessionId, m_isMobile);
            trackMobileSession(m_sessionId);
        }
    }

    /**
     * Helper method to grab the actual web session timeout from the account
     */
    private int getAccountWebSession(Id accId) throws Exception
    {
        int accSessionTimeout;
        try
        {
            if ((accId != null))
            {
                accSessionTimeout = (int) DAL.getWebSessionTimeoutByAccount(this, accId);
                if ((accSessionTimeout < ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES) || (accSessionTimeout > ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES))
                {
                    logger.info("Context.getAccountWebSession(), invalid range for the account web session timeout, using global session time out");
                    accSessionTimeout = 0;
                }
            } else
            {
                accSessionTimeout = 0;
            }
        } catch (StatusException.NoData nd)
        {
            if (logger.isDebugEnabled())
                logger.debug("Context.getAccountWebSession(Row), web-session-timeout-minutes not found or available for account id: " + accId.getDatabaseId());
            accSessionTimeout = 0;
        }
        return accSessionTimeout;
    }

    /**
     * Helper method to grab the actual web session timeout from the user
     */
    private int getUserWebSession(Row session) throws Exception
    {
        int userSessionTimeout;
        try
        {
            if (session.getId("user-id") != null)
            {
                userSessionTimeout = (int) DAL.getWebSessionTimeoutByAccount(this, session.getId("user-id"));
                if ((userSessionTimeout < ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES) || (userSessionTimeout > ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES))
                {
                    logger.info("getUserWebSession(), invalid range for the user web session timeout");
                    userSessionTimeout = 0;
                }
            } else
            {
                userSessionTimeout = 0;
            }
        } catch (StatusException.NoData nd)
        {
            userSessionTimeout = 0;
        }
        return userSessionTimeout;
    }

    /**
     * populate the user, session values
     *
     * @throws Exception on error
     */
    private void populate() throws Exception
    {
        if (!m_populated)
        {
            m_populated = true;

            // Clear any cached permissions at this point
            clearPermissionCache();

            Row rs = null;
            try
            {
                rs = getUserSession();
            } catch (StatusException.NoData nde)
            {
                // Invalid session, go to public
                return;
            } catch (StatusException.NoAccess.TicketExpired tee)
            {
                // Expired ticket, go to public
                return;
            }
            m_sessionId = rs.getId("session-id");
            m_userId = rs.getId("user-id");
            m_principalType = rs.getString("type");
            m_ipAddress = rs.getString("ip-address");

            // Mark whether the session belongs to a mobile client
            m_isMobile = (rs.isNull("is-mobile")) ? false : (1 == rs.getLong("is-mobile"));

            if (!rs.isNull("account-type"))
                m_accountType = rs.getLong("account-type");
            if (!rs.isNull("domain-name"))
                m_accountDomain = rs.getString("domain-name");
            if (!rs.isNull("zone-id"))
                m_zone = rs.getId("zone-id").getDatabaseId();
            else
                m_zone = ConfigProperty.getZone(getHost());

            /*
             * A url of the form /_a<account-id>/... carries the account in
             * its prefix. If present, it is used instead of the
             * host-specified account.
             */
            if (null == m_accountId && m_callerInfo != null && m_callerInfo.startsWith("/_a"))
            {
                int accountEnd = m_callerInfo.indexOf('/', 1);
                String accountStr = m_callerInfo.substring(3, (accountEnd < 0) ? m_callerInfo.length() : accountEnd);
                if (accountStr.length() > 0)
                    m_accountId = Row.emptyRow().set("id", accountStr).getId("id");
            }
            if (null == m_accountId)
                m_accountId = rs.getId("account-id");
            if (null == m_accountId)
                m_accountId = rs.getId("tree-account-id");

            String lang = (null == m_langOverride)
                    ? m_langDefault
                    : m_langOverride;
            TimeZone timezone = LocalizationPrefs.DEFAULT_TIME_ZONE;
            Id timezoneId = null;
            if (MULTILANGUAGE)
            {
                if (null == m_langOverride)
                {
                    if (!rs.isNull("lang"))
                    {
                        lang = rs.getString("lang");
                    }
                }
                if (!rs.isNull("java-id"))
                {
                    timezone = TimeZone.getTimeZone(rs.getString("java-id"));
                }
                if (!rs.isNull("time-zone-id"))
                {
                    timezoneId = rs.getId("time-zone-id");
                }

            }

            m_prefs = (null == timezoneId) ? new LocalizationPrefs(lang, timezone) : new LocalizationPrefs(lang, timezone, timezoneId);
            m_userLogin = rs.getString("login");
            m_userName = rs.getString("name");

            // Done after everything else so the fields above are already set
            if (hasUserTicket() && !m_sessionFromTicketAllowed)
            {
                // Hides as if user not logged in
                m_cookie = null;
                m_sessionId = null;
                m_userId = null;
            }
        }
    }

    /**
     * Prepare an SQL statement generator
     *
     * @param sql The sql statement.
     * @return the populated DBPreparedStatement object
     */
    public Statement prepareStatement(String sql) throws Exception
    {
        return getConnection(false).prepareStatement(sql, getTimezone(), null, m_useTs, null, getLanguage(), m_dbStatsCollector, null);
    }

    /**
     * Prepare an SQL statement generator
     *
     * @param sql The sql statement.
     * @param f   The filter
     * @return the populated DBPreparedStatement object
     */
    public Statement prepareStatement(String sql, Filter f) throws Exception
    {
        return getConnection(false).prepareStatement(sql, getTimezone(), f, m_useTs, null, getLanguage(), m_dbStatsCollector, null);
    }

    /**
     * Insert or update an object into the DB
     *
     * @param info The row to update or insert
     * @throws Exception on error
     */
    public void update(Row info) throws Exception
    {
        ((Info) info).validate(this);
        try
        {
            getConnection(true).update(((Info) info).getFields(), info, getTimezone(), m_dbStatsCollector);
        } catch (StatusException.Invalid.Missing e)
        {
            getConnection(true).insert(((Info) info).getFields(), info, getTimezone(), m_dbStatsCollector);
        } catch (StatusException.NoData e)
        {
            getConnection(true).insert(((Info) info).getFields(), info, getTimezone(), m_dbStatsCollector);
        }
        getConnection(true).insertOrUpdateExtra(((Info) info).getFields(), ((Info) info).getExtraFields(), info, getTimezone(), m_dbStatsCollector);
        ((Info) info).onAfterUpdate(this, false);
    }

    /**
     * Insert an object into the DB
     *
     * @param info The row to insert
     * @throws Exception on error
     */
    public void insert(Row info) throws Exception
    {
        ((Info) info).validate(this);
        getConnection(true).insert(((Info) info).getFields(), info, getTimezone(), m_dbStatsCollector);
        getConnection(true).insertOrUpdateExtra(((Info) info).getFields(), ((Info) info).getExtraFields(), info, getTimezone(), m_dbStatsCollector);
        ((Info) info).onAfterUpdate(this, false);
    }

    /**
     * Fetch a row object from the DB
     *
     * @param info The row to read
     * @return The row that matches or returned an exception
     * @throws Exception on error
     */
    public Row fetch(Row info) throws Exception
    {
        return fetchRows(info).getRow();
    }

    /**
     * Fetch a row of the given Info class by its primary key
     */
    public Row fetch(Class className, Long id) throws Exception
    {
        Info info = (Info) className.newInstance();
        String pkeyName = info.getFields().primaryKey.name;
        info.set(pkeyName, id.longValue());
        Row row1 = fetch(info);
        return row1;
    }

    /**
     * Fetch a row object from the DB
     *
     * @param info The row to read
     * @return The row that matches
     * @throws Exception on error
     */
    public Rows fetchRows(Row info) throws Exception
    {
        return getConnection(false).fetch(((Info) info).getFields(), ((Info) info).getExtraFields(), info, getTimezone(), getLanguage(), m_dbStatsCollector);
    }

    /**
     * Delete an object from the DB. Throws TooMuchData if more than one delete occurs
     *
     * @param info The row to delete
     * @return True only if the row was deleted, false if a row was not found
     * @throws Exception on error
     */
    public boolean delete(Row info) throws Exception
    {
        int count = deleteRows(info);
        if (count > 1)
            throw new StatusException.TooMuchData();
        ((Info) info).onAfterUpdate(this, true);
        return count == 1;
    }

    /**
     * Delete an object from the DB.
     *
     * @param info The row to delete
     * @return Number of rows affected
     * @throws Exception on error
     */
    public int deleteRows(Row info) throws Exception
    {
        return getConnection(true).delete(((Info) info).getFields(), info, getTimezone(), m_dbStatsCollector);
    }

    /**
     * Get the time zone object
     *
     * @return The time zone object
     * @throws Exception on error
     */
    public TimeZone getTimezone() throws Exception
    {
        populate();
        return m_prefs.getTimezone();
    }

    /**
     * Get the DB connection
     *
     * @param primary Indicates if the primary or report connection should be
     *                gotten.
     * @return The DB connection object
     */
    protected DBConnection getConnection(boolean primary) throws Exception
    {
        long getConnectionStartTime = System.currentTimeMillis();
        // If a report connection was requested return it...
        if (m_useReportDB && !primary)
        {
            if (m_reportcon == null)
            {
                m_reportcon = m_reportDB.getConnection(m_contextGroup);
                m_reportcon.init(m_callerInfo);
            }
            m_dbStatsCollector.setDBConnectionGetTime(System.currentTimeMillis() - getConnectionStartTime);
            return m_reportcon;
        }
        if (m_useBulkReportDB && !primary)
        {
            if (m_bulkreportcon == null)
            {
                m_bulkreportcon = m_bulkReportDB.getConnection(m_contextGroup);
                m_bulkreportcon.init(m_callerInfo);
            }
            m_dbStatsCollector.setDBConnectionGetTime(System.currentTimeMillis() - getConnectionStartTime);
            return m_bulkreportcon;
        }
        if (m_useWarehouseDB && !primary)
        {
            if (m_warehousecon == null)
            {
                m_warehousecon = m_warehouseDB.getConnection(m_contextGroup);
                m_warehousecon.init(m_callerInfo);
            }
            m_dbStatsCollector.setDBConnectionGetTime(System.currentTimeMillis() - getConnectionStartTime);
            return m_warehousecon;
        }
        //
        // No other match, fetch primary connection.
        //
        if (m_connection == null)
        {
            m_connection = m_db.getConnection(m_contextGroup);
            m_connection.init(m_callerInfo);
        }

        m_dbStatsCollector.setDBConnectionGetTime(System.currentTimeMillis() - getConnectionStartTime);

        m_connection.setAllowAutoCommit(m_allowAutoCommit);
        if (m_inTransaction && !m_startedTrans)
        {
            m_connection.begin();
            m_startedTrans = true;
        }
        return m_connection;
    }

    /**
     * Check permissions on an object
     *
     * @param permission The permission to check
     * @param id         The tree id
     * @throws Exception on error
     */
    public void checkPermissions(long permission, Id id) throws Exception
    {
        populate();
        if (BATCH_SESSION == m_sessionId)
            return;
        if (null == id)
            throw new StatusException.NoAccess.Denied();

        // Special case: a user always has MODIFY_MY_INFO, VIEW and SEE_IN_LIST on itself
        if (null != m_userId && (m_userId.getDatabaseId() == id.getDatabaseId()) && (permission == (permission & (Perm.MODIFY_MY_INFO | Perm.VIEW | Perm.SEE_IN_LIST))))
            return;

        // Check cache.
        String key = id.getDatabaseId() + "." + permission;
        if (null == m_permissionMap)
        {
            m_permissionMap = new HashMap<String, Boolean>();
            m_sessionPermMap = new HashMap<String, Rows>();
            m_grantedPermMap = new HashMap<String, Rows>();
        }
        Boolean allowed = m_permissionMap.get(key);
        if (allowed == null)
        {
            allowed = new Boolean(DAL.checkPermissions(this, m_sessionId, m_userId, id, m_ticket, permission, m_sessionPermMap, m_grantedPermMap));
            m_permissionMap.put(key, allowed);
        }

        if (!allowed)
        {
            if (null == m_userId)
                throw new StatusException.NoAccess.NoLogin();
            throw new StatusException.NoAccess.Denied();
        }
    }

    /**
     * Parse user XML information. Note, to redo the
     * session, use InvalidateSession().
     *
     * @param dh The document handler
     * @throws Exception on error
     * @see #invalidateSession().
     */
    @Override
    public void parse(DocumentHandler dh, String name) throws Exception
    {
        populate();

        dh.startElement(name, new ActionResponse.Atts(new String[]{"locale", "time-zone-id", "time-zone-java-id"}, new String[]{
                getLanguage(),
                String.valueOf(getTimeZoneId().getDatabaseId()),
                m_prefs.getTimezone().getID()
        }));
        ActionResponse.addElement(dh, "cookie", m_cookie);
        try
        {
            ActionResponse.addElement(dh, "date", Row.toISO8601(getDate().getTime(), getTimezone(), true));
        } catch (Exception e)
        {
            // No date is written if it cannot be determined
        }

        ActionResponse.addElement(dh, "host", m_proto);
        ActionResponse.addElement(dh, "local-host", ConfigProperty.hostName);
        ActionResponse.addElement(dh, "admin-host", ConfigProperty.adminHost);
        ActionResponse.addElement(dh, "url", m_callerInfo);
        ActionResponse.addElement(dh, "version", ConfigProperty.version);
        if (ConfigProperty.tosCheck)
            ActionResponse.addElement(dh, "tos-version", ConfigProperty.tosRequiredVersion);
        if (ConfigProperty.productNotification)
            ActionResponse.addElement(dh, "product-notification", String.valueOf(ConfigProperty.productNotification));

        if (ConfigProperty.analyticsReport && isLoggedIn() && null != m_accountId &&
                !FeatureManager.isDisabled(m_accountId, AccountFeature.FEATURE_WEBAPP_ANALYTICS_REPORT))
        {
            ActionResponse.addElement(dh, "webapp-analytics-report", "true");
            ActionResponse.addElement(dh, "analytics-server-name", ConfigProperty.analyticsServerName);
            ActionResponse.addElement(dh, "analytics-account-name", ConfigProperty.analyticsAccountName);
            ActionResponse.addElement(dh, "analytics-visitor-namespace", ConfigProperty.analyticsVisitorNamespace);
            ActionResponse.addElement(dh, "analytics-non-script-url", ConfigProperty.analyticsNonScriptUrl);
            ActionResponse.addElement(dh, "analytics-account-domain-periods", new Integer(ConfigProperty.analyticsAccountDomainPeriods).toString());
        }

        if (null != m_accountId)
        {
            AttributeList atts = new ActionResponse.Atts(new String[]{"account-id"}, new String[]{String.valueOf(m_accountId.getDatabaseId())});
            dh.startElement("account", atts);
            dh.endElement("account");
        }
        if (null != m_userId)
        {
            AttributeList atts = new ActionResponse.Atts(new String[]{"user-id", "type"}, new String[]{String.valueOf(m_userId.getDatabaseId()), m_principalType});
            dh.startElement("user", atts);
            ActionResponse.addElement(dh, "name", m_userName);
            ActionResponse.addElement(dh, "login", m_userLogin);
            dh.endElement("user");
        }
        if (null != m_userAgent)
        {
            char[] chars = m_userAgent.toCharArray();
            dh.startElement("user-agent", new AttributeListImpl());
            dh.characters(chars, 0, chars.length);
            dh.endElement("user-agent");
        }

        /* external auth data, if any */
        if (null != m_extAuthInfo)
        {
            AttributeList atts = new ActionResponse.Atts(new String[]{"method", "user", "valid"},
                    new String[]{m_extAuthInfo.getMethod(),
                            m_extAuthInfo.getUser(),
                            "" + m_extAuthInfo.getState()});
            dh.startElement("external-auth", atts);
            dh.endElement("external-auth");
        }
        dh.endElement(name);
    }

    /**
     * Invalidate the session
     */
    public void invalidateSession()
    {
        m_cookie = null;
    }

    /**
     * Invalidate the context
     */
    public void invalidateContext()
    {
        m_populated = false;
    }

    /**
     * Use simple dates instead of timestamps.
     */
    public void useSimpleDates()
    {
        m_useTs = false;
    }

    /**
     * Gets the message for the given message ID in this context's locale.
     *
     * @param messageId The message ID.
     * @return the message, in the context's locale.
     * @throws Exception If the message cannot be found.
     */
    public String getMessage(String messageId) throws Exception
    {
        return (String) LocalizedMessages.getMessage(getLanguage(), messageId);
    }

    /**
     * Describes the active, system and report DBs.
     *
     * @return The debug string
     */
    public static String debugInfo()
    {
        return ("Active DB: " + m_interactiveDB + "\nSystem DB: " + m_systemDB + "\nReport DB: " + m_reportDB);
    }

    /**
     * Initialize all connection pools.
     */
    public static void initConnectionPools()
    {
        m_interactiveDB.initConnectionPool();
        m_systemDB.initConnectionPool();
        m_reportDB.initConnectionPool();
        m_bulkReportDB.initConnectionPool();
        m_warehouseDB.initConnectionPool();
    }

    /**
     * Get the connection pool state.
     *
     * @param dbName The database name
     * @return The current state of the pool
     */
    public static String getConnectionPoolState(String dbName)
    {
        return getDB(dbName).getConnectionPoolState();
    }

    /**
     * Fill the pool to the number of connections
     *
     * @param dbName         The database name
     * @param numConnections The num of connections desired
     * @return numConnections The number of connections added
     */
    public static int fillPool(String dbName, int numConnections)
    {
        return getDB(dbName).fillConnectionPool(numConnections);
    }

    /**
     * Free up the pool to the number of connections
     *
     * @param dbName The database name
     * @param numConnections
     * @return numConnections The number of connections freed
     */
    public static int drainPool(String dbName, int numConnections)
    {
        return getDB(dbName).drainConnectionPool(numConnections);
    }

    /**
     * Simple method to get the correct DB
     *
     * @param dbName The desired DB
     * @return The DB selected, the main pool by default.
     */
    private static DB getDB(String dbName)
    {
        DB selectedDB = m_interactiveDB;
        dbName = dbName.toUpperCase();

        if ("REPORT_POOL".startsWith(dbName))
        {
            selectedDB = m_reportDB;
        } else if ("SYSTEM_POOL".startsWith(dbName))
        {
            selectedDB = m_systemDB;
        } else if ("WAREHOUSE_POOL".startsWith(dbName))
        {
            selectedDB = m_warehouseDB;
        } else if ("BULK_REPORT_POOL".startsWith(dbName))
        {
            selectedDB = m_bulkReportDB;
        }

        return selectedDB;
    }

    /**
     * Set the language.
     *
     * @param lang The language to set in ISO format
     */
    public void setLang(String lang)
    {
        m_prefs.setLanguage(lang);
    }

    /**
     * Set the time zone.
     *
     * @param timezone The timezone
     */
    public void setTimezone(TimeZone timezone)
    {
        m_prefs.setTimeZone(timezone);
    }

    /**
     * Save the user agent
     *
     * @param ua The user agent
     */
    public void setUserAgent(String ua)
    {
        m_userAgent = ua;
    }

    /**
     * Get the ismobile status
     */
    public boolean getIsMobile()
    {
        return m_isMobile;
    }

    /**
     * Save the external auth information
     *
     * @param info The external auth info
     */
    public void setExtAuthInfo(ExternalAuthenticationInfo info)
    {
        m_extAuthInfo = info;
    }

    /**
     * Get the external authentication information
     *
     * @return The external authentication information if set
     */
    public ExternalAuthenticationInfo getExtAuthInfo()
    {
        return m_extAuthInfo;
    }

    /**
     * Dispatch to another action handler
     *
     * @param action The nested action
     * @param req    The request object
     * @param resp   The response object
     * @throws Exception on error
     */
    public void dispatch(String action, ActionRequest req, ActionResponse resp) throws Exception
    {
        ActionDispatcher.dispatch(action, this, req, resp, true);
    }

    /**
     * Dispatch to another action handler
     *
     * @param action                The nested action
     * @param req                   The request object
     * @param resp                  The response object
     * @param throwStatusException  Whether status exceptions are thrown
     * @throws Exception on error
     */
    public void dispatch(String action, ActionRequest req, ActionResponse resp, boolean throwStatusException) throws Exception
    {
        ActionDispatcher.dispatch(action, this, req, resp, throwStatusException);
    }


    /**
     * Lock the database table exclusively
     *
     * @param table Table to lock
     * @throws Exception on error
     */
    public void lockTable(String table) throws Exception
    {
        DB.getUtilityQueries().lockTableExclusive(getConnection(true), table);
    }

    /**
     * Lock the database rows of a SCO exclusively
     *
     * @param scoId The SCO to lock
     * @throws Exception on error
     */
    public void lockScoRows(Id scoId) throws Exception
    {
        DB.getUtilityQueries().lockRowExclusive(getConnection(true), scoId);
    }

    /**
     * Set whether auto commit is allowed on the primary connection.
     */
    protected void setAllowAutoCommit(boolean b)
    {
        m_allowAutoCommit = b;

        // Force connection to update asap
        if (null != m_connection)
        {
            m_connection.setAllowAutoCommit(b);
        }
    }

    /**
     * Set the report connect mode
     */
    protected void setReportMode(boolean mode)
    {
        m_useReportDB = mode;
    }

    /**
     * Set the bulk report connect mode
     */
    protected void setBulkReportMode(boolean mode)
    {
        m_useBulkReportDB = mode;
    }

    /**
     * Set the WH connect mode
     */
    protected void setWarehouseMode(boolean mode)
    {
        m_useWarehouseDB = mode;
    }

    /**
     * Allow auto commit?
     */
    protected boolean allowAutoCommit()
    {
        return m_allowAutoCommit;
    }

    /**
     * Generate a human readable description of the user for error logging
     * purposes
     *
     * @return The user description
     */
    public String getUserDesc()
    {
        StringBuilder desc = new StringBuilder();
        Map<String, String> info = new LinkedHashMap<String, String>();
        try
        {
            if (isLoggedIn())
            {
                desc.append(m_userLogin);
                info.put("user-id", String.valueOf(m_userId.getDatabaseId()));
            } else if (m_sessionId == BATCH_SESSION)
                desc.append("SYSTEM");
            else
                desc.append("PUBLIC");
            if (null != m_cookie)
                info.put("cookie", m_cookie);
            if (null != m_accountId)
                info.put("account-id", String.valueOf(m_accountId.getDatabaseId()));
            if ((null != m_ticket) && (!"no-ticket".equals(m_ticket)))
                info.put("ticket", m_ticket);
            if (null != m_ipAddress)
                info.put("ip", m_ipAddress);
            if (info.size() > 0)
                desc.append(" ").append(TextUtil.mapToString(info));
            return desc.toString();
        } catch (Throwable t)
        {
            logger.info(t);
            return "ERROR";
        }
    }

    public DBStatsCollector getDBStatsCollector()
    {
        return m_dbStatsCollector;
    }

    /**
     * @return DB LogicalIO of the context
     */
    public String getDBLogicalIO()
    {
        return String.valueOf(m_dbStatsCollector.getReadCount()) + "/" + String.valueOf(m_dbStatsCollector.getRowCount());
    }

    public long getDBRowUpdateCount()
    {
        return m_dbStatsCollector.getTotalRowUpdateCount();
    }


    /**
     * Reset any cached session permissions
     */
    public void clearPermissionCache()
    {
        m_permissionMap = null;
        m_sessionPermMap = null;
        m_grantedPermMap = null;
    }

    /**
     * Limited admins can only manage courses and catalogs
     *
     * @return true - if limited admin
     *         false - if super admin
     *         or user is not admin(member of administrator group)
     */
    public boolean isLimitedAdmin()
    {
        try
        {
            if (!isLoggedIn()) return false;

            Row row = PrincipalManager.getGroupByType(this, Principal.TYPE_ADMINS_LIMITED, getAccount());
            Principal group = new Principal(row.getId(Principal.ID));

            if (!PrincipalManager.isMemberOf(this, getUser(), group)) return false;

            try
            {
                checkPermissions(Perm.PROMOTE_TO_ADMIN, getAccount());  // if no exception we are Super administrator
                return false;
            } catch (Exception e)
            {
            }

            return true;
        } catch (Exception e)
        {
            logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * Training manager like admin can manage courses and catalogs
     *
     * @return true - if member of the course admins group without MODIFY on the account
     *         false - otherwise
     */
    public boolean isTrainingManager()
    {
        try
        {
            if (!isLoggedIn())
                return false;
            try
            {
                checkPermissions(Perm.MODIFY, getAccount());
                return false;
            } catch (Exception e)
            {
                // No MODIFY on the account, but may be member of training manager group
                Row row = PrincipalManager.getGroupByType(this, Principal.TYPE_COURSE_ADMINS, getAccount());
                Principal group = new Principal(row.getId(Principal.ID));
                if (PrincipalManager.isMemberOf(this, getUser(), group))
                    return true;
                return false;
            }
        } catch (Exception e)
        {
            logger.error("Exception thrown", e);
        }
        return false;
    }

    public boolean isMemberOfGroup(String groupId)
    {
        boolean isMember = false;
        try
        {
            isMember = isMemberOfGroup(groupId, getAccount());
        } catch (Exception e)
        {
            logger.error(e.getMessage());
        }
        return isMember;
    }

    /*
         * 1- isLoggedIn
         * 2- get group of accountId
         * 3- get principal id from above row
         * 4- check if is a member of
         *
         * returns true only if all steps succeed
         */
    public boolean isMemberOfGroup(String groupId, Id accountId)
    {
        try
        {
            if (!isLoggedIn()) return false;

            Row row = PrincipalManager.getGroupByType(this, groupId, accountId);
            Principal group = new Principal(row.getId(Principal.ID));

            if (!PrincipalManager.isMemberOf(this, getUser(), group)) return false;

            return true;
        } catch (Exception e)
        {
            logger.error(e.getMessage());
        }
        return false;
    }


    /**
     * Populate the context, then use the batch session id.
     *
     * @throws Exception if populate throws an exception
     */
    public void setBatchSessionId () throws Exception
    {
        populate();
        m_sessionId = BATCH_SESSION;
    }

    public boolean isStatefulCookie()
    {
        boolean isStateful = false;
        if (m_cookie != null && m_cookie.length() > 0)
        {
            isStateful = m_cookie.startsWith("state");
        }
        return isStateful;
    }
}
