/*
 * Wraps a pooled JDBC data source as a SQL Server data source and configures it as soon as it is
 * built. The constructor calls initDataSource, which casts the base source and runs
 * configureDataSource, and getMSSQLDataSource repeats that while the cast field is still null.
 * When an adapter is configured, configuration takes host, port, database, credentials and
 * failover options from the templated URL; otherwise it only sets a pool-specific or global
 * password. Either way it then applies the login timeout, session initialization string and
 * statement pool limit, logs the result with the password masked, and creates the shared
 * utility-queries adapter once. Errors are logged rather than thrown.
 */
package com.lanvadex.airspeed.db;

import adobe.jdbcx.sqlserver.SQLServerDataSource;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TemplateUtil;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides access to mssql pooling data sources.
 */
public class MSSQLDataSource extends BaseDataSource {
    private static final Logger logger = LogManager.getLogger(MSSQLDataSource.class);
     /**
      * Null until the cast in initDataSource succeeds; while it stays null, each
      * getMSSQLDataSource call tries the cast and configuration again.
      */
     private SQLServerDataSource m_jdbcMSSQLDataSource = null;

    /** Database Utility Queries for mssql */
    private static DBUtilityQueries m_mssqlutil = null;
    /** Adapter for this DB  **/
    private static final String MSSQL_ADAPTER = "com.lanvadex.airspeed.db.SQLServerUtilityQueries";

    /**
     * The superclass constructor runs first, so the pool name and URL handed to it are in place
     * before configuration starts.
     */
    public MSSQLDataSource(DataSource jdbcDataSource, String poolname, String dburl) {
        super(jdbcDataSource,poolname, dburl);
        initDataSource();
    }

    /**
     * The getters below go through here, so each one repeats initialization first if the cast
     * field is still null.
     */
    protected SQLServerDataSource getMSSQLDataSource() throws Exception {
        if (m_jdbcMSSQLDataSource == null) {
            initDataSource();
        }

        return m_jdbcMSSQLDataSource;
    }

    public void initDataSource() {
        if (m_jdbcMSSQLDataSource == null) {
            try {
                // A pooled source of another class throws ClassCastException here; the catch logs
                // it and the field stays null.
                m_jdbcMSSQLDataSource = (SQLServerDataSource) m_jdbcDataSource;
                configureDataSource();
            }catch(Exception ex) {
                logger.error("Unable to configure data source", ex);
            }
        }
    }
    
    /**
     * Configure the datasource.
     */
    @Override
    protected void configureDataSource() {
        try {
           String dsName = getDataSourceName();
           // The lock timeout setting is in seconds and SET LOCK_TIMEOUT takes milliseconds, so 30
           // becomes 30000; the statistics clause is appended only when dbStatsIO is set.
           String initializationString = "SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED; SET ROWCOUNT 0; SET ANSI_WARNINGS OFF; SET ARITHIGNORE ON; SET ARITHABORT OFF; SET LANGUAGE us_english; SET LOCK_TIMEOUT " + (ConfigProperty.dbLockTimeout*1000) +
					(ConfigProperty.dbStatsIO ? "; SET STATISTICS IO ON" : "");
		    try {
		    if (ConfigProperty.dbAdapter != null) {
		        // Placeholders in the pool URL are filled from the property map before parsing;
		        // the keys read below are used as written, and AlternateServers is mixed-case
		        // unlike the others.
		        String dbUrl = TemplateUtil.formatDetails(m_url, ConfigProperty.propertyMap);
                Map<String, String> dbParams = parseDBUrl(dbUrl);
                m_jdbcMSSQLDataSource.setServerName(dbParams.get("DB_HOST"));
                // A missing or non-numeric DB_PORT throws NumberFormatException. The catch after
                // this branch logs it, so the login timeout, the initialization string and the
                // adapter are still applied.
                m_jdbcMSSQLDataSource.setPortNumber(Integer.parseInt(dbParams.get("DB_PORT")));
                m_jdbcMSSQLDataSource.setDatabaseName(dbParams.get("DATABASENAME"));
                m_jdbcMSSQLDataSource.setUser(dbParams.get("USER"));
                m_jdbcMSSQLDataSource.setPassword(dbParams.get("PASSWORD"));
                // Without an explicit method in the URL, the configured default authentication is
                // used.
                if (dbParams.get("AUTHENTICATIONMETHOD") != null) {
                    m_jdbcMSSQLDataSource.setAuthenticationMethod(dbParams.get("AUTHENTICATIONMETHOD"));
                } else {
                    m_jdbcMSSQLDataSource.setAuthenticationMethod(ConfigProperty.jdbcDefaultAuth);
                }
                if (dbParams.containsKey("APPLICATIONINTENT")) m_jdbcMSSQLDataSource.setApplicationIntent(dbParams.get("APPLICATIONINTENT"));
                if (dbParams.containsKey("AlternateServers")) m_jdbcMSSQLDataSource.setAlternateServers(dbParams.get("AlternateServers"));
                // parseInt throws on a non-numeric value, which skips every optional setting after
                // this one; Boolean.parseBoolean never throws and turns anything but "true" in any
                // case into false.
                if (dbParams.containsKey("CONNECTIONRETRYCOUNT")) m_jdbcMSSQLDataSource.setConnectionRetryCount(Integer.parseInt(dbParams.get("CONNECTIONRETRYCOUNT")));
                if (dbParams.containsKey("CONNECTIONRETRYDELAY")) m_jdbcMSSQLDataSource.setConnectionRetryDelay(Integer.parseInt(dbParams.get("CONNECTIONRETRYDELAY")));
                if (dbParams.containsKey("FAILOVERMODE")) m_jdbcMSSQLDataSource.setFailoverMode(dbParams.get("FAILOVERMODE"));
                if (dbParams.containsKey("FAILOVERPRECONNECT")) m_jdbcMSSQLDataSource.setFailoverPreconnect(Boolean.parseBoolean(dbParams.get("FAILOVERPRECONNECT")));
                if (dbParams.containsKey("FAILOVERGRANULARITY")) m_jdbcMSSQLDataSource.setFailoverGranularity(dbParams.get("FAILOVERGRANULARITY"));
                if (dbParams.containsKey("ENCRYPTIONMETHOD")) m_jdbcMSSQLDataSource.setEncryptionMethod(dbParams.get("ENCRYPTIONMETHOD"));
                if (dbParams.containsKey("VALIDATESERVERCERTIFICATE")) m_jdbcMSSQLDataSource.setValidateServerCertificate(Boolean.parseBoolean(dbParams.get("VALIDATESERVERCERTIFICATE")));
                if (dbParams.containsKey("MULTISUBNETFAILOVER")) m_jdbcMSSQLDataSource.setMultiSubnetFailover(Boolean.parseBoolean(dbParams.get("MULTISUBNETFAILOVER")));
            } else {
                // If not, check for a pool specific password.
                String poolSpecificPassword = ConfigProperty.propertyMap.get("DB_PASSWORD_" + m_poolName.toUpperCase());
    
                // If not, check for a global db password.
                if (poolSpecificPassword != null) {
                    // The key uses the upper-cased pool name, so a pool named "reports" reads
                    // DB_PASSWORD_REPORTS, and that value wins over DB_PASSWORD.
                    m_jdbcMSSQLDataSource.setPassword(poolSpecificPassword);
                } else {
                    String globalPassword = ConfigProperty.propertyMap.get("DB_PASSWORD");
    
                    // With neither property set, the data source keeps whatever password it
                    // already had.
                    if (globalPassword != null) {
                        m_jdbcMSSQLDataSource.setPassword(globalPassword);
                    }
                }
            }
            
            } catch (Exception e) {
                logger.warn("Exception caught while applying connection settings in DB.configureDataSource(), e= " + e);
            }
            // These three settings sit outside the inner try, so they are applied even when URL
            // parsing or a setter above failed.
            m_jdbcMSSQLDataSource.setLoginTimeout(ConfigProperty.dbLoginTimeout);
            m_jdbcMSSQLDataSource.setInitializationString(initializationString);
            m_jdbcMSSQLDataSource.setMaxPooledStatements(ConfigProperty.dbPoolStatementLimit);

            // Values are read back through the getters, so the log shows the settings now in
            // effect, including driver defaults for options the URL left out.
            logger.info(getDBType() + " database pool " + dsName + " configured to host: " + m_jdbcMSSQLDataSource.getServerName() + ", port: " + m_jdbcMSSQLDataSource.getPortNumber() + ", dbName: " + m_jdbcMSSQLDataSource.getDatabaseName() + ", "
            + "dbUser: " + m_jdbcMSSQLDataSource.getUser() + ", authMode: " + m_jdbcMSSQLDataSource.getAuthenticationMethod() + ", dbPswd: #######, maxPooledStatements: " + m_jdbcMSSQLDataSource.getMaxPooledStatements()
            + ", networkTimeout: " + getNetworkTimeout() + ", pingTimeout: " + ConfigProperty.dbPingTimeout + ", loginTimeout: " + ConfigProperty.dbLoginTimeout
	        + ", alternateServers: " + m_jdbcMSSQLDataSource.getAlternateServers() + ", connectionRetryCount: " +  m_jdbcMSSQLDataSource.getConnectionRetryCount() + ", connectionRetryDelay: " + m_jdbcMSSQLDataSource.getConnectionRetryDelay()
            + ", multiSubnetFailover: " + m_jdbcMSSQLDataSource.getMultiSubnetFailover() + ", failoverMode: " + m_jdbcMSSQLDataSource.getFailoverMode() + ", failoverPreconnect: " + m_jdbcMSSQLDataSource.getFailoverPreconnect() + ", failoverGranularity: " + m_jdbcMSSQLDataSource.getFailoverGranularity()
            + ", encryptionMethod: " + m_jdbcMSSQLDataSource.getEncryptionMethod() + ", validateServerCertificate: " + m_jdbcMSSQLDataSource.getValidateServerCertificate()
            + ", applicationIntent: " + m_jdbcMSSQLDataSource.getApplicationIntent()
            + ", initStr: " + m_jdbcMSSQLDataSource.getInitializationString());

            // Instantiate the database utility queries by mssql adapter.
            if(m_mssqlutil == null) {
                // The class is loaded by name and needs a public no-argument constructor; a
                // failure is caught by the outer catch, leaving the adapter null until a later
                // configuration succeeds.
                Class adapter = Class.forName(MSSQL_ADAPTER);
                m_mssqlutil = (DBUtilityQueries)adapter.newInstance();
            }
            
        } catch (Exception e) {
            logger.warn("Exception caught in DB.configureDataSource(), e= " + e);
        }
    }

    @Override
    protected String getExternalDBName() throws Exception {
        return getMSSQLDataSource().getDatabaseName();
    }

    @Override
    protected String getAuthenticationMethod() throws Exception {
        return getMSSQLDataSource().getAuthenticationMethod();
    }

    @Override
    protected String getUser() throws Exception {
        return getMSSQLDataSource().getUser();
    }

    @Override
    protected String getDBType() {
        return "mssql";
    }

    @Override
    protected String getAdapter() {
        return MSSQL_ADAPTER;
    }

    @Override
    public DBUtilityQueries getUtilityQueries() {
        // Returns null if no configuration of any pool has created the adapter yet.
        return m_mssqlutil;
    }
}
