/*
 * Writes monitoring output as plain text. The header only sets the content type, and neither the
 * header nor the footer adds any text.
 */
package com.lanvadex.breeze.monitoring.servlet;

import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Plain text: "tag" on its own line, then one indented "key=value" line per entry.
 */
public class TextOutput extends OutputFormat {
	public String getHeader(HttpServletResponse resp) {
		resp.setContentType("text/plain");
		return "";
	}

	public String getFooter() {
		return "";
	}

	public String format(String tag, Map<String, String> map) {
		StringBuilder sb = new StringBuilder(tag).append('\n');
		for (String k : map.keySet())
			sb.append("  ").append(k).append('=').append(map.get(k)).append('\n');
		return sb.toString();
	}

	public String format(String group, String tag, List<String> list) {
		// The group and the tag each take their own line before the indented values, so group
		// categories, tag category and list [jvm] give three lines.
		StringBuilder sb = new StringBuilder(group).append('\n').append(tag).append('\n');
		for (String l : list)
			sb.append("  ").append(l).append('\n');
		return sb.toString();
	}

	public String format(String tag, List<Map<String, String>> list) {
		// Records are joined with no separator, and an empty list gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> map : list)
			sb.append(format(tag, map));
		return sb.toString();
	}

	public String format(String tag, String value) {
		return tag + "=" + value + "\n";
	}
}
