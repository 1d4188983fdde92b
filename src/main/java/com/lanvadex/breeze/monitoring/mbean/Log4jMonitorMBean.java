/*
 * Operations of the log4j category; execute passes the request parameters, in request order, as
 * String arguments.
 */
package com.lanvadex.breeze.monitoring.mbean;

import java.util.List;

public interface Log4jMonitorMBean {
	public List<String> getLoggers();
	public String getLogLevel(String logger);
	public String setLogLevel(String logger, String level);
}
