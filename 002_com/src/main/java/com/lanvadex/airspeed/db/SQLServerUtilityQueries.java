/*
 * Supplies the SQL Server behaviour of the database layer: rewriting generic SQL text, setting
 * session options and isolation, taking table and row locks, turning SQL Server error codes into
 * status exceptions and checking the server version against a configured minimum. Most methods run
 * one statement through the DBConnection with DB.UTC, while setConnectionState works on a raw JDBC
 * Connection. Settings are read from ConfigProperty fields on each call.
 */
package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class SQLServerUtilityQueries extends DBUtilityQueries {

  private static final Logger logger = Logger.getLogger(SQLServerUtilityQueries.class);
  /**
   * Put in place of " UNITS SECOND" so a count of seconds becomes a fraction of a day: 43200 UNITS
   * SECOND becomes 43200 / CAST(86400 AS FLOAT), which is 0.5. The cast keeps the division from
   * being integer division.
   */
  private static final String SECS_TO_DAY = " / CAST(86400 AS FLOAT)";

  @Override
  public Date ping(final DBConnection conn) throws Exception {
      DBStatement stmt = conn.prepareStatement("SELECT getutcdate()", DB.UTC);
      // A timeout of zero or less leaves the statement's default timeout unchanged.
      if (ConfigProperty.dbPingTimeout > 0) {
         stmt.setQueryTimeout(ConfigProperty.dbPingTimeout);
      }
      ResultSet rs = stmt.getRS();

      rs.next();
      return rs.getTimestamp(1, DB.CAL);
  }

  @Override
  public String convert(final String sql) {
      // The regex replacements run in this order over the whole text. FN_CONCAT's groups are
      // greedy, so FN_CONCAT(a,b) becomes "a + b", split at the last comma before the last closing
      // parenthesis. Only the exact cases "dbo" and "DBO" are replaced with the owner.
      return sql
          .replaceAll("\\|\\|", "+")
          .replaceAll("CURRENT_TIMESTAMP", "GETUTCDATE()")
          .replaceAll("current_timestamp", "getutcdate()")
          .replaceAll(" UNITS SECOND", SQLServerUtilityQueries.SECS_TO_DAY)
          .replaceAll("DATECONSTANT\\(\\?\\)", "?")
          .replaceAll("FN_CONCAT\\((.*),(.*)\\)", "$1 + $2")
          .replaceAll("dbo", ConfigProperty.dbOwner)
          .replaceAll("DBO", ConfigProperty.dbOwner);
  }

  @Override
  public void setIsolationLevel(final DBConnection conn, boolean inTrans) throws Exception {
    if (inTrans) {
      // Inside a transaction the default is READ COMMITTED with SET ROWCOUNT capped at dbMaxRows;
      // a configured statement replaces both parts.
      conn.prepareStatement((ConfigProperty.dbTransIsolationLevel != null) ? ConfigProperty.dbTransIsolationLevel : "SET TRANSACTION ISOLATION LEVEL READ COMMITTED; SET ROWCOUNT " + ConfigProperty.dbMaxRows + ";", DB.UTC)
          .setDebug("Enable Isolation")
          .executeOneUpdate();
    } else {
      // Outside a transaction the default reads uncommitted data, and ROWCOUNT 0 lifts any row cap
      // set earlier.
      conn.prepareStatement((ConfigProperty.dbIsolationLevel != null) ? ConfigProperty.dbIsolationLevel : "SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED; SET ROWCOUNT 0;", DB.UTC)
          .setDebug("Disable Isolation")
          .executeOneUpdate();
    }
  }

  @Override
  public void setConnectionState(final Connection conn) throws Exception {
    conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
    final Statement stmt = conn.createStatement();
    try {
      stmt.executeUpdate(
          "SET ANSI_WARNINGS OFF; " +
          "SET ARITHIGNORE ON; " +
          "SET ARITHABORT OFF; " +
          "SET LANGUAGE ENGLISH; " +
          "SET LOCK_TIMEOUT " + (ConfigProperty.dbLockTimeout * 1000) +
          (ConfigProperty.dbStatsIO ? "; SET STATISTICS IO ON" : "")
      );
    } finally {
      // The statement is closed even when the batch fails.
      stmt.close();
    }
  }

  @Override
  public String getDBId(final DBConnection conn) throws Exception {
    String dbId = null;
    ResultSet rs = null;
    try {
      rs = conn.prepareStatement("SELECT @@spid", DB.UTC).getRS();
      rs.next();
      // The result looks like " spid:57". A failure is logged and rethrown, so the method does not
      // return null normally.
      dbId = " spid:" + rs.getString(1);
    } catch (Exception e) {
      logger.warn("SQLServerUtilityQueries.getDBId(), exception caught: " + e);
      throw e;
    } finally {
      if (rs != null) {
        rs.close();
      }
    }
    return dbId;
  }

    @Override
    public void lockTableExclusive(final DBConnection conn, final String table) throws Exception {
        // WHERE 1=0 returns no rows, but the HOLDLOCK TABLOCKX hints still take an exclusive lock
        // on the whole table. Calling rowCount makes the statement run.
        conn.prepareStatement("SELECT * FROM " + table + " WITH (HOLDLOCK TABLOCKX) WHERE 1=0 ", DB.UTC).getRows().rowCount();
    }

    @Override
    public void lockRowExclusive(final DBConnection conn, final Id sco) throws Exception {
        // The rowlock and updlock hints lock only the matching pps_sco_locks row, not the table.
        final DBStatement ps = conn.prepareStatement("select sco_id from pps_sco_locks with (rowlock updlock) where sco_id = ? ", DB.UTC);
        ps.setId(1, sco);
        ps.getRows().rowCount();
    }

  @Override
  public void validate(final SQLException e, Row row) throws Exception {
    final String msg = e.getMessage();
    final int errCode = e.getErrorCode();

    // quoted names in the error message become the odd elements
    final String[] params = msg.split("'");

    // An empty row stands in for null so that the realName calls below can still run.
    if (null == row) {
        row = Row.emptyRow();
    }
    // Each listed code is turned into a status exception, and any other code rethrows the original
    // SQLException.
    switch (errCode) {
        case 207:
            throw new StatusException.Invalid.NoSuchItem(row.realName(Dictionary.dbToXml(params[1])), 5);
        case 515:
            final String name = Dictionary.dbToXml(params[1]);
            throw new StatusException.Invalid.Missing(row.realName(name), Dictionary.xmlType(name));
        case 547:
            throw new StatusException.Invalid.NoSuchItem(row.realName(Dictionary.dbToXml(params[1])), 4);
        case 2601: {
            String table = params[1];
            if (table.indexOf(".") >= 0) {
                table = table.substring(table.indexOf(".") + 1);
            }
            // The index name in params[3] loses the table name and one separator character: with
            // table "users" and index "users_email", the column is "email".
            final String col = Dictionary.dbToXml(params[3].substring(table.length() + 1));
            throw new StatusException.Invalid.Duplicate(row.realName(col), Dictionary.xmlType(col));
        }
        case 2627:
            throw new StatusException.Invalid.Duplicate("unknown", 5);
        case 3704:
            throw new StatusException.NoAccess.Denied();
        case 8152:
            throw new StatusException.Invalid.Range("unavailable", 5, null, "unavailable");
        case 8649:
            throw new StatusException.TooMuchData();
        default:
            throw e;
    }
  }

  @Override
  public void executeBlock(final DBConnection conn, final String stmt, final String debug) throws Exception {
    conn.prepareStatement(stmt, DB.UTC).setDebug(debug).executeOneUpdate();
  }

  /**
   * Validates the version of the sql server against the minimum version required
   * @param conn a database connection
   * @throws Exception if a database error occurs
   */
  @Override
  public void checkDBPatchVersion(final DBConnection conn)  throws Exception {
    final ResultSet rs = conn.prepareStatement(
        "select convert(varchar(100), SERVERPROPERTY('ProductVersion')) AS version", DB.UTC).getRS();
    rs.next();
    final String version = rs.getString("version");
    final String minVersion = (String) ConfigProperty.getPropertyMap().get("DB_MIN_VERSION");

    logger.info("#### SQL SERVER " + version + " detected.");

    // Identical strings skip the comparison; otherwise the parts separated by dots are compared as
    // numbers.
    if (!minVersion.equals(version)) {
      final StringTokenizer versionTokens = new StringTokenizer(version, ".");
      final StringTokenizer minVersionTokens = new StringTokenizer(minVersion, ".");

      long min, value;
      // With a minimum of 10.0.2531, version 10.0.1600 fails on the third part, while 11.0.100
      // passes on the first part. When one string runs out of parts first, the loop ends and the
      // version is accepted.
      while(minVersionTokens.hasMoreTokens() && versionTokens.hasMoreTokens()) {
        // A part that is not a number throws NumberFormatException.
        min = Long.parseLong(minVersionTokens.nextToken());
        value = Long.parseLong(versionTokens.nextToken());

        if(min > value) {
          logger.error("#### SQLServer database version " + version + " does not meet minumum of " + minVersion + ".  Please install the latest service packs.");
          throw new StatusException.Invalid.Format("DB_HOST", 5, "db-version", minVersion);
        }

        // Once a version part is higher than the minimum, the remaining parts
        // no longer matter.
        if(value > min) {
          return;
        }
      }
    }
  }
}
