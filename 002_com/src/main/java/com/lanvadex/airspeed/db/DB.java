package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.dal.DAL;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.RequestQueue;
import com.lanvadex.airspeed.util.TextUtil;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Database connection pool that also controls the number of connection
 * requests that can be fulfilled concurrently. Pool sizes and wait times
 * are taken from the configuration of the named pool.
 */

public class DB {
    
    private static final Logger logger = Logger.getLogger(DB.class);

    public static final String MAIN_POOL = "MAIN_POOL";
    public static final String SYSTEM_POOL = "SYSTEM_POOL";
    public static final String REPORT_POOL = "REPORT_POOL";
    public static final String BULK_REPORT_POOL = "BULK_REPORT_POOL";
    public static final String WAREHOUSE_POOL = "WAREHOUSE_POOL";

    /**
     * Pools that have handed out a connection at least once; destroy removes a pool again.
     */
    private static final List<DB> m_dbs = new LinkedList<DB>();

    protected static final TimeZone UTC;
    protected static final Calendar CAL;

    private static DBUtilityQueries m_util = null;
    
    private boolean m_initialized = false;
    private String m_dbName;
    
    // maximum connections allowed in the pool
    private int m_maxPoolSize = 0;

    // number of initial pool connections
    private int m_initialPoolSize = 0;
    
    // holds the JDBC driver instance
    private Driver m_jdbcDriverInstance = null;
    
    // holds all the connection objects available to handle incoming requests
    private LinkedList<DBConnection> m_connections = new LinkedList<DBConnection>();

    /**
     * Connections handed out, mapped to the name of the thread that took each one. Used for
     * diagnostics and counted against the maximum by fillConnectionPool.
     */
    private Map<DBConnection, String> m_busyConnections = new HashMap<DBConnection, String>();
    
    // pending connection request queue
    private RequestQueue m_requestQueue;

    // JDBC URL of the database
    private String m_url;

    static
    {
        UTC = TimeZone.getTimeZone("UTC");
        CAL = Calendar.getInstance(UTC);
    }


    public static void initUtilityQueries()
            throws Exception
    {
        Class adapter = Class.forName(ConfigProperty.dbAdapter);
        m_util = (DBUtilityQueries)adapter.newInstance();
    }

    public static DBUtilityQueries getUtilityQueries()
    {
        return m_util;
    }

    /**
     * Constructor
     */
    public DB(String url)
    {
        this(url, MAIN_POOL);
    }
    
    public DB(String url, String poolName)
    {
        int connectionWaitTime = ConfigProperty.dbPoolWaitForConnectionSeconds;

        setDBName(poolName);

        // Set the pool property values depending on which pool this is
        if (poolName.equals(MAIN_POOL))
        {
            m_maxPoolSize = ConfigProperty.dbPoolMaxSize;
            m_initialPoolSize = ConfigProperty.dbPoolInitialSize;
            connectionWaitTime = ConfigProperty.dbPoolWaitForConnectionSeconds;
        }
        else if (poolName.equals(SYSTEM_POOL))
        {
            m_maxPoolSize = ConfigProperty.dbSystemPoolMaxSize;
            m_initialPoolSize = ConfigProperty.dbSystemPoolInitialSize;
            connectionWaitTime = ConfigProperty.dbSystemPoolWaitForConnectionSeconds;
        }
        else if (poolName.equals(REPORT_POOL))
        {
            m_maxPoolSize = ConfigProperty.dbReportPoolMaxSize;
            m_initialPoolSize = ConfigProperty.dbReportPoolInitialSize;
            connectionWaitTime = ConfigProperty.dbReportPoolWaitForConnectionSeconds;
        }
        else if (poolName.equals(BULK_REPORT_POOL))
        {
            m_maxPoolSize = ConfigProperty.dbBulkReportPoolMaxSize;
            m_initialPoolSize = ConfigProperty.dbBulkReportPoolInitialSize;
            connectionWaitTime = ConfigProperty.dbBulkReportPoolWaitForConnectionSeconds;
        }
        else if (poolName.equals(WAREHOUSE_POOL))
        {
            m_maxPoolSize = ConfigProperty.dbWarehousePoolMaxSize;
            m_initialPoolSize = ConfigProperty.dbWarehousePoolInitialSize;
            connectionWaitTime = ConfigProperty.dbWarehousePoolWaitForConnectionSeconds;
        }
        else
        {
            // Unknown names fall back to the main pool's sizes and wait time.
            logger.info("DB(), unrecognized pool name=" + poolName);
            m_maxPoolSize = ConfigProperty.dbPoolMaxSize;
            m_initialPoolSize = ConfigProperty.dbPoolInitialSize;
            connectionWaitTime = ConfigProperty.dbPoolWaitForConnectionSeconds;
        }

        // Clamp the initial size into 0..max, e.g. initial 8 with max 5 gives 5, and -2 gives 0.
        if (m_initialPoolSize < 0)
            m_initialPoolSize = 0;
        if (m_initialPoolSize > m_maxPoolSize)
            m_initialPoolSize = m_maxPoolSize;

        // getConnection makes no size check of its own, so the turns this queue grants, sized to
        // the pool maximum, are what bound connections in use.
        m_requestQueue = new RequestQueue(m_maxPoolSize, connectionWaitTime);

        setURL(url);
        logger.info(m_dbName + " config- max conn=" + m_maxPoolSize + ", init conn=" +
                m_initialPoolSize + ", conn wait time=" + connectionWaitTime);
    }

    public synchronized void destroy()
    {
        // Only idle connections are closed; busy ones stay in the busy map.
        logger.info("Destroying " + m_dbName + ", pool size=" + m_connections.size() + ", busy connections=" + m_busyConnections.size());
        // Flush and close current connections
        while (m_connections.size() > 0)
            m_connections.removeFirst().close();
        
        try
        {
            if (m_jdbcDriverInstance != null)
                DriverManager.deregisterDriver(m_jdbcDriverInstance);
        } catch (SQLException sqlE)
        {
            logger.warn("DB.destroy(), SQLException caught deregistering JDBC driver instance, sqle=" + sqlE);
        }

        // Removing itself from m_dbs is what lets destroyAll's loop end.
        m_dbs.remove(this);
        m_jdbcDriverInstance = null;
    }

    public static synchronized void destroyAll(boolean shuttingDown)
    {
        if (!shuttingDown)
        {
            // Reset all sequences
            DAL.resetSequences();
        }
        while (m_dbs.size() > 0)
        {
            try
            {
                // destroy() removes the pool from m_dbs while this loop iterates over it, so the
                // iterator fails after the first removal. The exception is swallowed and the outer
                // loop starts again until the list is empty.
                for (Iterator<DB> i = m_dbs.iterator(); i.hasNext();)
                    i.next().destroy();
            }
            catch (ConcurrentModificationException e) {}
        }
    }

    /**
     * Initialize the connection pool such that it maintains a certain
     * number of initial connections. When the number of initial connections
     * is set to 0, this method has no effect.
     */
    public synchronized void initConnectionPool()
    {
        try
        {
            // A creation failure stops the fill; connections made before it stay in the pool.
            while (m_connections.size() < m_initialPoolSize)
                m_connections.addLast(new DBConnection(this));
        }
        catch (Exception e)
        {
            logger.error("Exception caught in DB.initConnectionPool()", e);
        }
          
        logger.info(m_dbName + " initialized to " + m_connections.size() + " connections.");
    }

    /**
     * Drain numConnections number of connections from the connection pool,
     * if possible.
     * @param numConnections The number of connections to drain
     * @return The number of connections actually drained.
     */
    public synchronized int drainConnectionPool(int numConnections)
    {
        int connectionsDrained = 0;

        for (connectionsDrained = 0;
                connectionsDrained < numConnections && m_connections.size() > 0;
                connectionsDrained++)
        {
            // Only idle connections are drained; busy ones are untouched, so fewer than asked are
            // closed when the idle list runs out.
            DBConnection conn = m_connections.removeLast();
            conn.close();
        }

        return connectionsDrained;
    }

    /**
     * Fill numConnections number of connections up to the maximum into
     * the connection pool
     * @param numConnections Maximum number of additional connections to fill
     * @return The number of connections actually filled
     */
    public synchronized int fillConnectionPool(int numConnections)
    {
        int connectionsFilled = 0;

        try {
            // Idle plus busy never passes the maximum, e.g. max 10 with 3 idle and 4 busy lets at
            // most 3 more in. On a creation failure the count already added is returned.
            for (connectionsFilled = 0;
                    connectionsFilled < numConnections
                    && (m_connections.size() + m_busyConnections.size() < m_maxPoolSize);
                    connectionsFilled++)
            {
                m_connections.addLast(new DBConnection(this));
            }
        }
        catch (Exception e)
        {
            logger.error("Exception caught in DB.fillConnectionPool()", e);
        }

        return connectionsFilled;
    }

    /**
     * Set the JDBC URL for accessing the database
     */
    public void setURL(String url)
    {
        m_url = url;
    }

    public String getURL()
    {
    	return m_url;
    }

    public void setDBName(String dbName)
    {
    	m_dbName = dbName;
    }

    public String getDBName()
    {
    	return m_dbName;
    }

    /**
     * Get database connection object from connection pool
     */
    public DBConnection getConnection(Object key) throws Exception
    {
        // On first use the configured driver is loaded and registered, and this pool joins the
        // list destroyAll works through.
        synchronized (DB.class)
        {
        if (!m_initialized)
        {
            // Instantiate the driver
            m_jdbcDriverInstance = (Driver)Class.forName(ConfigProperty.dbDriver).newInstance();

            DriverManager.registerDriver(m_jdbcDriverInstance);
            m_dbs.add(this);
            
            m_initialized = true;
        }
        }

        long start = System.currentTimeMillis();
        
        // If waiting fails no turn is held, so the exception passes on without calling nextTurn.
        try {
            //	Wait for a thread to have an assigned connection out of the
            // pool
            m_requestQueue.waitForTurn(key);
        }
        catch (Exception e)
        {
            throw e;
        }
        
        if (System.currentTimeMillis() - start > 1000)
            logger.info("Got turn in " + (System.currentTimeMillis() - start)/1000.0 + " seconds.");
                

        // middle records when the monitor was obtained, so the slow-path log separates lock wait
        // from connection creation.
        start = System.currentTimeMillis();
        long middle = start;
        // On either success path the turn taken from the queue stays held; only returnConnection
        // gives it back, so each connection handed out must be returned exactly once. If taking or
        // creating a connection throws, the turn is released here instead.
        try
        {
            synchronized (this)
            {
                middle = System.currentTimeMillis();
                // Idle connections are reused from the head, which returnConnection fills, so the
                // most recently returned one goes out first. The busy check only logs a connection
                // still recorded for another thread.
                if(m_connections.size() > 0)
                {
                    DBConnection con = (DBConnection)m_connections.removeFirst();
                    if(m_busyConnections.containsKey(con)){
                        logger.info("DB Attempting to assign connection " + con + " to thread " + Thread.currentThread().getName());
                        logger.info("DB Connection " + con + " is unexpectedly used by thread " + m_busyConnections.get(con));
                    }
                    m_busyConnections.put(con, Thread.currentThread().getName());
                    return con;
                }
            }
            //	If still under the pool max, create a new connection on
            // demand.
            //	Continue here because the nextTurn() method must not be
            // called.
            DBConnection con = new DBConnection(this);

            synchronized(this)
            {
                middle = System.currentTimeMillis();
                m_busyConnections.put(con, Thread.currentThread().getName());
            }
            return con;
        }
        catch (Exception e)
        {
            m_requestQueue.nextTurn();
            throw e;
        }
        finally
        {
            if (System.currentTimeMillis() - start > 1000)
                logger.info("Got connection in " + (System.currentTimeMillis() - start)/1000.0 + " seconds." + " Time to get monitor: " + (middle - start)/1000.0 + " seconds.");
        }
    }

    /**
     * Return database connection object back to the connection pool
     */
    public synchronized void returnConnection(DBConnection c) throws SQLException
    {
        if(m_busyConnections.size() == m_maxPoolSize)
            logger.info("Connection time out (# of m_busyConnections = " + m_busyConnections.size() + ", m_busyConnections = " + TextUtil.mapToString(m_busyConnections));
        
        // Returned connections go to the head, so reuse is last-in first-out, and
        // drainConnectionPool, taking from the tail, closes the longest idle ones first.
        m_connections.addFirst(c);
        m_busyConnections.remove(c);
        
        long start = System.currentTimeMillis();
        // Gives back the turn taken in getConnection.
        m_requestQueue.nextTurn();
        if (System.currentTimeMillis() - start > 1000)
            logger.info("Completed nextTurn in " + (System.currentTimeMillis() - start)/1000.0 + " seconds.");
    }

    public synchronized String toString()
    {
        return m_busyConnections.toString();
    }

    public synchronized String getConnectionPoolState()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(m_dbName).append(": ");
        sb.append("Free connections = ").append(m_connections.size());
        sb.append(", Busy connections = ").append(m_busyConnections.size());
        return sb.toString();
    }

} // class
