/*
 * Supplies database-dialect SQL fragments and maintenance routines for database-specific
 * subclasses to override; the base versions emit SQL Server style syntax, do nothing, or throw
 * NotImplementedException. runScript reads a script line by line, strips unquoted "--" comments
 * and gathers lines up to each "go" line. It expands {tag} placeholders through formatDetails and
 * passes the result to executeBlock, which runs it one ';' statement at a time on the destination
 * connection. formatDetails can call insertFromSQL, which copies the rows of a query on the source
 * connection into the destination in batches, and progress is kept in public static fields shared
 * by every instance and thread. The verify methods open a connection to check that a database is
 * reachable, and the static helpers build comma-separated lists.
 */
package com.lanvadex.airspeed.db;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;

import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBUtilityQueries {
    private static final Logger logger = LogManager.getLogger(DBUtilityQueries.class);
    /**
     * Counts the "go" separators runScript has reached and is reset to 0 at the start of each run;
     * being static, it is shared by all runs in the process.
     */
    public static int m_currentLine;
    /**
     * Number of rows processed when insertFromSQL last sent a full batch, with m_batchTotal the
     * size of its source result; both are set to 0 when a copy starts and when it completes.
     */
    public static int m_batchPos;
    public static int m_batchTotal;
    public static Throwable m_currentError;
    public static Thread m_currentThread;

    /**
     * The base version returns null without contacting the database.
     */
    public Date ping(DBConnection conn) throws Exception {
        return null;
    }

    /**
     * Returns the SQL unchanged; a dialect can rewrite it here.
     */
    public String convert(String sql) { return sql; }

    public void setIsolationLevel(DBConnection conn, boolean inTrans) throws Exception {}

    public void setConnectionState(Connection conn) throws Exception {}

    public String getDBId(DBConnection conn) throws Exception { return ""; }

    public String getDataType(String mssqlDataType) {
        return mssqlDataType;
    }

    public String getCurrentUTCDate() {
        return "GETUTCDATE()";
    }

    /**
     * These return SQL Server style text for splicing into a query, with arguments inserted
     * verbatim, e.g. getISNULL("a", "0") gives "ISNULL(a, 0)".
     */
    public String getISNULL(String expr1, String expr2) {
        return "ISNULL(" + expr1 + ", " + expr2 + ")";
    }

    public String getSpid() {
        return "@@SPID";
    }

    public String getUnitsSecond(String value) { return value + " UNITS SECOND"; }

    /**
     * The base class has no dialect for conversion or date arithmetic, so these throw
     * NotImplementedException and must be overridden before use.
     */
    public String getConvert(String datatype, String expression) {
        throw new NotImplementedException("getConvert must be implemented by database-specific subclass");
    }

    public String getConvert(String datatype, String expression, int style) {
        throw new NotImplementedException("getConvert with style must be implemented by database-specific subclass");
    }

    public String getDateAdd(String unit, String interval, String baseTime) {
        throw new NotImplementedException("getDateAdd must be implemented by database-specific subclass");
    }

    public String getDateDiff(String unit, String startdate, String enddate) {
        throw new NotImplementedException("getDateDiff must be implemented by database-specific subclass");
    }

    public String getDatepart(String unit, String fieldName) {
        throw  new NotImplementedException("getDatepart must be implemented by database-specific subclass");
    }

    /**
     * Identifiers pass through unquoted in the base dialect.
     */
    public String escapeIdentifier(String identifier) { return identifier; }

    public boolean getUseSqlOptions() {
        return false;
    }

    public String getLikeOperator() { return "LIKE"; }

    /**
     * Returns a single space whatever the hints, so the text on either side stays separated.
     */
    public String getWithHint(String... hints) {
        return " ";
    }

    /**
     * Base defaults: empty text for these fragments and no action for the locking and connection
     * hooks.
     */
    public String stringSplit(String field, String delimiter, int index) throws Exception { return ""; }

    public String getDuration(String fieldName) throws Exception {
        return "";
    }

    public String getIfNotExistsTemplate(StringBuilder sqlSelect, StringBuilder sqlInsert) throws Exception { return ""; }

    public void lockTableExclusive(DBConnection conn, String table) throws Exception {}

    public void lockRowExclusive(DBConnection conn, Id scoId) throws Exception {}

    public void initConnection(DBConnection conn) throws Exception {}

    public void executeBlock(DBConnection conn, String block, String debug) throws Exception{
        // The block is split on each ';' outside a quoted literal, and blank pieces are skipped.
        // Execution stops at the first failure, and earlier statements in the block stay executed.
        ArrayList<String> stmts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < block.length(); i++) {
            // As in runScript, each quote toggles the state, so a doubled '' leaves it unchanged.
            if ('\'' == block.charAt(i)) {
                quoted = !quoted;
            } else if (!quoted && ';' == block.charAt(i)) {
                stmts.add(block.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last ';' forms the final piece; it is empty when the block ends with
        // ';' and is then skipped below.
        stmts.add(block.substring(start));
        // Each statement of the block is executed on its own.
        for (int i = 0; i < stmts.size(); i++) {
            String stmt = stmts.get(i).trim();
            if (stmt.length() !=0) {
                try {
                    // Each statement runs with DB.UTC and the caller's debug label, which names
                    // the script line where the block ended.
                    conn.prepareStatement(stmt, DB.UTC).setDebug(debug).executeOneUpdate();
                } catch (java.sql.SQLException e) {
                    logger.info("STMT: " + stmt);
                    logger.info("ERROR: " + e.getErrorCode() + " - " + e.getMessage());
                    // The original SQLException is rethrown after logging, so runScript receives
                    // it and passes it to validate.
                    throw e;
                }
            }
        }
    }

    /**
     * The base version logs the code and message, then rethrows the same exception, so any SQL
     * error ends the script.
     */
    public void validate(SQLException e, Row row) throws Exception {
        logger.info("SQLException " + e.getErrorCode() + ": " + e.getMessage());
        throw e;
    }

    public final void runScript(DBConnection src, DBConnection dest, LineNumberReader reader, Row map) throws Exception {
        // The shared counter restarts on each call.
        m_currentLine = 0;
        StringBuffer statement = new StringBuffer(256);
        if (map.contains("skipto")) {
            while (reader.getLineNumber() + 1 < map.getLong("skipto")) {
                if (null == reader.readLine()) {
                    break;
                }
            }
        }
        // Quote state is kept across lines so a literal spanning lines still hides "--"; it is
        // reset only at each go line.
        boolean quoted = false;
        try {
            for (String line;(line = reader.readLine()) != null;) {
                int rem = -1;
                // Only an unquoted "--" starts a comment; the quote state carried over from
                // earlier lines and the quotes before it on this line decide this.
                for (int i = 0; i < line.length(); i++) {
                    if ('\'' == line.charAt(i)) {
                        quoted = !quoted;
                    } else if (!quoted && line.startsWith("--", i)) {
                        rem = i;
                        break;
                    }
                }
                if (rem >= 0) {
                    line = line.substring(0, rem);
                }
                // A line holding only go, in any case, ends a block. Text after the final go line
                // is never executed, since blocks only run here.
                if ("go".equalsIgnoreCase(line.trim())) {
                    DBUtilityQueries.m_currentLine++;
                    String debug = "block ending at line " + reader.getLineNumber();
                    // Tags are expanded before the block is split into statements, so an unquoted
                    // ';' produced by expansion also splits it.
                    String st = formatDetails(src, dest, debug, statement.toString(), map, 0);
                    // Blocks that expand to nothing but whitespace and newlines are skipped.
                    if (st.replace('\n', ' ').trim().length() > 0) {
                        executeBlock(dest, st, debug);
                    }
                    quoted = false;
                    statement.setLength(0);
                } else if (line.length() > 0) {
                    statement.append(line).append('\n');
                }
            }
        } catch (Throwable e) {
            // Any failure, SQL or otherwise, is reported with the reader's current line, the
            // parameters and the partly gathered statement; SQL errors go through validate, others
            // are wrapped with the stack trace text.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            if (e instanceof SQLException) {
                logger.error("\nScript error at line "+ reader.getLineNumber()+".\nCause:\n" + sw.getBuffer() + "\nParameters:\n" + map + "\nStatement:\n" + statement);
                validate((SQLException)e, null);
            } else {
                throw new Exception("\nScript error at line "+ reader.getLineNumber()+".\nCause:\n" + sw.getBuffer() + "\nParameters:\n" + map + "\nStatement:\n" + statement);
            }
        } finally {
            // The reader is closed whether the script succeeds or fails, so callers cannot reuse
            // it.
            reader.close();
        }
    }

    /**
     * Expands each {tag} in source from left to right: a tag is looked up as a key of properties,
     * then as next-id, then current-id, then as a command if it contains ':', then as a
     * configuration property, and otherwise copied back with its braces. Values from properties
     * and configuration are expanded again one level deeper, and a level above 32 throws, which
     * stops values that refer to themselves. An unmatched '{' ends expansion and the rest is
     * copied as it is.
     */
    private String formatDetails(DBConnection src, DBConnection dest, String debug, String source, Row properties, int level) throws Exception {
        if (level > 32)
            throw new RuntimeException("formatDetails: Nesting depth exceeded.");

        StringBuilder result = new StringBuilder(256);
        int startIndex, nextIndex, endIndex, commaIndex, colonIndex, openIndex, depth;

        // source is cut past each tag once handled, so the indexes below are relative to the
        // remaining text.
        while (-1 != (startIndex = source.indexOf('{'))) {

            // Scoot on, nothing to see here.
            if (startIndex > 0) {
                result.append(source.substring(0, startIndex));
            }

            // We need to identity and perform the correct function
            char comma = source.substring(startIndex + 1).startsWith("exec:") ? '!' : ',';
            colonIndex = 0;                         // By definition
            commaIndex = -1;                        // Not found (but also currently ambiguous)
            openIndex = -1;                         // Assume simple tag
            depth = 1;                              // One matching close-brace left for us.
            nextIndex = startIndex + 1;             // Start scanning here.

            // Finally, we need to establish the "word" within the braces
            do {
                // The scan walks brace pairs until depth reaches zero; a separator is accepted
                // only at depth 1, and a candidate with a brace before it is dropped and searched
                // for again. For "{if:{x},abc}", candidate 7 is dropped because '{' at 4 precedes
                // it, "{x}" closes at 6, then 7 is found again and the brace at 11 ends the tag.
                endIndex = source.indexOf('}', nextIndex);
                openIndex = source.indexOf('{', nextIndex);

                // If not matched, leave it alone.
                if (-1 == endIndex)
                    return result.append(source.substring(startIndex)).toString();

                // If comma not yet reached, it's worth finding to help with if/exec
                if (1 == depth && -1 == commaIndex) {
                    commaIndex = source.indexOf(comma, nextIndex);
                    if (commaIndex > 0 && (openIndex > 0 && openIndex < commaIndex || endIndex > 0 && endIndex < commaIndex)) {
                        commaIndex = -1;
                    }
                }

                // Match: `{` (open brace) ahead of `}` (close brace)
                if (openIndex > -1 && openIndex < endIndex) {
                    depth++;
                    nextIndex = openIndex + 1;
                }

                // When we see a `}` (close brace), before finding a `{` (open brace)
                // it's time to unwind one level.
                else {
                    depth--;
                    nextIndex = endIndex + 1;
                }

            } while (depth > 0);

            // tag is the text between the outer braces with nested tags still unexpanded; source
            // continues after the closing brace.
            String tag = source.substring(startIndex + 1, endIndex);
            source = source.substring(endIndex + 1);

            // Row values
            if (properties.contains(tag)) {

                String value = properties.getString(tag);
                // A null property value becomes empty text.
                value = (null == value) ? "" : value;

                // Expand any tags nested in the value.
                if (value.indexOf('{') > -1) {
                    value = formatDetails(src, dest, debug, value, properties, level + 1);
                }

                result.append(value);
            }

            // {next-id} always sets dest.m_lastId and returns the new Id
            else if (tag.equals("next-id")) {
                dest.m_lastId = CoreDAL.getNextId().getDatabaseId();
                result.append(dest.m_lastId);
            }

            // {current-id} always returns dest.m_lastId, whatever that happens to be.
            else if (tag.equals("current-id")) {
                result.append(dest.m_lastId);
            }

            // Command or execution results
            else if (tag.indexOf(':') > -1) {
                // A command tag with no separator at depth 1 produces no output.
                if (commaIndex > -1) {
                    // After this, commaIndex is the position just past the separator within tag:
                    // in the example 7 stays 7, so arg1 is tag.substring(3, 6) = "{x}" and the
                    // remainder is tag.substring(7) = "abc".
                    commaIndex -= startIndex;           // Position in truncated string
                    colonIndex = tag.indexOf(':');

                    // The first argument is always expanded, but for if: and if-not: the remainder
                    // is expanded only when its branch is taken, so a next-id in a branch not
                    // taken never allocates an id.
                    String arg1 = formatDetails(src, dest, debug, tag.substring(colonIndex + 1, commaIndex - 1), properties, level + 1);

                    if (tag.startsWith("if:")) {
                        // Emit the rest when the first argument is non-empty
                        if (arg1.length() > 0) {
                            result.append(formatDetails(src, dest, debug, tag.substring(commaIndex), properties, level + 1));
                        }
                    } else if (tag.startsWith("if-not:")) {
                        // Emit the rest when the first argument is empty
                        if (arg1.length() == 0) {
                            result.append(formatDetails(src, dest, debug, tag.substring(commaIndex), properties, level + 1));
                        }
                    } else {
                        // For the other commands the second argument is expanded first; match: and
                        // equals: append "true" or nothing, the copy commands append nothing, and
                        // an unrecognised command name produces no output.
                        String arg2 = formatDetails(src, dest, debug, tag.substring(commaIndex), properties, level + 1);
                        if (tag.startsWith("match:")) {
                            // "true" when the first argument contains the second
                            if (arg1.indexOf(arg2) > -1) {
                                result.append("true");
                            }
                        } else if (tag.startsWith("equals:")) {
                            // "true" when both arguments are equal
                            if (arg1.equals(arg2)) {
                                result.append("true");
                            }
                        } else if (tag.startsWith("insert:")) {
                            // insert[table]:query
                            insertFromSQL(src, dest, debug, arg1, arg2, null, false);
                        } else if (tag.startsWith("insert-acl:")) {
                            // insert-acl[table]:query
                            insertFromSQL(src, dest, debug, arg1, arg2, null, true);
                        } else if (tag.startsWith("exec:")) {
                            // exec[update]!query
                            insertFromSQL(src, dest, debug, null, arg2, arg1, false);
                        }
                    }
                }

            }

            // User configuration values
            else if (ConfigProperty.getPropertyMap().containsKey(tag)) {
                // Configuration values are expanded as well, so they may refer to properties or
                // other settings.
                String value = ConfigProperty.getPropertyMap().get(tag);
                result.append(formatDetails(src, dest, debug, value, properties, level + 1));
            }

            // Missing values, but expected
            else {
                // Unknown tags are copied back with their braces rather than dropped.
                result.append("{");
                result.append(tag);
                result.append("}");
            }
        }
        // Whatever follows the last tag is copied unchanged.
        result.append(source);
        return result.toString();
    }

    /**
     * Copies every row returned by query on src into dest. For insert: and insert-acl: the
     * statement is built from table and the first row's column names; for exec: updateQuery is
     * used as given, with parameters bound in source column order. Rows are added to one prepared
     * statement and sent in batches of ConfigProperty.dbBatchSize.
     */
    private void insertFromSQL(
            DBConnection src,
            DBConnection dest,
            String debug,
            String table,
            String query,
            String updateQuery,
            boolean withAcls)
    throws Exception {
        // Dates are read and bound in the timezone of a new LocalizationPrefs.
        TimeZone tz = new LocalizationPrefs().getTimezone();
        DBStatement s, insert = null;
        Row row;
        String[] cols = null;
        int[] types = null;
        Id current = null;
        // totalBatch counts rows added so far and batchSize the rows not yet sent; the shared
        // progress fields start at 0.
        int totalBatch, batchSize = totalBatch = m_batchTotal = m_batchPos = 0;

        s = src.prepareStatement(query, tz);
        // Enum handling is turned off for this statement.
        s.m_useEnums = false;
        Rows rs = s.setDebug(debug).getRows();
        Iterator i;
        try {
            // Raise the row limit for large result sets.
            rs.setMaxRows(ConfigProperty.dbMaxRows * 10);
            i = rs.iterator();
        }
        catch (Exception e) {
            logger.error(query);
            throw e;
        }
        while (i.hasNext()) {
            row = (Row) i.next();

            // Column names and type codes come from the first row and are used for every later
            // row.
            if (null == cols) {
                cols = row.columns();
            }
            if (null == types) {
                types = row.types();
            }
            // The insert text is built on the first row only, since updateQuery is set at the end
            // of this block.
            if (null == updateQuery) {
                // `table` non-empty, building an insert query from hand.
                StringBuffer names = new StringBuffer("INSERT INTO "), set = new StringBuffer(") VALUES (");

                names.append(table).append(" (");
                // insert-acl puts an insert into pps_acls ahead of the table insert; the first
                // three source columns, which must be named acl-id, parent-acl-id and
                // owner-principal-id, fill its three placeholders, the table insert lists only the
                // remaining columns, and parameter numbers run on across both statements.
                if (withAcls){
                    names = new StringBuffer()
                            .append("INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (?, ?, ?)\n")
                            .append(names);
                    if (!cols[0].equalsIgnoreCase("acl-id")
                            || !cols[1].equalsIgnoreCase("parent-acl-id")
                            || !cols[2].equalsIgnoreCase("owner-principal-id")) {
                        throw new Exception("insert-acl requires acl_id, parent_acl_id, owner_principal_id as first 3 columns.");
                    }
                }
                for (int col = withAcls ? 3 : 0; col < cols.length; col++) {
                    // Each name is mapped with Dictionary.xmlToDb; with columns a and b and table
                    // t this builds "INSERT INTO t (A,B) VALUES (?,?)", where A and B are the
                    // mapped names.
                    names.append(Dictionary.xmlToDb(cols[col])).append(",");
                    set.append("?,");
                }
                // Removes the trailing comma from both lists.
                names.setLength(names.length() - 1);
                set.setLength(set.length() - 1);
                names.append(set).append(")");

                updateQuery = names.toString();
            }
            // The statement is prepared once and reused for every row.
            if (null == insert) {
                insert = dest.prepareStatement(updateQuery, tz);
            }

            String[] vals = row.values();
            ArrayList<String> realVals = new ArrayList<>();
            // Parameter n is source column n-1 in every statement form, so the source query's
            // column order must match the placeholders.
            for (int col = 0; col < cols.length; col++) {
                switch (types[col]) {

                    case 0:
                        // A type code 0 value of the form "{row-...next-id}" binds a fresh id and
                        // remembers it in current, and "{row-...current-id}" binds that remembered
                        // id, so several columns or later rows can share one new id; current
                        // carries over between rows until the next next-id.
                        if (null != vals[col] && vals[col].startsWith("{row-")) {
                            if (vals[col].endsWith("current-id}")) {
                                insert.setId(col + 1, current); // = current-id
                                realVals.add(String.valueOf(current.getDatabaseId()));
                                continue; // get next column
                            } else if (vals[col].endsWith("next-id}")) {
                                insert.setId(col + 1, current = CoreDAL.getNextId()); // = next-id
                                realVals.add(String.valueOf(current.getDatabaseId()));
                                continue; // get next column
                            }
                        }

                        // otherwise fall through and store it as a plain string
                    case 3:
                        // Type code 3 values, and other type code 0 values, are bound as strings.
                        insert.setString(col + 1, vals[col]);
                        realVals.add(String.valueOf(vals[col]));
                        continue;

                    case 2:
                        // Type code 2 values are parsed as dates in tz; any other type code is
                        // bound through setLong from the string.
                        insert.setDate(col + 1, Row.toDate(vals[col], tz));
                        realVals.add(String.valueOf(Row.toDate(vals[col], tz)));
                        continue;

                    default:
                        insert.setLong(col + 1, vals[col]);
                        realVals.add(String.valueOf(vals[col]));
                        continue;
                }
            }

            // Log the statement with its parameter values filled in.
            String loggingQuery = updateQuery;
            // Each '?' is replaced in turn by the next value, e.g. "INSERT INTO t (A,B) VALUES
            // (?,?)" with values 5 and x logs "INSERT INTO t (A,B) VALUES (5,x)"; only the logged
            // text changes, not the statement.
            for (String strVal : realVals) {
                int idx = loggingQuery.indexOf('?');

                if (idx < 0) {
                    logger.info("=====================     Parameter numbers do not match");
                    break;
                }

                StringBuilder sb = new StringBuilder(loggingQuery.substring(0, idx));

                sb.append(strVal + loggingQuery.substring(idx + 1, loggingQuery.length()));
                loggingQuery = sb.toString();
            }
            logger.info(loggingQuery);

            insert.addBatch();

            // Automatically execute any "full" batches. You must take care of
            // the final short or empty batch when iteration reaches the end. This
            // catches large result sets early and often, instead of waiting for
            // the terminus.
            ++totalBatch;
            // With a batch size of 100 and 250 rows, batches run after rows 100 and 200 and the
            // remaining 50 run after the loop.
            if (++batchSize >= ConfigProperty.dbBatchSize) {
                // The static progress fields change only when a full batch is sent.
                m_batchPos = totalBatch;
                m_batchTotal = rs.rowCount();
                insert.setDebug(totalBatch + "/" + rs.rowCount());
                try {
                    insert.executeBatch(batchSize);
                    batchSize = 0;
                } catch (Exception e) {
                    // On failure the result set's description for the current position is logged
                    // and the error rethrown; the progress fields keep their values.
                    logger.info(rs.toString(totalBatch, batchSize));
                    throw e;
                }

            }
        }

        // Execute the trailing partial batch of rows yet to be finished.
        if (batchSize > 0) {
            try {
                // Runs only if rows were added since the last full batch; with no rows at all no
                // statement is ever prepared.
                insert.executeBatch(batchSize);
            } catch (Exception e) {
                logger.info(rs.toString(totalBatch, batchSize));
                throw e;
            }
        }

        // Progress is cleared only when every batch succeeded.
        m_batchTotal = m_batchPos = 0;
    }

    /**
     * Base hooks that do nothing; pingDB calls checkDBPatchVersion after each successful
     * connection.
     */
    public void checkDBPatchVersion(DBConnection conn) throws Exception {}

    public void initSchemaObjects(DBConnection conn) throws Exception {}

    /**
     * Row limits and apply joins are dialect-specific and throw here.
     */
    public String wrapWithRowLimit(String sql, int n) {
        throw new NotImplementedException("wrapWithRowLimit must be implemented by database-specific subclass");
    }

    public String wrapWithApply(String sql, String type) {
        throw new NotImplementedException("wrapWithApply must be implemented by database-specific subclass");
    }

    public String wrapWithApply(String sql, String type, String alias) {
        throw new NotImplementedException("wrapWithApply must be implemented by database-specific subclass");
    }

    public String wrapWithApply(String sql, String type, String alias, int limit) {
        throw new NotImplementedException("wrapWithApply must be implemented by database-specific subclass");
    }

    /**
     * Wraps a query as an existence test, giving "SELECT CASE WHEN EXISTS(q) THEN 1 ELSE 0 END AS
     * "E"", where E is the string form of DBRows.ResultType.EXISTS, so the result is one row
     * holding 1 or 0.
     */
    public String wrapWithExists(String sqlCommandText) {
        StringBuilder result = new StringBuilder();

        result.append("SELECT CASE WHEN EXISTS(");
        result.append(sqlCommandText);
        result.append(") THEN 1 ELSE 0 END AS ");
        result.append("\"");
        result.append(DBRows.ResultType.EXISTS);
        result.append("\"");

        return result.toString();
    }

    /**
     * Counts the rows of a query by selecting from it as a derived table named RESULTSET, with the
     * column named by the string form of DBRows.ResultType.COUNT.
     */
    public String wrapWithCount(String sqlCommandText) {
        StringBuilder result = new StringBuilder();

        result.append("SELECT COUNT(*) AS \"");
        result.append(DBRows.ResultType.COUNT);
        result.append("\"");
        result.append(" FROM (");
        result.append(sqlCommandText);
        result.append(") AS RESULTSET ");

        return result.toString();
    }

    /**
     * Returns null in the base dialect.
     */
    public String withRecursive() throws Exception {
        return null;
    }

    /**
     * Holds the pieces of a command for wrapWithRowId; as an inner class, creating one needs an
     * instance of the enclosing class.
     */
    public class SQLCommandDTO {
        public ActionRequest Request;
        public String PreInputSQL;
        public String InputSQL;
        public String OutputSQL;
        public String OrderBy;
        public Filter Filter;

        /**
         * A null or empty preSql is stored as empty text; OutputSQL and Filter are left null by
         * the constructor.
         */
        public SQLCommandDTO(ActionRequest request, String preSql, String sql, String orderBy) {
            this.Request = request;
            this.PreInputSQL = StringUtils.isEmpty(preSql) ? "" : preSql;
            this.InputSQL = sql;
            this.OrderBy = orderBy;
        }
    }

    /**
     * No change in the base dialect.
     */
    public void wrapWithRowId(SQLCommandDTO dto) throws Exception {}

    public final void verifyDatabase(Row map) throws Exception {
        // DB_NAME in map overrides the configured name, and DB_DEST overrides both.
        String dbSrcName = map.contains("DB_NAME") ? map.getString("DB_NAME") : ConfigProperty.dbName;
        String dbName = map.contains("DB_DEST") ? map.getString("DB_DEST") : dbSrcName;

        // {DB_NAME} in the URL is replaced first; remaining tags are expanded from map and
        // configuration with no connections, since none exists yet.
        String dbUrl = TextUtil.replace(ConfigProperty.dbUrl, "{DB_NAME}", dbName);
        // The temporary DB is destroyed even if the ping fails.
        DB db = new DB(formatDetails(null, null, null, dbUrl, map, 0));
        try {
            pingDB(db);
        } finally {
            db.destroy();
        }
    }

    /**
     * Throws in the base class.
     */
    public void verifyDbSequencer(Context ctx) throws Exception {
        throw new NotImplementedException();
    }

    public final void verifyAllDatabases() throws Exception{
        // Each pool is checked through its own dialect object, in this order; the first failure
        // stops the rest.
        Context.getDB("main").getUtilityQueries().verifyDatabase(Context.getDB("main"));
        Context.getDB("system").getUtilityQueries().verifyDatabase(Context.getDB("system"));
        Context.getDB("report").getUtilityQueries().verifyDatabase(Context.getDB("report"));
        Context.getDB("bulkReport").getUtilityQueries().verifyDatabase(Context.getDB("bulkReport"));
        Context.getDB("warehouse").getUtilityQueries().verifyDatabase(Context.getDB("warehouse"));
    }

    public final void verifyDatabase(DB db) throws Exception {
        pingDB(db);
    }

    private void pingDB(DB db) throws Exception{
        DBConnection conn = null;
        try {
            try {
                // A connection is taken from the pool and initialised under the label verifyDB
                // before any check.
                conn = db.getConnection(null);
                conn.init("verifyDB");
            } catch (SQLException e) {
                Map<String, String> config = ConfigProperty.getPropertyMap();
                // DB_HOST and DB_PORT are read from configuration for the log message only.
                logger.info("Unable to connect to " + config.get("DB_HOST") + " through port " + config.get("DB_PORT") );
                logger.error(e.getMessage(), e);
                // Connection errors are mapped by message to the setting most likely at fault. The
                // specific "Invalid URL" test must stay ahead of the general "URL" one. Any other
                // error is rethrown.
                if (e.getMessage().matches(".*Cannot.open.database.*" + db.getDataSource().getExternalDBName() + ".*")) {
                    throw new StatusException.Invalid.NoSuchItem("DB_NAME", 0);
                } else if(e.getMessage().indexOf("Unable to connect.  Invalid URL") > 0){
                    throw new StatusException.Invalid.NoSuchItem("DB_HOST", 0);
                } else if(e.getMessage().indexOf("URL") > 0){
                    throw new StatusException.Invalid.NoSuchItem("DB_HOST", 0);
                } else if (e.getMessage().matches(".*Error establishing socket.*Connection refused.*")) {
                    throw new StatusException.Invalid.NoSuchItem("DB_HOST", 0);
                } else if (e.getMessage().matches(".*Error establishing socket.*Unknown host.*")) {
                    throw new StatusException.Invalid.NoSuchItem("DB_HOST", 0);
                } else if (e.getMessage().indexOf("Login failed for user") >= 0) {
                    throw new StatusException.Invalid.NoSuchItem("DB_USER", 0);
                }
                // Unrecognised connection errors are rethrown as they are.
                throw e;
            }
            // Runs only after a successful connection; the base version does nothing.
            checkDBPatchVersion(conn);
        } finally {
            // The connection goes back to the pool whether the check passed or threw.
            if (null != conn)
                db.returnConnection(conn);
        }
    }

    /**
     * Joins the named column of each row with commas, e.g. rows with values 1 and 2 give "1,2"; an
     * empty list gives empty text.
     */
    public static String columnToCsvString(List<Row> rowsList, String columnName) throws Exception {
        try {
            String result = rowsList.stream()
                    .map(row -> {
                        try {
                            return row.getString(columnName);
                        } catch (StatusException.Invalid exception) {
                            // A checked exception cannot leave the lambda, so it is wrapped here
                            // and turned into Missing below; any other RuntimeException in the
                            // stream is reported as Missing too.
                            throw new RuntimeException();
                        }
                    })
                    .collect(Collectors.joining(","));

            return result;
        } catch(RuntimeException e){
            throw new StatusException.Invalid.Missing(columnName, 0);
        }
    }

    public static <T> String arrayToCsvString(final T[] items, String field) throws StatusException.Invalid{
        // Null or empty arrays give empty text.
        if (ArrayUtils.isEmpty(items))
            return "";

        // Only the first element decides whether items are treated as Id objects or as numbers in
        // text form.
        boolean isId = items[0] instanceof Id;
        long id = 0;
        StringBuilder result = new StringBuilder();
        try {
            for (int i = 0; i < items.length; i++) {
                // The cast makes both branches Objects, so a ',' is appended before every element
                // but the first.
                result.append(i == 0 ? "" : (Object) ',');
                // For items "3" and "7" the result is "3,7"; text that is not a long raises
                // InvalidType naming field.
                id = isId ? ((Id) items[i]).getDatabaseId() : Long.parseLong(items[i].toString());
                result.append(id);
            }
        }catch(NumberFormatException ex){
            logger.error(ex);
            throw new StatusException.Invalid.InvalidType(field);
        }
        return result.toString();
    }

    public String getSqlForCommand(String pool, String commandString) {
        // commandString must contain '('; the name before it, lower-cased, is the lookup key, e.g.
        // "Proc(1)" gives "proc".
        String commandKey = commandString.substring(0, commandString.indexOf("(")).toLowerCase();
        String result = null;
        Dictionary.schemaObjectType sot = Dictionary.getSchemaObjectType(pool, commandKey);
        switch(sot) {
            // A procedure becomes a JDBC call escape such as "{call Proc(1)}" and a function a
            // SELECT over its result; any other kind leaves the result null.
            case PROCEDURE: result = String.format("{call %s}", commandString); break;
            case FUNCTION: result = String.format("SELECT * FROM %s", commandString); break;
        }
        return result;
    }

    public String getFQTN(String tableName) {
        // Throws in the base class.
        throw new NotImplementedException();
    }
}
