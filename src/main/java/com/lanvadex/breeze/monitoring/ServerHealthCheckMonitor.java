/*
 * Exposes this host's health-check results and mode controls as a JMX standard MBean. Read methods
 * refresh a cached ServerHealthCheckData snapshot from the local SERVERSTATS cache, keyed by this
 * host's database id, then answer from it with zero, false or empty-string defaults while no
 * snapshot exists. The mode operations active, maintenance and testing parse an optional zone and
 * load the Host row through a Context. They may move the host to the new zone and give up the
 * scheduler role, then write the new status and mirror it into the cached minimumStats ServerData
 * map. setScheduler claims the scheduler role unless hasScheduler reports one already in the
 * builder zone, and each Context opened here is closed in a finally block.
 */
package com.lanvadex.breeze.monitoring;

import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.cache.key.HealthCheckKey;
import com.lanvadex.breeze.cache.vo.ServerHealthCheckData;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.monitoring.cache.MonitorKey;
import com.lanvadex.breeze.monitoring.cache.ServerData;
import com.lanvadex.breeze.monitoring.mbean.ServerHealthCheckMonitorMBean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.log4j.Logger;

public class ServerHealthCheckMonitor extends StandardMBean implements
		ServerHealthCheckMonitorMBean, ConnectMonitor
{

	private static final Logger logger = Logger
		.getLogger(ServerHealthCheckMonitor.class);

	/**
	 * Last snapshot read from the cache; stays null until the first successful read, and every
	 * getter falls back to a default while it is null.
	 */
	private ServerHealthCheckData data;

	/**
	 * Time in milliseconds of the last successful refresh; starting at 0 makes the first update
	 * call read the cache.
	 */
	private long lastUpdate = 0;

	/**
	 * Refresh interval, compared directly against the millisecond difference in update; readable
	 * and settable through the MBean.
	 */
	private long updateTime = 30;

	private static final String NAME = "ServerHealthCheckMonitor";

	public ServerHealthCheckMonitor()
	{
		// The false argument tells StandardMBean that the interface is a standard MBean interface,
		// not an MXBean.
		super(ServerHealthCheckMonitorMBean.class, false);
		// Preloads the snapshot; a failure here is logged by update and leaves data null rather
		// than failing construction.
		update();
	}

	public long getUpdateTime()
	{
		return this.updateTime;
	}

	public void setUpdateTime(long time)
	{
		this.updateTime = time;
	}

	/**
	 * Reads the snapshot for this host at most once per updateTime window. Example: with
	 * updateTime 30, a call 20 ms after the last refresh returns at once, while one 40 ms after it
	 * reads the cache. A missing entry leaves both data and lastUpdate unchanged, so the next call
	 * tries again, and any exception is logged and swallowed, keeping the old snapshot.
	 */
	private void update()
	{
		try
		{
			long now = System.currentTimeMillis();
			if (now - lastUpdate > updateTime)
			{
				Cache cache = LocalCacheManager
					.getCache("SERVERSTATS");
				ServerHealthCheckData fresh = (ServerHealthCheckData) cache.get(new HealthCheckKey(
					String.valueOf(ConfigProperty.hostId.getDatabaseId())));
				if (fresh != null)
				{
					data = fresh;
					lastUpdate = now;
				}
			}
		} catch (Exception e)
		{
			logger.info("ServerHealthCheckMonitor Could not update health check data");
		}
	}

	@Override
	public long getCurTimeInCheck()
	{
		update();
		return data == null ? 0 : data.getCurTimeInCheck();
	}

	@Override
	public String getTimeLastCheck()
	{
		update();
		// A non-positive timestamp is treated as never checked and gives an empty string, the same
		// as having no snapshot.
		if (data == null || data.getTimeLastCheck() <= 0)
		{
			return "";
		}
		// The Calendar round trip keeps the same millisecond value, which format receives boxed as
		// a Long and renders as local time with milliseconds and a numeric zone offset. A new
		// formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe, between
		// MBean callers.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(data.getTimeLastCheck());
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
			.format(cal.getTimeInMillis());
	}

	@Override
	public boolean hasFailed()
	{
		update();
		return data != null && data.hasFailed();
	}

	@Override
	public String getTimeLastFailure()
	{
		update();
		// Same rule as getTimeLastCheck: a missing snapshot or a non-positive time means no
		// failure recorded and yields an empty string.
		if (data == null || data.getTimeLastFailure() <= 0)
		{
			return "";
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(data.getTimeLastFailure());
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
			.format(cal.getTimeInMillis());
	}

	@Override
	public long getNumberFailures()
	{
		update();
		return data == null ? 0 : data.getNumberFailures();
	}

	@Override
	public long getNumberGoodChecksSinceFailure()
	{
		update();
		return data == null ? 0 : data.getNumberGoodChecksSinceFailure();
	}

	@Override
	public boolean hasSqlFailed()
	{
		update();
		return data != null && data.hasSqlFailed();
	}

	@Override
	public boolean hasFmsFailed()
	{
		update();
		return data != null && data.hasFmsFailed();
	}

	@Override
	public boolean hasSchedulerFailed()
	{
		update();
		return data != null && data.hasSchedulerFailed();
	}

	@Override
	public boolean hasOtherFailed()
	{
		update();
		return data != null && data.hasOtherFailed();
	}

	public boolean hasSmtpFailed()
	{
		update();
		return data != null && data.hasSmtpFailed();
	}

	@Override
	public void shutdown()
	{
		logger.info(NAME
			+ " - Shutdown was initiated through the management bean");
		// Logged before Main.requestShutdown so the cause of the shutdown appears in the log.
		Main.requestShutdown(0);
	}

	@Override
	public void active() throws Exception
	{
		// A null zone means a status change only; the host's zone is left as it is.
		this.active(null);
	}

	@Override
	public void active(String zone) throws Exception
	{
		// -1 only marks "no zone given"; it is never compared, because every zone comparison below
		// also requires zone != null.
		long newZoneID = -1;
		if (zone != null)
		{
			try
			{
				newZoneID = Long.parseLong(zone);
			} catch (NumberFormatException nfx)
			{
				logger.error(NAME
					+ "#active - Operation aborted; bad zone argument: '" + zone
					+ "'");
				// Rejected before any Context is opened, so nothing has been changed yet.
				throw new Exception(
					"Operation aborted; bad zone argument: '" + zone + "'");
			}
		}
		Context ctx = new Context("HostActive");
		try
		{
			// Reads this host's current row, including the zone it sits in now.
			Host host = new Host(ctx.fetch(new Host(ConfigProperty.hostId)));
			long currentZoneID = host.getLong(Host.ZONE_ID);
			if (zone != null)
			{
				// Status comes from the separate query in getStatus, not from the fetched Host. A
				// zone change is allowed only from Test mode, while an unchanged zone passes from
				// any status; e.g. with current zone 5, active("5") proceeds from Maintenance but
				// active("7") aborts.
				String currentStatus = getStatus(ctx);
				if ((currentZoneID != newZoneID)
					&& !(currentStatus.equalsIgnoreCase(Host.STATUS_TEST)))
				{
					logger.warn(
						NAME + "#active - Host can only go Active with zone change while in Test mode. Aborting mode change.");
					throw new Exception(
						"Host can only go Active with zone change while in Test mode. Aborting mode change.");
				}
			}
			logger.info(NAME + " - Setting host status to Active");
			if (zone != null)
			{
				if (currentZoneID != newZoneID)
					logger.info(NAME + " - Changing host's zone to " + zone);
				else if (logger.isDebugEnabled())
					logger.debug(NAME + "#active - zone arg " + zone
						+ " is already the current zone.");
			}
			// On a zone change, the in-memory builder zone, the BUILDER_ZONE property and the host
			// row are all set to the new zone. If this host is the scheduler controller and the
			// target zone already has a scheduler host, it relinquishes the role.
			if ((zone != null) && (currentZoneID != newZoneID))
			{
				ConfigProperty.builderZone = newZoneID;
				ConfigProperty.getPropertyMap()
					.put("BUILDER_ZONE", zone);
				host.set(Host.ZONE_ID, zone);
				if (Scheduler.isController() && hasScheduler(zone))
					Scheduler.relinquishScheduler(ctx);
			}

			host.set(Host.STATUS, Host.STATUS_ACTIVE);
			// Status and any zone change are written together in this one update call.
			ctx.update(host);
			// Mirrors the new status into the cached minimumStats ServerData map and re-puts the
			// entry so the cache holds the changed map; when the entry is absent the cache is left
			// alone and only a trace line is logged.
			Cache srvCache = LocalCacheManager
				.getCache("SERVERSTATS");
			Serializable srvData = srvCache
				.get(new MonitorKey("minimumStats"));
			if (srvData != null)
			{
				Map<String, String> map = ((ServerData) srvData).getMap();
				if (logger.isTraceEnabled())
					logger.trace(NAME
						+ "#active - Updating host status=Active in serverData cache: "
						+ ConfigProperty.hostName + ", ID="
						+ ConfigProperty.hostId.getDatabaseId()
						+ ", prior status=" + map.get("status"));
				map.put("status", Host.STATUS_ACTIVE);
				srvCache.put(new MonitorKey("minimumStats"),
					srvData);
			} else if (logger.isTraceEnabled())
			{
				logger.trace(NAME
					+ "#active - Host entry not found in serverData cache: "
					+ ConfigProperty.hostName + ", ID="
					+ ConfigProperty.hostId.getDatabaseId());
			}
			if (logger.isDebugEnabled())
				logger.debug(NAME + "#active - Host updated: ID = "
					+ host.getDatabaseId() + ", status = "
					+ host.getString(Host.STATUS)
					+ (zone == null ? ""
						: ", zone ID = " + host.getLong(Host.ZONE_ID)));
		} catch (Throwable t)
		{
			// Also catches the Test-mode abort thrown above. Every failure is rethrown as a plain
			// Exception carrying only the message, so the cause and stack trace are visible only
			// in the debug log.
			if (logger.isDebugEnabled())
				logger.debug(
					NAME + "#active - Exception thrown", t);
			else
				logger.warn(
					NAME + "#active - Exception whilst updating host status: "
						+ t.getMessage());

			throw new Exception(t.getMessage());
		} finally
		{
			try
			{
				// Runs on success and failure alike; a close error is only logged and does not
				// replace the result or the exception in flight.
				ctx.close();
			} catch (Exception e)
			{
				logger
					.error(NAME + "#active Couldn't close context");
			}
		}
	}

	@Override
	public void maintenance() throws Exception
	{
		this.maintenance(null);
	}

	@Override
	public void maintenance(String zone) throws Exception
	{
		long newZoneID = -1;
		if (zone != null)
		{
			try
			{
				newZoneID = Long.parseLong(zone);
			} catch (NumberFormatException nfx)
			{
				logger.error(NAME
					+ "#maintenance - Operation aborted; bad zone argument: '"
					+ zone + "'");
				throw new Exception(
					"Operation aborted; bad zone argument: '" + zone + "'");
			}
		}
		Context ctx = new Context("HostMaint");
		try
		{
			Host host = new Host(ctx.fetch(new Host(ConfigProperty.hostId)));
			long currentZoneID = host.getLong(Host.ZONE_ID);
			if (zone != null)
			{
				String currentStatus = getStatus(ctx);
				// Unlike active, any zone argument requires Test status even when it equals the
				// current zone; e.g. for a host in zone 5 that is Active, maintenance("5") aborts
				// while active("5") succeeds. Without a zone there is no status check.
				if (!currentStatus.equalsIgnoreCase(Host.STATUS_TEST))
				{
					logger.warn(
						NAME + "#maintenance - Host can only go to Maintenance with zone change while in Test mode. Aborting mode change.");
					throw new Exception(
						"Host can only go to Maintenance with zone change while in Test mode. Aborting mode change.");
				}
				if (currentZoneID != newZoneID)
					logger.info(
						NAME + "#maintenance - Changing host's zone to " + zone);
				else if (logger.isDebugEnabled())
					logger.debug(
						NAME + "#maintenance - zone arg " + zone
							+ " is already the current zone.");
			}
			logger.info(NAME + "#maintenance - Setting host status to Maintenance");
			if ((zone != null) && (currentZoneID != newZoneID))
			{
				// Parses zone again; it already parsed successfully above, so this gives the same
				// value as newZoneID.
				ConfigProperty.builderZone = Long.parseLong(zone);
				ConfigProperty.getPropertyMap()
					.put("BUILDER_ZONE", zone);
				host.set(Host.ZONE_ID, zone);
				if (Scheduler.isController() && hasScheduler(zone))
					Scheduler.relinquishScheduler(ctx);
			}

			host.set(Host.STATUS, Host.STATUS_MAINTENANCE);
			ctx.update(host);
			// Same cache mirroring as in active, with the Maintenance status.
			Cache srvCache = LocalCacheManager
				.getCache("SERVERSTATS");
			Serializable srvData = srvCache
				.get(new MonitorKey("minimumStats"));
			if (srvData != null)
			{
				Map<String, String> map = ((ServerData) srvData).getMap();
				if (logger.isTraceEnabled())
					logger.trace(NAME + "#maintenance - Updating host status=Maintenance in serverData cache: "
						+ ConfigProperty.hostName + ", ID="
						+ ConfigProperty.hostId.getDatabaseId()
						+ ", prior status=" + map.get("status"));
				map.put("status", Host.STATUS_MAINTENANCE);
				srvCache.put(new MonitorKey("minimumStats"),
					srvData);
			} else if (logger.isTraceEnabled())
			{
				logger.trace(NAME + "#maintenance - Host entry not found in serverData cache: "
					+ ConfigProperty.hostName + ", ID="
					+ ConfigProperty.hostId.getDatabaseId());
			}
			if (logger.isDebugEnabled())
				logger.debug(
					NAME + "#maintenance - Host updated. ID = "
						+ host.getDatabaseId() + ", status = "
						+ host.getString(Host.STATUS));
		} catch (Throwable t)
		{
			// As in active, failures, including the Test-mode abort, are logged and rethrown as a
			// message-only Exception.
			if (logger.isDebugEnabled())
				logger.debug(
					NAME + "#maintenance - Exception thrown", t);
			else
				logger
					.warn(NAME + "#maintenance - Exception whilst updating host status: "
						+ t.getMessage());
			
			throw new Exception(t.getMessage());
		} finally
		{
			try
			{
				ctx.close();
			} catch (Exception e)
			{
				logger
					.error(NAME + "#maintenance - Couldn't close context");
			}
		}
	}

	@Override
	public void testing() throws Exception
	{
		testing(null);
	}

	@Override
	public void testing(String zone) throws Exception
	{
		long newZoneID = -1;
		if (zone != null)
		{
			try
			{
				newZoneID = Long.parseLong(zone);
			} catch (NumberFormatException nfx)
			{
				logger.error(
					NAME + "#testing - Operation aborted; bad zone argument: '"
						+ zone + "'");
				throw new Exception(
					"Operation aborted; bad zone argument: '" + zone + "'");
			}
		}
		Context ctx = new Context("HostTest");
		try
		{
			Host host = new Host(ctx.fetch(new Host(ConfigProperty.hostId)));
			long currentZoneID = host.getLong(Host.ZONE_ID);
			// No status precondition: Test mode, with or without a zone change, can be entered
			// from any status, and active and maintenance accept zone changes only once the host
			// is in Test.
			logger.info(NAME + " - Setting host status to Test");
			if (zone != null)
			{
				if (currentZoneID != newZoneID)
					logger.info(NAME + " - Changing host's zone to " + zone);
				else if (logger.isDebugEnabled())
					logger.debug(
						NAME + "#test - zone arg " + zone
							+ " is already the current zone.");
			}
			if ((zone != null) && (currentZoneID != newZoneID))
			{
				ConfigProperty.builderZone = Long.parseLong(zone);
				ConfigProperty.getPropertyMap()
					.put("BUILDER_ZONE", zone);
				host.set(Host.ZONE_ID, zone);
				// Same scheduler hand-off as in active when the host moves into a zone that
				// already has a scheduler host.
				if (Scheduler.isController() && hasScheduler(zone))
					Scheduler.relinquishScheduler(ctx);
			}
			host.set(Host.STATUS, Host.STATUS_TEST);
			ctx.update(host);
			// Same cache mirroring as in active, with the Test status.
			Cache srvCache = LocalCacheManager
				.getCache("SERVERSTATS");
			Serializable srvData = srvCache
				.get(new MonitorKey("minimumStats"));
			if (srvData != null)
			{
				Map<String, String> map = ((ServerData) srvData).getMap();
				if (logger.isTraceEnabled())
					logger.trace(NAME + "#testing - Updating host status=Testing in serverData cache: "
						+ ConfigProperty.hostName + ", ID="
						+ ConfigProperty.hostId.getDatabaseId()
						+ ", prior status=" + map.get("status"));
				map.put("status", Host.STATUS_TEST);
				srvCache.put(new MonitorKey("minimumStats"),
					srvData);
			} else if (logger.isTraceEnabled())
			{
				logger.trace(NAME
					+ "#testing - Host entry not found in serverData cache: "
					+ ConfigProperty.hostName + ", ID="
					+ ConfigProperty.hostId.getDatabaseId());
			}
			if (logger.isDebugEnabled())
				logger.debug(
					NAME + "#testing - Host updated: ID = "
						+ host.getDatabaseId() + ", status = "
						+ host.getString(Host.STATUS)
						+ (zone == null ? ""
							: ", zone ID = " + host.getLong(Host.ZONE_ID)));
		} catch (Throwable t)
		{
			if (logger.isDebugEnabled())
				logger.debug(
					NAME + "#testing - Exception thrown", t);
			else
				logger
					.warn(NAME + "#testing - Exception whilst updating host status: "
						+ t.getMessage());
			throw new Exception(t.getMessage());
		} finally
		{
			try
			{
				// Closed whether the status change succeeded or threw; close errors are only
				// logged.
				ctx.close();
			} catch (Exception e)
			{
				logger.error(NAME
					+ "#testing - Couldn't close context");
			}
		}
	}

	@Override
	public void setScheduler()
	{

		// hasScheduler also returns false when its lookup fails, so a query error does not stop
		// this host from taking the role.
		if (hasScheduler((String.valueOf(ConfigProperty.builderZone))))
		{
			logger
				.error(NAME + "#setScheduler - There is already a scheduler in the builder zone.");
			return;
		}

		Context ctx = new Context("setScheduler");
		try
		{
			// becomeScheduler runs first; the cached scheduler flag is set to "true" only after it
			// returns without throwing, and only if the minimumStats entry exists.
			Scheduler.becomeScheduler(ctx);
			Cache srvCache = LocalCacheManager
				.getCache("SERVERSTATS");
			Serializable srvData = srvCache
				.get(new MonitorKey("minimumStats"));
			if (srvData != null)
			{
				Map<String, String> map = ((ServerData) srvData).getMap();
				map.put("scheduler", "true");
				srvCache
					.put(new MonitorKey("minimumStats"),
						srvData);
			}
		} catch (Throwable t)
		{
			// Failures are logged, not rethrown, so the MBean caller sees a normal return either
			// way.
			logger.error(NAME
				+ "#setScheduler - Exception thrown", t);
		} finally
		{
			try
			{
				ctx.close();
			} catch (Exception e)
			{
				logger.error(NAME
					+ "#setScheduler - Couldn't close context");
			}
		}
	}

	@Override
	public List<Map<String, String>> getMap()
	{

		// Each getter below calls update again; if a refresh lands between calls, the values can
		// come from different snapshots. With no snapshot the map stays empty, and the list always
		// holds exactly this one map.
		Map<String, String> map = new HashMap<String, String>();
		update();
		if (data != null)
		{
			map.put("updatetime", String.valueOf(getUpdateTime()));
			map.put("currenttimeincheck", String.valueOf(getCurTimeInCheck()));
			map.put("timelastcheck", String.valueOf(getTimeLastCheck()));
			map.put("failed", String.valueOf(hasFailed()));
			map.put("timelastfailure", String.valueOf(getTimeLastFailure()));
			map.put("numberfailures", String.valueOf(getNumberFailures()));
			map.put("fmsfailed", String.valueOf(hasFmsFailed()));
			map.put("numbergoodcheckssincefailure",
				String.valueOf(getNumberGoodChecksSinceFailure()));
			map.put("sqlfailed", String.valueOf(hasSqlFailed()));
			map.put("schedulerfailed", String.valueOf(hasSchedulerFailed()));
			map.put("otherfailed", String.valueOf(hasOtherFailed()));
			map.put("smtpfailed", String.valueOf(hasSmtpFailed()));
		}
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(map);
		return list;
	}

	@Override
	public Map<String, String> getAggregateMap()
	{
		// Callers get null here, not an empty map.
		return null;
	}

	private String getStatus(Context ctx) throws Exception
	{
		// Reads the status column for this host's id; the value is read back through Host.STATUS,
		// so that constant has to name the selected column.
		Statement ps = ctx.prepareStatement(
			"SELECT host_id, status FROM pps_enum_data_hosts (nolock) WHERE host_id = ?");
		ps.setId(1, ConfigProperty.hostId);
		Row r = ps.getRow();
		if (logger.isDebugEnabled())
			logger.debug(NAME + "#getStatus Host ID:"
				+ ConfigProperty.hostId.getDatabaseId() + ", current status: "
				+ r.getString(Host.STATUS));
		return r.getString(Host.STATUS);
	}

	/**
	 * Reports whether the zone has any host row with type 1. Only a completed getRow sets true; a
	 * NoData exception means no such row, and any other failure is logged and also yields false,
	 * so callers cannot tell an error from a zone without a scheduler.
	 */
	private boolean hasScheduler(String zone)
	{
		Context ctx = null;
		boolean hasOne = false;
		try
		{
			ctx = new Context("RC-getScheduler");
			String sql = "select host_id from PPS_ENUM_DATA_HOSTS (nolock) where zone_id = ? and type = 1";
			Statement ps = ctx.prepareStatement(sql);
			ps.setLong(1, zone);
			// a row found means a scheduler host exists in the zone
			ps.getRow();
			hasOne = true;
		} catch (StatusException.NoData nodataEx)
		{
			hasOne = false;
			if (logger.isDebugEnabled())
				logger.debug(
					NAME + "#hasScheduler - No scheduler found for zone " + zone);
		} catch (Throwable t)
		{
			logger.error(NAME
				+ "#hasScheduler - Failed to determine if scheduler exists in builder zone - "
				+ zone + ". Reason = " + t.getMessage());
			if (logger.isDebugEnabled())
				logger.debug(t);
		} finally
		{
			try
			{
				// Closes the lookup's own Context; a close error is logged and does not change the
				// returned value.
				ctx.close();
			} catch (Throwable tt)
			{
				logger.error(NAME
					+ "#hasScheduler - Error trying to close context: "
					+ tt.getMessage());
				if (logger.isDebugEnabled())
					logger.debug(tt);
			}
		}
		return hasOne;
	}

}
