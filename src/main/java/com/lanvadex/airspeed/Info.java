package com.lanvadex.airspeed;

import com.lanvadex.airspeed.db.Dictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One record of a table: a Row whose fields are typed by the table definition (Fields) of the
 * subclass. Context saves, fetches and deletes it through the definition, calling validate before
 * and onAfterUpdate after a change.
 */
public abstract class Info extends Row implements Id
{
    /** A column: its xml and database names, type code, key kind (special) and length range. */
    public static class Field
    {
        public final String name;
        public final String dbName;
        public final int type;
        /** 0 plain, 1 key, 2 subkey, 3 disabled flag, 4 modified stamp, 5 created stamp, 6 never read back. */
        public int special;
        public final int min;
        public final int max;

        private Field(String name, int type, int special, int min, int max)
        {
            this.name = name;
            this.dbName = Dictionary.xmlToDb(name);
            this.type = type;
            this.special = special;
            this.min = min;
            this.max = max;
        }
    }

    /** The definition of one table: its columns in declaration order. */
    public static class Fields
    {
        public final String table;
        public final Map<String, Field> fields = new LinkedHashMap<>();
        public Field primaryKey;
        /** The enums of this table's fields, which read their names before the global ones. */
        final Map<String, Enum> enums = new java.util.HashMap<>();
        public Field modified;
        public Field created;

        public Fields(String table)
        {
            this.table = table;
        }

        private Field add(String name, int type, int special, int min, int max)
        {
            final Field f = new Field(name, type, special, min, max);
            fields.put(name, f);
            Dictionary.addType(name, type);
            return f;
        }

        /** The id key; a row inserted without it gets the next id. */
        public String primaryKey(String name)
        {
            primaryKey = add(name, 4, 1, 0, 0);
            return name;
        }

        /** An id column that alone identifies rows. */
        public String addKey(String name)
        {
            return add(name, 4, 1, 0, 0).name;
        }

        /** An id column that narrows the key. */
        public String addSubkey(String name)
        {
            return add(name, 4, 2, 0, 0).name;
        }

        /** Makes a declared column narrow the key; on a table without a key yet, it is the key. */
        public void setKey(String name)
        {
            fields.get(name).special = fields.values().stream().anyMatch(f -> f.special == 1) ? 2 : 1;
        }

        public String addId(String name)
        {
            return add(name, 4, 0, 0, 0).name;
        }

        public String addLong(String name)
        {
            return add(name, 1, 0, 0, 0).name;
        }

        public String addChar(String name)
        {
            return add(name, 3, 0, 0, 0).name;
        }

        public String addDate(String name)
        {
            return add(name, 2, 0, 0, 0).name;
        }

        /** A string column of min to max characters. */
        public String addString(String name, int min, int max)
        {
            return add(name, 0, 0, min, max).name;
        }

        /** A string column that is bound without being logged. */
        public String addSensitiveString(String name, int min, int max)
        {
            return add(name, 9, 0, min, max).name;
        }

        /** A bit column, read back as true or false. */
        public String addBoolean(String name)
        {
            add(name, 1, 0, 0, 0);
            final Map<String, Long> map = new LinkedHashMap<>();
            map.put("false", 0L);
            map.put("true", 1L);
            Dictionary.addEnum("", Dictionary.xmlToDb(name), map);
            return name;
        }

        /** The "disabled" date column: set when the row is disabled, fetched rows must not be. */
        public String addDisabled()
        {
            return add("disabled", 6, 3, 0, 0).name;
        }

        /** The "date-modified" column, stamped on every insert and update. */
        public String addModified()
        {
            modified = add("date-modified", 2, 4, 0, 0);
            return modified.name;
        }

        /** The "date-created" column, stamped on insert. */
        public String addCreated()
        {
            created = add("date-created", 2, 5, 0, 0);
            return created.name;
        }

        /** Enumerated names for the numbers of field. */
        public Enum addEnum(String field)
        {
            return addEnum(null, field);
        }

        /**
         * Enumerated names for field in results that hold the column mark, which scopes them. A
         * bit enum's column holds ORs of its values and is read as a number, so results don't decode it.
         */
        public Enum addEnum(String mark, String field)
        {
            final Enum e = new Enum();
            enums.put(field, e);
            if (!field.endsWith("-bit-enum"))
                Dictionary.addEnum(null == mark ? "" : Dictionary.xmlToDb(mark), Dictionary.xmlToDb(field), e.m_map);
            return e;
        }
    }

    /**
     * Names for the numbers of one column. A name stands for its number in its own table's rows
     * (Info.getLong) and, unless an earlier enum took it, everywhere (Row.parseLong).
     */
    public static class Enum
    {
        private final Map<String, Long> m_map = new LinkedHashMap<>();
        private final Set<String> m_cacheable = new HashSet<>();

        private Enum()
        {
        }

        public String add(long value, String name)
        {
            addEnumValue(name, value);
            m_map.put(name, value);
            return name;
        }

        /** Adds a name whose values may be cached when cacheable. */
        public String add(long value, String name, boolean cacheable)
        {
            if (cacheable)
            {
                m_cacheable.add(name);
            }
            return add(value, name);
        }

        public long getEnumValue(String name)
        {
            final Long v = m_map.get(name);
            if (null == v)
            {
                throw new IllegalArgumentException("No enumerated value " + name);
            }
            return v;
        }

        public boolean contains(String name)
        {
            return m_map.containsKey(name);
        }

        public boolean containsValue(long value)
        {
            return m_map.containsValue(value);
        }

        public boolean isCacheable(String name)
        {
            return m_cacheable.contains(name);
        }

        public Map<String, Long> getMap()
        {
            return Collections.unmodifiableMap(m_map);
        }
    }

    private Row m_source;

    protected Info()
    {
    }

    /**
     * The fields of row that this table or its extra fields know; row's other fields (such as
     * password-verify) stay readable through it but are neither written nor shown. row keeps
     * naming them in errors.
     */
    protected Info(Row row)
    {
        m_source = row;
        try
        {
            final String[] names = row.columns();
            final String[] values = row.values();
            final Dictionary.FieldEnums extra = getExtraFields();
            for (int i = 0; i < names.length; i++)
            {
                if (getFields().fields.containsKey(names[i]) || (null != extra && extra.contains(names[i])))
                {
                    set(names[i], values[i]);
                }
            }
        }
        catch (StatusException.Invalid e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /** As Info(row), with this object's extra fields that are stored for its key (pps_acl_fields) added. */
    protected Info(Context ctx, Row row)
    {
        this(row);
        final Dictionary.FieldEnums extra = getExtraFields();
        if (null != ctx && null != extra && super.contains(getFields().primaryKey.name))
        {
            try
            {
                for (Row f : com.adobe.connect.dal.ACLDAL.getFields(ctx, getId(getFields().primaryKey.name)).toList())
                {
                    if (extra.contains(f.getString("name")) && !super.contains(f.getString("name")))
                        set(f.getString("name"), f.getString("value"));
                }
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** An instance built this way registers its table as an enum table, loaded whole at start. */
    protected Info(boolean enumTable)
    {
        if (enumTable)
        {
            Dictionary.addEnumTable(getFields().table, this);
        }
    }

    protected abstract Fields getFields();

    /** Named fields kept outside the table, or null. */
    protected Dictionary.FieldEnums getExtraFields()
    {
        return null;
    }

    /** A name of the field's own enum gives its number there, though another table's enum took it globally. */
    @Override
    public long getLong(String name) throws StatusException.Invalid
    {
        final Enum e = getFields().enums.get(name);
        final String v = getString(name);
        return null != e && null != v && e.contains(v) ? e.getEnumValue(v) : super.getLong(name);
    }

    /** The primary key value. */
    @Override
    public long getDatabaseId() throws StatusException.Invalid
    {
        return getLong(getFields().primaryKey.name);
    }

    /** The select list of every column a fetch reads back (all but special 6), e.g. "A_ID,NAME". */
    public String getSelectStar()
    {
        final StringBuilder sb = new StringBuilder();
        for (Field f : getFields().fields.values())
        {
            if (6 != f.special)
            {
                sb.append(sb.length() > 0 ? "," : "").append("LIMIT".equalsIgnoreCase(f.dbName) ? "\"LIMIT\"" : f.dbName);
            }
        }
        return sb.toString();
    }

    public String getSelectAllEnumRows() throws Exception
    {
        return "SELECT * FROM " + getFields().table;
    }

    public Rows getAllEnumRows(Context ctx) throws Exception
    {
        return ctx.prepareStatement(getSelectAllEnumRows(), false).getRows();
    }

    /** The rows of an enum table as kept in memory for fetches. */
    public Rows processEnumData(Rows rows) throws Exception
    {
        return Rows.getRows(rows.toList());
    }

    /** Checks the rows' own rules on top of the length, number, id and date format of each column. */
    protected void validate(Context ctx, List<StatusException> es) throws Exception
    {
    }

    protected void onAfterUpdate(Context ctx, boolean isDelete) throws Exception
    {
    }

    /** Collects every field error and the subclass's, and throws them together. */
    public final void validate(Context ctx) throws Exception
    {
        final List<StatusException> es = new ArrayList<>();
        for (Field f : getFields().fields.values())
        {
            if (!contains(f.name) || isNull(f.name))
            {
                continue;
            }
            final String v = getString(f.name);
            try
            {
                switch (f.type)
                {
                    case 0:
                    case 9:
                        if (v.length() < f.min || v.length() > f.max)
                        {
                            es.add(new StatusException.Invalid.Range(realName(f.name), f.type, f.min, f.max));
                        }
                        break;
                    case 1:
                    case 3:
                    case 4:
                        getLong(f.name);
                        break;
                    case 2:
                        toDate(v, ctx.getTimezone());
                        break;
                }
            }
            catch (StatusException.Invalid e)
            {
                es.add(new StatusException.Invalid.Format(realName(f.name), f.type));
            }
        }
        validate(ctx, es);
        if (!es.isEmpty())
        {
            throw new StatusException.Invalid(es);
        }
    }

    private boolean fromSource(String name)
    {
        return null != m_source && !super.contains(name) && !getFields().fields.containsKey(name) && m_source.contains(name);
    }

    @Override
    public boolean contains(String name)
    {
        return super.contains(name) || fromSource(name);
    }

    @Override
    public String getString(String name) throws StatusException.Invalid
    {
        return fromSource(name) ? m_source.getString(name) : super.getString(name);
    }

    @Override
    public String realName(String name)
    {
        return null != m_source ? m_source.realName(name) : name;
    }

    @Override
    public int getType(String name) throws StatusException.Invalid
    {
        final Field f = getFields().fields.get(name);
        return null != f ? f.type : super.getType(name);
    }

    @Override
    protected Row set(String name, String value, int type)
    {
        final Field f = getFields().fields.get(name);
        return super.set(name, value, null != f ? f.type : type);
    }
}
