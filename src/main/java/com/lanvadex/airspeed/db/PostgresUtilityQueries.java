/*
 * Holds the PostgreSQL versions of the DBUtilityQueries operations. It rewrites SQL written in SQL
 * Server style into PostgreSQL text, builds dialect fragments for dates, casts, lateral joins and
 * paging, and runs session-level queries: ping, isolation, session settings, locks, routine
 * discovery, version and sequence checks. Most methods that run SQL save the connection's
 * transpile flag, turn it off for their native PostgreSQL query, and restore it in finally while
 * closing the statement, even when the query throws. Two static tables drive type mapping and
 * identifier quoting. validate turns a SQLException into a StatusException, and maps SQLSTATE
 * 23505 onto the 2627 duplicate case.
 */
package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.breeze.log.ThreadLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostgresUtilityQueries extends DBUtilityQueries
{
	private static final Logger logger = LogManager.getLogger(PostgresUtilityQueries.class);

	/**
	 * A LinkedHashMap keeps insertion order, and getDataType's substring scan depends on it.
	 * DATETIME2 is tried before DATETIME, so "DATETIME2(7)" becomes "TIMESTAMP(7)" and not
	 * "TIMESTAMP2(7)".
	 */
	private static final Map<String, String> DATA_TYPE_MAPPINGS = new LinkedHashMap<>();
	/**
	 * Keys must be upper case, because escapeIdentifier looks up the upper-cased identifier.
	 */
	private static final Set<String> ESCAPABLE_KEYWORDS;

	static
	{
		// SQL Server data types mapped to their PostgreSQL equivalents
		DATA_TYPE_MAPPINGS.put("BIT", "BOOLEAN");
		DATA_TYPE_MAPPINGS.put("NVARCHAR", "VARCHAR");
		DATA_TYPE_MAPPINGS.put("NVARCHAR(MAX)", "TEXT");
		DATA_TYPE_MAPPINGS.put("SMALLDATETIME", "TIMESTAMP");
		DATA_TYPE_MAPPINGS.put("DATETIMEOFFSET", "TIMESTAMPTZ");
		DATA_TYPE_MAPPINGS.put("DATETIME2", "TIMESTAMP");
		DATA_TYPE_MAPPINGS.put("DATETIME", "TIMESTAMP");
		DATA_TYPE_MAPPINGS.put("TINYINT", "SMALLINT");

		ESCAPABLE_KEYWORDS = new HashSet<>();

		ESCAPABLE_KEYWORDS.add("LIMIT");
	}
	
	@Override
	public Date ping(DBConnection conn) throws Exception
	{
		Date currentTime = null;

		DBStatement stmt = null;
		boolean transpile = conn.isTranspile();

		try
		{
			// The caller's transpile setting, saved just above, is put back in finally.
			conn.setTranspile(false);
			stmt = conn.prepareStatement("SELECT (now() at time zone 'utc')", DB.UTC);
			// A timeout of zero or less leaves the driver's default with no query timeout set.
			if (ConfigProperty.dbPingTimeout > 0)
			{
				stmt.setQueryTimeout(ConfigProperty.dbPingTimeout);
			}

			ResultSet rs = stmt.getRS();
			rs.next();
			// DB.CAL sets the calendar used to read the timestamp, so the UTC server time is not
			// shifted into the JVM's zone.
			currentTime = rs.getTimestamp(1, DB.CAL);
		}
		catch(Exception e)
		{
			ThreadLogger.log(Level.WARN, logger, "PostgresUtilityQueries.initConnection(), exception caught: " + e);
			throw e;
		}
		finally
		{
			conn.setTranspile(transpile);
			if(stmt != null)
			{
				stmt.close();
			}
		}

		return currentTime;
	}

	@Override
	public String convert(String sql)
	{
		// Order matters: brackets are stripped before the function patterns run. FN_CONCAT keeps
		// its arguments as written, since CONCAT takes the same list.
		String converted =
				sql
						.replaceAll("\\[","") // replace [ with empty string
						.replaceAll("\\]","") // replace ] with empty string
						.replaceAll("(?i)DATECONSTANT\\(\\?\\)", "?") // replace dateconstant(?) with ?, for postgresql we use timestamp.
						.replaceAll("(?i)FN_CONCAT\\(", "CONCAT(") // replace fn_concat(str,str) with concat(str,str), for postgres we use concat.
						.replaceAll("(?i)DATEDIFF_BIG", "DATEDIFF")
						.replaceAll("(?i)(?<!\\bNOT\\s{1,9})\\bIN\\s*\\(\\s*\\)", "IN (NULL)") // an empty id list matches nothing (PostgreSQL's error would end the transaction)
		;
		// A worked case with a blank owner: "SELECT [Name] FROM dbo.[T] WHERE id IN ( )" becomes
		// "SELECT Name FROM dbo.T WHERE id IN (NULL)" after the chain above, then "SELECT Name
		// FROM T WHERE id IN (NULL)" here. The NOT lookbehind allows 1 to 9 whitespace characters
		// because Java needs a bounded lookbehind, so "NOT IN ()" is left as is.
		if(StringUtils.isBlank(ConfigProperty.dbOwner))
		{
			converted = converted.replaceAll("(?i)DBO\\.", "");
		}
		// If db-owner config is DBO, leave it as is. Otherwise, replace dbo with the configured value.
		else if(!"DBO".equalsIgnoreCase(ConfigProperty.dbOwner))
		{
			// This replaces every case-insensitive "DBO", not only "DBO." prefixes. With owner
			// "app", "dbo.T" becomes "app.T".
			converted = converted.replaceAll("(?i)DBO", ConfigProperty.dbOwner);
		}

		return converted;
	}

	@Override
	public void setIsolationLevel(DBConnection conn, boolean inTrans) throws Exception
	{
		DBStatement stmt = null;
		boolean transpile = conn.isTranspile();
		try
		{
			conn.setTranspile(Boolean.FALSE);
			// A configured isolation statement runs verbatim in place of the READ COMMITTED
			// default.
			stmt = conn.prepareStatement(
					(ConfigProperty.dbTransIsolationLevel != null) ?
					ConfigProperty.dbTransIsolationLevel : 
					"SET TRANSACTION ISOLATION LEVEL READ COMMITTED; ", DB.UTC
				).setDebug("Enable Isolation, Always for Postgres");
			stmt.executeOneUpdate();
		}
		catch(Exception e)
		{
			ThreadLogger.log(Level.WARN, logger, "PostgresUtilityQueries.setIsolationLevel(), exception caught: " + e);
			throw e;
		}
		finally
		{
			conn.setTranspile(transpile);
			if(stmt != null)
			{
				stmt.close();
			}
		}
	}
	
	@Override
	public void setConnectionState(java.sql.Connection conn) throws Exception
	{
		Statement stmt = null;
		try
		{
			// This works on a raw JDBC connection, so no transpile flag is involved. Isolation is
			// set through JDBC before the session SET statements run.
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			stmt = conn.createStatement();
			// The config value is multiplied by 1000 because a unit-less PostgreSQL lock_timeout
			// is in milliseconds. For example, 30 becomes 30000.
			String sql = "SET lc_messages TO 'en_US.UTF-8'; SET lock_timeout TO " + ConfigProperty.dbLockTimeout*1000;
			if(!StringUtils.isBlank(ConfigProperty.dbOwner))
			{
				// The search_path is prepended so that unqualified names resolve in the owner
				// schema first, then in public.
				sql = "SET search_path TO " + ConfigProperty.dbOwner + ",public;" + sql;
			}
			stmt.executeUpdate(sql);
		}
		catch(Exception e)
		{
			ThreadLogger.log(Level.WARN, logger, "PostgresUtilityQueries.setConnectionState(), exception caught: " + e);
			throw e;
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
		}
		
		return;
	}

	@Override
	public String getDBId(DBConnection conn) throws Exception
	{
		String dbId = null;

		DBStatement stmt = null;
		boolean transpile = conn.isTranspile();

		try
		{
			conn.setTranspile(false);
			stmt = conn.prepareStatement("SELECT pg_backend_pid()", DB.UTC);
			ResultSet rs = stmt.getRS();
			rs.next();

			// The leading space and "spid:" prefix match the format that initConnection stores
			// with setDBId.
			dbId = " spid:" + rs.getString(1);
		}
		catch(Exception e)
		{
			ThreadLogger.log(Level.WARN, logger, "PostgresUtilityQueries.getDBId(), exception caught: " + e);
			throw e;
		}
		finally
		{
			conn.setTranspile(transpile);
			if(stmt != null)
			{
				stmt.close();
			}
		}

		return dbId;
	}


	@Override
	public String getDataType(String mssqlDataType)
	{
		// mssqlDataType must be non-null. An exact upper-case key wins, so "nvarchar(max)" maps
		// straight to TEXT before the scan can turn it into "VARCHAR(MAX)".
		String converted = DATA_TYPE_MAPPINGS.get(mssqlDataType.toUpperCase());

		if(converted == null)
		{
			for(String sourceType : DATA_TYPE_MAPPINGS.keySet())
			{
				// compare in upper case so it ignores the casing
				if(mssqlDataType.toUpperCase().contains(sourceType))
				{
					// Only the first matching key, in map order, is replaced in the upper-cased
					// input. For example, "nvarchar(50)" becomes "VARCHAR(50)".
					converted = mssqlDataType.toUpperCase().replace(sourceType, DATA_TYPE_MAPPINGS.get(sourceType));
					break;
				}
			}
		}

		// An unmatched type such as "int" comes back unchanged, with its original casing.
		return converted != null ? converted : mssqlDataType;
	}

	@Override
	public String getCurrentUTCDate()
	{
		// This is the same UTC expression that ping and initConnection query.
		return " (now() at time zone 'utc') ";
	}

	@Override
	public String getISNULL(String expr1, String expr2)
	{
		// The surrounding spaces let the fragment be concatenated without adding separators.
		return " COALESCE(" + expr1 + ", " + expr2 + ") ";
	}

	@Override
	public String getSpid()
	{
		return "PG_BACKEND_PID()";
	}
	
	@Override
	public String getUnitsSecond(String value)
	{
		// For example, "5" gives "5 * interval '1' second ", which can be added to a timestamp.
		return value + " * interval '1' second ";
	}

	@Override
	public String getConvert(String datatype, String expression)
	{
		String targetType = getDataType(datatype);
		return "CAST(" + expression + " AS " + targetType + ")";
	}

	@Override
	public String getConvert(String datatype, String expression, int style)
	{
		String targetType = getDataType(datatype);
		// The check runs on the mapped type, so "NVARCHAR(30)" qualifies through VARCHAR, while
		// "NVARCHAR(MAX)" maps to TEXT and falls through to CAST.
		if (targetType.toUpperCase().contains("VARCHAR"))
		{
			String format = DateUtil.getFormatFromStyle("postgresql", style);
			if (!format.isEmpty())
			{
				// The format string from DateUtil is inserted as given, between the comma and the
				// closing parenthesis.
				return "to_char(" + expression + ", " + format + ")";
			}
		}
		
		// If no format specified, fall back to CAST
		return "CAST(" + expression + " AS " + targetType + ")";
	}

	@Override
	public String getDateAdd(String unit, String interval, String baseTime)
	{
		DateUtil.DateUnitInfo unitInfo = DateUtil.getDateUnitInfo("postgresql", unit);
		// The unit is expressed as interval times multiplier in DateUtil's unit. For example, a
		// multiplier of 3 with unit hour and interval 2 adds 6 hours to baseTime.
		return baseTime + " + ((" + interval + " * " + unitInfo.multiplier + ") * interval '1 " + unitInfo.unit + "') ";
	}

	@Override
	public String getDateDiff(String unit, String startdate, String enddate)
	{
		// Interval between the two dates
		String interval = "(" + enddate + " - " + startdate + ")";
		
		// Get the unit info
		DateUtil.DateUnitInfo unitInfo = DateUtil.getDateUnitInfo("postgresql", unit);
		
		// Now convert the interval to the desired unit
		switch (unitInfo.unit.toLowerCase())
		{
			case "seconds":
				return " CAST(EXTRACT(EPOCH FROM " + interval + ") AS BIGINT) ";
			case "minutes":
				// For example, two times 90 minutes apart give 5400 seconds, and 5400/60 gives 90.
				return " CAST(EXTRACT(EPOCH FROM " + interval + ")/60 AS BIGINT) ";
			case "hours":
				return " CAST(EXTRACT(EPOCH FROM " + interval + ")/3600 AS BIGINT) ";
			case "days":
				return " CAST(EXTRACT(EPOCH FROM " + interval + ")/86400 AS BIGINT) ";
			default:
				// Only the lower-case plural unit names listed above are handled. Any other unit
				// from DateUtil makes this throw.
				throw new IllegalArgumentException("Unsupported time unit: " + unit + ". Supported units: second, minute, hour, day");
		}
	}

	@Override
	public String getDatepart(String unit, String fieldName)
	{
		String pgUnit = DateUtil.getDateUnit("postgresql", unit);
		// Explicitly cast to TIMESTAMP to ensure proper extraction of date/time parts
		return "EXTRACT(" + pgUnit + " FROM " + fieldName + "::TIMESTAMP)";
	}

	@Override
	public String escapeIdentifier(String identifier)
	{
		// A keyword match is returned quoted and in upper case, which PostgreSQL treats as a
		// case-sensitive name; a label with a hyphen (blog-status) is quoted as written.
		if (ESCAPABLE_KEYWORDS.contains(identifier.toUpperCase()))
		{
			// For example, "limit" becomes "\"LIMIT\"".
			return "\"" + identifier.toUpperCase() + "\"";
		}
		// An identifier that is neither a listed keyword nor hyphenated is returned unquoted, so
		// PostgreSQL folds it to lower case.
		return identifier.contains("-") ? "\"" + identifier + "\"" : identifier;
	}

	@Override
	public String getLikeOperator()
	{
		return " LIKE ";
	}

	@Override
	public String getWithHint(String... hints)
	{
		// Every hint is dropped. A single space keeps the text around the call separated.
		return " ";
	}

	@Override
	public String stringSplit(String fieldName, String delimiter, int index) throws Exception
	{
		// SPLIT_PART counts parts from 1. The delimiter goes inside single quotes exactly as
		// passed.
		String split = " SPLIT_PART(" + fieldName + ",'" + delimiter + "'," + index + ") ";
		return split;
	}

	@Override
	public String getDuration(String fieldName) throws Exception
	{
		// The result is seconds since midnight of the value's time part. For example, 01:02:03
		// gives 3600 + 120 + 3 = 3723.
		String sql = 						
			"DATEPART(hour, CAST(" + fieldName + " AS TIME)) * 3600 + " +
			"DATEPART(minute, CAST(" + fieldName + " AS TIME)) * 60 + " +
			"DATEPART(second, CAST(" + fieldName + " AS TIME)) "
		;

		return sql;
	}

	@Override
	public String getIfNotExistsTemplate(StringBuilder sqlSelect, StringBuilder sqlInsert) throws Exception
	{
		// Clearing the select builder leaves the caller with no separate existence query. ON
		// CONFLICT DO NOTHING skips a row that hits a unique constraint instead of raising an
		// error.
		sqlSelect.setLength(0);
		String sqlInsertIf = String.format("%s ON CONFLICT DO NOTHING", sqlInsert.toString());

		return sqlInsertIf;
	}

	@Override
	public void lockTableExclusive(DBConnection conn, String table) throws Exception
	{
		// Unlike its neighbours, this method has no catch, so failures propagate without a WARN
		// log.
		boolean transpile = conn.isTranspile();
		DBStatement stmt = null;
		try
		{
			conn.setTranspile(false);
			// LOCK TABLE holds the exclusive lock until the transaction ends.
			stmt = conn.prepareStatement("LOCK TABLE " + table + " IN ACCESS EXCLUSIVE MODE", DB.UTC);
			stmt.executeOneUpdate();
		}
		finally
		{
			conn.setTranspile(transpile);
			if(stmt != null)
			{
				stmt.close();
			}
		}
	}

	@Override
	public void lockRowExclusive(DBConnection conn, Id sco) throws Exception
	{
		boolean transpile = conn.isTranspile();
		conn.setTranspile(false);

		// FOR UPDATE locks the pps_sco_locks row for this sco id until the transaction ends. If no
		// such row exists, nothing is locked and no error is raised.
		DBStatement ps = conn.prepareStatement("select sco_id from pps_sco_locks where sco_id = ? for update", DB.UTC);
		try
		{
			ps.setId(1, sco);
			// The finally block restores transpiling and closes the statement.
			ps.getRows().rowCount();
		}
		finally
		{
			conn.setTranspile(transpile);
			ps.close();
		}
	}

	@Override
	public void initConnection(DBConnection conn) throws Exception
	{
		String dbId = null;
		Date currentTime = null;

		DBStatement stmt = null;
		boolean transpile = conn.isTranspile();

		try
		{
			conn.setTranspile(false);
			// One round trip returns both the backend pid and the UTC time, which getDBId and ping
			// would otherwise fetch separately.
			stmt = conn.prepareStatement("SELECT pg_backend_pid(), (now() at time zone 'utc')", DB.UTC);
			if (ConfigProperty.dbPingTimeout > 0)
			{
				stmt.setQueryTimeout(ConfigProperty.dbPingTimeout);
			}

			ResultSet rs = stmt.getRS();
			rs.next();
			dbId = " spid:" + rs.getString(1);
			currentTime = rs.getTimestamp(2, DB.CAL);
			conn.setDBId(dbId);
			// The server time is stored straight into the connection's public field, beside the id
			// set above.
			conn.currentTimestamp = currentTime;
		}
		catch(Exception e)
		{
			ThreadLogger.log(Level.WARN, logger, "PostgresUtilityQueries.initConnection(), exception caught: " + e);
			throw e;
		}
		finally
		{
			conn.setTranspile(transpile);
			if(stmt != null)
			{
				stmt.close();
			}
		}
	}

	@Override
	public void initSchemaObjects(DBConnection conn) throws Exception
	{
		DBStatement stmt = null;
		ResultSet rs = null;
		boolean transpile = conn.isTranspile();

		try
		{
			conn.setTranspile(false);
			// This lists routines in the schema named by dbOwner, compared in lower case. A
			// prokind of 'p' is recorded as a procedure, and every other kind is recorded as a
			// function.
			String sql =
				  "SELECT p.proname as name, "
				+ "\tCase p.prokind "
				+ "\t\tWHEN 'p' THEN 'procedure'  "
				+ "\tELSE 'function' "
				+ "\tend as type "
				+ "  FROM pg_proc p INNER JOIN pg_namespace n ON n.oid = p.pronamespace WHERE n.nspname = lower('" + ConfigProperty.dbOwner + "')";
			stmt = conn.prepareStatement(sql, DB.UTC);
			rs = stmt.getRS();
			while(rs.next())
			{
				// Each routine is registered in Dictionary under this connection's database name.
				Dictionary.addSchemaObject(conn.getDBName(), rs.getString(1), rs.getString(2));
			}
		}
		catch(Exception e)
		{
			ThreadLogger.log(Level.WARN, logger, "PostgresUtilityQueries.setIsolationLevel(), exception caught: " + e);
			throw e;
		}
		finally
		{
			conn.setTranspile(transpile);
			if(rs != null)
			{
				rs.close();
			}
			if(stmt!= null)
			{
				stmt.close();
			}
		}
	}

	@Override
	public void validate(SQLException e, Row row) throws Exception
	{
		String msg = e.getMessage();
		int errCode = e.getErrorCode();
		// The PostgreSQL driver gives no error number; a unique violation (SQLSTATE 23505) is the one below.
		if (errCode == 0 && "23505".equals(e.getSQLState()))
			errCode = 2627;
		String param1, param3;
		// The message is split on whichever quote character yields more pieces. param1 is the text
		// inside the first quoted pair and param3 the text inside the second. For example, a
		// message ending in constraint "t_pkey" splits on double quotes into 2 pieces, so param1
		// is "t_pkey" and param3 is "unknown".
		String[] quoteSplitParams = msg.split("'");
		String[] doubleQuoteSplitParams = msg.split("\"");
		if(quoteSplitParams.length > doubleQuoteSplitParams.length)
		{
			param1 = (quoteSplitParams.length >= 2) ? quoteSplitParams[1] : "unknown";
			param3 = (quoteSplitParams.length >= 4) ? quoteSplitParams[3] : "unknown";
		}
		else
		{
			param1 = (doubleQuoteSplitParams.length >= 2) ? doubleQuoteSplitParams[1] : "unknown";
			param3 = (doubleQuoteSplitParams.length >= 4) ? doubleQuoteSplitParams[3] : "unknown";
		}

		logger.info("SQLException occured with the message: " + msg);
		if(null == row)
		{
			// An empty row stands in for null, so the realName calls below still work.
			row = Row.emptyRow();
		}
		// Every branch throws, so this method never returns normally. A code with no case rethrows
		// the original exception.
		switch (errCode)
		{
			case 3704:// Permission denied.
				throw new StatusException.NoAccess.Denied();
			case 207:// Invalid column name
				throw new StatusException.Invalid.NoSuchItem(row.realName(Dictionary.dbToXml(param1)), 5);
			case 8649:// cost is too high.
				throw new StatusException.TooMuchData();
			case 515:// Cannot insert the value NULL into column
				String name = Dictionary.dbToXml(param1);
				throw new StatusException.Invalid.Missing(row.realName(name),Dictionary.xmlType(name));
			case 2627:// Violation of UNIQUE KEY constraint
				throw new StatusException.Invalid.Duplicate("unknown", 5);
			case 2601:// Cannot insert duplicate key in object 'Var'. The duplicate key value is (VarName).
				// For example, param1 "dbo.Var" and param3 "Var_VarName" give table "Var".
				// Skipping its length plus one character then leaves "VarName".
				String table = param1;
				if(table.indexOf(".") >= 0)
				{
					table = table.substring(table.indexOf(".")+1);
				}
				name = Dictionary.dbToXml(param3.substring(table.length()+1));
				throw new StatusException.Invalid.Duplicate(row.realName(name),Dictionary.xmlType(name));
			case 8152:// String or binary data would be truncated. The statement has been terminated.
				throw new StatusException.Invalid.Range("unavailable", 5, null, "unavailable");
			case 547:// Referenced item does not exist
				throw new StatusException.Invalid.NoSuchItem(row.realName(Dictionary.dbToXml(param1)), 4);
			default:
				throw e;
		}
	}

	@Override
	public void executeBlock(DBConnection conn, String sql, String debug) throws Exception
	{
		DBStatement stmt = null;
		
		try
		{
			// The caller's transpile setting is kept, so sql goes through the connection's normal
			// handling.
			stmt = conn.prepareStatement(sql, DB.UTC);
			stmt.setDebug(debug).executeOneUpdate();
		}
		catch(Exception e)
		{
			ThreadLogger.log(Level.WARN, logger, "PostgresUtilityQueries.executeBlock(), exception caught: " + e);
			throw e;
		}
		finally
		{
			if(stmt != null)
			{
				stmt.close();
			}
		}
	}

	@Override
	public void checkDBPatchVersion(DBConnection conn) throws Exception
	{
		DBStatement stmt = null;
		boolean transpile = conn.isTranspile();

		try
		{
			conn.setTranspile(false);
			stmt = conn.prepareStatement("SHOW SERVER_VERSION", DB.UTC);

			ResultSet rs = stmt.getRS();
			rs.next();

			String version = rs.getString("server_version");
			// The raw version string is recorded before any comparison, so it is set even when the
			// check below fails.
			ConfigProperty.postgresVersion = version;
			String minVersion = ConfigProperty.getPropertyMap().get("DB_MIN_VERSION");

			logger.info("#### POSTGRESQL SERVER " + version + " detected.");

			if (minVersion != null && !minVersion.equals(version))
			{
				// The first character that is neither a digit nor a dot, and everything after it,
				// is stripped, so "15.4beta1" compares as 15 and 4.
				StringTokenizer versionTokens = new StringTokenizer(version.replaceFirst("[^0-9.].*", ""), ".");
				StringTokenizer minVersionTokens = new StringTokenizer(minVersion, ".");

				// Parts are compared left to right. The first lower part fails and the first
				// higher part passes. For example, with minimum 12.5, version 12.3 throws and 13.1
				// passes. If either version runs out of parts first, the loop ends and the check
				// passes.
				for (long min, value; minVersionTokens.hasMoreTokens() && versionTokens.hasMoreTokens(); )
				{
					// A non-numeric part in DB_MIN_VERSION throws NumberFormatException, which is
					// logged and rethrown below.
					min = Long.parseLong(minVersionTokens.nextToken());
					value = Long.parseLong(versionTokens.nextToken());

					if (min > value)
					{
						logger.error(
								"#### SQLServer database version " + version + " does not meet minumum of " + minVersion + ".  Please install the latest service packs.");
						throw new StatusException.Invalid.Format("DB_HOST", 5, "db-version", minVersion);
					}
					else if (value > min)
					{
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.warn("PostgresUtilityQueries.checkDBPatchVersion(), exception caught: " + e);
			throw e;
		}
		finally
		{
			conn.setTranspile(transpile);
			if(stmt != null)
			{
				stmt.close();
			}
		}
	}

	@Override
	public String withRecursive() throws Exception
	{
		return "WITH RECURSIVE ";
	}

	@Override
	public String wrapWithRowLimit(String sql, int limit)
	{
		// A limit of zero or less means no limit. LIMIT is appended after the whole statement.
		if (limit <= 0)
		{
			return sql;
		}
		return sql + " LIMIT " + limit;
	}

	@Override
	public String wrapWithApply(String sql, String type)
	{
		return wrapWithApply(sql, type, null);
	}

	@Override
	public String wrapWithApply(String sql, String type, String alias)
	{
		return wrapWithApply(sql, type, alias, 0);
	}

	@Override
	public String wrapWithApply(String sql, String type, String alias, int limit)
	{
		// The limit goes inside the lateral subquery, so it caps rows per outer row. For example,
		// (sql, "CROSS", "s", 1) gives " INNER JOIN LATERAL (sql LIMIT 1) AS s ON TRUE ".
		String rowLimitedSql = (limit > 0) ? wrapWithRowLimit(sql, limit) : sql;
		String joinType;
		if ("OUTER".equalsIgnoreCase(type))
		{
			// Use LEFT JOIN LATERAL for OUTER APPLY semantics
			joinType = "LEFT JOIN LATERAL";
		}
		else if ("CROSS".equalsIgnoreCase(type))
		{
			// For PostgreSQL, CROSS APPLY translates to INNER JOIN LATERAL
			joinType = "INNER JOIN LATERAL";
		}
		else
		{
			// Default to LEFT JOIN LATERAL for OUTER semantics if type not specified
			joinType = "LEFT JOIN LATERAL";
		}

		StringBuilder result = new StringBuilder();
		result.append(" ");
		result.append(joinType).append(" (");
		result.append(rowLimitedSql);
		result.append(")");
		if (alias != null && !alias.trim().isEmpty())
		{
			result.append(" AS ").append(alias);
		}
		// PostgreSQL needs a join condition on a lateral join. ON TRUE adds none, because the
		// correlation lives inside the subquery.
		result.append(" ON TRUE");
		result.append(" ");

		return result.toString();
	}

	@Override
	public void wrapWithRowId(DBUtilityQueries.SQLCommandDTO dto) throws Exception
	{
		Integer filterStart = 1;
		Integer filterRows = ConfigProperty.dbMaxRows;
	
		if (dto.Request.contains("filter-start"))
		{
			// A non-numeric value throws NumberFormatException. Both paging keys are removed
			// before the Filter is built from the request.
			filterStart = Integer.parseInt(dto.Request.getString("filter-start").toString());
			if (filterStart < 1)
			{
				filterStart = 1;
			}
			dto.Request.remove("filter-start");
		}
		if (dto.Request.contains("filter-rows"))
		{
			filterRows = Integer.parseInt(dto.Request.getString("filter-rows").toString());
			if (filterRows <= 0)
			{
				// A non-positive row count becomes 20, not dbMaxRows.
				filterRows = 20;
			}
			dto.Request.remove("filter-rows");
		}
	
		dto.Filter = new Filter(dto.Request);
		dto.Filter.buildUtilityQueries(this);
	
		if (StringUtils.isNotEmpty(dto.OrderBy) && !dto.OrderBy.trim().startsWith("ORDER BY"))
		{
			dto.OrderBy = " ORDER BY " + dto.OrderBy;
		}
	
		// The Filter's ORDER BY takes precedence over dto.OrderBy. Either way, it must start with
		// ORDER BY to fit inside OVER (...).
		String orderBy = (!StringUtils.isEmpty(dto.Filter.getOrderBySQL()) ? dto.Filter.getOrderBySQL() : dto.OrderBy);
		String reverseOrderBy = orderBy;
		reverseOrderBy = reverseOrderBy.endsWith(" ASC") ? reverseOrderBy.replace(" ASC", " DESC") : reverseOrderBy.replace(" DESC", " ASC");
	
		// ROW_NUMBER numbers rows in that order, and COUNT(*) OVER() carries the total before
		// paging.
		String wrapBefore = "SELECT * FROM (" +
								  "SELECT *, ROW_NUMBER() OVER (" + orderBy + ") as row_id, " +
								  "COUNT(*) OVER() AS row_count " +
								  "FROM (";
		// {where_sql} is a placeholder substituted later
		String wrapAfter = String.format("%s) t_row_id_wrapper WHERE row_id BETWEEN %d AND %d ORDER BY row_id ASC", " {where_sql} ", filterStart, (filterStart+filterRows-1));
	
		dto.OutputSQL = String.format("%s%s%s%s",
				dto.PreInputSQL,
				wrapBefore,
				dto.InputSQL,
				wrapAfter);
	}
	
	@Override
	public String getFQTN(String tableName)
	{
		// The prefix is always "dbo.", whatever dbOwner is set to.
		String fqTableName = "dbo."+tableName;
		return fqTableName;
	}

	@Override
	public void verifyDbSequencer(Context ctx) throws Exception
	{
		// Get Sequencer increment value
		com.lanvadex.airspeed.Statement psSequenceInfo = ctx.prepareStatement("select increment from information_schema.sequences where sequence_name='ConnectId'\tand sequence_schema='dbo'", false);
		Row sequenceRow = psSequenceInfo.getRow();
		long increment = sequenceRow.getLong("increment");

		// Get current maximum value of the Sequencer
		long currentValue = ctx.prepareStatement("SELECT last_value FROM dbo.\"ConnectId\"").getRow().getLong("last-value");

		// Calculate how many more times the sequencer can be used.
		long availableChunks = (Long.MAX_VALUE - currentValue) / ConfigProperty.dbIdSequenceIncrement;
		logger.info(String.format("DB sequence can be used %d more times", availableChunks));

		if(increment == ConfigProperty.dbIdSequenceIncrement)
		{
			return;
		}

		// The restart continues one old step past the last value, then uses the new step. For
		// example, last 500, old increment 10 and configured 100 give RESTART WITH 510 INCREMENT
		// BY 100, so the next values are 510, then 610.
		com.lanvadex.airspeed.Statement psSequenceAlter =
			ctx.prepareStatement("ALTER SEQUENCE dbo.\"ConnectId\" " +
					"RESTART WITH " + (currentValue + increment) +
					" INCREMENT BY " + ConfigProperty.dbIdSequenceIncrement);
		psSequenceAlter.executeCall();
	}
}
