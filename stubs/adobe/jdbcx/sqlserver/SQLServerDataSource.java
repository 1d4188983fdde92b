// Stand-in for the vendor JDBC driver's SQL Server data source: holds the settings the code sets and
// hands connections on to whatever jdbc:sqlserver driver is registered (none is shipped here).
package adobe.jdbcx.sqlserver;

import adobe.jdbcx.base.BaseDataSource;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SQLServerDataSource extends BaseDataSource {
    private String applicationIntent;
    private boolean multiSubnetFailover;

    public String getApplicationIntent() { return applicationIntent; }
    public void setApplicationIntent(String v) { applicationIntent = v; }
    public boolean getMultiSubnetFailover() { return multiSubnetFailover; }
    public void setMultiSubnetFailover(boolean v) { multiSubnetFailover = v; }

    public Connection getConnection(String user, String password) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlserver://" + getServerName() + ":" + getPortNumber()
                + ";databaseName=" + getDatabaseName(), user, password);
    }
}
