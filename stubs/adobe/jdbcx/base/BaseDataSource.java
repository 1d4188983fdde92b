// Stand-in for the vendor JDBC driver's common data source: holds the connection settings the code sets
// and reads; the subclasses hand connections on to a real JDBC driver.
package adobe.jdbcx.base;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;
import javax.sql.DataSource;

public abstract class BaseDataSource implements DataSource {
    /**
     * Only held here: the PostgreSQL and SQL Server subclasses never read the failover,
     * alternate-server, retry, encryption or certificate settings, which the vendor driver applies
     * when it connects, so tests cannot see their effect.
     */
    private String serverName, databaseName, user, password, authenticationMethod, alternateServers,
            failoverMode, failoverGranularity, encryptionMethod, initializationString;
    /**
     * The retry count and delay bring no retry in this stub, so a failed connect fails at once.
     */
    private int portNumber, connectionRetryCount, connectionRetryDelay, maxPooledStatements, loginTimeout;
    private boolean failoverPreconnect, validateServerCertificate;
    private PrintWriter logWriter;

    public Connection getConnection() throws SQLException { return getConnection(user, password); }

    public String getServerName() { return serverName; }
    public void setServerName(String v) { serverName = v; }
    public int getPortNumber() { return portNumber; }
    public void setPortNumber(int v) { portNumber = v; }
    public String getDatabaseName() { return databaseName; }
    public void setDatabaseName(String v) { databaseName = v; }
    public String getUser() { return user; }
    public void setUser(String v) { user = v; }
    public String getPassword() { return password; }
    public void setPassword(String v) { password = v; }
    public String getAuthenticationMethod() { return authenticationMethod; }
    public void setAuthenticationMethod(String v) { authenticationMethod = v; }
    public String getAlternateServers() { return alternateServers; }
    public void setAlternateServers(String v) { alternateServers = v; }
    public int getConnectionRetryCount() { return connectionRetryCount; }
    public void setConnectionRetryCount(int v) { connectionRetryCount = v; }
    public int getConnectionRetryDelay() { return connectionRetryDelay; }
    public void setConnectionRetryDelay(int v) { connectionRetryDelay = v; }
    public String getFailoverMode() { return failoverMode; }
    public void setFailoverMode(String v) { failoverMode = v; }
    public boolean getFailoverPreconnect() { return failoverPreconnect; }
    public void setFailoverPreconnect(boolean v) { failoverPreconnect = v; }
    public String getFailoverGranularity() { return failoverGranularity; }
    public void setFailoverGranularity(String v) { failoverGranularity = v; }
    public String getEncryptionMethod() { return encryptionMethod; }
    public void setEncryptionMethod(String v) { encryptionMethod = v; }
    public boolean getValidateServerCertificate() { return validateServerCertificate; }
    public void setValidateServerCertificate(boolean v) { validateServerCertificate = v; }
    public String getInitializationString() { return initializationString; }
    public void setInitializationString(String v) { initializationString = v; }
    public int getMaxPooledStatements() { return maxPooledStatements; }
    public void setMaxPooledStatements(int v) { maxPooledStatements = v; }

    public int getLoginTimeout() { return loginTimeout; }
    public void setLoginTimeout(int v) { loginTimeout = v; }
    public PrintWriter getLogWriter() { return logWriter; }
    public void setLogWriter(PrintWriter w) { logWriter = w; }
    public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
    public <T> T unwrap(Class<T> c) throws SQLException {
        if (c.isInstance(this)) return c.cast(this);
        throw new SQLException("not a wrapper for " + c);
    }
    public boolean isWrapperFor(Class<?> c) { return c.isInstance(this); }
}
