// Stand-in for the embedded-driver connection extension interface; no connection here implements it.
package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

public interface ExtEmbeddedConnection {
    boolean unlock(String code) throws SQLException;
}
