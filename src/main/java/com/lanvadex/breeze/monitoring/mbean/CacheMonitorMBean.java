/*
 * Management interface for cache statistics and clearing, where each query has an all-caches form
 * and a per-cache, per-host or per-sco form taking a String.
 */
package com.lanvadex.breeze.monitoring.mbean;

/**
 * Under JMX standard-MBean rules, no-argument getters such as getHits become attributes, and the
 * String overloads and clear methods become operations.
 */
public interface CacheMonitorMBean {
	public long getHits();
	public long getHits(String cache);
	public long getMisses();
	public long getMisses(String cache);
	public long getLocalSize();
	public long getDistributedSize();
	public long getSize(String cache);
	public void clear();
	public void clear(String cache);
	public long getLocalMemoryUsed();
	public long getDistributedMemoryUsed();
	public String getMeetingDataCacheForHost();
	public String getMeetingDataCacheForHost(String hostID);
	public String getGuestEntryCacheForSCO(String scoID);
	public String getMeetingDataCacheForSCO(String scoID);
	public void clearMeetingDataCacheForSCO(String scoID);
	public void clearGuestEntryCacheForSCO(String scoID);
}
