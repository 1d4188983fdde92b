/*
 * Declares the health-check management interface: check timing and failure counters, plus
 * shutdown, maintenance, active, testing and setScheduler operations, three of them overloaded
 * with a string option or zone. Under the JMX standard MBean rules only the get-prefixed methods
 * become attributes, so the has-prefixed checks are operations.
 */
package com.lanvadex.breeze.monitoring.mbean;

public interface ServerHealthCheckMonitorMBean {
	
	public long getCurTimeInCheck();
 	public String getTimeLastCheck();
 	public boolean hasFailed();
 	public boolean hasSqlFailed();
 	public boolean hasFmsFailed();
 	public boolean hasSchedulerFailed();
 	public boolean hasOtherFailed();
 	public String getTimeLastFailure();
 	public long getNumberFailures();
 	public long getNumberGoodChecksSinceFailure();
 	public void shutdown();
 	public void maintenance() throws Exception;
 	public void maintenance(String option)  throws Exception;
 	public void active() throws Exception;
 	public void active(String zone) throws Exception;
 	public void setScheduler();
 	public void testing() throws Exception;
 	public void testing(String option)  throws Exception;
 	

}
