/*
 * Identifies one meeting for caching by pairing a meeting id with a host id. Two keys are equal
 * only when both strings match. The hash and the text form are built from the same
 * "meeting-<meetingId>-<hostId>" string, so equal keys always hash alike.
 */
package com.lanvadex.breeze.monitoring.cache;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.log4j.Logger;

public class MeetingKey implements Key
{
	/** The logger. */
	private static final Logger logger = Logger.getLogger(MeetingKey.class);

	private String meetingId;
	private String hostId;

	public MeetingKey()
	{

	}

	public MeetingKey(String mId, String hId)
	{
		meetingId = mId;
		hostId = hId;
	}

	public String getId()
	{
		return meetingId;
	}

	public void setId(String id)
	{
		meetingId = id;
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
			else if(!(o instanceof MeetingKey))
			{
				return false;
			}
			else
			{
				MeetingKey k = (MeetingKey) o;
				// Both ids must match, so ("m1","h1") and ("m1","h2") are different keys even
				// though they share a meeting id.
				if(meetingId.equals(k.getId()) && hostId.equals(k.getHostId()))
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
		return ("meeting-" + meetingId + "-" + hostId).hashCode();
	}

	@Override
	public String toString()
	{
		return ("meeting-" + meetingId + "-" + hostId);
	}

}
