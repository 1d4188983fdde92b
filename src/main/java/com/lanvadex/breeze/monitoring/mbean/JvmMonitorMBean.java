/*
 * Declares the jvm monitoring category's single operation, which MonitoringServletUtil.execute
 * calls by name.
 */
package com.lanvadex.breeze.monitoring.mbean;

public interface JvmMonitorMBean {
	public void performGC();
}
