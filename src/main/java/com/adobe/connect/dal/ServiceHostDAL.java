/*
 * Stores the registry of service hosts in pps_service_hosts, keyed by host type, name and status
 * letter. Hosts register or re-register through registerInDB, which extends their expiry, and are
 * soft-deleted by setting status 'D'. Health checks report status and load through the update
 * methods, which reset requested_connections. Host selection adds requested_connections to
 * connections so that hosts already handed out count as loaded, and it returns the least loaded
 * active, unexpired host first. Most writes that match no row are swallowed.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.ServiceHost;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ServiceHostDAL
{
	/**
	 * Counts a connection that has been handed out but not yet reported. getActiveHostsFromDB adds
	 * this counter to connections when ranking hosts, and updateInDB and updateACTSStatsInDB reset
	 * it to 0.
	 */
	public static void incrementRequestedConnectionsInDB(Context ctx, Row host) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				" UPDATE pps_service_hosts SET requested_connections = requested_connections + 1  WHERE service_host_id = ?  and status != 'D' "
						, false);
		try
		{
			ps.setId(1, host.getId(ServiceHost.ID));
			ps.executeUpdate();
		}
		catch (StatusException.NoData ns)
		{
			// it's ok if no data
		}
	}

	public static Rows getActiveFMGHostsFromDB(Context ctx, String connectToHost, String excludeHost)
			throws Exception
	{
		return getActiveHostsFromDB(ctx, ServiceHost.TYPE_FMG, connectToHost, excludeHost, null);
	}

	public static Rows getActiveTelephonyServiceHostsFromDB(Context ctx, String connectToHost, String excludeHost)
			throws Exception
	{
		return getActiveHostsFromDB(ctx, ServiceHost.TYPE_TELEPHONY, connectToHost, excludeHost, null);
	}

	public static Rows getActiveCloudStorageServiceHostsFromDB(Context ctx, String connectToHost, String excludeHost)
			throws Exception
	{
		return getActiveHostsFromDB(ctx, ServiceHost.TYPE_CLOUD_STOR, connectToHost, excludeHost, null);
	}

	public static Rows getActiveFMSHostsFromDB(Context ctx, String connectToHost, String excludeHost, long topCount)
			throws Exception
	{
		// Long.valueOf makes the call resolve to the private String and Long overload. The other
		// wrappers pass null, which a primitive long parameter cannot accept.
		return getActiveHostsFromDB(ctx, ServiceHost.TYPE_FMS, connectToHost, excludeHost, Long.valueOf(topCount));
	}

	/**
	 * When the config flag is set, the given type is ignored and both ACTS types are searched
	 * instead.
	 */
	public static Rows getActiveHostsFromDB(Context ctx, String type, String connectToHost, String excludeHost, long topCount)
			throws Exception
	{
		Set<String> types = new HashSet<String>();

		if (ConfigProperty.isMeetingTypeBasedACTSCategorizationDisabled)
		{
			types.add(ServiceHost.TYPE_ACTS_STANDARD);
			types.add(ServiceHost.TYPE_ACTS_WEBRTC);
		}
		else
		{
			types.add(type);
		}
		
		return getActiveHostsFromDB(ctx, types, connectToHost, excludeHost, topCount);
	}
	
	private static Rows getActiveHostsFromDB(Context ctx, String type  ,String connectToHost, String excludeHost, Long topCount) throws Exception
	{
		return getActiveHostsFromDB(ctx, Collections.singleton(type), connectToHost, excludeHost, topCount);
	}
	
	/**
	 * Placeholders are appended in the order excludeHost, then types, then connectToHost, and the
	 * binding below must follow that same order. For example, excludeHost "h1", two types and an
	 * empty connectToHost produce "h.name != ?" and "type in (?,?)", bound as indexes 1, 2 and 3.
	 */
	private static Rows getActiveHostsFromDB(Context ctx, Set<String> types, String connectToHost, String excludeHost, Long topCount) throws Exception
	{
		StringBuilder query = new StringBuilder("SELECT");
		
		// topCount is written into the SQL as a literal number, not bound as a parameter. A null
		// topCount leaves the row count unlimited.
		if(topCount != null)
		{
			query.append(" top ");
			query.append(topCount);
		}
		
		query.append(" h.service_host_id, h.name, h.external_name, (h.connections + h.requested_connections) as total_connections ");
		query.append(" FROM pps_service_hosts h WHERE h.date_expired > CURRENT_TIMESTAMP ");
		// A null or empty excludeHost or connectToHost adds no condition.
		query.append((excludeHost != null && !"".equals(excludeHost))?" AND h.name != ? ":"");
		query.append(" AND h.status IN ('A') AND h.type in (");
		// StringUtils.repeat writes one "?" per type, separated by commas. Two types give "?,?".
		query.append(StringUtils.repeat("?", ",", types.size()));
		query.append(") ");
		query.append((connectToHost != null &&  !"".equals(connectToHost))?" AND h.name = ? ":"");
		// Rows come back least loaded first, and load_factor breaks ties.
		query.append(" ORDER BY total_connections asc, h.load_factor asc ");
		Statement ps = ctx.prepareStatement(query.toString());
		int index = 1;
		if (excludeHost != null && !"".equals(excludeHost))
			ps.setString(index++, excludeHost);
		
		for(String type : types)
		{
			ps.setLong(index++, type);
		}
		
		if((connectToHost != null &&  !"".equals(connectToHost)))
		{
			ps.setString(index++, connectToHost);
		}

		try
		{
			return ps.getRows();
		}
		catch (StatusException.NoData e)
		{
			throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
		}
	}
	
	/**
	 * Lists every telephony host that is not soft-deleted, whatever its expiry.
	 */
	public static Rows getTelephonyServiceHostsFromDB(Context ctx)
			throws Exception
	{
		StringBuilder query = new StringBuilder(
				"Select SERVICE_HOST_ID, NAME, EXTERNAL_NAME, TYPE, STATUS " + 
				" from PPS_SERVICE_HOSTS where TYPE =? and STATUS !='D' ");

		Statement ps = ctx.prepareStatement(query.toString(), false);
		ps.setLong(1, ServiceHost.TYPE_TELEPHONY);
		
		return ps.getRows();
	}
	
	
	public static Rows getFMGHealthCheckHostsFromDB(Context healthCheckContext, long expiredFmgHealthCheckDuration) throws Exception
	{
		return getHealthCheckHostsFromDB(healthCheckContext, ServiceHost.TYPE_FMG, expiredFmgHealthCheckDuration);
	}
	
	public static Rows getTelephonyServiceHealthCheckHostsFromDB(Context healthCheckContext, long expiredTSHealthCheckDuration) throws Exception
	{
		return getHealthCheckHostsFromDB(healthCheckContext, ServiceHost.TYPE_TELEPHONY, expiredTSHealthCheckDuration);
	}
	
	public static Rows getCloudStorageServiceHealthCheckHostsFromDB(Context healthCheckContext, long expiredTSHealthCheckDuration) throws Exception
	{
		return getHealthCheckHostsFromDB(healthCheckContext, ServiceHost.TYPE_CLOUD_STOR, expiredTSHealthCheckDuration);
	}
	
	public static Rows getFMSHealthCheckHostsFromDB(Context healthCheckContext, long expiredFMSHealthCheckDuration) throws Exception
	{
		return getHealthCheckHostsFromDB(healthCheckContext, ServiceHost.TYPE_FMS, expiredFMSHealthCheckDuration);
	}
	
	/**
	 * Matches the logic of getHealthCheckHostsFromDB but covers both ACTS types at once.
	 */
	public static Rows getACTSHealthCheckHostsFromDB(Context healthCheckContext, Long expiredHealthDuration) throws Exception
	{
		StringBuilder query = new StringBuilder(
				" SELECT h.service_host_id, h.name, h.external_name, h.type, h.date_expired, h.load_factor, h.connections, h.status, h.config_update_required " + 
				" FROM pps_service_hosts h " + 
				" WHERE " + 
				" h.type in (?,?) ");

		// The duration is a grace period in seconds after date_expired. With 60, a host that
		// expired 30 seconds ago is still returned. A null duration drops the expiry filter.
		if(expiredHealthDuration != null)
		{
			query.append(" AND h.date_expired + ( ");
			query.append(expiredHealthDuration);
			query.append(" ) UNITS SECOND > CURRENT_TIMESTAMP ");
		}
		
		query.append(" AND h.status != 'D' ");

		Statement ps = healthCheckContext.prepareStatement(query.toString());
		ps.setLong(1, ServiceHost.TYPE_ACTS_STANDARD);
		ps.setLong(2, ServiceHost.TYPE_ACTS_WEBRTC);

		return ps.getRows();
	}
	
	/**
	 * Returns hosts of the given type that are not soft-deleted and, if a duration is given, whose
	 * expiry plus that many seconds is still in the future.
	 */
	private static Rows getHealthCheckHostsFromDB(Context ctx, String type, Long expiredHealthDuration) throws Exception
	{
		StringBuilder query = new StringBuilder(
				" SELECT h.service_host_id, h.name, h.external_name, h.type, h.date_expired, h.load_factor, h.connections, h.status, h.config_update_required " + 
				" FROM pps_service_hosts h " + 
				" WHERE " + 
				" h.type = ? ");

		if(expiredHealthDuration != null)
		{
			query.append(" AND h.date_expired + ( ");
			query.append(expiredHealthDuration);
			query.append(" ) UNITS SECOND > CURRENT_TIMESTAMP ");
		}
		
		query.append(" AND h.status != 'D' ");

		Statement ps = ctx.prepareStatement(query.toString());
		ps.setLong(1, type);

		return ps.getRows();
	}
	
	/**
	 * state must be non-null, because equalsIgnoreCase is called on it when the SQL is built.
	 */
	public static void updateInDB(Context ctx, Row host, String state, String cpuUsage, String totalCallLegs, String serverTimeout, boolean isConfigUpdateRequired) throws Exception
	{
		// The status letter is placed straight into the SQL text. A state that matches none of the
		// constants keeps 'X', the same letter as failed.
		String stateChar = "'X'";
		if (ServiceHost.STATUS_FAILED.equalsIgnoreCase(state))
			stateChar = "'X'";
		else if (ServiceHost.STATUS_ACTIVE.equalsIgnoreCase(state))
			stateChar = "'A'";
		else if (ServiceHost.STATUS_BUSY.equalsIgnoreCase(state))
			stateChar = "'B'";
		else if (ServiceHost.STATUS_DELETED.equalsIgnoreCase(state))
			stateChar = "'D'";
		else if (ServiceHost.STATUS_MAINTENANCE.equalsIgnoreCase(state))
			stateChar = "'M'";
		
		Statement ps = ctx.prepareStatement(
				" UPDATE pps_service_hosts " + 
				"SET status = " + stateChar +
				" , load_factor = ?, connections = ?, requested_connections = 0, config_update_required = ? " +
				(state.equalsIgnoreCase(ServiceHost.STATUS_FAILED)? ""
						:", date_expired = CURRENT_TIMESTAMP + ( ? ) UNITS SECOND ") +  
				" WHERE service_host_id = ?  and status!='D'");
		// Parameter indexes shift with the state. The host id is parameter 4 for a failed host and
		// 5 otherwise.
		int index = 1;
		ps.setString(index++, cpuUsage);
		ps.setString(index++, totalCallLegs);
		ps.setBoolean(index++, isConfigUpdateRequired);
		if (!state.equalsIgnoreCase(ServiceHost.STATUS_FAILED))
			ps.setString(index++, serverTimeout);
		ps.setId(index++, host.getId(ServiceHost.ID));

		try
		{
			ps.executeUpdate();
		}
		catch (StatusException.NoData nd)
		{
			//it's OK if we have no data.
		}
	}
	/**
	 * Writes the same update as updateInDB and also stores cpu_usage and memory_usage. Here
	 * load_factor comes from loadFactor, and cpuUsage goes to its own column.
	 */
	public static void updateACTSStatsInDB(Context ctx, Row host, String state, String loadFactor, String cpuUsage, String normalConnections, String memoryUsage, String serverTimeout, boolean isConfigUpdateRequired) throws Exception
	{
		String stateChar = "'X'";
		if (ServiceHost.STATUS_FAILED.equalsIgnoreCase(state))
			stateChar = "'X'";
		else if (ServiceHost.STATUS_ACTIVE.equalsIgnoreCase(state))
			stateChar = "'A'";
		else if (ServiceHost.STATUS_BUSY.equalsIgnoreCase(state))
			stateChar = "'B'";
		else if (ServiceHost.STATUS_DELETED.equalsIgnoreCase(state))
			stateChar = "'D'";
		else if (ServiceHost.STATUS_MAINTENANCE.equalsIgnoreCase(state))
			stateChar = "'M'";

		Statement ps = ctx.prepareStatement(
				" UPDATE pps_service_hosts " + 
				"SET status = " + stateChar +
				" , load_factor = ?, cpu_usage = ?, memory_usage = ?, connections = ?, requested_connections = 0, config_update_required = ? " +
				(state.equalsIgnoreCase(ServiceHost.STATUS_FAILED)? ""
						:", date_expired = CURRENT_TIMESTAMP + ( ? ) UNITS SECOND ") +  
				" WHERE service_host_id = ?  and status!='D'");
		// The host id is parameter 6 for a failed host and 7 otherwise.
		int index = 1;
		ps.setString(index++, loadFactor);
		ps.setString(index++, cpuUsage);
		ps.setString(index++, memoryUsage);
		ps.setString(index++, normalConnections);
		ps.setBoolean(index++, isConfigUpdateRequired);
		if (!state.equalsIgnoreCase(ServiceHost.STATUS_FAILED))
			ps.setString(index++, serverTimeout);
		ps.setId(index++, host.getId(ServiceHost.ID));

		try
		{
			ps.executeUpdate();
		}
		catch (StatusException.NoData nd)
		{
			//it's OK if we have no data.
		}
	}

	/**
	 * Refreshes an existing row for name and type, or inserts one. The first update runs without
	 * the lock. Only when it reports no data are the update and insert repeated under the caller's
	 * lock, so that two threads registering the same host cannot both insert it. The row id is
	 * read back at the end.
	 */
	private static long registerInDB(Context ctx, ActionRequest req,
			ActionResponse resp, String type, String serverTimeout, String name, String externalName, Object lock ) throws Exception
	{
		try
		{
			Statement ps = ctx.prepareStatement(
					" UPDATE pps_service_hosts "
					+ " SET date_expired = CURRENT_TIMESTAMP + ? UNITS SECOND, "
					+ (externalName==null?"":"external_name = ?, ")
					+ " config_update_required=1, status = (CASE WHEN STATUS = 'D' THEN 'B' ELSE status END) "
             		+ " WHERE name = ? AND type = ? ");
			int index = 1; 
			ps.setString(index++, serverTimeout); 
			if(externalName != null)
				ps.setString(index++, externalName);

			ps.setString(index++, name);
			ps.setLong(index++, type);
			ps.executeUpdate();
		}
		catch (StatusException.NoData ns)
		{
			// The update is tried again inside the lock because another thread may have inserted
			// the row while this one waited.
			synchronized (lock)
			{
				try
				{
					Statement ps = ctx.prepareStatement(
							" UPDATE pps_service_hosts "
							+ " SET date_expired = CURRENT_TIMESTAMP + ? UNITS SECOND, "
							+ (externalName==null?"":"external_name = ?, ")
							+ " config_update_required=1, "
							+ " status = (CASE WHEN STATUS = 'D' THEN 'B' ELSE status END) "
		             		+ " WHERE name = ? AND type = ? ");
					int index = 1; 
					ps.setString(index++, serverTimeout); 
					if(externalName != null)
						ps.setString(index++, externalName);

					ps.setString(index++, name);
					ps.setLong(index++, type);
					ps.executeUpdate();
				}
				catch (StatusException.NoData ns1)
				{
					// no host registered in DB, register new one
					int index = 1; 
					// The new id is MAX(service_host_id)+1 over the whole table, or 1 if the table
					// is empty. With ids up to 7 the new host gets 8. It starts as 'B' with zero
					// counters and config_update_required set to 1.
					Statement ps = ctx.prepareStatement(
							"INSERT INTO pps_service_hosts " +
							" (service_host_id, name, "+(externalName==null?"":"external_name, ")+" type, status, load_factor, cpu_usage, memory_usage, connections, date_expired, config_update_required) " +
							" SELECT  CASE WHEN COUNT(service_host_id) = 0 THEN 1 ELSE MAX(service_host_id)+1 END,  ?, "+ (externalName==null?"":"?, ") +" ?, 'B', 0, 0, 0, 0,   CURRENT_TIMESTAMP + ? UNITS SECOND, 1   FROM pps_service_hosts");
					ps.setString(index++, name); 
					if(externalName != null)
						ps.setString(index++, externalName);

					ps.setLong(index++, type); 
					ps.setString(index++, serverTimeout); 
					ps.executeUpdate();
				}
			}
		}
		// Both paths end here, so the id is read the same way whether the row was updated or
		// inserted.
		return getHostId(ctx, name, type).getId(ServiceHost.ID).getDatabaseId();
	}
	
	public static long registerFMSInDB(Context ctx, ActionRequest req,
			ActionResponse resp, String name, String external, Object lock) throws Exception
	{
		return registerInDB(ctx, req, resp, ServiceHost.TYPE_FMS, ConfigProperty.fmsStreamingServiceTimeout, name, external, lock);
	}
	
	public static long registerACTSInDB(Context ctx, ActionRequest req,
			ActionResponse resp, String name, String external, Object lock, String serviceHost) throws Exception
	{
		return registerInDB(ctx, req, resp, serviceHost, ConfigProperty.actsServiceTimeout, name, external, lock);
	}

	public static long registerFMGInDB(Context ctx, ActionRequest req,
			ActionResponse resp, String name, String external, Object lock) throws Exception
	{
		return registerInDB(ctx, req, resp, ServiceHost.TYPE_FMG, ConfigProperty.fmgServerTimeout, name, external, lock);
	}

	public static long registerTelephonyServiceInDB(Context ctx, ActionRequest req, ActionResponse resp, String name, String external, Object lock) throws Exception
	{
		return registerInDB(ctx, req, resp, ServiceHost.TYPE_TELEPHONY, ConfigProperty.telephonyServiceTimeout, name, external, lock);
	}
	
	public static long registerCloudStorageServiceInDB(Context ctx, ActionRequest req, ActionResponse resp, String name, String external, Object lock) throws Exception
	{
		// Cloud storage registration uses the telephony service timeout.
		return registerInDB(ctx, req, resp, ServiceHost.TYPE_CLOUD_STOR, ConfigProperty.telephonyServiceTimeout, name, external, lock);
	}
	
	/**
	 * Name and type together identify a host, as in registerInDB.
	 */
	public static Row getHostId(Context ctx, String name, String type) throws Exception
	{
		Statement fetchHostIdStatement = ctx.prepareStatement(
				" SELECT service_host_id from pps_service_hosts  where name = ? and type = ? " , false);
		fetchHostIdStatement.setString(1, name);
		fetchHostIdStatement.setLong(2, type);
		return fetchHostIdStatement.getRow();
	}

	/**
	 * Soft delete: the row stays and is only marked 'D', so registerInDB can later bring it back.
	 * No match is ignored.
	 */
	public static void removeHostFromDB(Context ctx, String name, String type)
			throws Exception
	{
		try
		{
			Statement ps = ctx.prepareStatement(
					"Update pps_service_hosts  set status='D' where name=? and type=? " , false);
			ps.setString(1, name);
			ps.setLong(2, type);
			ps.executeUpdate();
		}
		catch (StatusException.NoData n)
		{
		}
	}
	
	/**
	 * Marks the name deleted under both ACTS types, because the same host may be registered as
	 * either.
	 */
	public static void removeACTSHostFromDB(Context ctx, String name)
			throws Exception
	{
		try
		{
			Statement ps = ctx.prepareStatement(
					"Update pps_service_hosts  set status='D' where name=? and type in (? , ?) " , false);
			ps.setString(1, name);
			ps.setLong(2, ServiceHost.TYPE_ACTS_STANDARD);
			ps.setLong(3, ServiceHost.TYPE_ACTS_WEBRTC);
			ps.executeUpdate();
		}
		catch (StatusException.NoData n)
		{
		}
	}

	/**
	 * Letters are mapped as in updateInDB. Only the status changes; expiry and counters are
	 * untouched, and deleted rows stay deleted.
	 */
	public static void updateServiceHostStatus(Context ctx, long hostId, String state) throws Exception
	{
		String stateChar = "'X'";
		if (ServiceHost.STATUS_FAILED.equalsIgnoreCase(state))
			stateChar = "'X'";
		else if (ServiceHost.STATUS_ACTIVE.equalsIgnoreCase(state))
			stateChar = "'A'";
		else if (ServiceHost.STATUS_BUSY.equalsIgnoreCase(state))
			stateChar = "'B'";
		else if (ServiceHost.STATUS_DELETED.equalsIgnoreCase(state))
			stateChar = "'D'";
		else if (ServiceHost.STATUS_MAINTENANCE.equalsIgnoreCase(state))
			stateChar = "'M'";

		Statement ps = ctx.prepareStatement(
				" UPDATE pps_service_hosts " + 
				"SET status = " + stateChar +
				" WHERE service_host_id = ?  and status!='D'", false);

		ps.setLong(1, hostId);

		try
		{
			ps.executeUpdate();
		}
		catch (StatusException.NoData nd)
		{
			//it's OK if we have no data.
		}
	}
}
