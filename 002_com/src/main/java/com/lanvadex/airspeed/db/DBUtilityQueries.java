package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.dal.DAL;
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
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * DBUtilityQueries is a place to add database specific operations. AirSpeed normally uses Microsoft(tm)
 * ANSI SQL syntax for the queries it runs but if there is a utility function that is substantively different
 * (syntax and/or semantically) from Microsoft(tm) ANSI SQL then that query is implemented in override classes
 * that are specific to each DBMS.
 */
public class DBUtilityQueries
{
	private static final Logger logger = Logger.getLogger(DBUtilityQueries.class);
	
	/**
	 * Exercises the connection to check that it is still usable. Overrides may return the time
	 * the DBMS thinks it is; this base implementation returns null.
	 */
	public Date ping(DBConnection conn) throws Exception {
		return null;
	}
	
	/** Convert a generic query from AirSpeed which uses Microsoft(tm) SQL syntax to the syntax of
	 * the specific DBMS that is being used. The base implementation returns the query unchanged.
	 */
	public String convert( String stmt) {
		return stmt;
	}
	
	public void setIsolationLevel( DBConnection connection, boolean bRollup) throws Exception {
	}
	
	/**
	 * Puts a pooled connection into a particular state. The base implementation does nothing.
	 */
	public void setConnectionState( Connection connnection) throws Exception
	{}
	
	/** Get the ID of the database. */
	public String getDBId( DBConnection connection) throws Exception {
		return "";
	}
	
	/** Some databases support being able to lock a table.*/
	public void lockTableExclusive( DBConnection connection, String tablename) throws Exception {
	}
	
	/** Some databases support being able to lock a row.*/
	public void lockRowExclusive( DBConnection connection, Id id) throws Exception {
	}
	
	/** Execute a block of SQL statements separated by ';'. Empty statements are skipped.*/
	public void executeBlock( DBConnection connection, String block, String debug) throws Exception {
		// Each piece between ';' outside a quoted literal runs as its own update. Pieces that are
		// blank after trimming, such as after a trailing ';', are skipped.
		ArrayList<String> statements = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for( int i=0; i < block.length(); i++)
		{
			// As in runScript, each quote toggles the state, so a doubled '' leaves it unchanged.
			if( '\'' == block.charAt(i))
				quoted = !quoted;
			else if( !quoted && ';' == block.charAt(i)) {
				statements.add( block.substring( start, i));
				start = i + 1;
			}
		}
		statements.add( block.substring( start));
		for( int i=0; i < statements.size(); i++)
		{
			String statement = statements.get(i).trim();
			if( statement.length() == 0)
				continue;
			try {
				connection.prepareStatement( statement, DB.UTC).setDebug( debug).executeOneUpdate();
			}
			catch( SQLException e) {
				// Logs the failing statement and rethrows the original exception; later statements
				// of the block are not run.
				logger.info("STMT: " + statement);
				logger.info("ERROR: " + e.getErrorCode() + " - " + e.getMessage());
				throw e;
			}
		}
	}
	
	/**
	 * The base version logs and rethrows e; parameters is not used here.
	 */
	public void validate( SQLException e, Row parameters) throws Exception {
		logger.info("SQLException " + e.getErrorCode() + ": " + e.getMessage());
		throw e;
	}
	
	/** This is a utility function that runs SQL Statements read in from a file.
	 * Blocks are terminated by a line containing only "go".
	 */
	public final void runScript(
					// DBConnection when parsing the script won't need a src DBConnection.
					DBConnection src,
					DBConnection dest,
					LineNumberReader reader,
					Row parameters)
					throws Exception
	{
		// Static, so it is shared by all instances; it counts the "go" blocks reached in this run.
		m_currentLine = 0;
		StringBuffer statement = new StringBuffer(256);
		boolean quoted = false;
		
		// getLineNumber counts lines already read, so skipto=10 reads lines 1 to 9 and processing
		// starts at line 10.
		if( parameters.contains( "skipto")) {
			while( (reader.getLineNumber()+1) < parameters.getLong( "skipto")) {
				if( null == reader.readLine())
					break;
			}
		}

		try {
			String line;
			while( (line=reader.readLine()) != null)
			{
				// remove line comment unless inside a quoted string
				int p = commentIndex( line, quoted);
				if( p >= 0)
					line = line.substring(0, p);
	
				// count quotes
				for( int i=0; i < line.length(); i++)
					if( '\'' == line.charAt(i))
						quoted = !quoted;
	
				// A block runs only when a "go" line ends it, so text after the last "go" is never
				// executed. Blocks that expand to whitespace only are skipped.
				if( "go".equalsIgnoreCase(line.trim()))
				{
					++m_currentLine;
					final String debug = "block ending at line " + reader.getLineNumber();
					String st = formatDetails( src, dest, debug, statement.toString(), parameters, 0);
					if( st.replace('\n', ' ').trim().length() > 0)
					{
						executeBlock( dest, st, debug);
					}
	
					// Quote state restarts with each block. Within a block each single quote
					// toggles it, so a doubled '' leaves it unchanged.
					quoted = false;
					statement.setLength(0);
				}
				else if( line.length() > 0)
					statement.append(line).append('\n');
			}
		}
		catch( Throwable e) {
			// SQLExceptions go to validate. Anything else is wrapped with the line number,
			// parameters and pending statement text. The reader is closed in every case.
			StringWriter sw = new StringWriter();
			e.printStackTrace( new PrintWriter(sw));
			if( e instanceof SQLException) {
				logger.error( "\nScript error at line " + reader.getLineNumber() + ".\n" +
						"Cause:\n" + sw.getBuffer() + "\n" +
						"Parameters:\n" + parameters + "\n" +
						"Statement:\n" + statement);
				validate( (SQLException)e, null);
			}
			else {
				throw new Exception( "\nScript error at line " + reader.getLineNumber() + ".\n" +
						"Cause:\n" + sw.getBuffer() + "\n" +
						"Parameters:\n" + parameters + "\n" +
						"Statement:\n" + statement);
			}
		}
		finally {
			reader.close();
		}
	}
	
	private static int commentIndex( String line, boolean quoted) {
		for( int i=0; i < line.length(); i++) {
			if( '\'' == line.charAt(i))
				quoted = !quoted;
			else if( !quoted && line.startsWith( "--", i))
				return i;
		}
		return -1;
	}
	
	private void createDatabase( Row parameters, String dbName) throws Exception
	{
		logger.info( "Creating database " + dbName + ".");
		// Connects to the master database, with other tags in the URL expanded from parameters and
		// config. db is destroyed even if CREATE fails.
		DB db = new DB( formatDetails( null, null, null, TextUtil.replace( ConfigProperty.dbUrl, "{DB_NAME}", "master"), parameters, 0));
		try {
			DBConnection connection = db.getConnection( null);
			connection.init( "createDatabase");
			connection.prepareStatement( "CREATE DATABASE " + dbName, DB.UTC).executeOneUpdate();
		}
		finally {
			db.destroy();
		}
	}
	
	/**
	 * Replaces {tag} expressions in str with parameter values, config properties, generated ids
	 * or the results of commands such as if:, if-not:, match:, equals:, insert:, insert-acl: and exec:.
	 */
	private String formatDetails(
					// DBConnection when parsing the script won't need a src DBConnection.
					DBConnection src,
					DBConnection dest,
					String debug,
					String str,
					Row parameters,
					int level)
					throws Exception
	{
		// Each nested expansion passes level+1, so more than 33 levels throws.
		if( level > 32)
			throw new RuntimeException( "formatDetails: Nesting depth exceeded.");
		
		final StringBuilder sb = new StringBuilder( 256);
		
		int startIndex;
		while( -1 != (startIndex=str.indexOf( '{')))
		{
			if( startIndex > 0)
				sb.append( str.substring( 0, startIndex));
			
			// exec: separates its two parts with '!', so its arguments may contain commas.
			final char delimiter = str.substring(startIndex+1).startsWith( "exec:")? '!' : ',';
			
			int endIndex, openIndex, delimiterIndex=-1, nesting = 1;
			int nextIndex=startIndex+1;
			// find the matching '}' and the first top-level delimiter
			do
			{
				endIndex = str.indexOf( '}', nextIndex);
				openIndex = str.indexOf( '{', nextIndex);
				if( -1 == endIndex)
					return sb.append( str.substring( startIndex)).toString();
				
				// Only a delimiter at the tag's own level counts. One found past a '{' or '}' is
				// dropped and searched for again once nesting is back to 1. In "{if:{a},b}" the
				// ',' at index 7 is first dropped behind "{a}", then found again and kept.
				if( nesting==1 && -1 == delimiterIndex)
				{
					delimiterIndex = str.indexOf( delimiter, nextIndex);
					if( delimiterIndex > 0 && ((openIndex > 0 && openIndex < delimiterIndex) || (endIndex > 0 && endIndex < delimiterIndex)))
						delimiterIndex = -1;
				}
				
				if( openIndex > -1 && openIndex < endIndex)
				{
					++nesting;
					nextIndex=openIndex+1;
				}
				else
				{
					--nesting;
					nextIndex=endIndex+1;
				}
			}	while( nesting > 0);
			
			// str now holds only the text after this tag, and indices on the next pass refer to
			// it.
			String token = str.substring( startIndex+1, endIndex);
			str = str.substring( endIndex+1);
			
			// Lookup order is parameters, next-id/current-id, commands, then config properties;
			// otherwise the tag is kept literally. A null parameter expands to empty text.
			if( parameters.contains( token))
			{
				String value = parameters.getString( token);
				if( null == value)
					value = "";
				if( value.indexOf( '{') > -1)
					value = formatDetails( src, dest, debug, value, parameters, level+1);
				sb.append( value);
			}
			else if( token.equals( "next-id"))
			{
				// Stored on dest so later {current-id} tags repeat this value; dest must be
				// non-null for these tags.
				dest.m_lastId = DAL.getNextId().getDatabaseId();
				sb.append( dest.m_lastId);
			}
			else if( token.equals( "current-id"))
				sb.append( dest.m_lastId);
			else if( token.indexOf( ':') > -1)
			{
				// A command with no top-level delimiter expands to nothing.
				if( delimiterIndex > -1)
				{
					// Turns the str index into a token index one past the delimiter. For
					// "{if:{a},b}" this gives 7 - 0 = 7, so command is token[3..6) = "{a}" and the
					// second part is "b".
					delimiterIndex -= startIndex;
					int colonIndex = token.indexOf( ':');
					String command = token.substring( colonIndex+1, delimiterIndex-1);

					String param1 = formatDetails( src, dest, debug, command, parameters, level+1);
					// if: emits the expanded second part when the first part expands to non-empty
					// text; if-not: does so when it expands to empty.
					if( token.startsWith( "if:"))
					{
						if( param1.length() > 0)
							sb.append( formatDetails( src, dest, debug, token.substring(delimiterIndex), parameters, level+1));
					}
					else if( token.startsWith( "if-not:"))
					{
						if( param1.length() == 0)
							sb.append( formatDetails( src, dest, debug, token.substring(delimiterIndex), parameters, level+1));
					}
					else
					{
						command = token.substring(delimiterIndex);
						String param2 = formatDetails( src, dest, debug, command, parameters, level+1);

						// match: and equals: emit "true" or nothing, which suits an if: condition.
						// The insert commands emit no text.
						if( token.startsWith( "match:"))
						{
							if( param1.indexOf( param2) > -1)
								sb.append( "true");
						}
						else if( token.startsWith( "equals:"))
						{
							if( param1.equals( param2))
								sb.append( "true");
						}
						else if( token.startsWith( "insert:"))
							insertFromSQL( src, dest, debug, param1, param2, null, false);
						else if( token.startsWith( "insert-acl:"))
							insertFromSQL( src, dest, debug, param1, param2, null, true);
						else if( token.startsWith( "exec:")) {
							// For exec: the first part is the update statement and the second is
							// the source query.
							insertFromSQL( src, dest, debug, null, param2, param1, false);
						}
					}
				}
			}
			else if( ConfigProperty.getPropertyMap().containsKey( token) == true) {
				String value = ConfigProperty.getPropertyMap().get( token);
				sb.append( formatDetails( src, dest, debug, value, parameters, level+1));
			}
			else
			{
				// Unknown tags stay as written, and their contents are not expanded.
				sb.append( "{").append( token).append( "}");
			}
		}
		sb.append( str);
		return sb.toString();
	}

	/**
	 * Static progress fields, shared by every instance and thread.
	 */
	public static int m_currentLine;
	public static int m_batchPos;
	public static int m_batchTotal;
	public static Throwable m_currentError;
	public static Thread m_currentThread;
	
	private void insertFromSQL(
			// DBConnection when parsing the script won't need a src DBConnection.
			DBConnection src,
			DBConnection dest,
			String debug,
			String table,
			String query,
			String update,
			boolean bAcls)
			throws Exception
	{
		// The same time zone reads the source rows and binds dates on insert.
		TimeZone tz = new LocalizationPrefs().getTimezone();
		DBStatement insert = null;
		String[] columns = null;
		int[] types = null;
		
		Id id = null;
		int batch = 0;
		int row = 0;
		m_batchTotal = 0;
		m_batchPos = 0;

		DBStatement s = src.prepareStatement( query, tz);
		s.m_useEnums = false;
		Rows rs = s.setDebug( debug).getRows();
		Iterator iter;
		try {
			// Allows ten times the usual row limit for copied data.
			rs.setMaxRows( ConfigProperty.dbMaxRows * 10);
			iter = rs.iterator();
		}
		catch( Exception e) {
			logger.error( query);
			throw e;
		}
		while( iter.hasNext())
		{
			Row resultRow = (Row) iter.next();

			// Column names and types come from the first row, and the statement built for it is
			// reused for every row.
			if( null == columns)
				columns = resultRow.columns();
			if( null == types)
				types = resultRow.types();
			if( null == update)
			{
				StringBuffer select  = new StringBuffer("INSERT INTO ");
				select.append( table).append( " (");

				StringBuffer values = new StringBuffer( ") VALUES (");
				
				// insert-acl prepends a pps_acls insert to the same statement text. The first
				// three columns bind its three '?' and the rest bind the table insert, so at least
				// three columns are needed.
				if( bAcls) {
					select = new StringBuffer()
							.append( "INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (?, ?, ?)\n")
							.append( select);					
					if( !columns[0].equalsIgnoreCase( "acl-id") ||
							!columns[1].equalsIgnoreCase( "parent-acl-id") ||
							!columns[2].equalsIgnoreCase( "owner-principal-id")) {
						throw new Exception( "insert-acl requires acl_id, parent_acl_id, owner_principal_id as first 3 columns.");
					}
				}
				for( int i = bAcls==true ? 3 : 0; i < columns.length; ++i)
				{
					// Column names are mapped through Dictionary.xmlToDb.
					select.append( Dictionary.xmlToDb( columns[i])).append( ",");
					values.append( "?,");
				}
				
					// Removes the trailing ',' from the column and value lists.
					select.setLength( select.length()-1);
					values.setLength( values.length()-1);
					select.append( values).append( ")");
					update = select.toString();
			}
			
			if( null == insert)
				insert = dest.prepareStatement( update, tz);
			
			final String vals[] = resultRow.values();
			ArrayList<String> realVals = new ArrayList<String>();
			// Parameter n+1 binds column n, matching the order of '?' in the statement.
			for( int n=0; n < columns.length; ++n)
			{
				// type 0 values may hold {row-current-id} / {row-next-id} placeholders;
				// otherwise types 0 and 3 are bound as strings
				if( types[n] == 0 || types[n] == 3)
				{
					// {row-current-id} reuses the id last made by {row-next-id} in this call,
					// carried across rows, so a {row-next-id} must come first.
					if( types[n] == 0 && null != vals[n] && vals[n].startsWith( "{row-"))
					{
						if( vals[n].endsWith( "current-id}")) {
							insert.setId( n+1, id);
							realVals.add( String.valueOf( id.getDatabaseId()));
							continue;
						}
						else if( vals[n].endsWith( "next-id}")) {
							insert.setId( n+1, id = DAL.getNextId());
							realVals.add( String.valueOf( id.getDatabaseId()));
							continue;
						}
					}
					insert.setString( n+1, vals[n]);
					realVals.add( String.valueOf( vals[n]));
				}
				else if( types[n] == 2) {
					insert.setDate( n+1, Row.toDate( vals[n], tz));
					realVals.add( String.valueOf( Row.toDate( vals[n], tz)));
				}
				else {
					insert.setLong( n+1, vals[n]);
					realVals.add( String.valueOf( vals[n]));
				}
			}
			
			// This is for logging only. Find each '?' in the query string and replace
			// it with the value from realVals list.
			String loggingQuery = update;
			// Values are substituted left to right; if there are more values than '?', the
			// mismatch is logged and substitution stops.
			for( String strVal : realVals) {
				int idx = loggingQuery.indexOf( '?');
				if( idx < 0) {
					logger.info( "=====================     Parameter numbers do not match");
					break;
				}
				StringBuilder sb = new StringBuilder( loggingQuery.substring(0, idx));
				sb.append( strVal + loggingQuery.substring( idx + 1, loggingQuery.length()));
				loggingQuery = sb.toString();
			}
			logger.info( loggingQuery);
			
			insert.addBatch();
			++batch;
			++row;
			
			// With dbBatchSize 100 and 250 rows, batches run at rows 100 and 200, and the last 50
			// run after the loop. batch is reset only after a successful run.
			if( batch >= ConfigProperty.dbBatchSize)
			{
				m_batchPos = row;
				m_batchTotal = rs.rowCount();
				insert.setDebug( row + "/" + rs.rowCount());
				try {
					insert.executeBatch( batch);
					batch = 0;
				}
				catch( Exception e) {
					logger.info( rs.toString( row, batch));
					throw e;
				}
			}
		}
		if( batch > 0) {
			try {
				insert.executeBatch( batch);
			}
			catch( Exception e) {
				logger.info( rs.toString( row, batch));
				throw e;
			}
		}
		// Progress returns to zero once all rows are copied.
		m_batchTotal = 0;
		m_batchPos = 0;
	}

	public void checkDBPatchVersion( DBConnection connection) throws Exception {}

	public final void verifyDatabase( Row parameters) throws Exception
	{
		DBConnection connection = null;
		
		String dbSrcName = parameters.contains( "DB_NAME") ? parameters.getString( "DB_NAME") : ConfigProperty.dbName;
		// DB_DEST names the database actually connected to; DB_NAME is used when it is absent.
		String dbName = parameters.contains( "DB_DEST") ? parameters.getString( "DB_DEST") : dbSrcName; // if DB_DEST is absent, use DB_NAME
		String dbUrl = TextUtil.replace( ConfigProperty.dbUrl, "{DB_NAME}", dbName);
		
		DB db = new DB( formatDetails( null, null, null, dbUrl, parameters, 0));
		try {
			try {
				connection = db.getConnection( null);
				connection.init( "verifyDB");
			}
			catch( SQLException e) {
				// Known connection messages become NoSuchItem for DB_NAME, DB_HOST or DB_USER,
				// checked in this order. Any other message is rethrown
				// unchanged.
				Map<String, String> configProps = ConfigProperty.getPropertyMap();
				logger.info( "Unable to connect to " + configProps.get( "DB_HOST") + "." 
								+ dbSrcName + " through port " + configProps.get( "DB_PORT"));
				logger.error(e.getMessage(), e);

				if( e.getMessage().matches(".*Cannot.open.database.*" + dbName + ".*"))
					throw new StatusException.Invalid.NoSuchItem( "DB_NAME", 0);
				if (e.getMessage().indexOf("Unable to connect.  Invalid URL") > 0) {
					throw new StatusException.Invalid.NoSuchItem( "DB_HOST", 0);
				}
				if( e.getMessage().indexOf( "URL") > 0) {
					throw new StatusException.Invalid.NoSuchItem( "DB_HOST", 0);
				}
				if( e.getMessage().matches(".*Error establishing socket.*Connection refused.*")) {
					throw new StatusException.Invalid.NoSuchItem( "DB_HOST", 0);
				}
				if( e.getMessage().matches(".*Error establishing socket.*Unknown host.*")) {
					throw new StatusException.Invalid.NoSuchItem( "DB_HOST", 0);
				}
				if( e.getMessage().indexOf( "Login failed for user") >= 0) {
					throw new StatusException.Invalid.NoSuchItem( "DB_USER", 0);
				}
				throw e;
			}

			checkDBPatchVersion( connection);
		}
		finally
		{
			// The connection, if one was obtained, is returned before db is destroyed.
			if( null != connection)
				db.returnConnection( connection);
			
			db.destroy();
		}
	}
}
