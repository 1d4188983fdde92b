/*
 * Identifies a host's set of meetings by host id alone. Equality compares only hostId, and both
 * the hash and the text form come from "meetings-<hostId>".
 */
package com.lanvadex.breeze.monitoring.cache;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.log4j.Logger;

public class MeetingsKey implements Key
{
	/** The logger. */
	private static final Logger logger = Logger.getLogger(MeetingsKey.class);

	private String hostId;

	public MeetingsKey()
	{

	}

	public MeetingsKey(String id)
	{
		hostId = id;
	}

	public String getHostId()
	{
		return hostId;
	}

	public void setHostId(String hId)
	{
		hostId = hId;
	}

	@Override
	public boolean equals(Object o)
	{
			if(o == this)
			{
				return true;
			}
			else if(!(o instanceof MeetingsKey))
			{
				return false;
			}
			else
			{
				MeetingsKey k = (MeetingsKey) o;
				if(hostId.equals(k.getHostId()))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
	}

	@Override
	public int hashCode()
	{
		// The "meetings-" prefix keeps this text apart from MeetingKey's "meeting-" form; for
		// example, host h1 gives "meetings-h1", while a meeting key gives "meeting-m1-h1".
		return ("meetings-" + hostId).hashCode();
	}

	@Override
	public String toString()
	{
		return ("meetings-" + hostId );
	}

}
