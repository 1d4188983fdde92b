// Stand-in for the vendor JDBC driver's connection extension interface (network timeout in ms).
package adobe.jdbc.extensions;

import java.sql.SQLException;

public interface ExtConnection {
    void setNetworkTimeout(int millis) throws SQLException;
}
