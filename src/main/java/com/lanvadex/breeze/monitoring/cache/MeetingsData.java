/*
 * Holds meeting data in a map keyed by MeetingKey, and most methods pass straight through to that
 * map. The map is wrapped by Collections.synchronizedMap, so each single call is synchronized.
 * getMap, keySet and values hand out the live map or its views rather than copies.
 */
package com.lanvadex.breeze.monitoring.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MeetingsData implements Serializable
{
	/** The logger. */
	private static final Logger logger = Logger.getLogger(MeetingsData.class);

	//<meetingid, meetingdata>
	private Map<MeetingKey, MeetingData> map = Collections.synchronizedMap(new HashMap<MeetingKey, MeetingData>());

	public Map<MeetingKey, MeetingData> getMap()
	{
			return map;
	}

	public long getSize()
	{
			return map.size();
	}

	public void clear()
	{
			map.clear();
	}

	public MeetingData get(MeetingKey key)
	{
			return map.get(key);
	}

	public void put(MeetingKey key, MeetingData data)
	{
			map.put(key,data);
	}

	public void remove(MeetingKey key)
	{
			map.remove(key);
	}

	public boolean containsKey(MeetingKey key)
	{
			return map.containsKey(key);
	}

	public boolean containsValue(MeetingData data)
	{
			return map.containsValue(data);
	}

	/**
	 * Iterating this live view needs a synchronized block on the map returned by getMap, because
	 * the synchronized wrapper does not lock iteration.
	 */
	public Set<MeetingKey> keySet()
	{
			return map.keySet();
	}

	public Collection<MeetingData> values()
	{
			return map.values();
	}

	public boolean isEmpty()
	{
			return map.isEmpty();
	}
}
