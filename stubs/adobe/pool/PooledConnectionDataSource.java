// Stand-in for the vendor JDBC connection pool: keeps idle physical connections of a data source and
// hands out wrappers whose close() gives the connection back; monitors are registered as "<name>-<user>".
package adobe.pool;

import adobe.jdbcx.base.BaseDataSource;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class PooledConnectionDataSource {
    private static final Map<String, ConnectionPoolMonitor> MONITORS = new ConcurrentHashMap<>();
    final LinkedBlockingDeque<Connection> idle = new LinkedBlockingDeque<>();
    final AtomicInteger active = new AtomicInteger();
    private final BaseDataSource dataSource;
    /**
     * initialPoolSize, minPoolSize and maxIdleTime are stored but never read: this stub opens
     * connections only on demand and keeps idle ones indefinitely, where the vendor pool fills to
     * the initial size, keeps the minimum and drops connections idle past maxIdleTime.
     */
    private int initialPoolSize, minPoolSize, maxPoolSize = 100, maxIdleTime, loginTimeout;
    private boolean closed;

    public PooledConnectionDataSource(String name, BaseDataSource dataSource) {
        this.dataSource = dataSource;
        MONITORS.put(name + "-" + dataSource.getUser(), new ConnectionPoolMonitor(this));
    }

    public static ConnectionPoolMonitor getMonitor(String name) { return MONITORS.get(name); }

    public Connection getConnection() throws SQLException {
        if (closed) throw new SQLException("pool closed");
        Connection c;
        while ((c = idle.poll()) != null && !c.isValid(2)) c.close();
        if (c == null) {
            if (active.get() >= maxPoolSize) throw new SQLException("pool exhausted (" + maxPoolSize + ")");
            c = dataSource.getConnection();
        }
        active.incrementAndGet();
        Connection physical = c;
        boolean[] returned = { false };
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                (proxy, m, args) -> {
                    if (m.getName().equals("close")) {
                        if (!returned[0]) {
                            returned[0] = true;
                            active.decrementAndGet();
                            if (!physical.getAutoCommit()) physical.rollback();
                            physical.setAutoCommit(true);
                            if (closed) physical.close(); else idle.offer(physical);
                        }
                        return null;
                    }
                    if (m.getName().equals("isClosed") && returned[0]) return true;
                    try {
                        return m.invoke(physical, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    public void close() throws SQLException {
        closed = true;
        for (Connection c; (c = idle.poll()) != null;) c.close();
    }

    public int getInitialPoolSize() { return initialPoolSize; }
    public void setInitialPoolSize(int v) { initialPoolSize = v; }
    public int getMinPoolSize() { return minPoolSize; }
    public void setMinPoolSize(int v) { minPoolSize = v; }
    public int getMaxPoolSize() { return maxPoolSize; }
    public void setMaxPoolSize(int v) { maxPoolSize = v; }
    /**
     * This value is fixed in this stub and has no setter; getConnection throws once the cap is
     * reached.
     */
    public String getMaxPoolSizeBehavior() { return "hardcap"; }
    public int getPropertyCycle() { return 0; }
    public int getMaxIdleTime() { return maxIdleTime; }
    public void setMaxIdleTime(int v) { maxIdleTime = v; }
    public int getLoginTimeout() { return loginTimeout; }
    public void setLoginTimeout(int v) { loginTimeout = v; }
    public boolean isTracing() { return false; }
}
