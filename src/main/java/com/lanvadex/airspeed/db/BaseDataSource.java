/*
 * Holds the JDBC data source, pool name and URL for one connection pool, and gives subclasses
 * hooks for database-specific values. The constructor sets the pool name and URL before calling
 * initDataSource, so an override of that hook can read both. Most getters here return null and are
 * meant to be overridden. getNetworkTimeout maps the pool name to a configured timeout, and the
 * static parseDBUrl splits a JDBC URL into host, port and named parameters.
 */
package com.lanvadex.airspeed.db;

import adobe.jdbcx.postgresql.PostgreSQLDataSource;
import adobe.jdbcx.sqlserver.SQLServerDataSource;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BaseDataSource {

    private static final Logger logger = LogManager.getLogger(BaseDataSource.class);
    protected String m_url;
    protected String m_poolName;
    protected DataSource m_jdbcDataSource = null;

    protected BaseDataSource m_datasource = null;
    protected SQLServerDataSource m_jdbcMSSQLDataSource = null;
    protected PostgreSQLDataSource m_jdbcPostgreSQLDataSource = null;

    /**
     * The uppercase values match the keys parseDBUrl stores after upper-casing parameter names;
     * AlternateServers is the one mixed-case value, matching the key parseDBUrl stores as written.
     */
    protected final static String DB_URL_PARAM_ALTERNATESERVERS = "AlternateServers";
    protected final static String DB_URL_PARAM_CONNECTIONRETRYCOUNT = "CONNECTIONRETRYCOUNT";
    protected final static String DB_URL_PARAM_CONNECTIONRETRYDELAY = "CONNECTIONRETRYDELAY";
    protected final static String DB_URL_PARAM_FAILOVERMODE = "FAILOVERMODE";
    protected final static String DB_URL_PARAM_FAILOVERPRECONNECT = "FAILOVERPRECONNECT";
    protected static final String DB_URL_PARAM_FAILOVERGRANULARITY = "FAILOVERGRANULARITY";
    protected final static String DB_URL_PARAM_ENCRYPTIONMETHOD = "ENCRYPTIONMETHOD";
    protected final static String DB_URL_PARAM_VALIDATESERVERCERTIFICATE = "VALIDATESERVERCERTIFICATE";
    protected final static String DB_URL_PARAM_MUTISUBNETFAILOVER = "MULTISUBNETFAILOVER";
    protected final static String DB_APPLICATION_INTENT = "APPLICATIONINTENT";


    /**
     * constructor for JDBC datasource
     * @param jdbcDataSource
     * @param poolname
     * @param dburl
     */
    public BaseDataSource(DataSource jdbcDataSource, String poolname, String dburl) {

        setPoolName(poolname);
        setURL(dburl);
        initDataSource(jdbcDataSource);
    }

    /**
     * Runs from the constructor after setPoolName and setURL; the base version only keeps the
     * given data source.
     */
    protected void initDataSource(DataSource jdbcDataSource) {
         m_jdbcDataSource = jdbcDataSource;
    }
    protected void configureDataSource() {

    }

    public void setURL(String aURL) {
        m_url = aURL;
    }

    public String getURL() {
        return m_url;
    }

    public void setPoolName(String poolName) {
        m_poolName = poolName;
    }

    public String getPoolName() {
        return m_poolName;
    }
    protected String getExternalDBName() throws Exception {
        return null;
    }
    protected String getAuthenticationMethod() throws Exception {
        return null;
    }
    /**
     * The name is relative to java:comp/env, e.g. pool name "report" gives "ds/report".
     */
    protected String getDataSourceName() {
        return "ds/" + m_poolName;
    }
    protected String getUser() throws Exception {
        return null;
    }
    protected String getDBType() {
        return null;
    }
    protected String getAdapter() {
        return null;
    }
    public DBUtilityQueries getUtilityQueries(){
        return null;
    }

    /**
     * get value of Connection Pool network timeout
     * @return network timeout configured for this pool
     */
    public int getNetworkTimeout() {
        // The cases match the pool names DB uses; any other name falls back to the main timeout
        // with a warning. DB treats the result as seconds. m_poolName must not be null, since a
        // switch on a null String throws NullPointerException.
        int result = 0;
        switch(m_poolName){
            case "main":
                result = ConfigProperty.dbNetworkTimeout; break;
            case "system":
                result = ConfigProperty.dbNetworkTimeoutSystem; break;
            case "report":
                result = ConfigProperty.dbNetworkTimeoutReport; break;
            case "bulkReport":
                result = ConfigProperty.dbNetworkTimeoutBulk; break;
            case "warehouse":
                result = ConfigProperty.dbNetworkTimeoutDw; break;
            default:
                result =  ConfigProperty.dbNetworkTimeout;
                logger.warn("Connection pool network timeout not available. Falling back to MAIN_DB pool network timeout value");
                break;
        }
        return result;
    }

    protected static Map<String, String> parseDBUrl(String dbUrl) {

        Map<String, String> params = new HashMap<>();

        int i = dbUrl.indexOf("//");
        int j = dbUrl.indexOf(';');
        String sub = dbUrl.substring(i+2, j);
        String[] strs = sub.split(":");

        params.put("DB_HOST", strs[0]);
        params.put("DB_PORT", strs[1]);
        String sub2 = dbUrl.substring(j+1);

        i = sub2.indexOf("AlternateServers");

        // Only the text between the first '(' and ')' after the name is stored, without the
        // parentheses; the entry is then cut from sub2 so the loop below does not store it again.
        if (i >= 0) {
            int k = sub2.indexOf('(', i);
            j = sub2.indexOf(')', i);
            String altServers = sub2.substring(k+1, j);
            params.put("AlternateServers", altServers);
            // Removes the whole entry plus the one character after ')', which is expected to be
            // its ';'. A ')' at the very end of the URL leaves nothing after the entry.
            sub2 = sub2.substring(0, i) + sub2.substring(Math.min(j+2, sub2.length()));
        }

        String[] strs2 = sub2.split(";");

        for (int k=0; k<strs2.length; k++) {
            // The limit of 2 keeps any later '=' inside the value; a repeated name keeps its last
            // value.
            String[] strs3 = strs2[k].split("=", 2);
            if (2 == strs3.length)
                params.put(strs3[0].toUpperCase(), strs3[1]);
            else {
                String param = (strs3.length > 0) ? strs3[0] : "null";
                logger.warn("DB.parseDBUrl(), invalid configuration for parameter: " + param);
            }
        }
        return params;
    }
}
