/*
 * Wraps one named SQL Server connection pool and its data source, both found by JNDI under
 * java:comp/env, and keeps each constructed instance in a static list so destroyAll can close them
 * together. The constructor turns a JDBC-style URL into host, port, database, credentials and
 * failover settings and applies them, along with a session initialization string, to the data
 * source. getConnection builds DBConnection wrappers in a retry loop. getJDBCConnection is the one
 * method here that takes a raw connection from the pool, logging in through Kerberos first when
 * the data source's authentication method asks for it. A static DBUtilityQueries object, loaded by
 * class name from configuration, is shared by all instances.
 */
package com.lanvadex.airspeed.db;

import com.adobe.connect.dal.CoreDAL;
import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import macromedia.jdbc.extensions.ExtConnection;
import macromedia.jdbcx.sqlserver.SQLServerDataSource;
import macromedia.pool.ConnectionPoolMonitor;
import macromedia.pool.PooledConnectionDataSource;

import org.apache.log4j.Logger;

public class DB
{
	private static final Logger logger = Logger.getLogger(DB.class);
	/**
	 * Retry limit for getConnection: retry counts 0, 1 and 2 retry and count 3 fails, giving at
	 * most four attempts unless a failover on the main or system database keeps the loop going.
	 */
	private static int MAX_CONNECTION_RETRIES = 3;
	
	// SQL state reported while a connection is failing over to the partner server
	private static final String DB_CONNECTION_FAILOVER_SQLSTATE = "40001";
	/**
	 * Stored under this mixed-case key by parseDBUrl, while every other URL key is upper-cased, so
	 * the containsKey checks in configureDataSource match either way.
	 */
	private static final String DB_URL_PARAM_ALTERNATESERVERS = "AlternateServers";
	private static final String DB_URL_PARAM_CONNECTIONRETRYCOUNT = "CONNECTIONRETRYCOUNT";
	private static final String DB_URL_PARAM_CONNECTIONRETRYDELAY = "CONNECTIONRETRYDELAY";
	private static final String DB_URL_PARAM_FAILOVERMODE = "FAILOVERMODE";
	private static final String DB_URL_PARAM_FAILOVERPRECONNECT = "FAILOVERPRECONNECT";
	private static final String DB_URL_PARAM_FAILOVERGRANULARITY = "FAILOVERGRANULARITY";
	private static final String DB_URL_PARAM_ENCRYPTIONMETHOD = "ENCRYPTIONMETHOD";
	private static final String DB_URL_PARAM_VALIDATESERVERCERTIFICATE = "VALIDATESERVERCERTIFICATE";

	public static final String MAIN_DB 			= "main";
	public static final String SYSTEM_DB 		= "system";
	public static final String REPORT_DB 		= "report";
	public static final String BULK_REPORT_DB 	= "bulkReport";
	public static final String WAREHOUSE_DB 	= "warehouse";
	
	/**
	 * Registry of live instances: constructors add to it, destroy removes from it, and destroyAll
	 * walks it; the list itself is not synchronized.
	 */
	private static final List<DB>  m_dbs = new LinkedList<DB>();
	
	protected static final TimeZone 		UTC = TimeZone.getTimeZone("UTC");
	protected static final Calendar 		CAL = Calendar.getInstance(UTC);
	
	private String m_dbName;
	private String m_url;
	private PooledConnectionDataSource m_jdbcPool	= null;
	private SQLServerDataSource m_jdbcDataSource	= null;
	/**
	 * Static, so one adapter serves every DB; it stays null until initUtilityQueries has run.
	 */
	private static DBUtilityQueries m_util			= null;
	
	public static void initUtilityQueries()
	throws Exception
	{
		// The configured adapter class needs a public no-argument constructor and must implement
		// DBUtilityQueries, or this throws and m_util is left unchanged.
		Class<?> adapter = Class.forName(ConfigProperty.dbAdapter);
		m_util = (DBUtilityQueries) adapter.newInstance();
	}
	
	public static DBUtilityQueries getUtilityQueries()
	{
		return m_util;
	}
	
	public DB(String url)
	{
		// With no pool name given, the instance uses "main", which looks up "ds/main" and
		// "pool/mainPool".
		this(url, MAIN_DB);
	}
		
	public DB(String url, String poolName)
	{
		// Name and URL must be set first, because the JNDI names come from m_dbName and
		// configureDataSource parses m_url.
		setDBName(poolName);
		setURL(url);
		configureDataSource();
		configureConnectionPool();
		// Registration happens even when configuration failed, since both configure methods only
		// log their exceptions.
		m_dbs.add(this);
	}
	
	public void destroy()
	{
		try 
		{
			PooledConnectionDataSource pool = getConnectionPool();
			// If close throws, the remove below is skipped and this DB stays in m_dbs, which makes
			// a later destroyAll pass remove nothing and stop.
			pool.close();
			m_dbs.remove(this);
		} 
		catch (Exception e) 
		{
			logger.error("DB.destroy(), exception caught: " + e);
		}
	}
	
	public static synchronized void destroyAll(boolean shuttingDown)
	{
		// The CoreDAL.resetSequences call is made only when not shutting down.
		if (!shuttingDown)
			CoreDAL.resetSequences();
		
		// destroy() removes each DB from m_dbs while this iterator is walking it, which raises
		// ConcurrentModificationException. Swallowing it and restarting the outer loop repeats the
		// pass until the list is empty or a pass removes nothing.
		int before = -1;
		while (m_dbs.size() > 0 && m_dbs.size() != before)
		{
			before = m_dbs.size();
			try 
			{
				Iterator<DB> i = m_dbs.iterator();
				while (i.hasNext()) 
				{
					DB db = i.next();
					db.destroy();
				}
			} 
			catch (ConcurrentModificationException e) 
			{
			}
		}
		
		if (shuttingDown)
		{
			Enumeration<Driver> drivers = DriverManager.getDrivers();
			while (drivers.hasMoreElements())
			{
				Driver driver = drivers.nextElement();
				try
				{
					// Matches the configured driver class name case-insensitively; only the first
					// match is deregistered, and a SQLException is logged before moving on to the
					// next driver.
					if ( ConfigProperty.dbDriver.equalsIgnoreCase(driver.getClass().getName()) )
					{
						DriverManager.deregisterDriver(driver);
						logger.info("Deregistering jdbc driver: " + driver);
						break;
					}
				}
				catch (SQLException e)
				{
					 logger.error("DB.destroyAll(), exception caught: " + e);
				}
			}
		}
	}
	
	public synchronized int drainConnectionPool(int numConnections)
	{
		int connectionsDrained = 0;
		return connectionsDrained;
	}
	
	public synchronized int fillConnectionPool(int numConnections)
	{
		int connectionsFilled = 0;
		return connectionsFilled;
	}
	
	public void setURL(String url)
	{
		m_url = url;
	}
	
	public String getURL()
	{
		return m_url;
	}
	
	public void setDBName(String dbName)
	{
		m_dbName = dbName;
	}
	
	public String getDBName()
	{
		return m_dbName;
	}
	
	protected String getExternalDBName()
	throws Exception
	{
		// Returns the database name that configureDataSource set from the URL's DatabaseName
		// parameter, not the pool name held in m_dbName.
		return getDataSource().getDatabaseName();
	}

	public DBConnection getConnection(Object key)
	throws Exception
	{
		int retries = 0;
		DBConnection con = null;
		
		// Each failed attempt asks retryConnection whether to go on; the attempts follow one
		// another directly, and the final failure is wrapped in StatusException.InternalError.
		while (con==null)
		{
			try
			{
				con = new DBConnection(this);
			}
			catch (Throwable e)
			{
				if ( retryConnection(e, retries) ) {
					++retries;
					if (con != null) {
						con.close();
						con = null;
					}
				} else {
					throw new StatusException.InternalError(e);
				}
			}		
		}
		return con;
	}	
	
	private boolean retryConnection(Throwable e, int retryCount)
	{
		// Count-based default, for example retryCount 2 gives true and retryCount 3 gives false; a
		// failover on main or system below can still turn false into true.
		boolean retry = (retryCount < MAX_CONNECTION_RETRIES);
		
		if (e instanceof SQLException) 
		{
			SQLException sqle = (SQLException) e;
			logger.warn("SQLException caught in DB.getConnection(), e=" + sqle 
					+ ", SQLState: " + sqle.getSQLState() 
					+ ", errorCode: " + sqle.getErrorCode()
					+ (retry ? ", retrying" : ", failing"));     
			
			try 
			{
				// Any exception while checking for failover is swallowed, so the count-based
				// answer stands.
				if (isConnectionFailingOver(sqle)) {
					logger.info("DB.getConnection(), detected " + m_dbName + " DB failover ");
					// only the main and system databases keep retrying during failover
					if ( m_dbName.equalsIgnoreCase(MAIN_DB) ||
						 m_dbName.equalsIgnoreCase(SYSTEM_DB) ) {
						retry = true;
					}
				}
			} 
			catch (Exception exception) 
			{
			}
		} 
		else 
		{
			logger.warn("Exception caught in DB.getConnection(), e=" + e
					+ (retry ? ", retrying" : ", failing"));
		}
		
		return retry;
	}
	
	private boolean isConnectionFailingOver(SQLException sqle)
	{
		boolean isDBFailingOver = false;
		String sqlState = sqle.getSQLState();
		// A SQLException without a SQLState is never treated as a failover.
		if (sqlState != null) {
			isDBFailingOver = DB_CONNECTION_FAILOVER_SQLSTATE.equalsIgnoreCase(sqlState);
		}
		return isDBFailingOver;
	}
	
	public void returnConnection(DBConnection c)
	throws SQLException
	{
		// Returning a connection means closing the DBConnection wrapper.
		c.close();
	}
	
	protected Connection getJDBCConnection()
	throws Exception
	{	   	
	   	Connection connection = null;
	   	
	   	if (logger.isDebugEnabled()) {
	   		logger.debug("m_jdbcDataSource.getAuthenticationMethod() = " + m_jdbcDataSource.getAuthenticationMethod());
	   	}
	   	// Reads m_jdbcDataSource directly rather than through getDataSource, so it relies on
	   	// configureDataSource having completed the lookup in the constructor.
	   	if ( m_jdbcDataSource.getAuthenticationMethod().equals("kerberos") || 
	    		m_jdbcDataSource.getAuthenticationMethod().equals("auto")  ) {
	   		LoginContext lc = null;

	   		try {
	   			// Uses the JAAS login configuration entry named "KerberosAuth";
	   			// TextCallbackHandler asks on the text console for anything the configuration does
	   			// not supply.
	   			lc = new LoginContext("KerberosAuth", new TextCallbackHandler());
	   		} catch (Exception Ex) {
	   			logger.warn("Kerberos: unable to create LoginContext, e= " + Ex);
	   			throw Ex;
	   		}

	   		// attempt authentication from a KDC
	   		Subject subject = null;      // the authenticated Subject
	   		try {
	   			lc.login();
	   			subject = lc.getSubject();
	   		} catch (Exception Ex) {
	   			logger.warn("Kerberos: Login failed, e= " + Ex);
	   			throw Ex;
	   		}
	   		
	   		// The pool connection is opened inside doAs so the driver runs with the Kerberos
	   		// subject from the login. Inside run() a failure is logged and rethrown, and the
	   		// original exception is passed on to the caller.
	   		try {
	   		connection = (Connection) Subject.doAs(
	   			subject,
	   			new PrivilegedExceptionAction<Object>() {
	   				@Override
	   				public Object run() throws Exception {
	   					Connection conn = null;
	   					try {
	   						conn = getConnectionPool().getConnection();
	   						return conn;
	   					} catch (Exception Ex) {
	   						logger.warn("Kerberos: unable to connect to DB, e= " + Ex);
	   						throw Ex;
	   					}
	   				}
	   			} 
	   		);
	   		} catch (PrivilegedActionException pae) {
	   			// Unwraps the checked exception thrown inside run(), so callers see the driver's
	   			// own exception rather than PrivilegedActionException.
	   			throw pae.getException();
	   		}
	   	}  
		else
		{
			connection = getConnectionPool().getConnection();
		}
	
	   	if (connection instanceof ExtEmbeddedConnection) 
	    {
	    	ExtEmbeddedConnection embeddedCon = (ExtEmbeddedConnection) connection;
	    	 // Applied to every connection of this type, on both the Kerberos path and the plain
	    	 // path.
	    	 embeddedCon.unlock("UNLOCK_CODE_PLACEHOLDER");
	    }
	    
	    // A setting of zero or less leaves the driver's network timeout untouched.
	    if (ConfigProperty.dbNetworkTimeout > 0)
	    {
		    if (connection instanceof ExtConnection) 
		    {
		    	ExtConnection extConnection = (ExtConnection) connection;
		    	// Configured in seconds and converted here, for example 30 becomes 30000
		    	// milliseconds.
		    	extConnection.setNetworkTimeout(ConfigProperty.dbNetworkTimeout * 1000);	// msecs
		    }
	    }
	    
	    return connection;
	 }
	
	@Override
	public String toString()
	{
		return getConnectionPoolState();
	}
	
	public String getConnectionPoolState()
	{
		// Both counts stay "unknown" when the pool, data source or monitor is missing or a lookup
		// throws.
		String free = "unknown";
		String busy = "unknown";
		
		try 
		{
			PooledConnectionDataSource pool = getConnectionPool();
			if (pool != null)
			{
				SQLServerDataSource dataSource = getDataSource();
				if (dataSource != null)
				{
					// The monitor name joins pool name and database user, for example pool "main"
					// and user "app" give "mainPool-app"; the output then reads "main: Free
					// connections = 5, Busy connections = 2".
					ConnectionPoolMonitor monitor = PooledConnectionDataSource.getMonitor(m_dbName + "Pool-" + dataSource.getUser()); 
					if (monitor != null)
					{
						busy = new Integer(monitor.getNumActive()).toString();
						free = new Integer(monitor.getNumAvailable()).toString();
					}
				}
			}
		} 
		catch (Exception e) 
		{
			logger.error("DB.getConnectionPoolState(), exception caught: " + e);
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(m_dbName).append(": ");
		sb.append("Free connections = ").append(free);
		sb.append(", Busy connections = ").append(busy);
		
		return sb.toString();
	}
	
	private String getDataSourceName()
	{
		return "ds/" + m_dbName;
	}
	
	private String getConnectionPoolName()
	{
		return "pool/" + m_dbName + "Pool";
	}
		
	private PooledConnectionDataSource getConnectionPool() 
	throws Exception
	{
		// Lazy JNDI lookup whose result is cached on this instance; the check-then-set is not
		// synchronized.
		if (m_jdbcPool == null) 
		{
			javax.naming.Context initCtx = new InitialContext();
            javax.naming.Context envCtx = (javax.naming.Context) initCtx.lookup("java:comp/env");
            // For m_dbName "report" this looks up "pool/reportPool".
            m_jdbcPool =  (PooledConnectionDataSource) envCtx.lookup(getConnectionPoolName());
		}
		return m_jdbcPool;
	}
	
	private SQLServerDataSource getDataSource()
	throws Exception
	{
		if (m_jdbcDataSource == null) 
		{
			javax.naming.Context initCtx = new InitialContext();
            javax.naming.Context envCtx = (javax.naming.Context) initCtx.lookup("java:comp/env");
            // For m_dbName "report" this looks up "ds/report".
            m_jdbcDataSource =  (SQLServerDataSource) envCtx.lookup(getDataSourceName());
		}
		return m_jdbcDataSource;
	}
	
	private void configureConnectionPool()
	{
		try
		{
			PooledConnectionDataSource pool = getConnectionPool();
			// Only logs the pool's settings as found in JNDI; nothing on the pool is changed here.
			logger.info(getConnectionPoolName() + " configured to " +
					"initial: " + pool.getInitialPoolSize() + ", " +
					"min: " + pool.getMinPoolSize() + ", " +
					"max: " + pool.getMaxPoolSize() + ", " +
					"behavior: " + pool.getMaxPoolSizeBehavior() + ", " +
					"propertyCycle: " + pool.getPropertyCycle() + ", " +
					"maxIdleTime: " + pool.getMaxIdleTime() + ", " +
					"loginTimeout: " + pool.getLoginTimeout() + ", " +
					"tracing: " + pool.isTracing());
		}
		catch (Exception e) 
		{
			logger.warn("Exception caught in DB.configureConnectionPool(), e= " + e);
		}
	}
	
	/**
	 * Any parse or lookup failure is only logged, so the constructor still completes and registers
	 * this DB with a partly configured data source. The initialization string and statement limit
	 * are set before the URL is read, so a URL without a numeric port still leaves them applied.
	 */
	private void configureDataSource()
	{
		try
		{
			String dsName = getDataSourceName(); 
			SQLServerDataSource ds = getDataSource();
			
			// Runs on each new session; the lock timeout is configured in seconds, so
			// dbLockTimeout 10 gives "SET LOCK_TIMEOUT 10000", and the statistics clause is added
			// only when dbStatsIO is set.
			String initializationString = "SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED; "
					+ "SET ROWCOUNT 0; "
					+ "SET ANSI_WARNINGS OFF; "
					+ "SET ARITHIGNORE ON; "
					+ "SET ARITHABORT OFF; "
					+ "SET LANGUAGE ENGLISH; "
					+ "SET LOCK_TIMEOUT "						// SQL Timeout
					+ (ConfigProperty.dbLockTimeout * 1000) 	// convert seconds to milliseconds
					+ (ConfigProperty.dbStatsIO ? "; SET STATISTICS IO ON" : "");
			
			ds.setInitializationString(initializationString);
			ds.setMaxPooledStatements(ConfigProperty.dbPoolStatementLimit);
			
			// Placeholders in the URL are filled from the configuration property map before
			// parsing.
			String dbUrl = com.lanvadex.airspeed.util.TemplateUtil.formatDetails(getURL(), ConfigProperty.propertyMap);
			
			Map<String, String> dbParams = parseDBUrl(dbUrl);

			ds.setServerName(dbParams.get("DB_HOST"));
			// A missing or non-numeric port throws here, and every setter after this one is
			// skipped.
			ds.setPortNumber( Integer.parseInt(dbParams.get("DB_PORT")) );
			ds.setDatabaseName(dbParams.get("DATABASENAME"));
			ds.setUser(dbParams.get("USER"));
			ds.setPassword(dbParams.get("PASSWORD"));
			
			// An AuthenticationMethod in the URL overrides the configured default;
			// getJDBCConnection later compares this value with "kerberos" and "auto".
			if ( dbParams.get("AUTHENTICATIONMETHOD") != null ) {
				ds.setAuthenticationMethod(dbParams.get("AUTHENTICATIONMETHOD"));
			} else {
				// default authentication method from configuration
				ds.setAuthenticationMethod(ConfigProperty.jdbcDefaultAuth);         
			}
			if ( dbParams.containsKey(DB_URL_PARAM_ALTERNATESERVERS) ) {
				ds.setAlternateServers(dbParams.get(DB_URL_PARAM_ALTERNATESERVERS));
			}
			if ( dbParams.containsKey(DB_URL_PARAM_CONNECTIONRETRYCOUNT) ) {
				ds.setConnectionRetryCount(Integer.parseInt(dbParams.get(DB_URL_PARAM_CONNECTIONRETRYCOUNT)));
			}
			if ( dbParams.containsKey(DB_URL_PARAM_CONNECTIONRETRYDELAY) ) {
				ds.setConnectionRetryDelay(Integer.parseInt(dbParams.get(DB_URL_PARAM_CONNECTIONRETRYDELAY)));
			}
			if ( dbParams.containsKey(DB_URL_PARAM_FAILOVERMODE) ) {
				ds.setFailoverMode(dbParams.get(DB_URL_PARAM_FAILOVERMODE));
			}
			if ( dbParams.containsKey(DB_URL_PARAM_FAILOVERPRECONNECT) ) {
				ds.setFailoverPreconnect(Boolean.parseBoolean(dbParams.get(DB_URL_PARAM_FAILOVERPRECONNECT)));
			}
			if ( dbParams.containsKey(DB_URL_PARAM_FAILOVERGRANULARITY) ) {
				ds.setFailoverGranularity(dbParams.get(DB_URL_PARAM_FAILOVERGRANULARITY));
			}
			if ( dbParams.containsKey(DB_URL_PARAM_ENCRYPTIONMETHOD) ) {
				ds.setEncryptionMethod(dbParams.get(DB_URL_PARAM_ENCRYPTIONMETHOD));
			}
			if ( dbParams.containsKey(DB_URL_PARAM_VALIDATESERVERCERTIFICATE) ) {
				ds.setValidateServerCertificate(Boolean.parseBoolean(dbParams.get(DB_URL_PARAM_VALIDATESERVERCERTIFICATE)));
			}
			
			logger.info(dsName + " configured to " +
						"host: " + ds.getServerName() + 
						", port: " + ds.getPortNumber() + 
						", dbName: " + ds.getDatabaseName() + 
						", dbUser: " + ds.getUser() + 
						", authMode: " + ds.getAuthenticationMethod() + 
						", dbPswd: #######" +
						", maxPooledStatements: " + ds.getMaxPooledStatements() + 
						", networkTimeout: " + ConfigProperty.dbNetworkTimeout + 
						", pingTimeout: " + ConfigProperty.dbPingTimeout + 
						", alternateServers: " + ds.getAlternateServers() + 
						", connectionRetryCount: " + ds.getConnectionRetryCount() + 
						", connectionRetryDelay: " + ds.getConnectionRetryDelay() + 
						", failoverMode: " + ds.getFailoverMode() + 
						", failoverPreconnect: " + ds.getFailoverPreconnect() + 
						", failoverGranularity: " + ds.getFailoverGranularity() + 
						", encryptionMethod: " + ds.getEncryptionMethod() + 
						", validateServerCertificate: " + ds.getValidateServerCertificate() + 
						", initStr: " + ds.getInitializationString());
		}
		catch (Exception e) 
		{
			logger.warn("Exception caught in DB.configureDataSource(), e= " + e);
		}
	}
	
	private static Map<String, String> parseDBUrl(String dbUrl) {
		Map<String, String> params = new HashMap<String, String>();
		
		// Host and port are taken from between "//" and the first ';', so a URL without both
		// throws StringIndexOutOfBoundsException, and a host part without ':' fails on strs[1].
		int i = dbUrl.indexOf("//");
		int j = dbUrl.indexOf(';');
		String sub = dbUrl.substring(i+2, j);
		String[] strs = sub.split(":");
		params.put("DB_HOST", strs[0]);
		params.put("DB_PORT", strs[1]);
		
		String sub2 = dbUrl.substring(j+1);
		// The AlternateServers value is taken out first because it contains ':' and may contain
		// ';' and '=', which would break the plain split below.
		i = sub2.toUpperCase().indexOf(DB_URL_PARAM_ALTERNATESERVERS.toUpperCase());
		if (i >= 0) {
			int k = sub2.indexOf('(', i);
			j = sub2.indexOf(')', i);
			String altServers = sub2.substring(k+1, j);
			params.put(DB_URL_PARAM_ALTERNATESERVERS, altServers);
			// Cuts the parameter plus the one character after ')' (its ';'), for example
			// "DatabaseName=x;AlternateServers=(h2:1433,h3:1433);User=u" leaves
			// "DatabaseName=x;User=u".
			sub2 = sub2.substring(0, i) + sub2.substring(Math.min(j+2, sub2.length()));
		}
		
		// Trailing empty segments are dropped by split, but an empty middle segment such as
		// "a=1;;b=2" yields "", which is logged as invalid.
		String[] strs2 = sub2.split(";");
		for (int k=0; k<strs2.length; k++)
		{
			String[] strs3 = strs2[k].split("=", 2);	// split at the first '=' only, values may contain '='
			if (strs3.length == 2) {
				// Keys are upper-cased but values keep their case; a key that appears twice keeps
				// its last value.
				params.put(strs3[0].toUpperCase(), strs3[1]);
			} else {
				String param = (strs3.length > 0) ? strs3[0] :"null";
				logger.warn("DB.parseDBUrl(), invalid configuration for parameter: " + param);
			}
		}
		
		return params;
	}
	
}
