/*
 * Represents one named database pool (main, system, report and so on) and hands out connections
 * from it. The constructor stores the name and URL, looks up the JDBC data source under
 * java:comp/env and wraps it in an MSSQL or PostgreSQL subclass of BaseDataSource, logs the pooled
 * data source's settings, and adds itself to a static list that destroyAll later closes.
 * getConnection creates DBConnection objects in a retry loop whose limit a detected failover can
 * lift for the main and system pools. getJDBCConnection takes a pooled connection, under a
 * Kerberos login when the data source asks for one, and sets the network timeout on SQL Server
 * connections.
 */
package com.lanvadex.airspeed.db;

import adobe.jdbc.extensions.ExtConnection;
import adobe.jdbcx.postgresql.PostgreSQLDataSource;
import adobe.jdbcx.sqlserver.SQLServerDataSource;
import adobe.pool.ConnectionPoolMonitor;
import adobe.pool.PooledConnectionDataSource;

import com.adobe.connect.dal.CoreDAL;
import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.log.ThreadLogger;
import com.sun.security.auth.callback.TextCallbackHandler;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.sql.DataSource;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <CODE>DB</CODE> provides an interface to the database system used by Airspeed.
 * Specifically, it is used to get a database connection through the <CODE>getConnection</CODE>
 * method. Once a connection is obtained, it may be closed and put back into the connection
 * pool using the <CODE>returnConnection</CODE> method.
 */
public class DB {

    private static final Logger logger = LogManager.getLogger(DB.class);

    /**
     * isFailingOver treats SQLState 40001 or 08S01 as a failover by itself, but HY000 only
     * together with error code 6005.
     */
    private static final String DB_CONNECTION_FAILOVER_SQLSTATE = "40001";
    private static final String DB_FAILURE_SQLSTATE = "08S01";
    private static final String DB_GENERIC_ERROR_SQLSTATE = "HY000";
    private static final int DB_SHUT_DOWN_ERROR_CODE = 6005;


    public static final String MAIN_DB = "main";
    public static final String SYSTEM_DB = "system";
    public static final String REPORT_DB = "report";

    public static final String BULK_REPORT_DB = "bulkReport";
    public static final String WAREHOUSE_DB = "warehouse";

    /**
     * Every constructed DB is added here by its constructor; destroy and destroyAll remove
     * entries.
     */
    private static final List<DB> m_dbs = new LinkedList<DB>();

    protected static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    protected static final Calendar CAL = Calendar.getInstance(UTC);
    /**
     * Shared by all DB instances and set only by initUtilityQueries; getUtilityQueries returns it
     * only while ConfigProperty.dbAdapter is set.
     */
    private static DBUtilityQueries m_util = null;

    private BaseDataSource m_datasource = null;

    private String m_dbName;

    private PooledConnectionDataSource m_jdbcPool = null;

    public boolean dbSchemaInitialized;

    private String m_url;

    /**
     * Loads the adapter class named in the configuration and creates it through its no-argument
     * constructor; the class must implement DBUtilityQueries or the cast throws. With no adapter
     * configured m_util stays null and each DB asks its data source instead. Must run before
     * getUtilityQueries when an adapter is configured, or that returns null.
     */
    public static void initUtilityQueries() throws Exception {
        if(ConfigProperty.dbAdapter != null) {
            Class<?> adapter = Class.forName(ConfigProperty.dbAdapter);
            m_util = (DBUtilityQueries) adapter.newInstance();
        }
    }

    public DBUtilityQueries getUtilityQueries(){

        if (ConfigProperty.dbAdapter != null)
            return m_util;
        else
            return getDataSource().getUtilityQueries();
    }

    /**
     * Looks up the JDBC data source and wraps it in the matching <code>BaseDataSource</code>.
     */
    public void initDataSource() {

        // For MAIN_DB this is "ds/main", the same name BaseDataSource.getDataSourceName builds
        // from the pool name.
        String dataSourceName = getDataSourceName();

        try {
            Context initCtx = new InitialContext();
            Context envCtx = (Context) initCtx.lookup("java:comp/env");
            DataSource jdbcDataSource = (DataSource)envCtx.lookup(dataSourceName);

            // Leaving m_datasource null here means getDataSource returns null for this DB.
            if (jdbcDataSource == null) {
                logger.error("DataSource lookup returned null for name: {}", dataSourceName);
                return;
            }

            // The concrete JDBC class picks the wrapper, and m_dbName becomes the wrapper's pool
            // name so its getNetworkTimeout picks this pool's timeout. Any other type reaches the
            // catch below, is only logged, and m_datasource stays null; the constructor still
            // continues.
            if (jdbcDataSource instanceof SQLServerDataSource)
                m_datasource = new MSSQLDataSource(jdbcDataSource, m_dbName, m_url);
            else if (jdbcDataSource instanceof PostgreSQLDataSource)
                m_datasource = new PostgresDataSource(jdbcDataSource, m_dbName, m_url);
            else
                throw new Exception("something");

        } catch (Exception ex) {

            logger.error("Unable to initialize data source: {}", dataSourceName, ex);
        }

    }

    protected String getDataSourceName() {
        return "ds/" + m_dbName;
    }
    /**
     * returns instance of <code>BaseDataSource</code>
     * @return the data source of this database
     */
    public BaseDataSource getDataSource() {
        return m_datasource;
    }

    /**
     * Needs a data source set by initDataSource; with none, the call on null throws
     * NullPointerException.
     */
    public String getDBType() {
        return m_datasource.getDBType();
    }

    /**
     * Database constructor
     * 
     * @param url The JDBC url for accessing the database
     */
    public DB(String url) {
        this(url, MAIN_DB);
    }

    /**
     * Name and URL must be set first because initDataSource reads both. Lookup failures in
     * initDataSource and configureConnectionPool are logged, not thrown, so the object is
     * registered in m_dbs even when they fail.
     */
    public DB(String url, String dbName) {
        setDBName(dbName);
        setURL(url);
        initDataSource();
        configureConnectionPool();
        m_dbs.add(this);
    }
    /**
     * destroy DB connection
     */
    public void destroy() {
        // If the pool lookup or close throws, the error is only logged and this DB stays in m_dbs.
        try {
            PooledConnectionDataSource pool = this.getConnectionPool();
            pool.close();
            m_dbs.remove(this);
        } catch (Exception e) {
            logger.error("DB.destroy(), exception caught: " + e);
        }
    }


    /**
     * Method used to close all the database connections in the Airspeed pool.
     * 
     */
    public synchronized static void destroyAll(boolean shuttingDown) {

        // Sequences are reset only on a restart-style call; on shutdown this step is skipped.
        if (!shuttingDown) {
            CoreDAL.resetSequences();
        }

        // close database connections and remove elements of the list
        while (m_dbs.size() > 0) {
            try {
                Iterator<DB> i = m_dbs.iterator();
                while (i.hasNext()) {
                    DB db = i.next();
                    db.destroy();
                    m_dbs.remove(db);
                }
            } catch (ConcurrentModificationException e) {
                // ignore
            }
        }
        // Only on shutdown: removes the first registered driver whose class name equals
        // ConfigProperty.dbDriver, ignoring case, then stops.
        if (shuttingDown) {
            // deregister the current jdbc driver class
            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                Driver driver = drivers.nextElement();
                try {
                    // now deregister it
                    if (ConfigProperty.dbDriver.equalsIgnoreCase(driver.getClass().getName())) {
                        DriverManager.deregisterDriver(driver);
                        logger.info("Deregistering jdbc driver: " + driver);
                        break;
                    }
                } catch (SQLException e) {
                    logger.error("DB.destroyAll(), exception caught: " + e);
                }
            }
        }
    }

    public synchronized int drainConnectionPool(int numConnections) {
        int connectionsDrained = 0;

        return connectionsDrained;
    }
    public synchronized int fillConnectionPool(int numConnections) {
        int connectionsFilled = 0;
        return connectionsFilled;
    }

    /**
     * Sets the JDBC url.
     * 
     * @param aURL The new url value
     */
    public void setURL(String aURL) {
        m_url = aURL;
    }
    public String getURL() {
        return m_url;
    }
    public void setDBName(String dbName) {
        m_dbName = dbName;
    }
    public String getDBName() {
        return m_dbName;
    }

    public void setDBSchemaInitialized(boolean init){
        dbSchemaInitialized = init;
    }

    public boolean isDBSchemaInitialized(){
        return dbSchemaInitialized;
    }

    /**
     * Method used to get a database connection from the pool.
     * 
     * @return the new database connection
     * @exception Exception Exception
     */
    public DBConnection getConnection(Object requestTracker) throws Exception {

        // retries counts consecutive failures and retryConnection decides after each one; no delay
        // is taken between attempts here. With dbMaxConnectionRetryCount = 3, failures at retries
        // 0, 1 and 2 are retried and a fourth failure is thrown, so at most four attempts are made
        // unless a failover keeps retry true.
        DBConnection con = null;
        int retries = 0;
        while (con == null) {
            try {
                con = new DBConnection(this);
            } catch (Throwable e) {
                if (retryConnection(e, retries)) {
                    retries++;
                    if (con != null) {
                        con.close();
                        con = null;
                    }
                } else {
                    logger.error("Connection cannot be created. Reason: " + e.getMessage(), e);
                    logger.info(retries + " consecutive attempts to created connection failed");
                    // A failure that is not retried reaches the caller wrapped in
                    // StatusException.InternalError with the original cause.
                    throw new StatusException.InternalError(e);
                }
            }
        }

        return con;
    }

    private boolean retryConnection(Throwable e, int retryCount) {

        // The count limit is the base rule; a failover detected below can only turn retry on,
        // never off.
        boolean retry = retryCount < ConfigProperty.dbMaxConnectionRetryCount;

        if (e instanceof SQLException) {
            SQLException sqle = (SQLException)e;
            logger.warn("SQLException caught in DB.getConnection(), e=" + sqle + ", SQLState: " + sqle.getSQLState() + ", errorCode: " + sqle.getErrorCode() + (retry ? ", retrying" : ", failing"));
            try {
                // A failover lifts the limit only for the main and system pools, so they keep
                // retrying as long as failover errors continue; other pools still stop at the
                // limit.
                if (DB.isFailingOver(sqle)) {
                    logger.info("DB.getConnection(), detected " + m_dbName + " DB failover ");
                    if (m_dbName.equalsIgnoreCase(MAIN_DB) || m_dbName.equalsIgnoreCase(SYSTEM_DB)) {
                        retry = true;
                    }
                }

            } catch (Exception e1) {
                // ignore
            }
        } else
            logger.warn("Exception caught in DB.getConnection(), e=" + e + (retry ? ", retrying" : ", failing"));

        return retry;
    }


    /**
     * Checks whether the exception signals a database failover.
     * @param sqle
     * @return true if the database is failing over
     */
    public static boolean isFailingOver(SQLException sqle) {

        // Example: SQLState "HY000" with error code 6005 counts as failover, while "HY000" with
        // any other code does not; the state match ignores case.
        boolean isDBFailingOver = false;

        String sqlState  = sqle.getSQLState();
        int errorCode = sqle.getErrorCode();

        if (DB_CONNECTION_FAILOVER_SQLSTATE.equalsIgnoreCase(sqlState)) {
            isDBFailingOver = true;
        } else if (DB_FAILURE_SQLSTATE.equalsIgnoreCase(sqlState)) {
            isDBFailingOver = true;
        } else if (DB_GENERIC_ERROR_SQLSTATE.equalsIgnoreCase(sqlState) && DB_SHUT_DOWN_ERROR_CODE == errorCode) {
            isDBFailingOver = true;
        }

        if(isDBFailingOver){
            String logMessage = "DB is failing over - SQLState: " + sqlState + ", errorCode: " + errorCode;
            ThreadLogger.log(Level.WARN, logger, logMessage);
        }

        return isDBFailingOver;
    }

    /**
     * Method used to return a database connection back to the pool.
     * 
     * @param c the connection to return
     * @exception SQLException SQLException
     */
    public void returnConnection(DBConnection c) throws SQLException {
        c.close();
    }

    /**
     * Method used to get a database connection from the pool.
     * 
     * @return the JDBC connection
     * @exception Exception Exception
     */
    protected Connection getJDBCConnection() throws Exception {

        // getAuthenticationMethod must return non-null here, since equals is called on it
        // directly.
        Connection connection = null;

        if (logger.isDebugEnabled()) {
            logger.debug("m_jdbcDataSource.getAuthenticationMethod() = " + getDataSource().getAuthenticationMethod());
        }
        // Both "kerberos" and "auto" take the JAAS path; the login configuration must contain an
        // entry named KerberosAuth or constructing the LoginContext fails.
        if (getDataSource().getAuthenticationMethod().equals("kerberos") || getDataSource().getAuthenticationMethod().equals("auto")) {
            LoginContext lc = null;
            Subject subject = null;
            try {
                lc = new LoginContext("KerberosAuth", new TextCallbackHandler());
            } catch (Exception Ex) {
                logger.warn("Kerberos: unable to create LoginContext, e= " + Ex);
                throw Ex;
            }

            try {
                // The subject from this login is the identity the pool call below runs under.
                lc.login();
                subject = lc.getSubject();
            } catch (Exception Ex) {
                logger.warn("Kerberos: Login failed, e= " + Ex);
                throw Ex;
            }

            // The pooled connection is taken inside Subject.doAs so that it runs with the Kerberos
            // subject from the login above. A pool failure here is logged and rethrown, and
            // getJDBCConnection passes the original exception on to the caller.
            PrivilegedExceptionAction<Object> privilegedGetConnection = new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws Exception {
                    Connection conn=null;
                    try {
                        conn = getConnectionPool().getConnection();
                        return conn;
                    } catch (Exception Ex) {
                        logger.warn("Kerberos: unable to connect to DB, e= " + Ex);
                        throw Ex;
                    }
                }
            };
            try {
                // Subject.doAs wraps checked exceptions from run in PrivilegedActionException;
                // unwrapping gives callers the pool's own exception.
                connection = (Connection) Subject.doAs(subject, privilegedGetConnection);
            } catch (PrivilegedActionException pae) {
                throw pae.getException();
            }
        } else {
            connection = getConnectionPool().getConnection();
        }
        if (connection instanceof ExtEmbeddedConnection) {
            ((ExtEmbeddedConnection)connection).unlock("<UNLOCK_CODE>");
        }
        // apply the pool's network timeout (seconds, converted to ms) to SQL Server connections
        if (connection instanceof ExtConnection && getDBType().equals("mssql")) {
            // The pool timeout is in seconds and setNetworkTimeout takes milliseconds, e.g. 30
            // becomes 30000. This runs only when getDBType returns exactly "mssql".
            int timeout =  getDataSource().getNetworkTimeout() * 1000;

            ((ExtConnection)connection).setNetworkTimeout(timeout);
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Network timeout for database %s has been set to %d ms", m_dbName, timeout));
            }
        }
        return connection;
    }

    /**
     * Get the connection pool stats in string form.
     * 
     * @return the connection pool state
     */
    @Override
    public String toString() {
        return getConnectionPoolState();
    }

    /**
     * The monitor is found by the name m_dbName + "Pool-" + the data source user, e.g. "mainPool-"
     * plus the user. Any missing pool, data source or monitor, or any exception, leaves both
     * counts as "unknown", e.g. "main: Free connections = unknown, Busy connections = unknown".
     */
    public String getConnectionPoolState() {

        String free = "unknown";
        String busy = "unknown";

        try {

            PooledConnectionDataSource pool = this.getConnectionPool();

            if (pool != null) {

                BaseDataSource datasource = this.getDataSource();

                if (datasource != null) {

                    ConnectionPoolMonitor monitor = PooledConnectionDataSource.getMonitor(m_dbName + "Pool-" + datasource.getUser());

                    if (monitor != null) {
                        busy = ((Integer) monitor.getNumActive()).toString();
                        free = ((Integer) monitor.getNumAvailable()).toString();
                    }
                }
            }

        } catch (Exception e) {
            logger.error("DB.getConnectionPoolState(), exception caught: " + e);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(m_dbName);
        sb.append(": ");
        sb.append("Free connections = ");
        sb.append(free);
        sb.append(", Busy connections = ");
        sb.append(busy);

        return sb.toString();
    }

    /**
     * Get connection pool name.
     *
     * @return String
     */
    private String getConnectionPoolName() {
        // For MAIN_DB this gives "pool/mainPool", looked up under java:comp/env.
        String name = "pool/" + m_dbName + "Pool";

        return name;
    }
    /**
     * @return the jdbc pool looked up from the comp/env context
     * @throws Exception
     */
    private PooledConnectionDataSource getConnectionPool() throws Exception {

        // The pool is looked up on first use and cached. A failed lookup throws before m_jdbcPool
        // is assigned, so a later call tries again.
        if (m_jdbcPool == null) {

            Context initCtx = new InitialContext();
            Context envCtx = (Context) initCtx.lookup("java:comp/env");

            String connectionPoolName = getConnectionPoolName();
            m_jdbcPool = (PooledConnectionDataSource) envCtx.lookup(connectionPoolName);

        }
        return m_jdbcPool;
    }
    
    /**
     * Only reads and logs the pool's settings; any failure, such as a missing pool, is logged as a
     * warning so the constructor does not throw.
     */
    private void configureConnectionPool() {
        try {

            PooledConnectionDataSource pool = this.getConnectionPool();
            logger.info(getConnectionPoolName() + " configured to initial: " + pool.getInitialPoolSize() + ", min: " + pool.getMinPoolSize() + ", max: " + pool.getMaxPoolSize() + ", behavior: " + pool.getMaxPoolSizeBehavior() + ", propertyCycle: " + pool.getPropertyCycle() + ", maxIdleTime: " + pool.getMaxIdleTime() + ", loginTimeout: " + pool.getLoginTimeout() + ", tracing: " + pool.isTracing());

        } catch (Exception e) {
            logger.warn("Exception caught in DB.configureConnectionPool(), e= " + e);
        }

    }
}
