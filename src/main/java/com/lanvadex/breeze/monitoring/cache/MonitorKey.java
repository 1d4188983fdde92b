package com.lanvadex.breeze.monitoring.cache;

import com.adobe.connectpro.components.cache.key.Key;

/**
 * Cache key for a named monitoring entry (e.g. "minimumStats" in SERVERSTATS); equal by name.
 */
public class MonitorKey implements Key
{
	private final String name;

	public MonitorKey(String name)
	{
		this.name = name;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof MonitorKey && name.equals(((MonitorKey) o).name);
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		return "monitor-" + name;
	}
}
