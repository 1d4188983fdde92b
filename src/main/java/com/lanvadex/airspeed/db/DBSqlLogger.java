package com.lanvadex.airspeed.db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * DBSqlLogger offers helper methods for 
 * constructing SQL strings with optional parameters. It is used 
 * in order to log the full SQL query in the DB Profile panel.   
 * 
 * <br/><br/>
 * Example:<br/>
 * <code>
 * DBSqlLogger dbSqlLogger = new DBSqlLogger();<br/>
 * dbSqlLogger.setSQL("SELECT count(1) from table where foo = ? and bar = ?");<br/>
 * dbSqlLogger.append("dog").append("cat");<br/>
 * System.out.println(dbSqlLogger.toString());<br/>
 * </code>
 * <br/><br/>
 * Results in:<br/>
 * <code>
 * SELECT count(1) from table where foo = 'dog' and bar = 'cat';
 * </code>
 */
public class DBSqlLogger
{
	public final int INITIAL_ARGS_BUFFER_SIZE = 100;

	private static Set<String> m_sqlTextExceptions = null;

	private String m_sql;
	private List<Object> m_argumentValues;
	
	public DBSqlLogger()
	{
		// The set is static and replaced by every constructor, so all instances share the latest
		// one. It is null until the first construction.
		m_sqlTextExceptions = new HashSet<String>();
		m_sqlTextExceptions.add("SELECT @@spid, getutcdate()");
		m_sql = null;
		m_argumentValues = null;
	}

	public DBSqlLogger(final String sql)
	{
		m_sqlTextExceptions = new HashSet<String>();
		m_sqlTextExceptions.add("SELECT @@spid, getutcdate()");
		m_sql = null;
		m_argumentValues = null;
		setSQL(sql);
	}

	public void setSQL(final String sql)
	{
		m_sql = sql;
	}

	public String getSQL()
	{
		return m_sql;
	}
	
	public static Set<String> getSqlTextExceptions()
	{
		return m_sqlTextExceptions;
	}

	public List<Object> getArgumentValues()
	{
		if(m_argumentValues == null)
		{
			//avoid allocating memory if it isn't needed.
			m_argumentValues = new ArrayList<Object>();
		}
		return m_argumentValues;
	}

	/**
	 * Add an argument to the list argument values.
	 * @param x argument to append
	 * @return this(useful for chaining appends)
	 */
	public DBSqlLogger append(final long x)
	{
		getArgumentValues().add(Long.valueOf(x));
		return this;
	}

	/**
	 * Add an argument to the list argument values.
	 * @param x argument to append
	 * @return this(useful for chaining appends)
	 */
	public DBSqlLogger append(final String x)
	{
		getArgumentValues().add(x);
		return this;
	}

	/**
	 * Add an argument to the list argument values.
	 * @param x argument to append
	 * @return this(useful for chaining appends)
	 */
	public DBSqlLogger append(final Object x)
	{
		getArgumentValues().add(x);
		return this;
	}

	public String toString()
	{
		String result = "";
		final String sqlText = getSQL().trim();

		// check for exclusion here and skip processing if it is excluded
		final boolean skipThis = getSqlTextExceptions().stream().anyMatch(s -> sqlText.startsWith(s));
		
		if(!skipThis)
		{
			try
			{
				String sql = sqlText;
	
				// each argument fills the next placeholder in turn
				int pos = 0;
				for( Object arg: getArgumentValues())
				{
					// pos moves past each inserted value, so a '?' inside an argument is never
					// replaced. Surplus arguments are ignored and surplus placeholders stay '?'.
					// For "a=? and b=?" with "dog": "a='dog' and b=?".
					final int idx = sql.indexOf('?', pos);
					if (idx < 0)
					{
						break;
					}
					final String value = "'" + (arg != null ? arg.toString() : "null") + "'";
					sql = sql.substring(0, idx) + value + sql.substring(idx + 1);
					pos = idx + value.length();
				}

				if (sql.startsWith("{") && sql.endsWith("}"))
				{
					// Example: "{call p('x')}" becomes "call p('x')", then "call p 'x' ", then
					// "EXEC p 'x' ".
					sql = sql.substring(1).substring(0, sql.length() - 2);
					// replace procedure parens with spaces, going to turn it into a sql that can be run from sql console
					sql = sql.replaceAll("\\(", " ");
					sql = sql.replaceAll("\\)", " ");
					// Known stored procedure/function calls get EXEC for formatting in the profile
					sql = sql.replaceAll("call ", "EXEC ");
				}
				result = sql;
				if (sql.startsWith("EXEC "))
				{
					sql = "-- " + sql;
				}
				result += ";\n";
			}
			catch(final Exception ex)
			{
				// On failure, returns the error message with the unsubstituted SQL.
				result = "DBProfile error: " + ex.getMessage() + "\nSQL:\n" + sqlText;
				ex.printStackTrace();
			}
		}
		return result;
	}
}
