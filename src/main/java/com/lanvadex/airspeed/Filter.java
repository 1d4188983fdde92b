/*
 * Turns request parameters named "filter-…" and "sort…" into a parameterized WHERE fragment, an
 * ORDER BY fragment and an ordered list of bind values. The constructor only captures the
 * parameter map and the two disable flags. buildUtilityQueries then supplies the database helper
 * and runs buildSql, which fills the SQL strings and m_values. That call must come before the
 * getters, setParams or toSql. m_values is filled in the same pass that writes each '?', so
 * setParams and toSql can walk it in step with the placeholders.
 */
package com.lanvadex.airspeed;

import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class takes all request parameters that start with 'filter-' (and the
 * 'sort' parameters) and uses them to configure the select. The caller is free
 * to "abuse" the filter-* mechanism to suit their needs until they need greater
 * control.
 */
public class Filter
{
  private static final Logger logger = LogManager.getLogger(Filter.class);

  /**
   * Full fragment: the WHERE part, then ORDER BY unless whereClauseOnly is set, then the
   * configured SQL options when they are enabled.
   */
  private String m_sql;
  private String m_whereSql;
  private String m_orderBySql;
  public static final int MAX_ROWS = 10000000;
  /**
   * Stays at MAX_ROWS unless a "filter-rows" parameter or setRows replaces it.
   */
  private int m_rows = MAX_ROWS;
  private int m_start = 0;
  /**
   * Holds only Long, FilterDate, String or Character values, one per '?' and in the same order.
   */
  private final List<Object> m_values = new LinkedList<Object>();
  private boolean whereClauseOnly = false;
  private boolean useSqlOptions;

  private Map<String, String[]> reqMap;
  boolean filterDisabled = false;
  boolean sortDisabled = false;

  /**
   * Stays null until buildUtilityQueries runs; buildSql dereferences it for every condition and
   * sort column.
   */
  private DBUtilityQueries m_util = null;

  /* Note the leading and trailing spaces below */
  public static final String WHERE_MARKER = " {where_sql} ";
  public static final String ORDER_BY_MARKER = " {order_by_sql} ";

  public static final String FILTER_START = "filter-start";
  public static final String FILTER_ROWS = "filter-rows";

  /**
   * Keeps the raw date text so that conversion can wait until a time zone is known, in setParams
   * or toSql. Its type also tells setParams to bind it with setDate.
   */
  private class FilterDate
  {
    private String m_date;

    private FilterDate(String date)
    {
      m_date = date;
    }
  }

  public Filter(ActionRequest req)
    throws Exception
  {
    this(req, false);
  }

  public Filter(ActionRequest req, boolean whereClauseOnly)
    throws Exception
  {
    this(req, whereClauseOnly, true);
  }

  /**
   * The disable flags are read once here, and buildSql checks them for each key. With them set,
   * the matching parameters are ignored rather than rejected.
   */
  public Filter(ActionRequest req, boolean whereClauseOnly, boolean useSqlOptions)
    throws Exception
  {
    this.whereClauseOnly = whereClauseOnly;
    this.useSqlOptions = useSqlOptions;
    if (req.contains("filter-disable") && req.getBoolean("filter-disable")){
        filterDisabled = true;
    }
    if (req.contains("sort-disable") &&  req.getBoolean("sort-disable")){
        sortDisabled = true;
    }    
    reqMap = req.getMap();
  }

  /**
   * Map iteration decides the order of the AND conditions. Each value is added in the same step as
   * its placeholder, so the two always stay aligned whatever that order is.
   */
  public void buildSql() throws Exception
  {
    StringBuilder whereSql = new StringBuilder();
    StringBuilder orderBySql = new StringBuilder();
    // Sorted keys put explicit priorities first. "sort1-date" becomes "1-date" and "sort-name"
    // becomes "5-name", so date sorts before name.
    Map<String, String> orderBy = new TreeMap<String, String>();

    for(Iterator i = reqMap.keySet().iterator(); i.hasNext(); )
    {
      String key = (String)i.next();
      // Requiring a length over 5 keeps charAt(4) and substring(5) in range, e.g. for "sort-x".
      if(key.startsWith("sort") && key.length() > 5 && !sortDisabled)
      {
        // "sort-x" becomes "5-x"; the first two characters are stripped again when building ORDER BY
        String sortKey = ('-' == key.charAt(4))? "5"+key.substring(4) : key.substring(4);
            
        if(!TextUtil.isValidSQLIdentifier(sortKey))
        {
          // The reported name leaves out the priority prefix and the dash.
          String realKey = ('-' == key.charAt(4))? key.substring(5) : key.substring(4);
            
          throw new StatusException.Invalid.NoSuchItem(realKey, 7);
        }
            
        // The priority prefix is kept, and the column is replaced by a CASE expression that places
        // each row in group 1, 2 or 3 by its ICON value.
        if("HTMLCompatible".equals(key.substring(5)))
        {
          sortKey = sortKey.split("-")[0]+"-case when ICON=6 then 1 when ICON=1022 then 1 when ICON=1024 then 1 when ICON=1025 then 1 when ICON=1026 then 1  when ICON=1028 then 1  when ICON=1030 then 1  when ICON=1031 then 1  when ICON=1032 then 1  when ICON=1033 then 1  when ICON=1034 then 1  when ICON=1035 then 1  when ICON=1036 then 1  when ICON=1037 then 1   when ICON=1039 then 1  when ICON=1023 then 2 else 3 end ";
        }
            
        // Only the first value counts, and it must be exactly "asc" or "desc"; any other text,
        // including "ASC", throws.
        String val = reqMap.get(key)[0];
        if(val.equals("asc"))
        {
          orderBy.put(sortKey, " ASC");
        }
        else if(val.equals("desc"))
        {
          orderBy.put(sortKey, " DESC");
        }
        else
        {
          throw new StatusException.Invalid.NoSuchItem(key, 7);
        }
      }
      else if(key.startsWith("filter") && key.length() > 7 && !filterDisabled)
      {
        String [] val = reqMap.get(key);
        // A blank first value drops the parameter entirely, so it is not validated either.
        if(0 == val[0].length())
        {
          continue;
        }

        /* Don't include the "filter-" part of the name */
        key = key.substring(7);
        
        if(key.equals("rows"))
        {
          try
          {
            // Parse failures are reported with format code 1; the parsed number is not
            // range-checked here.
            m_rows = Integer.parseInt(val[0]);
          } 
          catch (NumberFormatException nfe)
          {
            throw new StatusException.Invalid.Format(key, 1);
          }
        }
        else if(key.equals("start"))
        {
          try
          {
            m_start = Integer.parseInt(val[0]);
          }
          catch (NumberFormatException nfe)
          {
            throw new StatusException.Invalid.Format(key, 1);
          }
        }
        else if(key.startsWith("like"))
        {
          key = key.substring(5);
          // Lowercasing both the value and the column makes this a case-insensitive "contains"
          // match. For example, "filter-like-name=Bo" binds "%bo%".
          m_values.add("%" + val[0].toLowerCase() + "%");
          whereSql.append(" AND LOWER(");
          whereSql.append(m_util.escapeIdentifier(Dictionary.xmlToDb(key))).append(") ").append(m_util.getLikeOperator()).append(" ?");
        }
        else if(key.startsWith("multi-like"))
        {
          key = key.substring(11);
          // "name-or-title" yields two fields, and the same pattern is bound once per field. Text
          // made only of separators splits to an empty array, so no condition is added.
          String [] fields = key.split("-or-");
          
          if(fields.length > 0)
          {
            whereSql.append(" AND (");
            for(int iter=0; iter<fields.length; iter++)
            {
              m_values.add("%" + val[0].toLowerCase() + "%");
              if(iter != 0)
              {
                whereSql.append(" OR ");
              }
              whereSql.append(" LOWER(");
              whereSql.append(m_util.escapeIdentifier(Dictionary.xmlToDb(fields[iter]))).append(")").append(" ").append(m_util.getLikeOperator()).append(" ?");
            }
            whereSql.append(")");
          }
        }
        else if(key.startsWith("lte"))
        {
          key = key.substring(4);
          // The date is parsed here with the default zone only to reject bad input. It is
          // converted again later with the caller's zone.
          validateDate(key, val[0]);
          m_values.add(new FilterDate(val[0]));
          whereSql.append(" AND ").append(m_util.escapeIdentifier(Dictionary.xmlToDb(key))).append(" <= ?");
        }
        else if(key.startsWith("gte"))
        {
          key = key.substring(4);
          validateDate(key, val[0]);
          m_values.add(new FilterDate(val[0]));
          whereSql.append(" AND ").append(m_util.escapeIdentifier(Dictionary.xmlToDb(key))).append(" >= ?");
        }
        else if(key.startsWith("lt"))
        {
          key = key.substring(3);
          validateDate(key, val[0]);
          m_values.add(new FilterDate(val[0]));
          whereSql.append(" AND ").append(m_util.escapeIdentifier(Dictionary.xmlToDb(key))).append(" < ?");
        }
        else if(key.startsWith("gt"))
        {
          key = key.substring(3);
          validateDate(key, val[0]);
          m_values.add(new FilterDate(val[0]));
          whereSql.append(" AND ").append(m_util.escapeIdentifier(Dictionary.xmlToDb(key))).append(" > ?");
        }
        else if(key.equals("groups"))
        {
          whereSql.append(" AND principal_id IN( ");
          whereSql.append(" SELECT principal_id FROM ");
          whereSql.append("pps_group_member_rollup");
          whereSql.append(" WHERE group_id ");
          // Each value appends "?," and the final comma becomes ')'. With three group ids this
          // gives " IN (?,?,?)".
          if(val.length > 1)
          {
            whereSql.append(" IN (");
            for(int j = 0; j < val.length; j++)
            {
              whereSql.append("?,");
            }
            whereSql.setCharAt(whereSql.length() - 1, ')');
          }
          else
          {
            whereSql.append("=?");
          }
          whereSql.append(")");

          for(int j = 0; j < val.length; j++)
          {
            // A value that cannot be parsed throws, which abandons the whole build even though the
            // SQL text has already been appended.
            m_values.add(Long.valueOf(Row.parseLong(val[j], key)));
          }
        }
        else if(key.equals("all-subordinates"))
        {
          whereSql.append(" AND principal_id IN( ");
          whereSql.append(" SELECT acl_id FROM ");
          whereSql.append("pps_acl_rollup");
          whereSql.append(" WHERE parent_acl_id=?");
          whereSql.append(")");
          m_values.add(Long.valueOf(Row.parseLong(val[0], key)));
        }
        else if(key.equals("direct-subordinates"))
        {
          whereSql.append(" AND principal_id IN( ");
          whereSql.append(" SELECT acl_id FROM ");
          whereSql.append("pps_acl_rollup");
          // The depth = 1 condition keeps only immediate children, while all-subordinates accepts
          // any depth.
          whereSql.append(" WHERE parent_acl_id=? AND depth = 1");
          whereSql.append(")");
          m_values.add(Long.valueOf(Row.parseLong(val[0], key)));
        }
        else if(key.equals("lang-id"))
        {
          whereSql.append(" AND ").append(m_util.escapeIdentifier(Dictionary.xmlToDb(key))).append(" = ?");
          m_values.add(Long.valueOf(Row.parseLong(val[0], key)));
        }
        else
        {
          // The check runs before the "out-" prefix is removed, so it sees the full key.
          if(!TextUtil.isValidSQLIdentifier(key))
          {
            throw new StatusException.Invalid.NoSuchItem(key, 7);
          }
                    
          // "filter-out-status" negates the test on column "status".
          boolean not = (key.startsWith("out"));
          if(not)
          {
            key = key.substring(4);
          }

          // The dictionary type decides how values are bound. Types 4 and 1 become Long. Type 3
          // becomes a single char cast from the number, so "65" binds as 'A'. Any other type is
          // bound as the raw string.
          int type = Dictionary.xmlType(key);

          whereSql.append(" AND ").append(m_util.escapeIdentifier(Dictionary.xmlToDb(key)));
          // A first value of "null" yields IS NULL or IS NOT NULL, ignores any other values and
          // adds no bind value.
          if("null".equals(val[0]))
          {
            whereSql.append(not ? " IS NOT NULL" : " IS NULL");
          }
          else {
            if(val.length > 1)
            {
              whereSql.append(not ? " NOT IN (" : " IN (");
              for(int j=0; j < val.length; j++)
              {
                whereSql.append("?,");
                
              }
              whereSql.setCharAt(whereSql.length() - 1, ')');
            }
            else
            {
              whereSql.append(not ? "<>?" : "=?");
            }

            for(int j=0; j < val.length; j++)
            {
              if((4 == type) || (1 == type))
              {
                m_values.add(Long.valueOf(Row.parseLong(val[j], key)));
              }
              else if(3 == type)
              {
                m_values.add(Character.valueOf((char) Row.parseLong(val[j],key)));
              }
              else
              {
                m_values.add(val[j]);
              }
            }
          }
        }
        // Runs on the stripped name for every branch that was not skipped, including the special
        // names such as "groups".
        validateFilter(key);
      }
    }

    // Captured before the ORDER BY is appended, so getWhereSQL never contains sorting.
    m_whereSql = whereSql.toString();

    if(orderBy.size() > 0)
    {
      // Two priorities for the same column, such as "1-name" and "5-name", collapse to the first
      // one in TreeMap order.
      Set<String> used = new HashSet<String>();

      orderBySql.append(" ORDER BY ");
      for(Iterator i = orderBy.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry e = (Map.Entry)i.next();
        // substring(2) removes the one-digit priority and its dash.
        String name = m_util.escapeIdentifier(Dictionary.xmlToDb(((String) e.getKey()).substring(2)));
        if(used.add(name))
        {
          if(used.size() > 1)
          {
            orderBySql.append(',');
          }
          orderBySql.append(name);
          orderBySql.append(e.getValue());
        }
      }
    }

    m_orderBySql = orderBySql.toString();
    // whereSql is reused from here on to build the full m_sql.
    whereSql.append(whereClauseOnly ? "" : m_orderBySql);
    // Options are added only when both this filter and the utility helper allow them.
    if (useSqlOptions && m_util.getUseSqlOptions())
    {
      whereSql.append(ConfigProperty.dbSqlOptions);
    }    
    m_sql = whereSql.toString();
  }

  /**
   * Attempts to parse a date value. If date format is incorrect, a StatusException
   * is thrown.
   * 
   * @throws StatusException If date format is incorrect
   */
private void validateDate(String key, String dateValue) throws StatusException
  {
    try
    {
      // The parsed date is discarded; only the exception matters. Any failure becomes format code
      // 2.
      Row.toDate(dateValue, TimeZone.getDefault());
    }
    catch(Exception parseException)
    {
      throw new StatusException.Invalid.Format(key, 2);
    }
  }

  /**
   * Only the first call has any effect. Later calls neither replace the helper nor rebuild, so
   * setters called afterwards do not change the built SQL strings.
   */
  public void buildUtilityQueries(DBUtilityQueries util) throws Exception
  {
    if(null == m_util)
    {
      m_util = util;
      buildSql();
    }
  }

  public String getSQL()
  {
    return m_sql;
  }

  public String getWhereSQL()
  {
    return m_whereSql;
  }

  public String getOrderBySQL()
  {
    return m_orderBySql;
  }

  public int getStart()
  {
    return m_start;
  }

  public int getRows()
  {
    return m_rows;
  }

  /**
   * idx is the index of the last parameter the caller already bound. Each value increments it
   * before binding, so with idx 0 the first filter value goes to parameter 1.
   */
  public void setParams(Statement ps, int idx, TimeZone timeZone)
    throws Exception
  {
    for(Iterator i = m_values.iterator(); i.hasNext(); )
    {
      Object v = i.next();
      if(v instanceof Long)
      {
          idx++;
        ps.setLong(idx,
          ((Long)v).longValue());
      }
      else if(v instanceof FilterDate)
      {
          idx++;
        ps.setDate(idx,
          Row.toDate(((FilterDate) v).m_date, timeZone));
      }
      else if(v instanceof String)
      {
          idx++;
        ps.setString(idx, (String)v);
      }
      else
      {
          // Only Character values reach this branch, because m_values holds no other type.
          idx++;
        ps.setString(idx,((Character)v).toString());
      }
    }
  }

  /**
   * After lowercasing, the first character must be a letter, and later ones may also be digits or
   * '-'. "lang-id" passes, while "1abc" and "a_b" throw with format code 5.
   */
  private static void validateFilter(String filter) throws Exception
  {
    String s = filter.toLowerCase();

    for(int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if(!(((i > 0) && ((c == '-') || (('0' <= c) && (c <= '9')))) || (('a' <= c) && (c <= 'z'))))
      {
        throw new StatusException.Invalid.Format(filter, 5);
      }
    }
  }

  /**
   * This affects toSql and any build that has not run yet; it does not rewrite an m_sql that was
   * already built.
   */
  public void setWhereClauseOnly(boolean whereClauseOnly) {
    this.whereClauseOnly = whereClauseOnly;
  }

  /**
   * @param m_start the m_start to set
   */
  public void setStart(int m_start) {
    this.m_start = m_start;
  }

  /**
   * @param rows the rows to set
   */
  public void setRows(int rows) {
    // Called after the build, this overrides any "filter-rows" value.
    this.m_rows = rows;
  }

  /**
   * Produces the SQL with each '?' replaced by a quoted literal. Numbers and characters are quoted
   * as text too, so 5 appears as '5'.
   */
  public String toSql(Context ctx) throws Exception {
      String sql = whereClauseOnly ? getWhereSQL() : getSQL();
      StringBuilder out = new StringBuilder();
      int pos = 0;
      
      for (Iterator<Object> iterator = m_values.iterator(); iterator.hasNext(); ) {
          Object v = iterator.next();
          // Walking stops if the placeholders run out before the values do; the rest of the SQL is
          // then copied unchanged.
          int q = sql.indexOf('?', pos);
          if (q < 0)
          {
              break;
          }
          out.append(sql, pos, q);
          if (v instanceof FilterDate)
          {
              // Dates use the context's time zone and Row.SQL_DATE_FORMAT, which matches the zone
              // handling in setParams.
              Date date = Row.toDate(((FilterDate) v).m_date, ctx.getTimezone());
              out.append("'").append(Row.SQL_DATE_FORMAT.format(date)).append("'");
          }
          else
          {
              // quotes inside the value are doubled so it stays one SQL literal
              out.append("'").append(v.toString().replace("'", "''")).append("'");
          }
          pos = q + 1;
        }
        out.append(sql.substring(pos));
        
        return out.toString();
  }

}
