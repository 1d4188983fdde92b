/*
 * Manages one pooled JDBC connection: it opens or revalidates the connection, keeps a fixed-size
 * cache of prepared statements keyed by their expanded SQL, and builds SELECT, INSERT, UPDATE and
 * DELETE statements from an Info.Fields template and a Row. Every generated statement goes through
 * prepareStatement, which reuses or evicts cached statements, and then through setParams, which
 * binds row values at positions worked out by the caller. init must run before use and again each
 * time the connection is handed out. begin must be followed by commit or rollback, because init
 * rolls back and closes a connection returned mid-transaction. currentTimestamp, refreshed on
 * every ping, supplies the value for created, modified and flag timestamps.
 */
package com.lanvadex.airspeed.db;

import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.dal.DAL;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TemplateUtil;
import com.lanvadex.airspeed.util.TextUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLXML;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class DBConnection
{
	private static final Logger						logger = Logger.getLogger(DBConnection.class);

	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance is synchronized on
	 * it.
	 */
	private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss");

	/**
	 * Cached formatted time for caller info; it is reformatted only when the clock has moved by
	 * more than a second.
	 */
	public String						m_date;

	private long						m_now;

	/**
	 * Supplies the URL and database name used when a physical connection is opened.
	 */
	private DB							m_db = null;

	protected boolean 					inTransaction;
	private Connection					m_con;
	protected boolean allowAutoCommit = false;
	/**
	 * Maps the expanded SQL text (after filter substitution, before dialect conversion) to its
	 * cached statement; it holds the same statements as m_psList.
	 */
	private Map<String, DBStatement>	m_ps;
	/**
	 * Fixed array sized to the statement limit; slots 0 to m_psCount-1 are filled and later slots
	 * are null.
	 */
	private DBStatement[]				m_psList;
	private int							m_psCount = 0;
	/**
	 * Server-side id reported by the utility queries; it reads " NEW" until the first connection
	 * is made.
	 */
	private String						m_dbid = " NEW";

	protected long						m_lastId = -1;
	
	private String						m_callerInfo;
	private DBStatement					m_lastPs;

	/**
	 * Database time from the latest ping, bound wherever a created, modified or flag timestamp is
	 * written.
	 */
	public Date currentTimestamp;

	protected DBConnection( DB db )
	throws Exception
	{
		m_psList = new DBStatement[ConfigProperty.dbPoolStatementLimit];
		m_ps = new HashMap<String, DBStatement>();
		m_db = db;
		init( null );
	}

	protected synchronized String getDBId()
	{
		return m_dbid;
	}

	protected synchronized void setDBId( String dbid )
	{
		m_dbid = dbid;
	}

	/**
	 * Closes each cached statement and ignores failures, so one broken statement cannot stop the
	 * connection itself from closing.
	 */
	public synchronized void close()
	{
		for( int i=0; i < m_psList.length; i++ ) {
			if ( null != m_psList[i] )
			{
				try	{ m_psList[i].close(); }
				catch( Throwable e )
				{
				}
			}
			m_psList[i] = null;
		}
		m_ps.clear();
		m_psCount = 0;

		try
		{
			m_con.close();
		}
		catch( Throwable e )
		{
			logger.info("Exception caught in DBConnection.close(), spid=" + getDBId(), e);
		}
	}


	/**
	 * Called by the constructor with null, and again with the borrower's description each time the
	 * connection is reused.
	 */
	public void init( String callerInfo )
	throws Exception
	{
		// A connection returned mid-transaction is rolled back and fully closed, so the next
		// borrower never inherits uncommitted work or cached statements.
		if( inTransaction )
		{
			logger.error("Transaction not closed before repooling!");
			inTransaction = false;
			try { m_con.rollback(); }
			catch( Throwable e )
			{
			}
			close();
		}

		synchronized ( this )
		{
			long now = System.currentTimeMillis();
			// The test runs in both directions so a clock set backwards also forces a refresh; for
			// example, 1500 ms after the last format the date is rebuilt, and 800 ms after it is
			// not.
			if( now - m_now > 1000 || m_now - now > 1000 )
			{
				m_now = now;
				synchronized(LOG_DATE_FORMAT) {
					m_date = LOG_DATE_FORMAT.format( new Date( m_now ) );
				}
			}
			m_callerInfo = " [" + m_date + "] " + Thread.currentThread().getName() + " " + callerInfo;
			m_lastPs = null;
		}

		// test/ping jdbc connection
		
		if( null != m_con ) {
			try
			{
				// A successful ping keeps the existing connection and its statement cache; any
				// failure closes it and falls through to open a new one.
				currentTimestamp = DB.getUtilityQueries().ping(this);
				return;
			}
			catch( Throwable e )
			{
				logger.info("Connection has gone stale " + getDBId(), e );
				close();
			}
		}

		long start = System.currentTimeMillis();
		// Placeholders in the URL are filled from config properties before the credentials are
		// read out of it.
		String dbUrl = TemplateUtil.formatDetails(m_db.getURL(), ConfigProperty.propertyMap);
		String dbUser = getURLParam(dbUrl, "user");
		String dbPass = getURLParam(dbUrl, "password");
		// When the URL carries a user but no password, an empty password is passed instead of
		// null.
		if (null != dbUser ) {
			if (null == dbPass) {
				dbPass = "";
			}
			m_con = DriverManager.getConnection( dbUrl, dbUser, dbPass );
		} else {
			m_con = DriverManager.getConnection( dbUrl );
		}
		if (m_con instanceof ExtEmbeddedConnection) {
			ExtEmbeddedConnection embeddedCon = (ExtEmbeddedConnection) m_con;
			embeddedCon.unlock("UNLOCK_CODE");
		}
		// Outside a transaction the connection auto-commits, using the non-transactional isolation
		// setting that commit and rollback restore.
		m_con.setAutoCommit(true);
		DB.getUtilityQueries().setIsolationLevel(this, false);
		DB.getUtilityQueries().setConnectionState(m_con);
		setDBId( DB.getUtilityQueries().getDBId(this) );
		currentTimestamp = DB.getUtilityQueries().ping( this );
		logger.info("Created new connection " + getDBId() + " for " + m_db.getDBName() + " in " + ((System.currentTimeMillis() - start)/1000.0) + " seconds.");
	}

	/**
	 * Sets the flag before anything else, so init still sees an open transaction even if a later
	 * step here fails.
	 */
	public void begin() throws Exception
	{
		inTransaction = true;
		DB.getUtilityQueries().setIsolationLevel(this, true);
		m_con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		m_con.setAutoCommit( false );
	}

	/**
	 * After committing, autocommit and READ_UNCOMMITTED isolation are restored so the pooled
	 * connection is back in its idle state.
	 */
	public void commit() throws Exception
	{
		m_con.commit();
		m_con.setAutoCommit( true );
		DB.getUtilityQueries().setIsolationLevel(this, false);
		m_con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		inTransaction = false;
	}

	/**
	 * Restores the same idle state as commit.
	 */
	public void rollback() throws Exception
	{
		m_con.rollback();
		m_con.setAutoCommit( true );
		DB.getUtilityQueries().setIsolationLevel(this, false);
		m_con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		inTransaction = false;
	}

	public void setAllowAutoCommit(boolean allow)
	{
		allowAutoCommit = allow;
	}

	public DBStatement prepareStatement( String sql, TimeZone tz, DBStatsCollector counter )
	throws Exception
	{
		return prepareStatement( sql, tz, null, true, null, null, counter, null);
	}

	public DBStatement prepareStatement( String sql, TimeZone tz )
	throws Exception
	{
		return prepareStatement( sql, tz, null, true, null, null, null, null);
	}

	public DBStatement prepareStatement( String sql, TimeZone tz, String lang, DBStatsCollector counter )
	throws Exception
	{
		return prepareStatement( sql, tz, null, true, null, lang, counter, null);
	}

	public DBStatement prepareStatement( String sql, TimeZone tz, String lang, DBStatsCollector counter, String name )
	throws Exception
	{
		return prepareStatement( sql, tz, null, true, null, lang, counter, name);
	}

	/**
	 * Only the bare SQL is required; all other parameters may be null. The filter either fills the
	 * " {where_sql} " and " {order_by_sql} " markers or, when neither marker is present, has its
	 * SQL appended to the end.
	 */
	public synchronized DBStatement
			prepareStatement( String baseSql, TimeZone tz, Filter filter, boolean useTs, Row row, String lang, DBStatsCollector counter, String name )
	throws Exception
	{
		String sql = baseSql;
		if( null != filter )
		{
			if( sql.indexOf(" {where_sql} ") != -1 || sql.indexOf(" {order_by_sql} ") != -1 )
			{
				sql = TextUtil.replace(sql," {where_sql} ", filter.getWhereSQL() );
				sql = TextUtil.replace(sql," {order_by_sql} ", filter.getOrderBySQL() );
			}
			else
			{
				sql = sql + filter.getSQL();
			}
		}

		// The lookup uses the expanded text, so the same base SQL with two different filters is
		// cached as two statements.
		DBStatement ps = m_ps.get(sql);
		if (ps == null)
		{
			String dbSQL = DB.getUtilityQueries().convert(sql);
			if (ConfigProperty.dbLogAllQueries) {
				logger.info("SQL: " + dbSQL);
			}
			ps = new DBStatement( this, m_con.prepareStatement(dbSQL), sql, sql, counter, name);
			// Below the limit the new statement takes the next free slot; m_psCount and the map
			// size grow together.
			if (m_ps.size() < ConfigProperty.dbPoolStatementLimit) {
				m_psList[m_psCount++] = ps;
			}
			else {
				// cache is full: replace the first statement without an open result set
				Arrays.sort( m_psList );
				// After sorting by the statements' natural order, the first one without an open
				// result set is replaced; if every one has an open result set, slot 0 is replaced.
				int i = 0;
				for( i=0; i < m_psCount; i++ )
				{
					if( !m_psList[i].hasOpenResultSet() ) break;
				}
				if( i >= m_psCount ) i = 0;

				if (logger.isDebugEnabled()) {
					logger.debug("DBConnection.prepareStatement(), spid=" + m_dbid + " replacing stmt at pos " + i + " with " + ps + ", size:" + m_psCount);
				}
				m_psList[i].close();
				m_ps.remove(m_psList[i].getSQL());
				m_psList[i] = ps;
			}
			m_ps.put(sql, ps);
		}
		else {
			// On a cache hit only the stats collector is swapped; reinit below resets time zone,
			// filter, row and language in both cases.
			ps.setCounter( counter );
		}
		ps.reinit(tz, filter, useTs, row, lang);
		m_lastPs = ps;
		return ps;
	}

	/**
	 * Removes by swapping the last filled slot into the freed one, so slots stay packed but their
	 * order changes.
	 */
	protected synchronized void kill( DBStatement s )
	{
		for( int i=0; i < ConfigProperty.dbPoolStatementLimit; i++ )
		{
			if( m_psList[i] == s )
			{
				m_psCount--;
				m_psList[i] = m_psList[m_psCount];
				m_psList[m_psCount] = null;
				m_ps.remove( s.getSQL() );
				return;
			}
		}
		logger.info("DBConnection could not kill " + s.getSQL());
	}

	/**
	 * Builds SELECT of every field except special 6 from the template. Special 1 and 2 fields that
	 * the row carries become "=?" conditions, and special 3 fields become IS NULL or IS NOT NULL
	 * tests.
	 */
	public Rows fetch( Info.Fields template, Dictionary.FieldEnums extra, Row row,
					   TimeZone tz, String lang, DBStatsCollector counter )
	throws Exception
	{
		// generate read sql
		StringBuilder select = new StringBuilder();	// FIXME make Info produce this
		select.append( "SELECT " );
		StringBuilder where = new StringBuilder();	// keyed queries only
		where.append( " WHERE " );
		List params = new LinkedList();
		boolean keys = false;

		for( Iterator i = template.fields.values().iterator(); i.hasNext(); )
		{
			Info.Field field = (Info.Field)i.next();

			// Each column is followed by a comma; the trailing one is cut later by setLength.
			if( field.special != 6 ) select.append( field.dbName ).append( ',' );

			switch( field.special )
			{
			case 1:
			case 2:
				if( row.contains( field.name ) )
				{
					where.append( field.dbName ).append( "=? AND " );
					// only a given primary key makes the query keyed
					keys |= 1 == field.special;
					params.add( field );
				}
				break;
			case 3:
				if( row.contains( field.name ) && row.getBoolean( field.name ) )
				{
					where.append( field.dbName ).append( " IS NOT NULL AND " );
				}
				else
				{
					where.append( field.dbName ).append( " IS NULL AND " );
				}
				break;
			default:
				break;
			}
		}
		if( !keys )
		{
			// The lookup must be keyed by a special-1 field, otherwise it fails before any SQL
			// runs.
			throw new StatusException.Invalid.Missing( template.primaryKey.name, template.primaryKey.type );
		}

		// Drops the trailing comma; cutting 4 characters from the WHERE text leaves "... =? " in
		// place of "... =? AND ".
		select.setLength( select.length() - 1 );
		where.setLength( where.length() - 4 );
		select.append( " FROM " ).append( template.table );
		select.append( where );

		// run it
		DBStatement ps = prepareStatement( select.toString(), tz, lang, counter, "fetch "+row.getClass().getName() );
		// A null index binds the parameters at positions 1..n in the order they were added, which
		// matches the "=?" order.
		setParams( ps, (Info.Field[])params.toArray(new Info.Field[0]), null, row, 0, false, tz );
		return ps.getRows();
	}


	/**
	 * Only special 1 and 2 columns of the row become conditions. The statement must include a
	 * special-1 key, and the return value is the count from executeUpdates.
	 */
	public int delete( Info.Fields template, Row row, TimeZone tz, DBStatsCollector counter )
	throws Exception
	{
		// generate delete sql
		StringBuilder delete = new StringBuilder();	// FIXME make Info produce this
		delete.append( "DELETE FROM " ).append( template.table ).append(" WHERE ");

		String[] cols = row.columns();
		Info.Field[] fields = new Info.Field[cols.length];
		int[] index = new int[cols.length];
		int setCount = 0, whereCount = 0;
		boolean keys = false;

		for( int i=0; i<cols.length; i++ )
		{
			Info.Field field = fields[i] = (Info.Field)template.fields.get( cols[i] );

			switch( field.special )
			{
			case 1:
				keys = true;
			case 2:
				whereCount++;
				index[i] = whereCount;
				delete.append( field.dbName ).append( "=? AND " );
				break;
			default:
				break;
			}
		}

		if( !keys ) throw new StatusException.Invalid.Missing( template.primaryKey.name, 4 );

		// Cuts the final " AND ".
		delete.setLength( delete.length() - 5 );

		// run it
		DBStatement ps = prepareStatement( delete.toString(), null, null, counter, "delete "+row.getClass().getName() );
		setParams( ps, fields, index, row, setCount, true, tz );
		return ps.executeUpdates();
	}

	/**
	 * Row columns of special 0, 3 and 6 go into SET and keys go into WHERE. For a row with name
	 * (0) and id (1) plus a modified field, the SQL is "UPDATE t SET name=?,mod=? WHERE id=?":
	 * name binds to 1, modified to 2 and id to 1+setCount=3.
	 */
	public void update( Info.Fields template, Row row, TimeZone tz, DBStatsCollector counter )
	throws Exception
	{
		// generate update sql
		StringBuilder set = new StringBuilder();	// FIXME make Info produce this
		set.append( "UPDATE " ).append( template.table ).append( " SET " );
		StringBuilder where = new StringBuilder();
		where.append( " WHERE " );

		String[] cols = row.columns();
		Info.Field[] fields = new Info.Field[cols.length];
		int[] index = new int[cols.length];
		int setCount = 0, whereCount = 0;
		boolean keys = false;
		int modifiedIdx = 0;
		for( int i=0; i<cols.length; i++ )
		{
			Info.Field field = fields[i] = (Info.Field)template.fields.get( cols[i] );

			switch( field.special )
			{
			case 0:
			case 3:
			case 6:
				setCount++;
				index[i] = setCount;
				set.append( field.dbName ).append( "=?," );
				break;
			// Falls through to case 2 after noting that a primary key is present.
			case 1:
				keys = true;
			case 2:
				whereCount++;
				index[i] = whereCount;
				where.append( field.dbName ).append( "=? AND " );
				break;
			default:
				break;
			}
		}

		if( !keys )
		{
			throw new StatusException.Invalid.Missing( template.primaryKey.name, 4 );
		}

		if( null != template.modified )
		{
			setCount++;
			// The modified value is bound only after setParams, since setParams never touches this
			// position.
			modifiedIdx = setCount;		// AFTER setParams is called
			set.append( template.modified.dbName ).append( "=?," );
		}

		set.setLength( set.length() - 1 );
		where.setLength( where.length() - 5 );
		set.append( where );
		DBStatement ps;

		// With nothing to set, a keyed SELECT of the primary key runs instead and its row is read.
		if( setCount <= 0 )
		{
			StringBuilder select = new StringBuilder();
			select.append("SELECT ").append( template.primaryKey.dbName ).append( " FROM " ).append( template.table ).append(where);
			ps = prepareStatement( select.toString(), tz, counter );
			setParams( ps, fields, index, row, setCount, true, tz );
			ps.getRow();
			return;
		}

		ps = prepareStatement( set.toString(), tz, null, true, row, null, counter, "update "+row.getClass().getName() );
		setParams( ps, fields, index, row, setCount, false, tz );
		if( 0 != modifiedIdx ) ps.setDate( modifiedIdx, currentTimestamp );
		ps.executeUpdate();
	}

	/**
	 * Assigns a new id from DAL when the row has no primary key. Every column except special 4 and
	 * 5 is inserted, then modified and created are appended and both are set to currentTimestamp.
	 */
	public void insert( Info.Fields template, Row row, TimeZone tz, DBStatsCollector counter )
	throws Exception
	{
		// generate insert sql
		StringBuilder names = new StringBuilder();	// FIXME make Info produce this
		names.append( "INSERT INTO " ).append( template.table ).append( " (" );
		StringBuilder set = new StringBuilder();	// FIXME make Info produce this
		set.append( ") VALUES (" );

		if( null != template.primaryKey && !row.contains( template.primaryKey.name ) )
		{
			row.set( template.primaryKey.name, DAL.getNextId() );
		}

		String[] cols = row.columns();
		Info.Field[] fields = new Info.Field[cols.length];
		int[] index = new int[cols.length];
		int setCount = 0;
		int modifiedIdx = 0;
		int createdIdx = 0;
		for( int i=0; i<cols.length; i++ )
		{
			Info.Field field = fields[i] = (Info.Field)template.fields.get( cols[i] );
			switch( field.special )
			{
			case 4:
			case 5:
				break;
			default:
				setCount++;
				index[i] = setCount;
				names.append( field.dbName ).append( "," );
				set.append( "?," );
			}
		}

		// An insert with no usable columns fails and reports every template field as missing.
		if( setCount <= 0 )
		{
			Iterator fieldIterator = template.fields.values().iterator();
			List missing = new LinkedList();
			while (fieldIterator.hasNext())
			{
				Info.Field f = (Info.Field)fieldIterator.next();
				missing.add(new StatusException.Invalid.Missing(f.name, f.type));
			}
			throw new StatusException.Invalid( missing );
		}

		if( null != template.modified )
		{
			setCount++;
			modifiedIdx = setCount;
			names.append( template.modified.dbName ).append( "," );
			set.append( "?," );
		}

		if( null != template.created )
		{
			setCount++;
			createdIdx = setCount;
			names.append( template.created.dbName ).append( "," );
			set.append( "?," );
		}

		// run it
		names.setLength( names.length() - 1 );
		set.setLength( set.length() - 1 );
		names.append( set ).append(")");
		DBStatement ps = prepareStatement( names.toString(), tz, null, true, row, null, counter, "insert "+row.getClass().getName() );
		// setCount 0 is passed because key and value positions already share one sequence here.
		setParams( ps, fields, index, row, 0, false, tz );
		if( 0 != modifiedIdx ) ps.setDate( modifiedIdx, currentTimestamp );
		if( 0 != createdIdx ) ps.setDate( createdIdx, currentTimestamp );
		ps.executeUpdate();
	}

    /**
     * Saves each extra field the row carries or that extra marks as required, binding (value, row
     * id, field id). An update is tried first, and on a Missing or NoData exception the insert
     * statement runs with the same three values.
     */
    public void insertOrUpdateExtra( Info.Fields template, Dictionary.FieldEnums extra, Row row,
					   TimeZone tz, DBStatsCollector counter ) throws Exception {

        // If never any extra field given to us to save or update, give up immediately
        if (null == extra) {
            return;
        }

		// prepare field enumerator for anything we are supposed to save
		Dictionary.FieldEnum fieldEnum = Dictionary.getFieldEnum();
        String insertStmt = fieldEnum.getInsert();
        String updateStmt = fieldEnum.getUpdate();

        // loop over all field entries to be saved, if any
        for (Iterator i = extra.iterator(); i.hasNext();) {

            // For each property to be saved, check if row has that property, or if it is required
            String field = (String) i.next();
            if (!row.contains(field) && !extra.isRequired(field)) {
                continue;
            }

            // look up the id of this extra field
            long field_id = fieldEnum.getFieldId(field);

            try {

                // attempt an update first
                DBStatement ps = prepareStatement(updateStmt, tz, null, true, row, null,
                        counter, "update " + row.getClass().getName() );

                // bind parameters to the statement
                ps.setString  (1, row.getString(field));
                ps.setId      (2, row.getId(template.primaryKey.name));
                ps.setLong    (3, field_id);

                ps.executeUpdate();

            } catch (Exception e) {
                if (e instanceof StatusException.Invalid.Missing ||
                        e instanceof StatusException.NoData) {
                    // if field not set previously, insert a new row
                    DBStatement ps = prepareStatement(insertStmt, tz, null, true, row, null,
                            counter, "insert " + row.getClass().getName() );

                    // bind parameters to the statement
                    ps.setString  (1, row.getString(field));
                    ps.setId      (2, row.getId(template.primaryKey.name));
                    ps.setLong    (3, field_id);

                    ps.executeUpdate();
                } else {
                    // Any other failure is rethrown and stops the loop, so later extra fields are
                    // not saved.
                    throw e;
                }
            }
        }
    }

	/**
	 * idx comes from index[i], or i+1 when index is null. Key fields are shifted by setCount so
	 * they land after the SET parameters. With keysOnly set, only special 1 and 2 fields are
	 * bound.
	 */
	private void setParams(
		DBStatement ps,
		Info.Field[] fields,
		int[] index,
		Row row,
		int setCount,
		boolean keysOnly,
				TimeZone tz)
	throws Exception
	{
		for( int i=0; i<fields.length; i++ )
		{
			Info.Field field = fields[i];
			int idx = ( null != index ) ? index[i] : i+1;

			if( keysOnly && field.special != 1 && field.special != 2 ) continue;

			switch( field.special )
			{
			case 0:
			case 6:
				break;
			case 1:
			case 2:
				// key parameters follow the SET parameters
				idx += setCount;
				break;
			case 3:
				// Flag fields store a timestamp: currentTimestamp when the row's boolean is true,
				// SQL NULL when it is false.
				if( row.getBoolean( field.name ) )
				{
					ps.setDate( idx, currentTimestamp );
				}
				else
				{
					ps.setDate( idx, null );
				}
				continue;
			default:
				continue;
			}

			switch( field.type )
			{
			case 0:
				ps.setString( idx, row.getString( field.name ) );
				break;
			case 1:
				if( row.isNull( field.name ) )
				{
					// 4 is the JDBC type code for INTEGER.
					ps.setNull( idx, 4 );
				}
				else
				{
					ps.setLong( idx, row.getLong( field.name ) );
				}
				break;
			case 2:
				if( row.isNull( field.name ) )
				{
					ps.setNull( idx, Types.TIMESTAMP );
				}
				else
				{
					ps.setDate( idx, row.getDate( field.name, tz ) );
				}
				break;
			case 3:
				if( row.isNull( field.name ) )
				{
					// 1 is the JDBC type code for CHAR. A non-null value is sent as one character,
					// so 65 is bound as "A".
					ps.setNull( idx, 1 );
				}
				else
				{
					ps.setString( idx, String.valueOf( ( char )row.getLong( field.name ) ) );
				}
				break;
			case 4:
				ps.setId( idx, row.getId( field.name ) );
				break;
			case 8:
				// XML values are wrapped in an SQLXML object created on this connection.
				SQLXML sqlxml = m_con.createSQLXML();
				sqlxml.setString(row.getString(field.name));
				ps.setSQLXml( idx, sqlxml );
				break;
			default:
			}
		}
	}

	/**
	 * Reads a ";name=value" pair from the URL; the value ends at the next ';' or at the end of the
	 * string. For ";user=u;password=p" it returns "u" for user and "p" for password, and it
	 * returns null when the key is absent.
	 */
	private String getURLParam(String url, String param) {
		param = ";"+param+"=";
		int p = url.indexOf(param);
		if (p <= 0) {
			return null;
		}
		String value = url.substring(p+param.length());
		p = value.indexOf(";");
		if (p <= 0) {
			return value;
		}
		return value.substring(0, p);
	}

	/**
	 * Shows the connection id, the last caller info and the last prepared statement, each on its
	 * own line.
	 */
	synchronized public String toString()
	{
		return '\n' + getDBId() + m_callerInfo + '\n' + m_lastPs + '\n';
	}
}
