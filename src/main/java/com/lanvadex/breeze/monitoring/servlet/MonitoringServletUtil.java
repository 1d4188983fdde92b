package com.lanvadex.breeze.monitoring.servlet;

import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.breeze.monitoring.ConnectMonitor;
import com.lanvadex.breeze.monitoring.MonitorKeeper;
import com.lanvadex.breeze.monitoring.cache.ServerConfig;
import com.lanvadex.breeze.monitoring.cache.ServerConfigKey;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.http.HttpServletRequest;

/**
 * What MonitoringServlet does with a monitor: its stats, its MBean methods, a method call with the
 * request's other parameters as arguments in request order, and the caller's IP check.
 */
public class MonitoringServletUtil {
	private static final String SUFFIX = "MonitorMBean";
	private static final List<String> RESERVED = Arrays.asList(MonitoringServlet.CATEGORY, MonitoringServlet.METHOD,
			MonitoringServlet.MODE, MonitoringServlet.ACTION, MonitoringServlet.COMPS);
	/** Per monitor: time taken, rows, summary; reused for refreshRate ms. */
	private static final Map<ConnectMonitor, Object[]> stats = new ConcurrentHashMap<>();

	/** The category names in MonitorKeeper, sorted. */
	public static String getCategories(OutputFormat of) {
		List<String> names = new ArrayList<>();
		for (ConnectMonitor m : MonitorKeeper.getInstance().getBeans())
			names.add(getName(m));
		Collections.sort(names);
		return of.format("categories", "category", names);
	}

	@SuppressWarnings("unchecked")
	public static String getStats(ConnectMonitor monitor, OutputFormat of, long refreshRate) {
		Object[] s = stats.get(monitor);
		if (s == null || System.currentTimeMillis() - (Long) s[0] > refreshRate) {
			s = new Object[] { System.currentTimeMillis(), monitor.getMap(), monitor.getAggregateMap() };
			stats.put(monitor, s);
		}
		String name = getName(monitor);
		StringBuilder sb = new StringBuilder(of.format(name, (List<Map<String, String>>) s[1]));
		if (s[2] != null)
			sb.append(of.format(name + "-aggregate", (Map<String, String>) s[2]));
		return sb.toString();
	}

	/** The monitor's MBean operations as name(type, ...). */
	public static String getMethods(ConnectMonitor monitor, OutputFormat of) {
		List<String> list = new ArrayList<>();
		for (Method m : mbean(monitor).getMethods()) {
			StringBuilder sb = new StringBuilder(m.getName()).append('(');
			for (Class<?> p : m.getParameterTypes())
				sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ", ").append(p.getSimpleName());
			list.add(sb.append(')').toString());
		}
		Collections.sort(list);
		return of.format("methods", "method", list);
	}

	/** The request parameters other than the servlet's own, in request order, as strings. */
	public static Map<String, Object> getParameters(HttpServletRequest req) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet())
			if (!RESERVED.contains(e.getKey()))
				map.put(e.getKey(), e.getValue()[0]);
		return map;
	}

	/**
	 * Calls the MBean method named cmd (any case) that takes as many arguments as the map holds;
	 * String, number and boolean arguments are converted from the parameter text.
	 */
	@SuppressWarnings("unchecked")
	public static String execute(ConnectMonitor monitor, String cmd, Map<String, Object> params, OutputFormat of)
			throws Exception {
		Object[] values = params.values().toArray();
		for (Method m : mbean(monitor).getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equalsIgnoreCase(cmd) || types.length != values.length)
				continue;
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++)
				args[i] = convert(types[i], String.valueOf(values[i]));
			Object ret;
			try {
				ret = m.invoke(monitor, args);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
			if (ret instanceof Map)
				return of.format(m.getName(), (Map<String, String>) ret);
			if (ret instanceof List && !((List<?>) ret).isEmpty() && ((List<?>) ret).get(0) instanceof Map)
				return of.format(m.getName(), (List<Map<String, String>>) ret);
			if (ret instanceof List)
				return of.format(getName(monitor), m.getName(), (List<String>) ret);
			return of.format(m.getName(), m.getReturnType() == void.class ? "done" : String.valueOf(ret));
		}
		throw new NoSuchMethodException("No method " + cmd + " with " + values.length + " parameter(s) in category "
				+ getName(monitor));
	}

	/** True when ip is in this host's response-center-ip-whitelist. */
	public static boolean isIpAddressAllowed(String ip, long hostId) {
		if (ip == null)
			return false;
		Cache cache = LocalCacheManager.getCache("SERVERSTATS");
		ServerConfigKey sck = new ServerConfigKey(ServerConfig.CONFIG, hostId);
		ServerConfig sc = (ServerConfig) cache.get(sck);
		if (sc == null) {
			sc = new ServerConfig(true);
			cache.put(sck, sc);
		}
		return sc.hasIpAddress(ip);
	}

	private static Object convert(Class<?> type, String v) {
		if (type == long.class || type == Long.class)
			return Long.valueOf(v);
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(v);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(v);
		return v;
	}

	/** The monitor's interface named ...MonitorMBean; its simple name less that suffix is the category. */
	private static Class<?> mbean(ConnectMonitor monitor) {
		for (Class<?> c : monitor.getClass().getInterfaces())
			if (c.getSimpleName().endsWith(SUFFIX))
				return c;
		throw new IllegalArgumentException(monitor.getClass().getName() + " has no MBean interface");
	}

	private static String getName(ConnectMonitor monitor) {
		String n = mbean(monitor).getSimpleName();
		return n.substring(0, n.indexOf(SUFFIX)).toLowerCase();
	}
}
