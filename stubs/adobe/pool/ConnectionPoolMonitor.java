// Stand-in for the vendor connection pool's monitor: live counts of a PooledConnectionDataSource.
package adobe.pool;

public class ConnectionPoolMonitor {
    private final PooledConnectionDataSource pool;

    ConnectionPoolMonitor(PooledConnectionDataSource pool) { this.pool = pool; }

    public int getNumActive() { return pool.active.get(); }
    public int getNumAvailable() { return pool.idle.size(); }
}
