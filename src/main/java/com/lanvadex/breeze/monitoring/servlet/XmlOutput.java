/*
 * Writes monitoring output as XML. getHeader opens the monitor root and getFooter closes it, so
 * every formatted piece must be written between the two calls.
 */
package com.lanvadex.breeze.monitoring.servlet;

import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * XML under a &lt;monitor&gt; root: a record is &lt;tag&gt;&lt;key&gt;value&lt;/key&gt;...&lt;/tag&gt;,
 * a single value &lt;tag&gt;value&lt;/tag&gt;. Tags and keys are the monitors' own names.
 */
public class XmlOutput extends OutputFormat {
	public String getHeader(HttpServletResponse resp) {
		resp.setContentType("text/xml");
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><monitor>";
	}

	public String getFooter() {
		return "</monitor>";
	}

	public String format(String tag, Map<String, String> map) {
		StringBuilder sb = new StringBuilder("<" + tag + ">");
		// Each entry goes through the single-value format, so values are escaped but keys become
		// element names as they stand.
		for (String k : map.keySet())
			sb.append(format(k, map.get(k)));
		return sb.append("</" + tag + ">").toString();
	}

	public String format(String group, String tag, List<String> list) {
		// Each value is wrapped in the tag inside the group element; for example, group methods
		// with tag method gives <methods><method>...</method></methods>.
		StringBuilder sb = new StringBuilder("<" + group + ">");
		for (String l : list)
			sb.append(format(tag, l));
		return sb.append("</" + group + ">").toString();
	}

	public String format(String tag, List<Map<String, String>> list) {
		// An empty list gives an empty string, with no enclosing element.
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> map : list)
			sb.append(format(tag, map));
		return sb.toString();
	}

	public String format(String tag, String value) {
		return "<" + tag + ">" + StringEscapeUtils.escapeXml(value) + "</" + tag + ">";
	}
}
