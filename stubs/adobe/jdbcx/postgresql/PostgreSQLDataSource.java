// Stand-in for the vendor JDBC driver's PostgreSQL data source: hands connections on to the
// PostgreSQL JDBC driver (org.postgresql) with the settings the code sets, and runs the initialization string.
package adobe.jdbcx.postgresql;

import adobe.jdbcx.base.BaseDataSource;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import org.postgresql.ds.PGSimpleDataSource;

public class PostgreSQLDataSource extends BaseDataSource {
    public Connection getConnection(String user, String password) throws SQLException {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setServerNames(new String[] { getServerName() == null ? "localhost" : getServerName() });
        if (getPortNumber() > 0) ds.setPortNumbers(new int[] { getPortNumber() });
        ds.setDatabaseName(getDatabaseName());
        ds.setLoginTimeout(getLoginTimeout());
        ds.setStringType("unspecified"); // strings bound to number columns convert, as the vendor driver does
        ds.setEscapeSyntaxCallMode("callIfNoReturn"); // {call p(...)} runs procedure p (CALL), as the vendor driver does
        if (getMaxPooledStatements() > 0) ds.setPreparedStatementCacheQueries(getMaxPooledStatements());
        Connection c = ds.getConnection(user, password == null || password.isEmpty() ? null : password);
        String init = getInitializationString();
        if (init != null && !init.isBlank()) {
            try (Statement st = c.createStatement()) { st.execute(init); }
        }
        return c;
    }
}
