/*
 * DBRows turns a statement's result set into rows of strings, either streamed through next() or
 * buffered in full by iterator() and rowCount(). The first next() call fetches the result set and
 * its column dictionary, applies the statement filter's start offset and row limit, and then
 * converts each column by SQL type: enum lookup, message localization, ISO 8601 dates, and CLOB or
 * XML text. When the rows run out, next() closes the statement, so later streaming calls only work
 * if the rows were buffered. Each DBRow reads its column names and types from the outer
 * dictionary, which is only loaded by that first fetch.
 */
package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.FieldManager;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.servlet.ui.LocalizedTelephonyMessages;
import com.lanvadex.airspeed.util.TextUtil;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

public final class DBRows extends Rows
{
	private static final Logger logger = LogManager.getLogger(DBRows.class);

	private DBStatement m_dbs;
	private final String m_columnKey;
	private final TimeZone m_tz;
	private final String m_lang;
	/**
	 * Null until the first next() call, and set to null again by close().
	 */
	private ResultSet m_rs;
	private Dictionary m_dict;
	/**
	 * Column names that DBRow looks up by position; setColumnNames may supply them, otherwise they
	 * come from the dictionary.
	 */
	private String[] m_dictNames;

	public enum ResultType
	{
		LIST, COUNT, EXISTS
	};
	
	/**
	 * Holds one value per column index, while names and types live in the outer instance, so every
	 * row shares the same dictionary.
	 */
	private class DBRow extends Row
	{
		private final String[] m_strings;

		private DBRow(final int columns)
		{
			m_strings = new String[columns];
		}

		/**
		 * This is a linear scan over the column names, returning -1 for an unknown name, which
		 * callers turn into a Missing exception.
		 */
		private int getIndex(final String name)
		{
			for (int i = 0; i < m_dictNames.length; i++)
			{
				if (name.equals(m_dictNames[i]))
				{
					return i;
				}
			}
			return -1;
		}
		
		@Override
		public boolean contains(final String name)
		{
			return getIndex(name) >= 0;
		}

		@Override
		public int getType(final String name) throws StatusException.Invalid
		{
			final int i = getIndex(name);
			if (i >= 0)
			{
				return m_dict.m_types[i];
			}
			throw new StatusException.Invalid.Missing(name, 5);
		}

		@Override
		public String getString(final String name) throws StatusException.Invalid
		{
			final int i = getIndex(name);
			if (i >= 0)
			{
				return m_strings[i];
			}
			throw new StatusException.Invalid.Missing(name, getType(name));
		}

		@Override
		public void remove(final String name) throws StatusException.Invalid
		{
			throw new RuntimeException("You cannot update a DBRow.");			
		}

		/**
		 * Only an existing column can be overwritten, so a row's set of columns stays fixed.
		 */
		@Override
		protected Row set(final String name, final String value, final int type)
		{
			final int i = getIndex(name);
			if (i >= 0)
			{
				m_strings[i] = value;
				return this;
			}
			throw new RuntimeException("You cannot update a DBRow.");
		}

		@Override
		public int[] types()
		{
			// Returns the dictionary's own array, the same one every row from this result shares.
			return m_dict.m_types;
		}

		@Override
		public String[] columns()
		{
			return m_dictNames;
		}

		@Override
		public String[] values() throws StatusException.Invalid
		{
			return m_strings;
		}
	}

	/**
	 * Set by the first fetch, so hasNext() is true only before next() has ever run, whatever the
	 * row count.
	 */
	private boolean m_queryExecuted = false;
	private boolean m_closed = false;
	private List<Row> m_rows;
	private boolean m_buffered = false;
	// row limit from the statement filter, and the number of rows read so far
	private int m_rowCount = 10000000;
	/**
	 * Counts the rows converted so far, which the IO statistics compare against logical reads.
	 */
	private int m_totalRows = 0;

	private DBStatsCollector m_dbStatsCollector;

	protected DBRows(
			final DBStatement dbs,
			final String colKey,
			final TimeZone tz,
			final String lang,
			final DBStatsCollector dbStatsCollector)
	{
		m_dbs = dbs;
		m_columnKey = colKey;
		m_tz = tz;
		m_lang = lang;
		m_dbStatsCollector = dbStatsCollector;
		// m_MaxRows is not declared in this class; populate() uses the larger of it and the
		// configured limit.
		m_MaxRows = ConfigProperty.dbMaxRows;
	}

	/**
	 * Buffers the whole result once; later calls reuse m_rows. The statement is always closed
	 * afterwards; next() then walks the buffered rows (Rows.next), or throws IllegalStateException
	 * when buffering failed.
	 */
	private void populate() throws Exception
	{
		if (null == m_rows)
		{
			m_rows = new LinkedList<Row>();
			try
			{
				int n;

				Row row;
				
				// after reaching the limit, one more row is read to detect an oversized result (errors in that case)
				final int dbMaxRows = Math.max(m_MaxRows, ConfigProperty.dbMaxRows);

				// With dbMaxRows 1000, the loop stops after 1000 rows, and the check below reads a
				// 1001st; only if that exists does it fail.
				for (n = 0; n < dbMaxRows && (row = next()) != null; n++)
				{
					m_rows.add(row);
				}

				if (n == dbMaxRows && next() != null)
				{
					logger.warn("DBRows.populate: too many rows - reached " + dbMaxRows);
					throw new StatusException.OperationSizeError(dbMaxRows);
				}
				m_buffered = true;
			}
			catch (Exception e)
			{
				logger.error("Exception caught in DBRows.populate(), e=" + e);
				// Dropping the partial list makes a later iterator() call run populate() again
				// instead of returning a truncated result.
				m_rows = null;
				throw (e);
			}
			finally
			{
				// On success the final next() has already closed the statement; close() is
				// idempotent, so this second call does nothing.
				close();
			}
		}
	}

	@Override
	public Iterator<Row> iterator() throws Exception
	{
		populate();
		return m_rows.iterator();
	}

	@Override
	public int rowCount() throws Exception
	{
		populate();
		return m_rows.size();
	}

	public boolean hasNext()
	{
		return (!m_queryExecuted);
	}

	@Override
	public Row next() throws Exception
	{
		try
		{
			if (m_closed)
			{
				if (m_buffered)
				{
					// rows buffered by iterator() are walked again one by one
					return super.next();
				}
				logger.warn("DBRows.next(), attempting call on closed DBRows.");
				throw new IllegalStateException();
			}

			if (null == m_rs)
			{
				// The dictionary is keyed by m_columnKey and built from this result set's
				// metadata.
				m_rs = m_dbs.getRS();
				m_queryExecuted = true;
				m_dict = Dictionary.get(m_columnKey, m_rs, m_dbs.m_useEnums);
				if (null == m_dictNames)
				{
					m_dictNames = m_dict.m_names;
				}
				if (null != m_dbs.m_filter)
				{
					// The start offset is skipped by advancing the cursor. The return value is
					// ignored, so an offset past the end just leaves the cursor exhausted.
					for (int i=m_dbs.m_filter.getStart(); i>0; i--) { m_rs.next(); }
					m_rowCount = m_dbs.m_filter.getRows();
				}
			}
			// The cursor advances before the limit is checked against the old count. With a limit
			// of 2, rows one and two are returned, and the third call ends the read.
			if (!m_rs.next() || m_rowCount-- <= 0)
			{
				// with IO statistics on, report the logical reads given in the SQL warnings
				if (ConfigProperty.dbStatsIO)
				{
					for (SQLWarning w = m_rs.getWarnings(); null != w; w = w.getNextWarning())
					{
						final String warn = w.getMessage();
						final int start = warn.indexOf("logical reads");
						final int end = warn.indexOf(',',start);
						int reads = 0;
						if (start > 0 && end > 0)
						{
							// The 14 skips "logical reads" and its following space. In "...logical
							// reads 42, physical..." the number parsed is 42.
							reads = Integer.parseInt(warn.substring(start + 14, end));
						}

						// The allowance is 15 reads per row plus 100, so 10 rows may use 250
						// reads; 251 reads logs a warning.
						if (m_totalRows * 15 + 100 < reads)
						{
							logger.warn(
									"OPTIMIZE ME: " + m_dbs +
									"\n  " + reads + " reads for " +	m_totalRows +
									" rows on " + warn.substring(warn.lastIndexOf(']') + 1));
						}
						if (m_dbStatsCollector != null)
						{
							m_dbStatsCollector.incrReadCount(reads);
						}
					}
					if (m_dbStatsCollector != null)
					{
						m_dbStatsCollector.incrRowCount(m_totalRows);
					}
				}
				// Closing at the end of the data releases the statement at once, even if the
				// caller never calls cleanup().
				close();
				return null;
			}
			final DBRow row = new DBRow(m_dict.m_cols);
			for (int j = 0; j < m_dict.m_cols; j++)
			{
				// Columns are indexed from 0 in the row and from 1 in JDBC, hence j + 1.
				switch (m_dict.m_sqlTypes[j])
				{
					case Types.CHAR:
					{
						final String sv = m_rs.getString(j + 1);
						if (null == sv)
						{
							row.m_strings[j] = null;
							break;
						}
						// Only the first character is used. Its code is taken as an offset from
						// the enum minimum, so a minimum 'A' and a value 'C' give index 2.
						final int v = sv.charAt(0);
						final Dictionary.DBEnum dbenum = m_dict.m_enums[j];
						if (null != dbenum && v >= dbenum.min && v <= dbenum.max)
						{
							final String dbEnumValue = dbenum.values[(int) (v - dbenum.min)];
							// make sure the char value matched an enum value, otherwise out of range
							if(dbEnumValue != null)
							{
								row.m_strings[j] = dbEnumValue;								
							}
							else
							{
								logger.debug("DBRows.next(): Char value={} was not found in dictionary for column={},", sv, m_dictNames[j]);
								logger.debug("DBRows.next(): despite being in DBEnum min/max range for this column. Using raw value instead!");
								row.m_strings[j] = sv;
							}
						}
						else
						{
							// not an enum/numeric, so just place it as is
							row.m_strings[j] = sv;
						}
						break;
					}
					case Types.VARCHAR:
					case Types.LONGVARCHAR:
					{
						String string = m_rs.getString(j + 1);
						if (null != string)
						{
							final int len = string.length();
							// if string begins with { then attempt localization
							int end;
							// Localizes only when the first '}' is the last character: "{a.b}" is
							// localized, but "{a}b}" is kept as it is.
							if (len > 2 && string.charAt(0) == '{' && m_lang != null && (end = string.indexOf('}')) > 0 && end == len - 1)
							{
								string = localize(string);
							}
							// bracketed telephony message of the form [id:...]
							else if (len > 2 && string.charAt(0) == '[' && m_lang != null && (end = string.indexOf(']')) > 0 && end == len - 1 && string.contains(":"))
							{
								logger.info("Doing special localization for:" + string);
								boolean isValidLocalizationMessage = false;
								try
								{
									// The text between '[' and ':' must parse as a long. "[12:x]"
									// qualifies, while "[ab:x]" or language "none" keeps the whole
									// string.
									Long.parseLong(string.substring(1, string.indexOf(":")));
									isValidLocalizationMessage = true;
								}
								catch (final NumberFormatException e) { }
								string = "none".equals(m_lang) || !isValidLocalizationMessage? string.substring(0, len): LocalizedTelephonyMessages.fetchMessage(m_lang, string);
								// A fetched telephony message may itself be a braced key, which is
								// then resolved through localize().
								if (string.startsWith("{") && string.endsWith("}"))
								{
									string = localize(string);
								}
							}
							else if (null != ConfigProperty.remapSource && string.indexOf(ConfigProperty.remapSource) >= 0)
							{
								// remapSource is tested and replaced as literal text.
								string = string.replace(ConfigProperty.remapSource, ConfigProperty.remapDest);
							}
						}
						row.m_strings[j] = string;
						break;
					}
					case Types.DATE:
					case Types.TIME:
					case Types.TIMESTAMP:
					{
						final Date t = m_rs.getTimestamp(j + 1, DB.CAL);
						if (null != t)
						{
							@SuppressWarnings("deprecation")
							final TimeZone myTz = (t.getYear() > 50) ? m_tz : DB.UTC;
							row.m_strings[j] = Row.toISO8601(t.getTime(), myTz, m_dbs.m_useTs);
						}
						else
						{
							row.m_strings[j] = null;
						}
						break;
					}
					case Types.CLOB:
						row.m_strings[j] = getClob(m_rs,j+1);
						break;
					case Types.SQLXML:
						row.m_strings[j] = getSQLXml(m_rs,j+1);
						break;
					case Types.OTHER:
						// PostgreSQL's date minus date is an interval; SQL Server's is a datetime counted from 1900-01-01
						if (m_rs.getObject(j + 1) instanceof org.postgresql.util.PGInterval iv)
						{
							// Months and years of the interval are not included. One day and two
							// hours gives 93,600,000 ms, which formats as 1900-01-02T02:00 UTC.
							final long ms = (((iv.getDays() * 24L + iv.getHours()) * 60 + iv.getMinutes()) * 60) * 1000 + Math.round(iv.getSeconds() * 1000);
							row.m_strings[j] = Row.toISO8601(-2208988800000L + ms, DB.UTC, m_dbs.m_useTs);
							break;
						}
					// Any OTHER value that is not an interval falls through here and is read as a
					// number.
					default:
					{
						final long lv = m_rs.getLong(j + 1);
						final Dictionary.DBEnum dbenum = m_dict.m_enums[j];
						// With enums enabled, a "field-id" column is shown as the name
						// FieldManager gives for its number.
						if (m_dbs.m_useEnums && m_dictNames[j].equals("field-id"))
						{
							row.m_strings[j] = FieldManager.getName(lv);
						}
						else if (null != dbenum && lv >= dbenum.min && lv <= dbenum.max)
						{
							final String dbEnumValue = dbenum.values[(int) (lv - dbenum.min)];							
							if(dbEnumValue != null)
							{
								row.m_strings[j] = dbEnumValue;	
							}
							else
							{
								logger.debug("DBRows.next(): Numeric value={} was not found in dictionary for column={},", lv, m_dictNames[j]);
								logger.debug("DBRows.next(): despite being in DBEnum min/max range for this column. Using raw value instead!");
								row.m_strings[j] = String.valueOf(lv);								
							}							
						}
						else
						{
							row.m_strings[j] = String.valueOf(lv);
						}
						break;
					}
				}
				// wasNull() reports on the last read, so a SQL NULL that getLong returned as 0
				// ends up null rather than "0".
				if (m_rs.wasNull())
				{
					row.m_strings[j] = null;
				}
			}
			m_totalRows++;
			return row;
		}
		catch (final NullPointerException e)
		{
			// On a NullPointerException the statement is killed before the exception is rethrown.
			m_dbs.kill();
			throw e;
		}
	}

	/**
	 * Returns the localized string based on the locale (m_lang)
	 * This will also handle a mixed environment of localized and non-localized templates.
	 * 
	 * @param string A string representing the localized message to access. it's expected to be in this format: {macromedia.fdd.common.customDestinationBadDestination} 
	 * @return The localized string based on the locale
	 * @throws Exception If there is an issue accessing the translations
	 */
	public String localize(String string) throws Exception
	{
		final int len = string.length();
		final int end = string.indexOf('}');
		// Language "none" keeps the braced string unchanged. Otherwise the key between the braces
		// is looked up, an Element result is rendered as text, and a null result keeps the
		// original string.
		final Object o = "none".equals(m_lang)
				? string.substring(0, len)
				: LocalizedMessages.getMessage(m_lang, string.substring(1, end), false);
		final String xlat = o instanceof String? (String) o: TextUtil.elementToString((Element) o);
		if (null != xlat)
		{
			string = xlat;
		}
		return string;
	}

	@Override
	public void cleanup()
	{
		close();
	}

	private void close()
	{
		// The guard makes repeated close() or cleanup() calls harmless.
		if (!m_closed)
		{
			m_closed = true;
			try
			{
				if (m_dbs != null)
				{
					m_dbs.close();
				}
			}
			catch (final SQLException sqle)
			{
				// A close failure is only logged; the finally block still drops both references.
				logger.info("SQLException caught in DBRows.close() closing Statement, sqle=" + sqle);
			}
			finally
			{
				m_dbs = null;
				m_rs = null;
			}
		}
	}

	private String getSQLXml(ResultSet m_rs, int col) throws SQLException {
		SQLXML sqlxml = m_rs.getSQLXML(col);
		// A null SQLXML gives a null value rather than an error.
		return sqlxml == null ? null : sqlxml.getString();		
	}

	/**
	 * Convert a CLOB to a string by reading the column's character stream.
	 * 
	 * @param m_rs the result set positioned on the current row
	 * @param col the 1-based column index
	 * @return the CLOB contents, or null when the column is null
	 * @throws SQLException if the column cannot be read
	 */
	private String getClob(ResultSet m_rs, int col) throws SQLException {
		Reader bodyReader = m_rs.getCharacterStream(col);
		String val;
		if (null != bodyReader) {
			try {
				StringBuilder buff = new StringBuilder();
				int c;
				// Reads one character at a time until the stream returns -1; an IOException is
				// rethrown as an SQLException naming the column.
				while ((c = bodyReader.read()) > -1)
					buff.append((char) c);
				val = buff.toString();
			} catch (IOException e) {
				logger.error("Exception thrown",e);
				throw new SQLException("IOException while retrieving CLOB in column: " + String.valueOf(col));
			}
		} else {
			val = null;
		}
		return val;
	}
	/**
	 * Takes effect only when called before the first next(), which adopts dictionary names only
	 * when none are set. The names are matched to result columns by position.
	 */
	public void setColumnNames(String[] names) {
		this.m_dictNames = names;
	}
}
