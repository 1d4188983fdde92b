package com.lanvadex.airspeed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of one action call: each name holds one or more text values (the first is the
 * value the Row getters read); getRows splits multi-valued parameters into one row per index.
 */
public class ActionRequest extends Row {
    private final Map<String, String[]> m_map = new LinkedHashMap<>();
    private final Map<String, String[]> m_realNames;
    private final Context m_ctx;
    private ActionRequest m_parent;

    public ActionRequest(Map params, Context ctx) {
        this(params, null, ctx);
    }

    public ActionRequest(Map params, Map<String, String[]> realNames, Context ctx) {
        m_ctx = ctx;
        m_realNames = realNames;
        for (Object o : params.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object v = e.getValue();
            m_map.put(String.valueOf(e.getKey()), v instanceof String[] ? ((String[]) v).clone()
                    : new String[] { v == null ? null : v.toString() });
        }
    }

    /** As the 3-argument form; realNames of the parent fill in names the new map does not map. */
    public ActionRequest(Map params, Map<String, String[]> realNames, Context ctx, ActionRequest parent) {
        this(params, merge(realNames, parent), ctx);
        m_parent = parent;
    }

    public ActionRequest(ActionRequest req) {
        this(req.m_map, req.m_realNames, req.m_ctx);
    }

    public ActionRequest(ActionRequest req, Context ctx) {
        this(req.m_map, req.m_realNames, ctx);
    }

    /** The fields of row become single-valued parameters. */
    public ActionRequest(Row row, Context ctx) throws Exception {
        this(new LinkedHashMap<>(), null, ctx);
        String[] names = row.columns(), values = row.values();
        for (int i = 0; i < names.length; i++)
            m_map.put(names[i], new String[] { values[i] });
    }

    /** Row i of rows gives value i of each of its fields. */
    public ActionRequest(Rows rows, Context ctx) throws Exception {
        this(new LinkedHashMap<>(), null, ctx);
        Map<String, List<String>> vals = new LinkedHashMap<>();
        for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
            Row r = it.next();
            String[] names = r.columns(), values = r.values();
            for (int i = 0; i < names.length; i++)
                vals.computeIfAbsent(names[i], k -> new ArrayList<>()).add(values[i]);
        }
        vals.forEach((k, v) -> m_map.put(k, v.toArray(new String[0])));
    }

    private static Map<String, String[]> merge(Map<String, String[]> realNames, ActionRequest parent) {
        if (parent == null || parent.m_realNames == null)
            return realNames;
        Map<String, String[]> m = new LinkedHashMap<>(parent.m_realNames);
        if (realNames != null)
            m.putAll(realNames);
        return m;
    }

    public Context getContext() {
        return m_ctx;
    }

    /** The request this one was derived from for one action of a feature, or null. */
    public ActionRequest getParentRequest() {
        return m_parent;
    }

    public Map<String, String[]> getMap() {
        return m_map;
    }

    public Map<String, String[]> getRealNames() {
        return m_realNames;
    }

    /** The name the caller gave the parameter (before a feature mapping renamed it). */
    @Override
    public String realName(String name) {
        String[] r = m_realNames == null ? null : m_realNames.get(name);
        return r == null || r.length == 0 ? name : r[0];
    }

    @Override
    public boolean contains(String name) {
        return m_map.containsKey(name);
    }

    public int getCount(String name) {
        String[] v = m_map.get(name);
        return v == null ? 0 : v.length;
    }

    @Override
    public String getString(String name) throws StatusException.Invalid {
        String[] v = m_map.get(name);
        if (v == null || v.length == 0)
            throw new StatusException.Invalid.Missing(name, 0);
        return v[0];
    }

    /** The value, or null when the parameter is absent. */
    public String getStringValue(String name) throws StatusException.Invalid {
        return contains(name) ? getString(name) : null;
    }

    /** As getString, but a parameter whose name differs only in case is found too. */
    public String getStringFixCase(String name) throws StatusException.Invalid {
        if (!contains(name))
            for (String k : m_map.keySet())
                if (k.equalsIgnoreCase(name))
                    return getString(k);
        return getString(name);
    }

    @Override
    public int getType(String name) throws StatusException.Invalid {
        getString(name);
        return 0;
    }

    @Override
    public Date getDate(String name) throws StatusException.Invalid {
        try {
            return m_ctx == null ? super.getDate(name) : getDate(name, m_ctx.getTimezone());
        } catch (StatusException.Invalid e) {
            throw e;
        } catch (Exception e) {
            return super.getDate(name);
        }
    }

    @Override
    protected Row set(String name, String value, int type) {
        m_map.put(name, new String[] { value });
        return this;
    }

    @Override
    public Row set(String name, String value) {
        return set(name, value, 0);
    }

    @Override
    public void remove(String name) {
        m_map.remove(name);
    }

    @Override
    public String[] columns() {
        return m_map.keySet().toArray(new String[0]);
    }

    @Override
    public String[] values() {
        String[] names = columns(), values = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            String[] v = m_map.get(names[i]);
            values[i] = v.length == 0 ? null : v[0];
        }
        return values;
    }

    @Override
    public int[] types() {
        return new int[m_map.size()];
    }

    /**
     * Row i is a child request holding value i of every parameter that has at least i+1 values; a
     * parameter given once is in every row (an interaction id set once for all its responses, say).
     */
    public Rows getRows() {
        int n = 0;
        for (String[] v : m_map.values())
            n = Math.max(n, v.length);
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Map<String, String[]> m = new LinkedHashMap<>();
            for (Map.Entry<String, String[]> e : m_map.entrySet())
                if (e.getValue().length > i || e.getValue().length == 1)
                    m.put(e.getKey(), new String[] { e.getValue()[Math.min(i, e.getValue().length - 1)] });
            rows.add(new ActionRequest(m, null, m_ctx, this));
        }
        return Rows.getRows(rows);
    }

    public String toQueryString() {
        return toQueryString(false);
    }

    /** "&amp;name=value" for every value, URL-encoded; with hidePasswords, password values are masked. */
    public String toQueryString(boolean hidePasswords) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : m_map.entrySet())
            for (String v : e.getValue()) {
                String s = hidePasswords && e.getKey().toLowerCase().contains("password") ? "*****" : v;
                sb.append('&').append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8));
            }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toQueryString(true);
    }
}
