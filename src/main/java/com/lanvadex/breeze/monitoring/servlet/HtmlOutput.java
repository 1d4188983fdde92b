/*
 * Renders monitor results as HTML for MonitoringServlet's mode=html requests. getHeader sets the
 * content type and opens the body, each format overload adds an h2 or h3 heading with a bulleted
 * list or a single item, and getFooter closes the document, so callers emit header, then
 * fragments, then footer. Every piece of text passes through escape.
 */
package com.lanvadex.breeze.monitoring.servlet;

import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class HtmlOutput extends OutputFormat {
	private static final Logger logger = Logger.getLogger(HtmlOutput.class);
	
	/**
	 * @see com.lanvadex.breeze.monitoring.servlet.OutputFormat#getHeader(javax.servlet.http.HttpServletResponse)
	 */
	public String getHeader(HttpServletResponse resp) {
		resp.setContentType("text/html");
		return "<html><body>"; 
	}

	/**
	 * @see com.lanvadex.breeze.monitoring.servlet.OutputFormat#getFooter()
	 */
	public String getFooter() {
		return "</body></html>";
	}

	/**
	 * @see com.lanvadex.breeze.monitoring.servlet.OutputFormat#format(java.lang.String, java.util.Map)
	 */
	public String format(String tag, Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<h2>" + escape(tag) + "</h2>");
		sb.append("<ul>");
		// Items follow the map's key iteration order, so for a HashMap the order isn't fixed.
		for (String t: map.keySet())
		{
			sb.append("<li>"+escape(t)+"="+escape(map.get(t))+"</li>");
		}
		sb.append("</ul>");
		
		return sb.toString();
 	}

	/**
	 * @see com.lanvadex.breeze.monitoring.servlet.OutputFormat#format(java.lang.String, java.lang.String, java.util.List)
	 */
	public String format(String group, String tag, List<String> list) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("<h2>" + escape(group) + "</h2>");
		sb.append("<h3>" + escape(tag) + "</h3>");
		sb.append("<ul>");
		for (String l: list)
		{
			sb.append("<li>"+escape(l)+"</li>");
		}
		sb.append("</ul>");
		
		return sb.toString();
				
	}

	/**
	 * @see com.lanvadex.breeze.monitoring.servlet.OutputFormat#format(java.lang.String, java.util.List)
	 */
	public String format(String tag, List<Map<String, String>> list) {
		StringBuilder sb = new StringBuilder();
		// Each map gets its own copy of the tag heading and list; an empty list returns an empty
		// string.
		for (Map<String, String> map : list)
		{
			sb.append("<h2>" + escape(tag) + "</h2>");
			
			sb.append("<ul>");
			for (String k : map.keySet())
			{
				sb.append("<li>"+escape(k) +"="+ escape(map.get(k))+"</li>");
			}
			sb.append("</ul>");
		}
		
		return sb.toString();
 	}

	/**
	 * @see com.lanvadex.breeze.monitoring.servlet.OutputFormat#format(java.lang.String, java.lang.String)
	 */
	public String format(String tag, String value) {
		// The servlet uses this for the code, description and timestamp lines, each as a one-item
		// list.
		return "<ul><li>" + escape(tag) + "=" + escape(value) + "</li></ul>";
	}

	// Escapes HTML markup so request-derived text is shown as plain text
	private static String escape(String value) {
		// A null value prints as the word null rather than throwing.
		if (value == null)
			return "null";
		// The ampersand is replaced first so the entities added afterwards aren't escaped twice;
		// a<b becomes a&lt;b. Single quotes pass unchanged.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

}
