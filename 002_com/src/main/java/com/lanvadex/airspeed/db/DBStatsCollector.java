package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.StatusException;

import org.apache.log4j.Logger;

/**
 * Collects DB statistics for use by various AirSpeed code.
 */
public class DBStatsCollector
{
	private static final Logger logger = Logger.getLogger(DBStatsCollector.class);
	private long m_dBQueryTime = 0;
	private long m_xslTransformTime = 0;
	private long m_rowUpdateCount = 0;
	private long m_totalRowUpdateCount = 0;
	private long m_rowUpdateLimit;
	private long m_readCount = 0;	// Number of rows read.
	private long m_rowCount = 0; // Number of rows either updated or read depending on operation.
	private boolean m_inTrans = false;
	private boolean m_autoCommit = true;
	private long m_dBConnectionGetTime = 0;
	
	/**
	 * rowLimit caps the row updates counted within one transaction. Reaching it exactly is
	 * allowed; going past it throws.
	 */
	public DBStatsCollector( long rowLimit) {
		m_rowUpdateLimit = rowLimit;		
	}
	
	/**
	 * Counts only inside a transaction with auto-commit off. The counts already include n when the
	 * limit check throws: with limit 100, adding 60 and then 50 gives 110 and throws.
	 */
	protected void incrRowUpdates( long n) throws Exception {
		if( m_autoCommit == false && m_inTrans == true) {
			m_rowUpdateCount += n;
			// Never reset, so it sums updates across all transactions.
			m_totalRowUpdateCount += n;
			if( m_rowUpdateCount > m_rowUpdateLimit) {
				logger.error( "DBRowUpdateCounter updated/inserted " + m_rowUpdateCount + " rows which exceeds limit " + m_rowUpdateLimit);
				throw new StatusException.OperationSizeError();
			}
		}
	}
	
	public void addXslTransformTime( long time) {
		m_xslTransformTime += time;
	}
	
	public long getXslTransformTime() {
		return m_xslTransformTime;
	}
	
	public void addDBQueryTime( long time) {
		m_dBQueryTime += time;
	}
	
	public long getDBQueryTime() {
		return m_dBQueryTime;
	}
	
	public void setDBConnectionGetTime( long time) {
		m_dBConnectionGetTime = time;
	}
	
	public long getDBConnectionGetTime() {
		return m_dBConnectionGetTime;
	}
	
	public long getRowUpdateCount() {
		return m_rowUpdateCount;
	}
	
	/**
	 * Need to know when transactions occur so we can properly track the number of updates/inserts during a transaction.
	 */
	public void beginTransaction() {
		// Each transaction starts its own count against the limit.
		m_rowUpdateCount = 0;
		m_inTrans = true;
		m_autoCommit = false;
	}
	
	public void endTransaction() {
		m_rowUpdateCount = 0;
		m_inTrans = false;
		m_autoCommit = true;
	}
	
	/**
	 * Indicates whether we are in autoCommit mode. Row updates/inserts are only counted
	 * against the limit while not in autoCommit mode and inside a transaction.
	 */
	public void setAutoCommit( boolean b) {
		// Turning auto-commit back on inside a transaction stops counting until the next
		// beginTransaction.
		m_autoCommit = b;
	}
	
	public long getReadCount() {
		return m_readCount;
	}
	
	protected void incrReadCount( long n) {
		m_readCount += n;
	}
	
	public long getRowCount() {
		return m_rowCount;
	}
	
	protected void incrRowCount( long n) {
		m_rowCount += n;
	}
	
	public long getTotalRowUpdateCount() {
		return m_totalRowUpdateCount;
	}
}
