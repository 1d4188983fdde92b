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
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SQLServerUtilityQueries holds DB utility queries for the SQLServer DB
 *
 *
 */
public class SQLServerUtilityQueries extends DBUtilityQueries {

	/**
	 * logger for class
	 */
	private static final Logger logger = LogManager.getLogger(SQLServerUtilityQueries.class);

	/**
	 * Conversion constant from seconds to day
	 */
	private static final String SECS_TO_DAY = " / CAST(86400 AS FLOAT)";

	/**
	 * Keywords that must be bracket-escaped when used as identifiers
	 */
	private static final Set<String> ESCAPABLE_KEYWORDS = new HashSet<>();

	static {
		ESCAPABLE_KEYWORDS.add("TRIGGER");
	}

  /**
   * Ping the DB in order to discover DB details and record them
   *
   * @param conn The db connection
   *
   * @return The current time on DB
   *
   * @throws Exception Thrown if ping fails
   */
  @Override
  public Date ping(DBConnection conn) throws Exception {

    Date currentTime = null;
    DBStatement stmt = null;
    boolean transpile = conn.isTranspile();

    try {
      // The statement is native T-SQL, so transpiling is turned off. The finally block restores
      // the caller's previous setting even when the query fails.
      conn.setTranspile(false);
      stmt = conn.prepareStatement("SELECT getutcdate()", DB.UTC);
			// A timeout is set only when a positive value is configured; otherwise the driver
			// default applies.
			if (ConfigProperty.dbPingTimeout > 0) {
				stmt.setQueryTimeout(ConfigProperty.dbPingTimeout);
			}

      ResultSet rs = stmt.getRS();
      rs.next();
      currentTime = rs.getTimestamp(1, DB.CAL);

    } catch (Exception e) {
      ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.initConnection(), exception caught: " + e);
      throw e;

    } finally {
      if (stmt != null) {
        stmt.close();
      }
      conn.setTranspile(transpile);
    }

    return currentTime;
  }

	/**
	* Convert any special SQL strings/keywords between database types
	* 
	* @param sql
	* 
	* @return converted SQL string
	*/
	@Override
	public String convert(String sql) {
		String converted = sql.replaceAll("\\|\\|", "+")
			.replaceAll("(?i)CURRENT_TIMESTAMP", "GETUTCDATE()")
			.replaceAll("(?i) UNITS SECOND", SECS_TO_DAY)
			.replaceAll("(?i)DATECONSTANT\\(\\?\\)", "?");
		converted = convertConcat(converted);
	
		// A blank owner removes the DBO prefix. A configured owner other than DBO replaces every
		// case-insensitive "DBO" in the text.
		if (StringUtils.isBlank(ConfigProperty.dbOwner)) {
			converted = converted.replaceAll("(?i)DBO\\.", "");
		} else if (!"DBO".equalsIgnoreCase(ConfigProperty.dbOwner)) {
			converted = converted.replaceAll("(?i)DBO", ConfigProperty.dbOwner);
		}
	
		return converted;
	}

	/**
	 * Rewrites each FN_CONCAT(a, b) as "a + b", innermost call first, splitting at the first
	 * comma that is not inside nested parentheses.
	 */
	private static String convertConcat(String sql) {
		int start = StringUtils.lastIndexOfIgnoreCase(sql, "FN_CONCAT(", sql.length());
		while (start >= 0) {
			int open = start + 9;
			int depth = 0, comma = -1, i = open;
			for (; i < sql.length(); i++) {
				char c = sql.charAt(i);
				if (c == '(') {
					depth++;
				} else if (c == ')' && --depth == 0) {
					break;
				} else if (c == ',' && depth == 1 && comma < 0) {
					comma = i;
				}
			}
			if (comma >= 0 && i < sql.length()) {
				sql = sql.substring(0, start) + sql.substring(open + 1, comma) + " + "
					+ sql.substring(comma + 1, i) + sql.substring(i + 1);
			}
			start = StringUtils.lastIndexOfIgnoreCase(sql, "FN_CONCAT(", start - 1);
		}
		return sql;
	}


  /**
   * Sets the default isolation level for the generic DB
   *
   * @param conn The SQE DB connection
   * @param inTrans On/Off as boolean depending if in transaction
   *
   * @throws Exception Thrown if setting isolation level fails
   */
  @Override
  public void setIsolationLevel(DBConnection conn, boolean inTrans) throws Exception {

    DBStatement stmt = null;
    boolean transpile = conn.isTranspile();

    try {

      conn.setTranspile(false);

      // in transaction
      if (inTrans) {
        // Inside a transaction: READ COMMITTED, with ROWCOUNT capping results at dbMaxRows. A
        // configured statement replaces this whole default, including the cap.
        stmt = conn.prepareStatement(ConfigProperty.dbTransIsolationLevel != null ? ConfigProperty.dbTransIsolationLevel : "SET TRANSACTION ISOLATION LEVEL READ COMMITTED; SET ROWCOUNT " + ConfigProperty.dbMaxRows + ";", DB.UTC)
          .setDebug("Enable Isolation");

        stmt.executeOneUpdate();
      }

      // not in transaction
      else {
        // Outside a transaction: dirty reads are allowed, and ROWCOUNT 0 removes the row cap set
        // above.
        stmt = conn.prepareStatement(ConfigProperty.dbIsolationLevel != null ? ConfigProperty.dbIsolationLevel : "SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED; SET ROWCOUNT 0;", DB.UTC)
          .setDebug("Disable Isolation");

        stmt.executeOneUpdate();
      }

    } catch (Exception e) {
      ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.setIsolationLevel(), exception caught: " + e);
      throw e;

    } finally {
      if (stmt != null) {
        stmt.close();
      }

      conn.setTranspile(transpile);
    }

  }


  /**
   * Sets initial state for the JDBC connection
   * 
   * @param conn
   *
   * @throws Exception if db error
   */
  @Override
  public void setConnectionState(Connection conn) throws Exception {

    Statement stmt = null;

    try {
      conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      stmt = conn.createStatement();

      // LOCK_TIMEOUT takes milliseconds and dbLockTimeout is in seconds: 30 becomes 30000.
      stmt.executeUpdate("SET ANSI_WARNINGS OFF; " +
        "SET ARITHIGNORE ON; SET ARITHABORT OFF; " +
        "SET LANGUAGE us_english; SET LOCK_TIMEOUT " + ConfigProperty.dbLockTimeout*1000 + (ConfigProperty.dbStatsIO ? "; SET STATISTICS IO ON" : ""));

    } catch (Exception e) {
      ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.setConnectionState(), exception caught: " + e);
      throw e;

    } finally {
      if (stmt != null) {
        stmt.close();
      }
    }

  }


  /**
   * Get the connection ID
   *
   * @param conn A generic db connection
   *
   * @return The DB id, such as SPID for SQL
   *
   * @throws Exception if DB error
   */
  @Override
  public String getDBId(DBConnection conn) throws Exception {

    String dbId = null;
    DBStatement stmt = null;
    boolean transpile = conn.isTranspile();

    try {
      conn.setTranspile(false);

      stmt = conn.prepareStatement("SELECT @@spid", DB.UTC);

      ResultSet rs = stmt.getRS();
      rs.next();

      dbId = " spid:" + rs.getString(1);

    } catch (Exception e) {
      ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.getDBId(), exception caught: " + e);
      throw e;

    } finally {
      if (stmt != null) {
        stmt.close();
      }

      conn.setTranspile(transpile);
    }

    return dbId;

  }


  /**
   * Get the db native data type
   *
   * @param mssqlDataType A generic db type to convert
   *
   * @return The DB native type
   */
  @Override
  public String getDataType(String mssqlDataType) {

    // SQL Server types are used as given, with no mapping.
    return mssqlDataType;
  }

  /**
   * Get the current UTC date
   *
   * @return SQL statement for the current UTC date
   */
  @Override
  public String getCurrentUTCDate() {
    return " GETUTCDATE() ";
  }

  /**
   * Function that computes a ISNULL statement
   *
   * @param expr1 The first expression to test against NULL
   * @param expr2 The second expression to substitute
   * @return The ISNULL function
   */
  @Override
  public String getISNULL(String expr1, String expr2) {

    return " ISNULL(" + expr1 + ", " + expr2 + ") ";
  }


  /**
   * Get the SPID for the current connection.
   *
   * @return The SPID expression
   */
  @Override
  public String getSpid() {

    return "@@SPID";
  }


  /**
   * Marks a value as a number of seconds
   *
   * @param value A duration second value
   * 
   * @return The value followed by the UNITS SECOND marker
   */
  @Override
  public String getUnitsSecond(String value) {

    // The marker is rewritten by convert() into a division that turns seconds into days.
    return value + " UNITS SECOND";
  }


  /**
   * Returns the provided string with a DB datatype wrapped around it
   *
   * @param datatype The datatype to convert to
   * @param expression The string to wrap the datatype around
   *
   * @return The datatype plus expression if no style is included
   */
  @Override
  public String getConvert(String datatype, String expression) {
    return "CONVERT(" + datatype + ", " + expression + ")";
  }

  /**
   * @param datatype The datatype to convert to
   * @param expression The string to wrap the datatype around
   * @param style The style to use while converting to string(if any style)
   *
   * @return The datatype plus expression with the style
   */
  @Override
  public String getConvert(String datatype, String expression, int style) {
    return "CONVERT(" + datatype + ", " + expression + ", " + style + ")";
  }


  /**
   * Add the interval to the base time specified in MSSQL
   *
   * @param unit The unit for adjusting the base time
   * @param interval The value to adjust the date by
   * @param baseTime The time to which adjustment should be applied
   *
   * @return The DB dependent call to get the operation
   */
  @Override
  public String getDateAdd(String unit, String interval, String baseTime) {
    DateUtil.DateUnitInfo unitInfo = DateUtil.getDateUnitInfo("mssql", unit);
    return " DATEADD(" + unitInfo.unit + ", " + interval + ", " + baseTime + ") ";
  }


  /**
   * Get the difference between 2 days in MSSQL
   * @param unit The unit for specifying the interval
   * @param startdate the start date
   * @param enddate the end date
   * @return The DB dependent call to get the difference between 2 dates
   */
  @Override
  public String getDateDiff(String unit, String startdate, String enddate) {
    DateUtil.DateUnitInfo unitInfo = DateUtil.getDateUnitInfo("mssql", unit);
    // DATEDIFF_BIG returns bigint, so wide spans counted in small units such as milliseconds do
    // not overflow int.
    return " DATEDIFF_BIG(" + unitInfo.unit + ", " + startdate + ", " + enddate + ") ";
  }


  /**
   * Extract a part of a date
   *
   * @param unit The unit to extract, such as year, month, etc.
   * @param fieldName The field to extract which contains a date
   *
   * @return The value of the part of the date in question
   */
	@Override
	public String getDatepart(String unit, String fieldName) {
		// TRY_CAST returns NULL for values that cannot be converted, so such rows give NULL
		// instead of a conversion error.
		String sql = " CASE WHEN TRY_CAST(" + fieldName + " AS DATETIME) IS NOT NULL THEN DATEPART(" + unit + 
			", CONVERT(DATETIME, " + fieldName + ")) ELSE NULL END ";

		return sql; 
	} 

  /**
   * Escapes any special keywords in sql/ddl queries that are banned for use as column names.
   *
   * @param identifier The identifier that needs to be escaped.
   *
   * @return The escaped identifier if necessary, else the same identifier.
   */
  @Override
  public String escapeIdentifier(String identifier) {
    // The match ignores case because the set holds upper-case keywords; matching names, and labels
    // with a hyphen (blog-status), are wrapped in brackets.
    if (ESCAPABLE_KEYWORDS.contains(identifier.toUpperCase()) || identifier.contains("-"))
      return "[" + identifier + "]";
    return identifier;
  }


  /**
   * Used to designate whether or not the incoming query should
   * be modified with SQL options
   *
   * @return if DB should wrap queries
   */
  @Override
  public boolean getUseSqlOptions(){
    return true;
  }

  /**
   * Returns a WITH(?...) hint apply to specific sql hints.
   *
   * @return return a WITH() Hint apply to sql hints
   */
  @Override
  public String getWithHint(String... hints) {

		// With no hints, a single space is returned so the result can still be concatenated. ("A",
		// "B") gives " WITH(A, B) ".
		if (hints == null || hints.length == 0) {
    	return " ";
		}

		StringBuilder sb = new StringBuilder();
		sb.append(" WITH(");
		for (int i = 0; i < hints.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}

			sb.append(hints[i]);
		}

		sb.append(") ");

    return sb.toString();
  }

	/**
	 * Returns the Like operator tht should be used.
	 *
	 * @return LIKE operator
	 */
	@Override
	public String getLikeOperator() {
		return " LIKE ";
	}

	/**
  	 * Generate db dependent query to split a string and get the specific field from the split
  	 * 
	 * @param field
	 * @param delimiter
	 * @param index
  	 * 
     * @return String query to split a string
  	 * 
  	 * @throws Exception if error
     */
	@Override
	public String stringSplit(String field, String delimiter, int index) throws Exception {
		return "";
	}

	/**
	 * Converts a time column into a duration in seconds
	 *
	 * @param fieldName Column name to convert into duration second
	 * 
	 * @return The duration expression as unit second
	 */
	@Override
	public String getDuration(String fieldName) throws Exception {
		// '01:02:03' gives 1*3600 + 2*60 + 3 = 3723 seconds. Values that cannot be converted give
		// NULL.
		String sql = " CASE WHEN TRY_CAST(" + fieldName + " AS TIME) IS NOT NULL THEN DATEPART(hour, TRY_CAST(" + fieldName + 
			" AS TIME)) * 3600 + DATEPART(minute, TRY_CAST(" + fieldName + " AS TIME)) * 60 + DATEPART(second, TRY_CAST(" + fieldName + 
			" AS TIME)) ELSE NULL END ";

		return sql;
	}

	@Override
	public String getIfNotExistsTemplate(StringBuilder sqlSelect, StringBuilder sqlInsert) throws Exception{
		// The insert runs only when the select finds no rows.
		String sqlInsertIf = String.format("IF NOT EXISTS(%s) %s", sqlSelect.toString(), sqlInsert.toString());
		return sqlInsertIf;	
	}

	@Override
	public void lockTableExclusive(DBConnection conn, String table) throws Exception{
		// WHERE 1=0 returns no rows but still takes the table lock. HOLDLOCK keeps that lock until
		// the transaction ends. rowCount() is called only to force execution.
		conn.prepareStatement( 
			"SELECT * FROM " + table + " WITH (HOLDLOCK TABLOCKX) WHERE 1=0 ",
			DB.UTC).getRows().rowCount(); // trigger a query execute
	}

	@Override
	public void lockRowExclusive( DBConnection conn,
			Id sco ) throws Exception {
		// lock the sco row for update
		boolean transpile = conn.isTranspile();
		conn.setTranspile( false );
		// UPDLOCK with ROWLOCK holds an update lock on this one row until the transaction ends.
		DBStatement ps = null;
		try {
			ps = conn.prepareStatement(
				"select sco_id from pps_sco_locks with (rowlock updlock) where sco_id = ? ",
				DB.UTC);
			ps.setId(1, sco);

			ps.getRows().rowCount(); // force execute()
		} finally {
			if (ps != null) {
				ps.close();
			}
			conn.setTranspile( transpile );
		}
	}


	@Override
	public void initConnection( DBConnection conn ) throws Exception
  {
	  String dbId = null;
    Date currentTime = null;
    DBStatement stmt = null;
    boolean transpile = conn.isTranspile();

    try {
      conn.setTranspile( false );
      // Fetches the session id and the server UTC time in one round trip.
      stmt = conn.prepareStatement("SELECT @@spid, getutcdate()", DB.UTC);
			if (ConfigProperty.dbPingTimeout > 0) {
				stmt.setQueryTimeout(ConfigProperty.dbPingTimeout);
			}

      ResultSet rs = stmt.getRS();
			rs.next();

      dbId = " spid:" + rs.getString(1);

      currentTime = rs.getTimestamp(2, DB.CAL);

	  conn.setDBId( dbId );
	  conn.currentTimestamp = currentTime;

    } catch (Exception e) {
      ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.initConnection(), exception caught: " + e);
      throw e;

    } finally {
      conn.setTranspile(transpile);
      if (stmt != null) {
        stmt.close();
      }
    }
	}

	/**
	 * Initialize schema dump by getting dictionary of schema objects for the given connection
	 * 
	 * @param conn
	 * 
	 * @throws Exception if db error
	 */
	@Override
	public void initSchemaObjects(DBConnection conn) throws Exception {

    DBStatement stmt = null;
		ResultSet rs = null;

    boolean transpile = conn.isTranspile();

		try {

			conn.setTranspile(false);

			// build sql
			String sql = "SELECT name, " +
	  		"\tCase type_desc " +
	  		"\t\twhen 'SQL_STORED_PROCEDURE' then 'procedure' " +
			"\t\twhen 'SQL_SCALAR_FUNCTION' then 'function' " +
			"\t\twhen 'VIEW' then 'view' " +
	  		"\tend " +
			"as type " +
	 		"  FROM sys.sql_modules m " +
	 		" INNER JOIN sys.objects o ON m.object_id=o.object_id " +
	 		"WHERE type_desc in ('SQL_STORED_PROCEDURE', 'SQL_SCALAR_FUNCTION', 'VIEW') ";

      stmt = conn.prepareStatement(sql, DB.UTC);
			rs = stmt.getRS();

			while (rs.next()) {
				// Object names are stored lower-cased under the connection's database name. The
				// CASE maps each of the three type_desc values to its short label.
				Dictionary.addSchemaObject(conn.getDBName(), rs.getString(1).toLowerCase(), rs.getString(2));
			}

    } catch (Exception e) {
      ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.setIsolationLevel(), exception caught: " + e);
      throw e;

    } finally {
      conn.setTranspile(transpile);
			if (rs != null) {
				rs.close();
			}
      if (stmt != null) {
        stmt.close();
      }
    }
	}

	@Override
	public void validate( SQLException e, Row row ) throws Exception {

		String msg = e.getMessage();
		int errCode = e.getErrorCode();
		// Parse message to retrieve table and object names
		// extract 2 parameter values
		// The messages may quote names with single or double quotes, so try both.

		String[] quoteSplitParams = msg.split("'");
		String[] doubleQuoteSplitParams = msg.split("\"");

		String param1, param3;
		if (quoteSplitParams.length > doubleQuoteSplitParams.length) {
			param1 = quoteSplitParams.length >= 2 ? quoteSplitParams[1] : "unknown";
			param3 = quoteSplitParams.length >= 4 ? quoteSplitParams[3] : "unknown";
		} else {
			param1 = doubleQuoteSplitParams.length >= 2 ? doubleQuoteSplitParams[1] : "unknown";
			param3 = doubleQuoteSplitParams.length >= 4 ? doubleQuoteSplitParams[3] : "unknown";
		}

		logger.info("SQLException occured with the message: " + msg);

		String name, table;
		if (null == row) {
			// A null row is replaced so that realName can be called below.
			row = Row.emptyRow();
		}

		// MSSQL error codes mapped to status exceptions
		switch (errCode) {
			//Foreign key constraint violation error. The name is translated from db name to xml-name.
			case 547:
				name = Dictionary.dbToXml(param1);
				throw new StatusException.Invalid.NoSuchItem(row.realName(name), 4);
			//Duplicate key on primary key/unique key column.
			case 2627:
				throw new StatusException.Invalid.Duplicate("unknown", 5);
			//Duplicate unique index error. We check for xml-type after translating db name to xml-name.
			case 2601:
				// A schema prefix is dropped from the table name: "s.t" becomes "t". param3 is
				// then cut after the table name plus one separator character. This assumes param3
				// starts with that table name; otherwise substring can throw.
				table = param1;
				if( table.indexOf(".") >= 0 ) {
					table = table.substring(table.indexOf(".")+1);
				}
				name = Dictionary.dbToXml( param3.substring(table.length() + 1) );
				throw new StatusException.Invalid.Duplicate(row.realName(name), Dictionary.xmlType(name));
				//Cannot insert the value NULL in a not-null column error. We check for xml-type after translating db name to xml-name.
			case 515:
				name = Dictionary.dbToXml(param1);
				throw new StatusException.Invalid.Missing(row.realName(name), Dictionary.xmlType(name));
				//Rows aborted due to TOP command
			case 8649:
				// more data than maxrows
				throw new StatusException.TooMuchData();
				//Data type conversion error
			case 8152:
				throw new StatusException.Invalid.Range("unavailable", 5, null, "unavailable" );
				//Invalid column name error. The name is translated from db name to xml-name.
			case 207:
				name = Dictionary.dbToXml(param1);
				throw new StatusException.Invalid.NoSuchItem(row.realName(name), 5);
				//Invalid object error (no such item e.g table or stored procedure)
			case 208:
				// return 500 for missing objects
				throw new StatusException.InternalError(e, false);
			case 2812:
				// return 500 for missing procedures
				throw new StatusException.InternalError(e, false);
			case 3704:
				throw new StatusException.NoAccess.Denied();
		}

		// Error codes that are not mapped above rethrow the original SQLException.
		throw e;
	}


	/** Executes a block without implicit transactions */
	@Override
	public void executeBlock(DBConnection conn, String sql, String debug) throws Exception {

    DBStatement stmt = null;
    boolean transpile = conn.isTranspile();

    try {

      conn.setTranspile(false);

      stmt = conn.prepareStatement(sql, DB.UTC);
			stmt.setDebug(debug).executeOneUpdate();

    } catch (Exception e) {
      ThreadLogger.log(Level.WARN, logger, "SQLServerUtilityQueries.executeBlock(), exception caught: " + e);
      throw e;

    } finally {
      conn.setTranspile(transpile);

      if (stmt != null) {
        stmt.close();
      }
    }
	}


	/** Checks that the SQL Server version meets the configured minimum version */
	@Override
	public void checkDBPatchVersion(DBConnection conn) throws Exception {
		DBStatement stmt = null;
		boolean transpile = conn.isTranspile();

		try {
			conn.setTranspile(false);
			stmt = conn.prepareStatement("select convert(varchar(100), SERVERPROPERTY('ProductVersion')) AS version", DB.UTC);

			ResultSet rs = stmt.getRS();
			rs.next();

			String version = rs.getString("version");
			// The detected version is recorded before the check, so it is set even when the check
			// fails.
			ConfigProperty.sqlVersion = version;
			
			String minVersion = ConfigProperty.getPropertyMap().get("DB_MIN_VERSION");

			logger.info("#### SQL SERVER " + version + " detected.");

			// version check
			if (minVersion == null) {
				return;
			} else if (minVersion.equals(version)) {
				return;
			}

			// tokenize versions to compare
			StringTokenizer versionTokens = new StringTokenizer(version, ".");
			StringTokenizer minVersionTokens = new StringTokenizer(minVersion, ".");
			long min;
			long value;

			// loop through to find a token mismatch
			while (minVersionTokens.hasMoreTokens() && versionTokens.hasMoreTokens()) {
				min = Long.parseLong(minVersionTokens.nextToken());
				value = Long.parseLong(versionTokens.nextToken());

				if (min > value) {
					logger.error("#### SQLServer database version " + version + " does not meet minumum of " +
						minVersion + ".  Please install the latest service packs.");

					throw new StatusException.Invalid.Format("DB_HOST", 5, "db-version", minVersion);
				} else if (value > min) {
					return;
				}
			}

		} catch (Exception e) {
			logger.warn("SQLServerUtilityQueries.checkDBPatchVersion(), exception caught: " + e);
			throw e;

		} finally {
			conn.setTranspile(transpile);

			if (stmt != null) {
				stmt.close();
			}
		}
	}


	/**
	 * Returns the "WITH" statement to use for recursive queries.
	 * 
	 * @return query
	 * 
	 * @throws Exception if db error
	 */
	@Override
	public String withRecursive() throws Exception {
		return  "WITH ";
	}

	@Override
	public String wrapWithRowLimit(String sql, int limit) {
		if (limit <= 0) {
			return sql;
		}

		String upperSql = sql.trim().toUpperCase();
		// Only statements that start with SELECT get TOP; anything else is returned unchanged.
		// "SELECT a FROM t" with limit 5 gives "SELECT TOP 5 a FROM t".
		if (upperSql.startsWith("SELECT ")) {
			return "SELECT TOP " + limit + " " + sql.trim().substring(7);
		} else {
			return sql;
		}
	}

	/**
   * Wraps the provided SQL query in an APPLY statement
   *
   * @param sql The SQL query
   *
   * @param type The APPLY type, written in upper case before APPLY
   *
   * @return An APPLY statement around the sql argument:
   * " {TYPE} APPLY ({SQL}) "
   */
	@Override
  public String wrapWithApply(String sql, String type) {
    return wrapWithApply(sql, type, null);
  }

  /**
   * Wraps the provided SQL query in an APPLY statement
   *
   * @param sql The SQL query
   *
   * @param type The APPLY type, written in upper case before APPLY
   *
   * @param alias optional alias to use
   *
   * @return An APPLY statement around the sql argument:
   *
   * " {TYPE} APPLY ({SQL}) AS {ALIAS} "
   */
 	@Override
  public String wrapWithApply(String sql, String type, String alias) {
    return wrapWithApply(sql, type, alias, 0);
  }

 	@Override
  public String wrapWithApply(String sql, String type, String alias, int limit) {

		// A limit of 0 or less leaves the inner query without TOP.
		String rowLimitedSql = limit > 0 ? wrapWithRowLimit(sql, limit) : sql;

    StringBuilder result = new StringBuilder();
    result.append(" ");
    result.append(type.toUpperCase()).append(" APPLY (");
    result.append(rowLimitedSql);
    result.append(")");

    // A null or blank alias leaves out the AS clause.
    if (alias != null && !alias.trim().isEmpty()) {
      result.append(" AS ").append(alias);
    }
    result.append(" ");

    return result.toString();
  }

	/**
	 * Wrap the given query using the provided order by and apply pagination using
	 * row-count based pagination. Use the dump module pagination specification
	 * provided as parameters to read the pagination instructions
	 *
	 * @param dto The DTO class with all the required parameters of the SQL query
	 * @throws Exception
	 */
	@Override
	public void wrapWithRowId( DBUtilityQueries.SQLCommandDTO dto) throws Exception{

		Integer filterStart = 1;
		Integer filterRows = ConfigProperty.dbMaxRows;

		// Setting filter-start
		if(dto.Request.contains("filter-start")) {
			try {
				filterStart = Integer.parseInt(dto.Request.getString("filter-start").toString());
				// Values below 1 are raised to 1, so paging never starts before the first row.
				filterStart = filterStart < 1 ? 1 : filterStart;

				dto.Request.remove("filter-start");
			}catch(NumberFormatException e) {
				logger.warn("SQLServerUtilityQueries.wrapWithRowId(), exception caught: " + e);
			}	
		}

		// Setting filter-rows
		if(dto.Request.contains("filter-rows")) {
			try {
				filterRows = Integer.parseInt(dto.Request.getString("filter-rows").toString());
				// A zero or negative row count falls back to 20 rows, not to dbMaxRows.
				filterRows = filterRows <= 0 ? 20 : filterRows;

				dto.Request.remove("filter-rows");
			}catch(NumberFormatException e) {
				logger.warn("SQLServerUtilityQueries.wrapWithRowId(), exception caught: " + e);
			}	
		}

		// Setting order-by
  		dto.Filter = new Filter(dto.Request);
  		dto.Filter.buildUtilityQueries( this );

	    if( StringUtils.isNotEmpty(dto.OrderBy) && !dto.OrderBy.trim().startsWith("ORDER BY") ) {
	      dto.OrderBy = " ORDER BY " + dto.OrderBy;
	    }

		String wrapBefore, wrapAfter;
		// The filter's own ORDER BY takes precedence, and dto.OrderBy is used only when the filter
		// yields none. ROW_NUMBER needs this clause, so at least one of the two has to be
		// non-empty.
		String orderBy = !StringUtils.isEmpty((dto.Filter.getOrderBySQL())) ? dto.Filter.getOrderBySQL() : dto.OrderBy;

		String reverseOrderBy = orderBy;

		reverseOrderBy = reverseOrderBy.endsWith(" ASC") ?  
					orderBy.replace(" ASC", " DESC") : orderBy.replace(" DESC", " ASC");

		// COUNT(*) OVER() adds the total row count before paging to every returned row.
		wrapBefore = "SELECT * FROM (" + 
					"SELECT *, ROW_NUMBER() OVER " +
					"(" + orderBy + ") as row_id, "
					+ "COUNT(*) OVER() AS row_count "
					+ "FROM (";

		// Row numbers are 1-based and both ends are inclusive: filter-start 21 with filter-rows 10
		// keeps rows 21 to 30. The " {where_sql} " placeholder is left in the output text.
		wrapAfter = String.format("%s) t_row_id_wrapper WHERE row_id BETWEEN %d AND %d ORDER BY row_id ASC",
						" {where_sql} ", filterStart, filterStart + filterRows - 1
					);

		dto.OutputSQL = String.format("%s%s%s%s", dto.PreInputSQL, wrapBefore, dto.InputSQL, wrapAfter);
	}

	@Override
	public String getFQTN(String tableName) {
		// The owner is always the literal dbo here, whatever dbOwner is configured to.
		String fqTableName = ConfigProperty.dbName + '.' + "dbo" + '.' + tableName;
		return fqTableName;
	}

	@Override
	public void verifyDbSequencer(Context ctx) throws Exception {
		com.lanvadex.airspeed.Statement psSequenceInfo = ctx.prepareStatement("SELECT * FROM sys.sequences WHERE name = 'ConnectId'", false);
		Row sequenceRow = psSequenceInfo.getRow();
		long increment = sequenceRow.getLong("increment");
		long currentValue = sequenceRow.getLong("current-value");
		// This counts how many more increments fit before Long.MAX_VALUE: with current 1000 and
		// increment 100, (MAX - 1000) / 100.
		long availableChunks = (Long.MAX_VALUE - currentValue) / ConfigProperty.dbIdSequenceIncrement;
		logger.info(String.format("DB sequence can be used %d more times", availableChunks));
		if (increment == ConfigProperty.dbIdSequenceIncrement) {
			return;
		} else {
			com.lanvadex.airspeed.Statement psSequenceAlter = ctx.prepareStatement(
				"ALTER SEQUENCE ConnectId " +
				"RESTART WITH " + (currentValue + increment) + " " +
				"INCREMENT BY " + ConfigProperty.dbIdSequenceIncrement
			);
			psSequenceAlter.executeCall();
		}
	}

}
