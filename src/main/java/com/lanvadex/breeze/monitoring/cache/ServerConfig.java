/*
 * Loads fast-fail switches and an IP whitelist from stored configuration settings and records when
 * they were loaded. The boolean constructor opens a Context and reads each setting from the
 * "hosted" section through the private helpers. It then splits the whitelist into ips, stamps
 * updateTime and closes the Context in a finally block. getProperty and setProperty read or write
 * one arbitrary setting, each on its own Context.
 */
package com.lanvadex.breeze.monitoring.cache;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.model.Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class has FastFail configuration
 */
public class ServerConfig implements Serializable
{
	/** The logger. */
	private static final Logger logger = Logger.getLogger(ServerConfig.class);

	public static final String CONFIG = "serverconfig";
	/**
	 * Setting names looked up in the "hosted" section; each one's value decides the matching
	 * disabled flag.
	 */
	public static final String FASTFAIL = "config-health-check-disable-fastfail";
	public static final String SQL_FASTFAIL = "config-health-check-sqlexception-disable-fastfail";
	public static final String SCHEDULER_FASTFAIL = "config-health-check-scheduler-disable-fastfail";
	public static final String FMS_FASTFAIL = "config-health-check-fms-disable-fastfail";
	public static final String OTHER_FASTFAIL = "config-health-check-other-disable-fastfail";

	/**
	 * Whitelist entries in the order read; duplicates are kept, and hasIpAddress looks for an
	 * exact string match.
	 */
	private List<String> ips = new ArrayList<String>();
	private boolean fastFailDisabled;
	private boolean schedulerFastFailDisabled;
	private boolean sqlFastFailDisabled;
	private boolean fmsFastFailDisabled;
	private boolean otherFastFailDisabled;

	/**
	 * Milliseconds since the epoch at the last completed load; stays 0 if the constructor did not
	 * populate or failed first.
	 */
	private long updateTime;

	public ServerConfig()
	{

	}

	/**
	 * With populate false, every flag stays false, the list stays empty and updateTime stays 0,
	 * the same as the no-argument constructor.
	 */
	public ServerConfig(boolean populate)
	{
		if (!populate)
		{
			return;
		}
		Context ctx = new Context("serverconfigs");
		try
		{
			// Each flag read returns false when the setting is missing or cannot be read, so an
			// absent setting leaves its disabled flag false.
			boolean enabled = isConfigSettingEnabled(ctx, "hosted", FASTFAIL);
			setFastFailDisabled(enabled);

			enabled = isConfigSettingEnabled(ctx, "hosted", SQL_FASTFAIL);
			setSqlFastFailDisabled(enabled);

			enabled = isConfigSettingEnabled(ctx, "hosted", SCHEDULER_FASTFAIL);
			setSchedulerFastFailDisabled(enabled);

			enabled = isConfigSettingEnabled(ctx, "hosted", FMS_FASTFAIL);
			setFmsFastFailDisabled(enabled);

			enabled = isConfigSettingEnabled(ctx, "hosted", OTHER_FASTFAIL);
			setOtherFastFailDisabled(enabled);

			String ipString = getConfigSetting(ctx, "hosted",
					"response-center-ip-whitelist");

			// getConfigSetting returns "" when the lookup fails, so this check also covers a
			// missing setting.
			if (ipString != null && ipString.length() > 0)
			{
				// For example, "a, b,,c" splits into "a", " b", "" and "c"; the empty piece is
				// skipped and the rest are added trimmed as a, b and c.
				String[] ips = ipString.split(",");

				for (String s : ips)
				{
					// remove white spaces
					if (s.length() > 0)
					{
						add(s.trim());
					}
				}
			}
			// Reached only when nothing above threw past its helper, so updateTime marks a
			// complete load.
			updateTime = System.currentTimeMillis();
		}
		catch (Throwable t)
		{
			// Failures are logged, not rethrown, so the object still holds whatever was set before
			// the error.
			logger.error("Could not populate configs from pps_config:"
					+ t.getMessage());
		}
		finally
		{
			try
			{
				ctx.close();
			}
			catch (Throwable t)
			{
				logger.error(t);
			}
		}
	}

	public List<String> getIpAddresses()
	{
		return ips;
	}

	public boolean hasIpAddress(String ip)
	{
		return ips.contains(ip);
	}

	public void add(String ip)
	{
		ips.add(ip);
	}

	public boolean isFastFailDisabled()
	{
		return fastFailDisabled;
	}

	public void setFastFailDisabled(boolean isFastFailedDisabled)
	{
		this.fastFailDisabled = isFastFailedDisabled;
	}

	public boolean isSqlFastFailDisabled()
	{
		return sqlFastFailDisabled;
	}

	public void setSqlFastFailDisabled(boolean isSqlFastFailedDisabled)
	{
		this.sqlFastFailDisabled = isSqlFastFailedDisabled;
	}

	public boolean isSchedulerFastFailDisabled()
	{
		return schedulerFastFailDisabled;
	}

	public void setSchedulerFastFailDisabled(boolean schedulerFastFailDisabled)
	{
		this.schedulerFastFailDisabled = schedulerFastFailDisabled;
	}

	public boolean isFmsFastFailDisabled()
	{
		return fmsFastFailDisabled;
	}

	public void setFmsFastFailDisabled(boolean fmsFastFailDisabled)
	{
		this.fmsFastFailDisabled = fmsFastFailDisabled;
	}

	public boolean isOtherFastFailDisabled()
	{
		return otherFastFailDisabled;
	}

	public void setOtherFastFailDisabled(boolean otherFastFailDisabled)
	{
		this.otherFastFailDisabled = otherFastFailDisabled;
	}

	public long getUpdateTime()
	{
		return updateTime;
	}

	public void setUpdateTime(long updateTime)
	{
		this.updateTime = updateTime;
	}

	/**
	 * Returns the stored value, or "" if the fetch or the read throws an Exception. The caller's
	 * Context is left open.
	 */
	private static String getConfigSetting(Context ctx, String section, String name)
	{
		Config cfgInfo = new Config();
		cfgInfo.set(Config.SECTION, section);
		cfgInfo.set(Config.NAME, name);
		String value = "";
		Row cfg = null;
		try
		{
			cfg = ctx.fetch(cfgInfo);
			value = cfg.getString(Config.VALUE);
		}
		catch (Exception e)
		{
			logger.info("Can't retrieve config setting for " + section + ", "
					+ name + " - " + e.getMessage());
		}
		return value;
	}

	private static boolean isConfigSettingEnabled(Context ctx, String section, String name)
	{
		Config cfgInfo = new Config();
		cfgInfo.set(Config.SECTION, section);
		cfgInfo.set(Config.NAME, name);
		String value = "";
		Row cfg = null;
		boolean enabled = false;
		try
		{
			cfg = ctx.fetch(cfgInfo);
			value = cfg.getString(Config.VALUE);

			// Only "true" or "yes" in any case, or exactly "1", count as enabled. So "TRUE" is
			// enabled, while "on", "0" and " yes" with a leading space are not.
			if (("true".equalsIgnoreCase(value)) || ("1".equals(value)) || ("yes".equalsIgnoreCase(value)))
			{
				logger.info("Config setting: " + section + ", " + name
						+ " is ENABLED");

				enabled = true;
			}
			else
			{
				logger.info("Config setting: " + section + ", " + name
						+ " is DISABLED");
			}
		}
		catch (Throwable e)
		{
			// Any failure, including a missing row, is logged at info level and yields false.
			logger.info("Can't retrieve config setting for " + section + ", "
					+ name + " - " + e.getMessage());
		}
		return enabled;
	}

	public String getProperty(String section, String name)
	{
		// Opens and closes its own Context, so it works on any instance, populated or not; on
		// failure it returns "".
		Context ctx = new Context("configsetting");
		Config cfgInfo = new Config();
		cfgInfo.set(Config.SECTION, section);
		cfgInfo.set(Config.NAME, name);
		String value = "";
		Row cfg = null;
		try
		{
			cfg = ctx.fetch(cfgInfo);
			value = cfg.getString(Config.VALUE);
		}
		catch (Throwable t)
		{
			logger.error("Could not populate configs from pps_config:"	+ t.getMessage());
		}
		finally
		{
			try
			{
				ctx.close();
			}
			catch (Throwable t)
			{
				logger.error(t);
			}
		}

		return value;
	}

	public String setProperty(String section, String name, String value)
	{
		Context ctx = new Context("configsetting");
		try
		{
			Config cfgInfo = new Config();
			cfgInfo.set(Config.SECTION, section);
			cfgInfo.set(Config.NAME, name);
			cfgInfo.set(Config.VALUE, value);
			ctx.update(cfgInfo);
		}
		catch (Throwable t)
		{
			logger.error("Could not populate configs from pps_config:"	+ t.getMessage());
		}
		finally
		{
			try
			{
				ctx.close();
			}
			catch (Throwable t)
			{
				logger.error(t);
			}
		}
		// Returns the value passed in whether or not the update succeeded, so the result does not
		// confirm the write.
		return value;
	}
}
