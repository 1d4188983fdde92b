/*
 * Wraps one JDBC connection taken from a DB object and builds and runs statements on it. init
 * acquires the connection in auto-commit, read-uncommitted mode, and begin, commit and rollback
 * move it into and out of read-committed transactions. prepareStatement first passes SQL through
 * the utility queries' convert. When the source and target dialects differ, it then sends the SQL
 * through a transpiler whose output is shared across instances in a static cache. fetch, delete,
 * update and insert build SQL text from an Info.Fields template and the columns present in a Row,
 * then setParams binds row values to the placeholders by position. The last prepared statement and
 * caller info are kept for toString.
 */
package com.lanvadex.airspeed.db;

import com.adobe.connect.cache.PrettyGoodCache;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.transpiler.sqltranspiler;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.log.ThreadLogger;

import java.sql.Connection;
import java.sql.SQLXML;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBConnection {
    private static final Logger logger = LogManager.getLogger(DBConnection.class);

    /**
     * Shared by every connection; keys combine source dialect, target dialect and converted SQL,
     * so a statement is transpiled once per dialect pair rather than once per connection.
     */
    private static final PrettyGoodCache<String> dialectTranspilerCache = PrettyGoodCache.createCache("dialectTranspiler");

    /**
     * SimpleDateFormat is not thread-safe, so init formats with it only while holding its lock.
     */
    private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss");

    /**
     * Formatted timestamp reused in caller info; init refreshes it only when the clock has moved
     * more than a second since m_now.
     */
    public String m_date;
    private long m_now;

    protected DB m_db = null;
    protected DBUtilityQueries m_util = null;
    protected boolean inTransaction;
    private Connection m_con;
    protected boolean allowAutoCommit = false;
    private String m_dbid = " NEW";
    protected long m_lastId = -1;
    private String m_callerInfo;
    private DBStatement m_lastPs;

    private String m_sqlSourceDialect = ConfigProperty.SOURCE_SQL;
    private String m_sqlTargetDialect = ConfigProperty.TARGET_SQL;
    private boolean m_transpile = true;

    /**
     * Value bound to the created and modified columns by insert and update, and to special-3
     * columns whose row boolean is true.
     */
    public Date currentTimestamp;

    private long initTime;
    private DecimalFormat doubleFormat = new DecimalFormat("#,##0.00");

    /**
     * The utility queries and the target dialect come from the DB before init runs, because init's
     * connection setup and every later statement depend on them.
     */
    protected DBConnection(DB db) throws Exception {
        m_db = db;

        m_util = m_db.getUtilityQueries();

        m_sqlTargetDialect = m_db.getDBType();
        // A null caller info here shows up as the word null in toString until a later init passes
        // a real one.
        init(null);
    }

    protected synchronized String getDBId() {
        return m_dbid;
    }

    protected synchronized void setDBId(String dbid) {
        m_dbid = dbid;
    }

    public void setTranspile(boolean transpile) {
        m_transpile = transpile;
    }

    public boolean isTranspile() {
        return m_transpile;
    }

    protected String getSourceDialect() {
        return m_sqlSourceDialect;
    }

    protected String getTargetDialect() {
        return m_sqlTargetDialect;
    }
    
    protected String getDBName(){
    	return m_db.getDBName();
    }
    
    public long getInitTime() {
        return initTime;
    }

    /**
     * Failures while closing are only logged, so close never throws; m_con is not cleared, and a
     * later init replaces it.
     */
    public void close() {
        try {
            m_con.close();
        } catch (Throwable e) {
            ThreadLogger.log(Level.INFO, logger, "Exception caught in DBConnection.close(), spid=" + getDBId(), e);
        }
    }

    /**
     * Acquires a fresh JDBC connection each time it is called, so it serves both construction and
     * reuse from a pool. A transaction still open from a previous user is not committed: the old
     * connection is closed, which discards it on a normal JDBC driver.
     */
    public void init(String callerInfo) throws Exception {
        if (inTransaction) {
            ThreadLogger.log(Level.ERROR, logger, "Transaction not closed before repooling!");
            close();
            inTransaction = false;
        }

        synchronized (this) {
            long now = System.currentTimeMillis();
            // Checked in both directions so that a clock that steps backwards also forces a
            // refresh; within one second either way the cached m_date is reused.
            if (((now - m_now) > 1000) || ((m_now - now) > 1000)) {
                m_now = now;
                synchronized (LOG_DATE_FORMAT) {
                    m_date = LOG_DATE_FORMAT.format(new Date(m_now));
                }
            }
            m_callerInfo = " [" + m_date + "] " + Thread.currentThread().getName() + " " + callerInfo;
            // Cleared so toString does not report a statement from the previous user of this
            // connection.
            m_lastPs = null;
        }
        long start = System.currentTimeMillis();
        // This is the time taken just to get a JDBC connection, this call can sometime take very long 
        // if a connection is stuck somehow in the pool.
        m_con = m_db.getJDBCConnection();
        // Measured separately from elapsed so the logs can tell a slow pool from a slow setup
        // step.
        long jdbcConnectionAcquisition = System.currentTimeMillis() - start;
        // Every connection handed out starts in auto-commit with read-uncommitted isolation; begin
        // changes both and commit or rollback restore them.
        try {
            m_con.setAutoCommit(true);
            m_con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

            m_util.initConnection(this);
        } catch (Exception e) {
            // A connection whose setup failed is closed before the error propagates, so it is not
            // left open.
            close();
            throw e;
        }
        long elapsed = System.currentTimeMillis() - start;
        initTime = elapsed;
        // Schema objects are created once per DB: the flag is set only after initSchemaObjects
        // returns, so a failure there is retried by the next init.
        if (!m_db.isDBSchemaInitialized()) {
            m_util.initSchemaObjects(this);
            m_db.setDBSchemaInitialized(true);
        }

        // Log the JDBC acquisition time separately to distinguish
        // between a connection blocked for long or a slow connection create
        if (logger.isDebugEnabled()) {
            ThreadLogger.log(Level.DEBUG, logger, "Created new connection " + getDBId() + " for " + m_db.getDBName() +  " in " + elapsed / 1000.0 + " seconds, jdbc acquisition=" + jdbcConnectionAcquisition);
        } else {
            // With debug off, only setups taking over five seconds are logged, for example elapsed
            // 6200 ms logs 6.2 seconds at WARN.
            if (elapsed > 5000L) {
                ThreadLogger.log(Level.WARN, logger, "Create new connection was slow " + getDBId() + " for " + m_db.getDBName() +  " in " + elapsed / 1000.0 + " seconds, jdbc acquisition=" + jdbcConnectionAcquisition);
            }
        }
    }

    public void begin() throws Exception {
        // The flag is raised before any call that can throw, so a half-started transaction is
        // still detected and the connection closed by the next init.
        inTransaction = true;
        m_util.setIsolationLevel(this, true);
        m_con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        m_con.setAutoCommit(false);
    }

    public void commit() throws Exception {
        // Commit happens before auto-commit is switched back on, so the work is ended explicitly;
        // the isolation level then returns to the read-uncommitted default that init sets.
        m_con.commit();
        m_con.setAutoCommit(true);
        m_util.setIsolationLevel(this, false);
        m_con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        inTransaction = false;
    }

    public void rollback() throws Exception {
        // Mirrors commit: undo the work, then restore auto-commit and read-uncommitted isolation
        // so the connection is ready for reuse.
        m_con.rollback();
        m_con.setAutoCommit(true);
        m_util.setIsolationLevel(this, false);
        m_con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        inTransaction = false;
    }

    public void setAllowAutoCommit(boolean b) {
        allowAutoCommit = b;
    }

    public DBStatement prepareStatement(String sql, TimeZone tz, DBStatsCollector db_query_stats) throws Exception {
        return prepareStatement(sql, tz, null, true, null, null, db_query_stats, null);
    }

    public DBStatement prepareStatement(String sql, TimeZone tz) throws Exception {
        return prepareStatement(sql, tz, null, true, null, null, null, null);
    }

    public DBStatement prepareStatement(String sql, TimeZone tz, String lang, DBStatsCollector db_query_stats) throws Exception {
        return prepareStatement(sql, tz, null, true, null, lang, db_query_stats, null);
    }

    public DBStatement prepareStatement(String sql, TimeZone tz, String lang, DBStatsCollector db_query_stats, String sql_id) throws Exception {
        return prepareStatement(sql, tz, null, true, null, lang, db_query_stats, sql_id);
    }

    /**
     * With a filter, its SQL is placed at the " {where_sql} " and " {order_by_sql} " markers,
     * which must include the surrounding spaces; if neither marker is present, the filter's full
     * SQL is appended to the end. If only one marker is present, the other replacement finds
     * nothing. The statement is remembered in m_lastPs for toString.
     */
    public DBStatement prepareStatement(String baseSql, TimeZone tz, Filter filter, boolean useTs, Row row, String lang, DBStatsCollector db_query_stats, String sql_id) throws Exception {
        String sql = baseSql;
        if (null != filter) {
            // Gives the filter the dialect-specific helpers before its SQL text is read.
            filter.buildUtilityQueries(m_util);
            if (sql.indexOf(" {where_sql} ") == -1 && sql.indexOf(" {order_by_sql} ") == -1) {
                sql = sql + filter.getSQL();
            } else {
                sql = TextUtil.replace(sql, " {where_sql} ", filter.getWhereSQL());
                sql = TextUtil.replace(sql, " {order_by_sql} ", filter.getOrderBySQL());
            }
        }
        m_lastPs = createDBStatement(sql, db_query_stats, sql_id);
        m_lastPs.reinit(tz, filter, useTs, row, lang);
        return m_lastPs;
    }

    private DBStatement createDBStatement(String sql, DBStatsCollector db_query_stats, String sql_id) throws Exception {
        // Conversion always runs first; transpiling, when it happens, works on the converted text.
        String dbSQL = m_util.convert(sql);
        // Transpiling is skipped when the database type is mssql, when the source and target
        // dialect names match ignoring case, or when it has been switched off with setTranspile.
        if(m_db.getDBType().equalsIgnoreCase("mssql") || m_sqlTargetDialect.equalsIgnoreCase(m_sqlSourceDialect) || !m_transpile) {
            return new DBStatement(this, m_con.prepareCall(dbSQL), dbSQL, dbSQL, db_query_stats, sql_id);
        } else {
            return createTranspiledDBStatement(dbSQL, db_query_stats, sql_id);
        }
    }

    private DBStatement createTranspiledDBStatement(String sourceSQL, DBStatsCollector db_query_stats, String sql_id) throws Exception {
        String targetSQL=null;
        double startTime;
        
        // lookup in cache
        startTime = System.nanoTime();
        // For example, dialects a and b with SQL "SELECT 1" give the key "a_b_SELECT 1".
        String cacheLookupKey = m_sqlSourceDialect + "_" + m_sqlTargetDialect + "_" + sourceSQL;
        
        String cachedResult = dialectTranspilerCache.cacheLookup(cacheLookupKey);
            
        if (cachedResult != null) {
            targetSQL = cachedResult;
            double elapsed = System.nanoTime()-startTime;
            logger.debug("got SQL from cache in " + doubleFormat.format(elapsed/1E6) + " ms");
        } else {
            // transpile - NB. must pass targetSQL dialect to transpile
            targetSQL = sqltranspiler.transpile(sourceSQL, m_sqlTargetDialect);
            double elapsed = System.nanoTime()-startTime;
            // Both branches only log; the transpiled text is used even when it equals the source.
            if (sourceSQL.equalsIgnoreCase(targetSQL)) {
                logger.debug(m_sqlTargetDialect + " Transpiled SQL same as " + m_sqlSourceDialect + " SQL (" + doubleFormat.format(elapsed/1E6) + " ms)");
            } else {
                logger.debug(m_sqlTargetDialect + " Transpiled SQL: " + targetSQL + " (" + doubleFormat.format(elapsed/1E6) + " ms)");
            }
        }

        try {
            // The result is written to the cache only after the driver has prepared it, so SQL the
            // driver rejects is transpiled again next time instead of being served from the cache.
            DBStatement dbStatement = new DBStatement(this, m_con.prepareCall(targetSQL), targetSQL, cacheLookupKey, db_query_stats, sql_id);
            dialectTranspilerCache.cacheObject(cacheLookupKey, targetSQL, 86400);
            return dbStatement;
        } catch (java.lang.Exception e) {
            logger.info("exception = " + e);
            throw e;
        }
    }

    /**
     * Selects every template column except special-6 ones. The WHERE clause uses equality on
     * special-1 and special-2 fields present in the row, plus a null test on each special-3 field.
     * That test is IS NOT NULL when the row holds true for it, else IS NULL. The extra argument is
     * not used.
     */
    public Rows fetch(Info.Fields template, Dictionary.FieldEnums extra, Row row, TimeZone tz, String lang, DBStatsCollector db_query_stats) throws Exception {
        StringBuilder select = new StringBuilder();
        select.append("SELECT ");
        StringBuilder where = new StringBuilder();
        where.append(" WHERE ");
        List params = new LinkedList();
        boolean keys = false;
        for (Iterator i=template.fields.values().iterator(); i.hasNext(); ) {
            Info.Field field = (Info.Field)i.next();
            String escapedFieldName = m_util.escapeIdentifier(field.dbName);
            // Special-6 columns are left out of the select list but can still reach the switch
            // below.
            if (field.special != 6) {
                select.append(escapedFieldName).append(',');
            }
            switch(field.special) {
                case 1:
                case 2:
                    if (row.contains(field.name)) {
                        where.append(escapedFieldName).append("=? AND ");
                        // Only a special-1 field present in the row satisfies the key check;
                        // special-2 fields narrow the query but are not enough on their own.
                        keys |= (1 == field.special);
                        // Only equality conditions add parameters, so params' order matches the
                        // placeholders; null tests take none.
                        params.add(field);
                    }
                    break;
                case 3:
                    {
                        if (row.contains(field.name) && row.getBoolean(field.name)) {
                            where.append(escapedFieldName).append(" IS NOT NULL AND ");
                        } else {
                            where.append(escapedFieldName).append(" IS NULL AND ");
                        }
                    }
                    break;
            }
        }
        if (!keys) {
            throw new StatusException.Invalid.Missing(template.primaryKey.name, template.primaryKey.type);
        }

        // Drops the trailing comma. For the WHERE clause, cutting four characters from "...=? AND
        // " leaves "...=? ", with the trailing space harmless.
        select.setLength(select.length() - 1);
        where.setLength(where.length() - 4);
        select.append(" FROM ").append(template.table);
        select.append(where);
        DBStatement ps = prepareStatement(select.toString(), tz, lang, db_query_stats, "fetch " + row.getClass().getSimpleName());
        // index is null, so setParams numbers the key fields 1, 2, ... in params order.
        setParams(ps, (Info.Field[])params.toArray(new Info.Field[0]), null, row, 0, false, tz);
        return ps.getRows();
    }

    /**
     * Deletes using only special-1 and special-2 columns present in the row as equality
     * conditions; other columns are ignored. A special-1 column must be present. Returns the
     * result of executeUpdates.
     */
    public int delete(Info.Fields template, Row row, TimeZone tz, DBStatsCollector db_query_stats) throws Exception {
        StringBuilder delete = new StringBuilder();
        delete.append("DELETE FROM ").append(template.table).append(" WHERE ");
        String[] cols = row.columns();
        Info.Field[] fields = new Info.Field[cols.length];
        int[] index = new int[cols.length];
        int setCount = 0;
        int whereCount = 0;
        boolean keys = false;
        for (int i=0; i<cols.length; i++) {
            Info.Field field = template.fields.get(cols[i]);
            fields[i] = field;
            if (null == field) continue; // a field the table lacks (e.g. password-verify) is not written
            String escapedFieldName = m_util.escapeIdentifier(field.dbName);
            switch(field.special) {
                // Falls through on purpose: a special-1 field sets the key flag and is then
                // handled exactly like special 2.
                case 1:
                        keys = true;
                case 2:
                        whereCount ++;
                        index[i] = whereCount;
                        delete.append(escapedFieldName).append("=? AND ");
                        break;
            }
        }

        if (!keys) {
            throw new StatusException.Invalid.Missing(template.primaryKey.name, 4);
        }
        // Removes the final " AND ", five characters, leaving a clean "col=?" ending.
        delete.setLength(delete.length() - 5);
        DBStatement ps = prepareStatement(delete.toString(), null, null, db_query_stats, "delete " + row.getClass().getSimpleName());
        // keysOnly is true and setCount is 0, so only key fields are bound, at their WHERE
        // positions.
        setParams(ps, fields, index, row, setCount, true, tz);
        return ps.executeUpdates();
    }

    /**
     * Columns with special 0, 3 or 6 become SET assignments and special 1 or 2 become WHERE
     * conditions; each gets its own 1-based counter in index. Key parameters are later shifted by
     * setCount so they follow the SET ones. Example: row columns id (special 1), name and email
     * (special 0), with a modified column. SQL: "UPDATE t SET name=?,email=?,modified=? WHERE
     * id=?". Positions: name 1, email 2, modified 3; id's stored index is 1, and adding setCount 3
     * gives 4.
     */
    public void update(Info.Fields template, Row row, TimeZone tz, DBStatsCollector db_query_stats) throws Exception {
        StringBuilder set = new StringBuilder();
        set.append("UPDATE ").append(template.table).append(" SET ");
        StringBuilder where = new StringBuilder();
        where.append(" WHERE ");
        String[] cols = row.columns();
        Info.Field[] fields = new Info.Field[cols.length];
        int[] index = new int[cols.length];
        int setCount = 0;
        int whereCount = 0;
        boolean keys = false;
        int modifiedIdx = 0;
        for (int i=0; i<cols.length; i++) {
            Info.Field field = template.fields.get(cols[i]);
            fields[i] = field;
            if (null == field) continue; // a field the table lacks (e.g. password-verify) is not written
            String escapedFieldName = m_util.escapeIdentifier(field.dbName);
            switch(field.special) {
                case 1:
                        keys = true;
                case 2:
                        whereCount ++;
                        index[i] = whereCount;
                        where.append(escapedFieldName).append("=? AND ");
                        break;
                case 0:
                case 3:
                case 6:
                        setCount ++;
                        index[i] = setCount;
                        set.append(escapedFieldName).append("=?,");
                        break;
            }
        }
        if (!keys) {
            throw new StatusException.Invalid.Missing(template.primaryKey.name, 4);
        }

        // The modified column is added to SET after the row's columns, so its position is known
        // before keys are offset; this also means setCount is never 0 when the template has one.
        if (null != template.modified) {
            setCount ++;
            modifiedIdx = setCount;
            set.append(template.modified.dbName).append("=?,");
        }

        set.setLength(set.length() - 1);
        where.setLength(where.length() - 5);
        set.append(where);

        // With nothing to set, a SELECT on the primary key runs instead, so an update of a missing
        // row can still fail in getRow rather than silently doing nothing.
        if (setCount <= 0) {
            // Nothing to update: only verify that the row exists
            StringBuilder select = new StringBuilder();
            String escapedPrimaryKeyName = m_util.escapeIdentifier(template.primaryKey.dbName);
            select.append("SELECT ").append(escapedPrimaryKeyName).append(" FROM ").append(template.table).append(where);
            DBStatement ps = prepareStatement(select.toString(), tz, db_query_stats);
            // The SQL has no SET part here, so setCount is 0 and only key fields are bound.
            setParams(ps, fields, index, row, setCount, true, tz);
            ps.getRow();
        } else {
            DBStatement ps = prepareStatement(set.toString(), tz, null, true, row, null, db_query_stats, "update " + row.getClass().getSimpleName());
            setParams(ps, fields, index, row, setCount, false, tz);
            if (0 != modifiedIdx) {
                ps.setDate(modifiedIdx, currentTimestamp);
            }
            ps.executeUpdate();
        }
    }

    /**
     * A missing primary key value is filled from CoreDAL.getNextId before the columns are read, so
     * the new key is written like any other column. Fields with special 4 or 5 are left out of the
     * statement. The modified and created columns, if the template has them, are added last and
     * bound to currentTimestamp.
     */
    public void insert(Info.Fields template, Row row, TimeZone tz, DBStatsCollector db_query_stats) throws Exception {
        StringBuilder names = new StringBuilder();
        names.append("INSERT INTO ").append(template.table).append(" (");
        StringBuilder set = new StringBuilder();
        set.append(") VALUES (");

        if (null != template.primaryKey &&
                !row.contains(template.primaryKey.name) )
        {
            row.set(template.primaryKey.name, CoreDAL.getNextId());
        }

        String[] cols = row.columns();
        Info.Field[] fields = new Info.Field[cols.length];
        int[] index = new int[cols.length];
        int setCount = 0;
        int modifiedIdx = 0;
        int createdIdx = 0;
        for (int i=0; i<cols.length; i++) {
            Info.Field field = template.fields.get(cols[i]);
            fields[i] = field;
            // Columns the template lacks stay null in fields and are skipped again by setParams.
            if (null == field) continue; // a field the table lacks (e.g. password-verify) is not written
            String escapedFieldName = m_util.escapeIdentifier(field.dbName);
            switch(field.special) {
                case 5:
                case 4:
                        break;
                default:
                        setCount ++;
                        index[i] = setCount;
                        names.append(escapedFieldName).append(",");
                        set.append("?,");
                        break;
            }
        }
        // When no row column can be written, the error lists every template field as missing, not
        // only the ones the row lacks.
        if (setCount <= 0) {
            Iterator fieldIterator = template.fields.values().iterator();
            List errors = new LinkedList();
            while (fieldIterator.hasNext()) {
                final Info.Field f = (Info.Field)fieldIterator.next();
                errors.add(new StatusException.Invalid.Missing(f.name, f.type));
            }
            throw new StatusException.Invalid(errors);
        } else {
            if (null != template.modified) {
                setCount ++;
                modifiedIdx = setCount;
                names.append(template.modified.dbName).append(",");
                set.append("?,");
            }
            if (null != template.created) {
                setCount ++;
                createdIdx = setCount;
                names.append(template.created.dbName).append(",");
                set.append("?,");
            }
            names.setLength(names.length() - 1);
            set.setLength(set.length() - 1);
            names.append(set).append(")");
            DBStatement ps = prepareStatement(names.toString(), tz, null, true, row, null, db_query_stats, "insert " + row.getClass().getSimpleName());
            // setCount 0 is passed because INSERT has no SET/WHERE split; each field is bound at
            // its own index position.
            setParams(ps, fields, index, row, 0, false, tz);
            if (0 != modifiedIdx) {
                ps.setDate(modifiedIdx, currentTimestamp);
            }
            if (0 != createdIdx) {
                ps.setDate(createdIdx, currentTimestamp);
            }
            ps.executeUpdate();
        }
    }

    /**
     * For each extra field the row holds or that is required, an update is tried first. If it
     * throws StatusException.Invalid.Missing or StatusException.NoData, the same three parameters
     * are bound to the insert statement instead. Any other exception propagates and stops the
     * loop. Both statements take the value, the row's primary key id and the field id, in that
     * order.
     */
    public void insertOrUpdateExtra(Info.Fields template, Dictionary.FieldEnums extra, Row row, TimeZone tz, DBStatsCollector db_query_stats) throws Exception {
        if (null != extra) {
            Dictionary.FieldEnum fieldEnum = Dictionary.getFieldEnum();
            String insertStmt = fieldEnum.getInsert();
            String updateStmt = fieldEnum.getUpdate();
            long field_id;
            for (Iterator i=extra.iterator(); i.hasNext(); ) {
                final String field = (String)i.next();
                if (row.contains(field) || extra.isRequired(field)) {
                    field_id = fieldEnum.getFieldId(field);
                    // Try an update first; fall back to an insert when there is no row to update.
                    // Each branch uses its own statement variable.
                    try {
                        DBStatement ps = prepareStatement(updateStmt, tz, null, true, row, null, db_query_stats, "update " + row.getClass().getSimpleName());
                        ps.setString(1, row.getString(field));
                        ps.setId(2, row.getId(template.primaryKey.name));
                        ps.setLong(3, field_id);
                        ps.executeUpdate();
                    } catch (Exception e) {
                        if (e instanceof StatusException.Invalid.Missing || e instanceof StatusException.NoData) {
                            DBStatement ps = prepareStatement(insertStmt, tz, null, true, row, null, db_query_stats, "insert " + row.getClass().getSimpleName());
                            ps.setString(1, row.getString(field));
                            ps.setId(2, row.getId(template.primaryKey.name));
                            ps.setLong(3, field_id);
                            ps.executeUpdate();
                        } else {
                            throw e;
                        }
                    }
                }
            }
        }
    }

    /**
     * index gives each field's placeholder position; without it, position is i + 1. Special-1 and
     * special-2 fields are then shifted by setCount. With keysOnly, only those key fields are
     * bound. Special-3 fields bind currentTimestamp or null from the row's boolean, not the field
     * value. Fields with any other special value bind nothing here.
     */
    private void setParams(DBStatement ps, Info.Field[] fields, int[] index, Row row, int setCount, boolean keysOnly, TimeZone tz) throws Exception {
        for (int i=0; i<fields.length; i++) {
            Info.Field field = fields[i];
            if (null == field) continue;
            int idx = (index!=null) ? index[i] : (i + 1);
            if (!keysOnly || field.special == 1 || field.special == 2) {
                switch(field.special) {
                    case 0:
                    case 6:
                        break;
                    case 3:
                        if (row.getBoolean(field.name)) {
                            ps.setDate(idx, currentTimestamp);
                        } else {
                            ps.setDate(idx, null);
                        }
                        // continue skips the type switch, since the date has already been bound.
                        continue;
                    case 2:
                    case 1:
                        // key parameters follow the SET parameters
                        idx += setCount;
                        break;
                    default:
                        continue;
                }

                // Binding by type: 0 string, 1 long or SQL INTEGER null, 2 date in the given time
                // zone, 3 one character made from the row's long value, 4 id, 8 SQLXML, 9
                // sensitive string. Other type codes bind nothing.
                switch(field.type) {
                    case 0:
                        ps.setString(idx, row.getString(field.name));
                        break;

                    case 1:
                        if (row.isNull(field.name)) {
                            ps.setNull(idx, java.sql.Types.INTEGER);
                        } else {
                            ps.setLong(idx, row.getLong(field.name));
                        }
                        break;

                    case 2:
                        if (row.isNull(field.name)) {
                            ps.setDate(idx, null);
                        } else {
                            ps.setDate(idx, row.getDate(field.name, tz));
                        }
                        break;

                    case 3:
                        if (row.isNull(field.name)) {
                            ps.setNull(idx, java.sql.Types.CHAR);
                        } else {
                            // For example, a stored long 65 is bound as the one-character string
                            // "A".
                            ps.setString(idx, String.valueOf((char)row.getLong(field.name)));
                        }
                        break;

                    case 4:
                        ps.setId(idx, row.getId(field.name));
                        break;

                    case 8:
                        {
                            // The XML object is created from this connection, so it belongs to the
                            // same JDBC session as the statement.
                            SQLXML sqlxml = m_con.createSQLXML();
                            sqlxml.setString(row.getString(field.name));
                            ps.setSQLXml(idx, sqlxml);
                            break;
                        }

                    case 9:
                        ps.setSensitiveString(idx, row.getString(field.name));
                        break;
                }
            }
        }
    }


    /**
     * Synchronized, like getDBId and setDBId, so the id and caller info are read under one lock.
     * The last prepared statement is included to show what this connection last ran.
     */
    @Override
    public synchronized String toString() {
        return "\n" + getDBId() + m_callerInfo + "\n" + m_lastPs + "\n";
    }

}
