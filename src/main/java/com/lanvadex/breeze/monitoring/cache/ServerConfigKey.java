/*
 * Cache key made of a setting name and a numeric host id. Keys are equal when the names match and
 * the ids are the same number. Both the hash and the text form use "<name>-<hostId>".
 */
package com.lanvadex.breeze.monitoring.cache;

import com.adobe.connectpro.components.cache.key.Key;

import org.apache.log4j.Logger;

/**
 * This class has server configuration key
 */
public class ServerConfigKey implements Key
{
	/** The logger. */
	private static final Logger logger = Logger.getLogger(ServerConfigKey.class);

	private String name;
	private long hostId;

	public ServerConfigKey()
	{

	}

	public ServerConfigKey(String n, long id)
	{
		name = n;
		hostId = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getHostId()
	{
		return hostId;
	}

	public void setHostId(long id)
	{
		hostId = id;
	}

	@Override
	public boolean equals(Object o)
	{
			if(o == this)
			{
				return true;
			}
			else if(!(o instanceof ServerConfigKey))
			{
				return false;
			}
			else
			{
				ServerConfigKey k = (ServerConfigKey) o;
				if(name.equals(k.getName()) && hostId == k.getHostId())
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
		// Equal keys build the same string, so they hash alike; for example, ("fastfail", 7) gives
		// "fastfail-7".
		return (name + "-" + hostId).hashCode();
	}

	@Override
	public String toString()
	{
		return (name + "-" + hostId);
	}

}
