package com.lanvadex.breeze.monitoring.servlet;

import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletResponse;

/**
 * How the monitoring servlet writes its answer (mode=xml, txt or html): a header that also sets
 * the content type, formatted pieces, and a footer.
 */
public abstract class OutputFormat {
	public abstract String getHeader(HttpServletResponse resp);
	public abstract String getFooter();
	/** One record: tag and its key/value pairs. */
	public abstract String format(String tag, Map<String, String> map);
	/** A list of plain values under a group heading. */
	public abstract String format(String group, String tag, List<String> list);
	/** One record per map, each under the tag. */
	public abstract String format(String tag, List<Map<String, String>> list);
	/** A single value. */
	public abstract String format(String tag, String value);
}
