/*
 * Collects per-request database statistics: summed query, XSL transform and connection times, read
 * and row counts, and updated rows. Updated rows are counted only while auto-commit is off and a
 * transaction is open, as beginTransaction arranges. The per-transaction count is checked against
 * the limit given to the constructor unless unlimited updates were allowed. beginTransaction and
 * endTransaction both reset that count, while the total keeps growing across transactions.
 */
package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.StatusException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBStatsCollector {
    private static final Logger logger = LogManager.getLogger(DBStatsCollector.class);

    private long m_dBQueryTime;
    private long m_xslTransformTime;
    private long m_rowUpdateCount;
    private long m_totalRowUpdateCount;
    private long m_rowUpdateLimit;
    private long m_readCount;
    private long m_rowCount;

    private boolean m_inTrans;
    private boolean m_autoCommit;
    private boolean m_allowUnlimitedUpdates;

    private long    m_dBConnectionGetTime;
    private long    m_dBConnectionInitTime;

    /**
     * Starts in auto-commit with no transaction, so incrRowUpdates counts nothing until
     * beginTransaction is called.
     */
    public DBStatsCollector(long limit)
    {
        m_dBQueryTime = 0;
        m_xslTransformTime = 0;
        m_rowUpdateCount = 0;
        m_totalRowUpdateCount = 0;
        m_rowUpdateLimit = limit;
        m_readCount = 0;
        m_rowCount = 0;

        m_inTrans = false;
        m_autoCommit = true;
        m_allowUnlimitedUpdates = false;

        m_dBConnectionGetTime = 0;
        m_dBConnectionInitTime = 0;
    }

    protected void incrRowUpdates(long size) throws Exception
    {
        // Outside an explicit transaction the call returns early and neither counter grows, so
        // getTotalRowUpdateCount covers only transactional updates.
        if( m_autoCommit || !m_inTrans )
            return;

        m_rowUpdateCount += size;
        m_totalRowUpdateCount += size;

        // The size is added before the check: with a limit of 1000, updates of 600 and then 500
        // leave the count at 1100 and throw OperationSizeError.
        if( !m_allowUnlimitedUpdates && (m_rowUpdateCount > m_rowUpdateLimit) ) {
            logger.error("DBRowUpdateCounter updated/inserted " + m_rowUpdateCount + " rows which exceeds limit " + m_rowUpdateLimit);
            throw new StatusException.OperationSizeError();
        }
    }

    public void addXslTransformTime(long xslTransformTime)
    {
        m_xslTransformTime += xslTransformTime;
    }

    public long getXslTransformTime()
    {
        return m_xslTransformTime;
    }

    public void addDBQueryTime(long dbQueryTime)
    {
        m_dBQueryTime += dbQueryTime;
    }

    public long getDBQueryTime()
    {
        return m_dBQueryTime;
    }

    public long getdBConnectionInitTime() {
        return m_dBConnectionInitTime;
    }


    public void setdBConnectionInitTime(long m_dBConnectionInitTime) {
        this.m_dBConnectionInitTime = m_dBConnectionInitTime;
    }

    public void setDBConnectionTime(long dBConnectionGetTime) {
        this.m_dBConnectionGetTime = dBConnectionGetTime;
    }

    public long getDBConnectionTime() {
        return this.m_dBConnectionGetTime;
    }

    public long getRowUpdateCount()
    {
        return m_rowUpdateCount;
    }

    public void beginTransaction()
    {
        m_rowUpdateCount = 0;
        m_inTrans = true;
        m_autoCommit = false;
    }

    public void endTransaction()
    {
        m_rowUpdateCount = 0;
        m_inTrans = false;
        m_autoCommit = true;
        // The unlimited-updates setting lasts for one transaction only; ending the transaction
        // switches the limit back on.
        m_allowUnlimitedUpdates = false;
    }

    public void setAutoCommit( boolean b )
    {
        m_autoCommit = b;
    }

    public long getReadCount()
    {
        return m_readCount;
    }

    protected void incrReadCount(long size)
    {
        m_readCount += size;
    }

    public long getRowCount()
    {
        return m_rowCount;
    }

    protected void incrRowCount(long size)
    {
        m_rowCount += size;
    }

    public long getTotalRowUpdateCount()
    {
        return m_totalRowUpdateCount;
    }

    public void setAllowUnlimitedUpdates( boolean b )
    {
        m_allowUnlimitedUpdates = b;
    }

    public boolean isAllowUnlimitedUpdates()
    {
        return m_allowUnlimitedUpdates;
    }
}
