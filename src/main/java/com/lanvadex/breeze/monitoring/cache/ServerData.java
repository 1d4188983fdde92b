/*
 * Pairs a string-to-string map with an update time so the two can be stored together. The map
 * reference is kept as passed, so later changes the caller makes through it show here too.
 */
package com.lanvadex.breeze.monitoring.cache;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

public class ServerData implements Serializable
{
	/** The logger. */
	private static final Logger logger = Logger.getLogger(ServerData.class);

	private Map<String, String> map;

	private long updateTime;

	public ServerData()
	{

	}

	public ServerData(Map<String, String> m, long time)
	{
			map = m;
			updateTime = time;
	}

	public Map<String, String> getMap()
	{
		return map;
	}

	public void setMap(Map<String, String> map)
	{
			this.map = map;
	}

	public long getUpdateTime()
	{
			return updateTime;
	}

	public void setUpdateTime(long updateTime)
	{
			this.updateTime = updateTime;
	}

}
