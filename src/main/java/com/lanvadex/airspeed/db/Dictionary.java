package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.Main;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Dictionary is an instance of a query result header, built from result set metadata and cached by key.
 */
public class Dictionary {
    /**
     * Column types map JDBC SQL types onto Row's codes: 0 for VARCHAR, LONGVARCHAR and CLOB, 3 for
     * CHAR, 2 for DATE, TIME and TIMESTAMP, 4 for other types whose name ends in "-id", and 1 for
     * everything else.
     */
    private static final Logger logger = LogManager.getLogger(Dictionary.class);

    /** Database Enumerated Type and Instance Information */
    protected static class DBEnum {
        public final Map    map;
        public long         min;
        public long         max;
        public String[]     values;
        public boolean      initialized;

        protected DBEnum(Map enums) {
            this.map = enums;
        }

    }

    /**
     * Interface to fields management system.
     */
    public abstract static class FieldEnum extends Info {

        public FieldEnum() {
            // The first instance constructed becomes the shared one. Later instances are not
            // registered.
            if (m_fieldEnum != null) {
                return;
            }
            m_fieldEnum = this;
        }

        public abstract String getSelect(String dbType, String isActive) throws Exception;
        public abstract long getFieldId(String faPath) throws Exception;
        public abstract String getInsert();
        public abstract String getUpdate();
    }

    public static class FieldEnums {
        public static final int NO_FLAGS = 0;
        public static final int REQUIRED = 1;

        public Map<String, Integer> fields = new HashMap();

        public void add(String n) {
            add(n, NO_FLAGS);
        }

        public void add(String n, int flags) {
            fields.put(n, flags);
        }

        public Iterator<String> iterator() {
            return fields.keySet().iterator();
        }

        public boolean contains(String n) {
            return fields.containsKey(n);
        }

        public boolean isRequired(String n) {
            Integer flags = fields.get(n);
            // Flags are a bit mask. Only the REQUIRED bit is tested.
            return (flags & REQUIRED) == REQUIRED;
        }
    }

    /** The list of marked columns used by fields management */
    private static final Set<String>            m_markers = new HashSet();

    /**
     * Map of the DbEnum types by name. The keys of these types are field names. The entries
     * in the name lookup are either fields marked for management or fields used as an enumerated
     * type without being managed through the field management system.
     */
    private static final Map<String, DBEnum>    m_dbEnums = new HashMap();

    /**
     * Dictionary lookup by hash key string.
     */
    private static final Map<String, Dictionary> m_dicts = new ConcurrentHashMap<>();

    /**
     * Map field name to xml type as defined by Row static constants.
     */
    private static final Map<String, Integer> m_xmlTypes = new HashMap();

    /**
     * Map table to the status field and enumerated types.
     */
    public static  Map<String, Info> m_enumTables = new HashMap();

    /**
     * Interface to handle the activation and specing of fields based on schema metadata.
     */
    private static FieldEnum m_fieldEnum = null;

    public static enum schemaObjectType {
        VIEW("view"),
        FUNCTION("function"),
        PROCEDURE("procedure");

        String name;

        schemaObjectType(String name) {
            this.name = name;
        }

        public static schemaObjectType get(String name) {
            schemaObjectType value = null;
            for (schemaObjectType t : schemaObjectType.values()) {
                // Matching ignores case. An unmatched name returns null.
                if (t.name.equalsIgnoreCase(name))
                    value = t;
            }

            return value;
        }
    }

    //map of connection pool name to a map of schema object name to schemaObjectType
    public static Map<String, Map<String, schemaObjectType>> m_schemaObjects = new ConcurrentHashMap<>();

    /** Field definitions for the dictionary. */
    protected int m_cols, m_types[], m_sqlTypes[];
    protected String m_names[];
    protected DBEnum m_enums[];

    /**
     * Create a new dictionary instance or return an existing instance based on the key.
     *
     * @param key The key value which should represent all the unique attributes of the query result.
     * @param enums Decodes enumerated type if true.
     */
    protected static Dictionary get(String key, ResultSet rs, boolean enums) throws Exception {
        // The first creation for a key fixes the enums flag. A later call with the same key
        // returns that instance whatever flag it passes.
        Dictionary dict = m_dicts.get(key);
        if (dict == null) {
            dict = create(key, rs, enums);
        }
        return dict;
    }

    /**
     * Create a new dictionary instance or return an existing instance based on the key.
     *
     * @param key The key value which should represent all the unique attributes of the query result.
     * @param enums Decodes enumerated type if true.
     */
    protected static Dictionary create(String key, ResultSet rs, boolean enums) throws Exception {
        synchronized(m_dicts) {
            // Rechecked under the lock so that concurrent misses for one key build only one
            // instance.
            Dictionary dict = m_dicts.get(key);
            if (dict == null) {
                dict = new Dictionary(rs.getMetaData(), enums);
                m_dicts.put(key, dict);
            }
            return dict;
        }
    }

    /**
     * Create a new dictionary instance based on a result set. This constructor is private to control caching.
     */
    private Dictionary(ResultSetMetaData rs, boolean enums) throws SQLException {
        // allocate arrays to store query metadata
        m_cols = rs.getColumnCount();
        // These arrays are indexed from 0 while JDBC columns are numbered from 1, hence the i+1
        // calls below.
        m_names = new String[m_cols];
        m_enums = new DBEnum[m_cols];
        m_types = new int[m_cols];
        m_sqlTypes = new int[m_cols];

        String mark = null;

        // process each column
        for (int i=0; i<m_cols; i++) {

            // get the column name
            String dbName = rs.getColumnName(i+1).toUpperCase();

            // check for a marked field
            if (null == mark && m_markers.contains(dbName)) {
                // Only the first marked column sets the prefix. That column and every later one
                // look up enums under "MARK_" + name, while earlier columns use the plain name.
                mark = dbName + "_";
            }

            // get the xml name
            m_names[i] = dbToXml(dbName);

            // get the enumerated type information
            m_enums[i] = enums ? getEnum(mark, dbName) : null;

            // get the column types (xml type codes as defined by Row)
            m_sqlTypes[i] = rs.getColumnType(i+1);
            // an interval (PostgreSQL's date minus date) is read as SQL Server's datetime, see DBRows
            switch ("interval".equals(rs.getColumnTypeName(i+1)) ? Types.TIMESTAMP : m_sqlTypes[i]) {
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                case Types.CLOB:
                    m_types[i] = 0;
                    break;
                case Types.CHAR:
                    m_types[i] = 3;
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    m_types[i] = 2;
                    break;
                default:
                    // Example: a numeric column "MEDIA_ID" becomes "media-id" and gets type 4.
                    if (m_names[i].endsWith("-id")) {
                        m_types[i] = 4;
                    }
                    else {
                        m_types[i] = 1;
                    }
                    break;
            }
        }
    }

    /** Get or create the enumerated type from the map table */
    private static synchronized DBEnum getEnum(String mark, String name) {
        // The key built here matches the one addEnum builds. For example, mark "STATUS" and name
        // "TYPE" give "STATUS_TYPE" here, since the constructor already appended the "_".
        if (null == mark) {
            mark = "";
        }

        // get the info
        DBEnum dbenum = m_dbEnums.get(mark + name);
        if (dbenum == null) {

            // allow for the short version
            dbenum = m_dbEnums.get(name);
            if (dbenum == null) {
                return null;
            }
        }

        // if the instance is initialized then done
        if (dbenum.initialized) {
            return dbenum;
        }

        // initialize the state if necessary using the type map
        dbenum.min = Long.MAX_VALUE;
        dbenum.max = Long.MIN_VALUE;
        Iterator i = dbenum.map.values().iterator();
        if (!i.hasNext()) {
            // An empty map would leave min above max and give a negative array size.
            throw new RuntimeException("Enumerated type " + name + " is empty.");
        }
        while (i.hasNext()) {
            // Map values must be Long, or this throws ClassCastException.
            long value = ((Long)i.next()).longValue();
            if (value > dbenum.max) {
                dbenum.max = value;
            }
            if (value < dbenum.min) {
                dbenum.min = value;
            }
        }
        // The range is capped so the table holds at most 10001 slots.
        if (dbenum.max - dbenum.min > 10000) {
            throw new RuntimeException (String.format(" Enum value range is larger than enum range currently supported name %s Limit %s", name,10000));
        }
        // Example: values 5, 7 and 12 give min 5, max 12 and an 8-slot table, with 12's key at
        // index 7. Slots for unused values stay null.
        dbenum.values = new String[(int)(dbenum.max - dbenum.min + 1)];
        for (i=dbenum.map.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            long value = (Long)e.getValue();
            dbenum.values[(int)(value - dbenum.min)] = (String)e.getKey();
        }
        // The flag is set last. Because the whole method holds the class lock, no caller sees a
        // partly built table.
        dbenum.initialized = true;

        // return the initialized instance
        return dbenum;
    }

    /** Register an enumeration definition */
    public static synchronized void addEnum(String mark, String name, Map enums) {
        // Enums must be registered before Main.initialized is set.
        if (Main.initialized) {
            throw new RuntimeException("Cannot register enums after startup.");
        }
        // Only the prefixed key is checked. The plain-name entry is replaced by each later
        // registration.
        if (m_dbEnums.containsKey(mark + "_" + name)) {
            throw new RuntimeException("Enum " + mark + "_" + name + " already registered.");
        }
        if (mark.length() > 0) {
            m_markers.add(mark);
            m_dbEnums.put (mark + "_" + name, new DBEnum(enums));
        }
        // This gets its own DBEnum over the same map, so its table is built separately on first
        // use.
        m_dbEnums.put(name, new DBEnum(enums));
    }

    /**
     * Add a type defintion in the m_xmlTypes map. Typically these definitions come from a database schema with
     * enumeration handled separately.
     */
    public static void addType(String name, int type) {
        synchronized (m_xmlTypes) {
            Integer typ = type;
            Integer old = m_xmlTypes.put(name, typ);
            // A different code is accepted when Row.typeName gives the same name for both. The map
            // already holds the new code when this throws.
            if (old != null && !old.equals(typ)) {
                boolean compatible = Row.typeName(type).equals(Row.typeName(old));
                if (!compatible) {
                    throw new RuntimeException("Field " + name + " cannot be type " + Row.typeName(type) + " and " + Row.typeName(old));
                }
            }
        }
    }

    /**
     * Return the xml type as defined by Row constants from the type map. The map is populated through the
     * addType routine, thus fields with enumerated types will not have a type.
     */
    public static int xmlType(String name) {
        Integer type = m_xmlTypes.get(name);
        // Names never passed to addType get 5, and this includes enumerated fields.
        return (null == type) ? 5 : type;
    }

    public static void addEnumTable(String name, Info table) {
        m_enumTables.put(name, table);
    }

    public static Map<String, Info> getEnumTables() {
        return m_enumTables;
    }

    public static Info getEnumTable(String tableName) {
        return m_enumTables.get(tableName);
    }

    public static schemaObjectType getSchemaObjectType(String pool, String name) {
        schemaObjectType sot = null;

        Map<String, schemaObjectType> mapByPool = m_schemaObjects.get(pool);
        if (mapByPool != null) {
            sot = mapByPool.get(name);
        }

        return sot;
    }

    public static void addSchemaObject(String pool, String name, String type) {
        // An unknown type string yields null, which ConcurrentHashMap.put rejects with a
        // NullPointerException.
        m_schemaObjects.computeIfAbsent(pool, k -> new ConcurrentHashMap<String, schemaObjectType>()).put(name, schemaObjectType.get(type));
    }

    /**
     * Cache of database name to XML name and XML name to database name conversions.
     */
    private static final Map<String, String> m_nameLookup = new ConcurrentHashMap<>();

    /**
     * Return the XML name version of the specified database name. For example "MEDIA_SET" to "media-set".
     */
    public static String dbToXml(String s) {
        // Keys on this side are upper case and on the xmlToDb side lower case, so both directions
        // share one map.
        s = s.toUpperCase();
        String val = m_nameLookup.get(s);
        if (null == val) {
            // The lookup is repeated under the lock before inserting, so each name is converted
            // once.
            synchronized (m_nameLookup) {
                val = m_nameLookup.get(s);
                if (null == val) {
                    val = s.toLowerCase().replaceAll("_", "-");
                    m_nameLookup.put(s,val);
                }
            }
        }
        return val;
    }

    /**
     * Return the database version of the specified xml name. For example "media-set" to "MEDIA_SET".
     */
    public static String xmlToDb(String s) {
        s = s.toLowerCase();
        String val = m_nameLookup.get(s);
        if (null == val) {
            synchronized (m_nameLookup) {
                val = m_nameLookup.get(s);
                if (null == val) {
                    val = s.toUpperCase().replaceAll("-", "_");
                    m_nameLookup.put(s,val);
                }
            }
        }
        return val;
    }

    /**
     * Return the fields management system.
     */
    public static FieldEnum getFieldEnum() {
        // This throws until some FieldEnum subclass has been constructed.
        if (m_fieldEnum == null) {
            throw new RuntimeException("No FieldEnum implementation");
        }
        return m_fieldEnum;
    }
}
