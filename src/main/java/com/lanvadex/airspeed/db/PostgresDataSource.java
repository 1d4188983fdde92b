/*
 * Adapts a supplied JDBC DataSource into a configured PostgreSQL pool. The constructor casts the
 * source to PostgreSQLDataSource and configures it, and the getters repeat that setup lazily while
 * the cast source is still null. With an adapter property set, host, port, credentials and the
 * failover and encryption options come from the templated URL; without one, only the password is
 * overridden. It then applies the login timeout, the session initialization SQL and the
 * pooled-statement cap. One reflectively created utility-queries object is shared by every
 * instance through a static field.
 */
package com.lanvadex.airspeed.db;

import adobe.jdbcx.postgresql.PostgreSQLDataSource;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TemplateUtil;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostgresDataSource extends BaseDataSource
{
	private static final Logger logger = LogManager.getLogger(PostgresDataSource.class);

	/**
	 * Shared by every instance and set on the first configureDataSource run that reaches the
	 * reflection step, so getUtilityQueries returns null until then.
	 */
	private static DBUtilityQueries m_postgresutil = null;

	private static final String POSTGRES_ADAPTER = "com.lanvadex.airspeed.db.PostgresUtilityQueries";

	public PostgresDataSource(DataSource jdbcDataSource, String poolname, String dburl)
	{
		super(jdbcDataSource, poolname, dburl);

		initDataSource();
	}
	
	/**
	 * Retries initDataSource so the getters below work even when constructor setup failed, but
	 * this still returns null while the supplied source is not a PostgreSQLDataSource.
	 */
	protected PostgreSQLDataSource getPostgreSQLDataSource() throws Exception
	{
		if (m_jdbcPostgreSQLDataSource == null)
		{
			initDataSource();
		}

		return m_jdbcPostgreSQLDataSource;
	}

	public void initDataSource()
	{
		// The null guard makes setup run once: after a successful cast, later calls do nothing,
		// even if configureDataSource only logged a failure.
		if (m_jdbcPostgreSQLDataSource == null)
		{
			try
			{
				// A non-PostgreSQL DataSource makes this cast throw ClassCastException, which the
				// catch logs, leaving the field null.
				m_jdbcPostgreSQLDataSource = (PostgreSQLDataSource) m_jdbcDataSource;
				configureDataSource();
			}
			catch (Exception ex)
			{
				logger.error("Unable to configure data source", ex);
			}
		}
	}

	@Override
	protected void configureDataSource()
	{
		try
		{
			String dsName = getDataSourceName();

			// The timeout property is multiplied by 1000, so a value of 30 gives SET lock_timeout
			// TO 30000, which PostgreSQL reads as milliseconds.
			String initializationString = "SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED; SET lc_messages TO 'en_US.UTF-8';" +
					" SET lock_timeout TO " + (ConfigProperty.dbLockTimeout * 1000);
			if (!StringUtils.isBlank(ConfigProperty.dbOwner))
			{
				// Puts the owner schema ahead of public for unqualified names, so an owner of app
				// gives SET search_path TO app,public.
				initializationString += ";SET search_path TO " + ConfigProperty.dbOwner + ",public";
			}

			try
			{
			// Without an adapter, host, port and user stay as the supplied DataSource already had
			// them.
			if (ConfigProperty.dbAdapter != null)
			{
				// Placeholders in the URL are filled from the property map before parseDBUrl
				// splits it into the keys read below.
				String dbUrl = TemplateUtil.formatDetails(m_url, ConfigProperty.propertyMap);
				Map<String,String> dbParams = parseDBUrl(dbUrl);
				m_jdbcPostgreSQLDataSource.setServerName(dbParams.get("DB_HOST"));
				// A missing or non-numeric DB_PORT throws here. The catch after this branch logs it,
				// so the login timeout, initialization string and statement limit are still applied.
				m_jdbcPostgreSQLDataSource.setPortNumber(Integer.parseInt(dbParams.get("DB_PORT")));
				m_jdbcPostgreSQLDataSource.setDatabaseName(dbParams.get("DATABASENAME"));
				m_jdbcPostgreSQLDataSource.setUser(dbParams.get("USER"));
				m_jdbcPostgreSQLDataSource.setPassword(dbParams.get("PASSWORD"));
				// An authentication method given in the URL takes precedence over the configured
				// JDBC default.
				if(dbParams.get("AUTHENTICATIONMETHOD")!=null){
					m_jdbcPostgreSQLDataSource.setAuthenticationMethod(dbParams.get("AUTHENTICATIONMETHOD"));
				}else{
					m_jdbcPostgreSQLDataSource.setAuthenticationMethod(ConfigProperty.jdbcDefaultAuth);
				}
				// Each optional key is set only when present, otherwise the driver default stays;
				// a non-numeric retry value throws and skips every key after it.
				if(dbParams.containsKey("AlternateServers")){
					m_jdbcPostgreSQLDataSource.setAlternateServers(dbParams.get("AlternateServers"));
				}
				if(dbParams.containsKey("CONNECTIONRETRYCOUNT")){
					m_jdbcPostgreSQLDataSource.setConnectionRetryCount(Integer.parseInt(dbParams.get("CONNECTIONRETRYCOUNT")));
				}
				if(dbParams.containsKey("CONNECTIONRETRYDELAY")){
					m_jdbcPostgreSQLDataSource.setConnectionRetryDelay(Integer.parseInt(dbParams.get("CONNECTIONRETRYDELAY")));
				}
				if(dbParams.containsKey("FAILOVERMODE")){
					m_jdbcPostgreSQLDataSource.setFailoverMode(dbParams.get("FAILOVERMODE"));
				}
				if (dbParams.containsKey("FAILOVERPRECONNECT")){
					// Boolean.parseBoolean gives true only for true in any letter case, so any
					// other text turns the option off.
					m_jdbcPostgreSQLDataSource.setFailoverPreconnect(Boolean.parseBoolean(dbParams.get("FAILOVERPRECONNECT")));
				}
				if (dbParams.containsKey("FAILOVERGRANULARITY")){
					m_jdbcPostgreSQLDataSource.setFailoverGranularity(dbParams.get("FAILOVERGRANULARITY"));
				}
				if (dbParams.containsKey("ENCRYPTIONMETHOD")){
					m_jdbcPostgreSQLDataSource.setEncryptionMethod(dbParams.get("ENCRYPTIONMETHOD"));
				}
				if (dbParams.containsKey("VALIDATESERVERCERTIFICATE")){
					m_jdbcPostgreSQLDataSource.setValidateServerCertificate(Boolean.parseBoolean(dbParams.get("VALIDATESERVERCERTIFICATE")));
				}
			}
			else
			{
				// A pool named reporting looks up DB_PASSWORD_REPORTING first, then DB_PASSWORD;
				// with neither set, the existing password is kept.
				String poolSpecificPassword = ConfigProperty.propertyMap.get("DB_PASSWORD_" + m_poolName.toUpperCase());
				if (poolSpecificPassword != null)
				{
					m_jdbcPostgreSQLDataSource.setPassword(poolSpecificPassword);
				}
				else
				{
					String globalPassword = ConfigProperty.propertyMap.get("DB_PASSWORD");
					if (globalPassword != null)
					{
						m_jdbcPostgreSQLDataSource.setPassword(globalPassword);
					}
				}
			}
			}
			catch (Exception e)
			{
				logger.warn("Exception caught while applying connection settings in DB.configureDataSource(), e= " + e);
			}
			m_jdbcPostgreSQLDataSource.setLoginTimeout(ConfigProperty.dbLoginTimeout);
			m_jdbcPostgreSQLDataSource.setInitializationString(initializationString);
			m_jdbcPostgreSQLDataSource.setMaxPooledStatements(ConfigProperty.dbPoolStatementLimit);

			// Settings are read back from the data source, so the log shows what was actually
			// applied, including values an earlier exception left unset, while the password is
			// masked.
			logger.info(getDBType() + " database pool " + dsName + " configured to host: " + m_jdbcPostgreSQLDataSource.getServerName()
					+ ", port: " + m_jdbcPostgreSQLDataSource.getPortNumber() + ", dbName: " + m_jdbcPostgreSQLDataSource.getDatabaseName()
					+ ", dbUser: " + m_jdbcPostgreSQLDataSource.getUser() + ", authMode: " + m_jdbcPostgreSQLDataSource.getAuthenticationMethod() +
					", dbPswd: #######, maxPooledStatements: " + m_jdbcPostgreSQLDataSource.getMaxPooledStatements() +
					", networkTimeout: " + getNetworkTimeout() +
					", pingTimeout: " + ConfigProperty.dbPingTimeout +
					", loginTimeout: " + ConfigProperty.dbLoginTimeout +
					", alternateServers: " + m_jdbcPostgreSQLDataSource.getAlternateServers()+
					", connectionRetryCount: " + m_jdbcPostgreSQLDataSource.getConnectionRetryCount()+
					", connectionRetryDelay: " + m_jdbcPostgreSQLDataSource.getConnectionRetryDelay()+
					", failoverMode: " + m_jdbcPostgreSQLDataSource.getFailoverMode()+
					", failoverPreconnect: " + m_jdbcPostgreSQLDataSource.getFailoverPreconnect()+
					", failoverGranularity: " + m_jdbcPostgreSQLDataSource.getFailoverGranularity()+
					", encryptionMethod: " + m_jdbcPostgreSQLDataSource.getEncryptionMethod()+
					", validateServerCertificate: " + m_jdbcPostgreSQLDataSource.getValidateServerCertificate()+
					", initStr: " + m_jdbcPostgreSQLDataSource.getInitializationString());
			
			// Created once for all pools; a failure here goes to the outer catch and leaves
			// getUtilityQueries returning null.
			if (m_postgresutil == null)
			{
				Class adapter = Class.forName(POSTGRES_ADAPTER);
				m_postgresutil = (DBUtilityQueries) adapter.newInstance();
			}
		}
		catch (Exception e)
		{
			logger.warn("Exception caught in DB.configureDataSource(), e= " + e);
		}
	}

	@Override
	protected String getExternalDBName() throws Exception
	{
		// These getters read through getPostgreSQLDataSource, so each one first retries setup if
		// the cast source is still null.
		return getPostgreSQLDataSource().getDatabaseName();
	}

	@Override
	protected String getAuthenticationMethod() throws Exception
	{
		return getPostgreSQLDataSource().getAuthenticationMethod();
	}

	@Override
	protected String getUser() throws Exception
	{
		return getPostgreSQLDataSource().getUser();		
	}
	
	@Override
	protected String getDBType()
	{
		return "postgresql";
	}

	@Override
	protected String getAdapter()
	{
		return POSTGRES_ADAPTER;
	}

	@Override
	public DBUtilityQueries getUtilityQueries()
	{
		return m_postgresutil;
	}
}
