/*
 * Reads and updates rows of PPS_AWS_INSTANCES that track streaming server instances through a
 * status lifecycle. An instance is registered with status 'A' and an id one above the current
 * maximum. It is acquired for a seminar session (status 'B'), moved to 'C' when the meeting ends,
 * flagged 'M' when its session is disabled, moved or long finished, and set to 'D' when removed.
 * Health status is kept separately as 'A' or 'X' by the health check methods, and acquisition only
 * picks rows with health 'A'. Every method runs its statements through the caller's Context.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AWSServerInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AWSServerDAL {
	
	private static final Logger logger = LogManager.getLogger(AWSServerDAL.class);
	
	public static Row registerAWSInstanceInDB(Context ctx, String name, String externalName, String instanceId, long seminarId, long sessionId) throws Exception{
		// Fallback id used when the MAX lookup fails; that failure is only logged and the insert
		// still proceeds with 1.
		long nextid = 1;
		
		try{
			//Get the next available top id
			Statement ps = ctx.prepareStatement("SELECT MAX(aws_host_id)+1 as nexthostid from PPS_AWS_INSTANCES", false);
			// With a current maximum of 41 the new row gets 42.
			nextid = ps.getRow().getLong("nexthostid");
		}catch(Exception e){
			logger.error("failed to find next host id for server registration for seminar id = "+seminarId+" , sessionId = "+sessionId);
		}
		
		
		
		// Type 7 and 'A' for both health and status are fixed for every registered instance.
		String sql = "insert into PPS_AWS_INSTANCES "+ 
					 "(AWS_HOST_ID, NAME, EXTERNAL_NAME, TYPE, HEALTH_STATUS, STATUS,  "+  
					 "  SEMINAR_ID, SEMINAR_SESSION_ID, AWS_INSTANCE_ID)  "+
					 "values (  ?, ?, ?, 7, 'A', 'A', ?, ?, ?) ";
		Statement ps = ctx.prepareStatement(sql, false);
		ps.setLong(1, nextid);
		ps.setString(2, name);
		ps.setString(3, externalName);
		// A seminar or session id of 0 means unassigned and is stored as NULL, which is what the
		// common-pool query later looks for.
		if(seminarId == 0){
		  ps.setLong(4, null);
		}else{
		  ps.setLong(4, seminarId);
		}
		
		if(sessionId == 0){
		   ps.setLong(5, null);  
		}else{
           ps.setLong(5, sessionId);		
		}
		
		ps.setString(6, instanceId);
		ps.executeUpdate();
		
		// The inserted row is re-read by instance id so the caller gets every column as stored.
		return getHostInfo(ctx, instanceId);
	}
	
	/**
	 * Looks up one row by cloud instance id; a NoData or other failure from getRow propagates to
	 * the caller.
	 */
	public static Row  getHostInfo(Context ctx, String instanceId) throws Exception{
		Statement fetchHostIdStatement = ctx.prepareStatement(" SELECT * from PPS_AWS_INSTANCES "+		
														 " where aws_instance_id = ? ",
													 false );
		fetchHostIdStatement.setString(1, instanceId);
		return fetchHostIdStatement.getRow();
		
	}
	
	public static void removeAWSInstancesFromDB(Context ctx, String instanceId) throws Exception{
		try{
			Row row = getHostInfo(ctx, instanceId);
			String status = row.getString(AWSServerInfo.STATUS);
			String healthStatus = row.getString(AWSServerInfo.HEALTH_STATUS);
			boolean allowedTermination = true;
			// Only an instance that is both "Busy" and "Active" (case ignored) is refused; any
			// other combination may be marked deleted.
			if(( status.equalsIgnoreCase("Busy")) && (healthStatus.equalsIgnoreCase("Active"))){
				allowedTermination = false;
			}
			
			if(allowedTermination){
				Statement ps = ctx.prepareStatement("Update PPS_AWS_INSTANCES "+
								 " set status='D', date_end = GetUTCDate() " +
								 "where aws_instance_id=? ");
				ps.setString(1, instanceId);
				ps.executeUpdate();
			}else{
				throw new Exception("Failed to update status for instance id = "+instanceId +" due to status "+status +" health_status= "+healthStatus);
			}
		}catch(Exception e){
			logger.error("failed to update status to delete for instance id = "+instanceId +" with error: "+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Finds instances for a session in up to three passes, each running only if the previous ones
	 * found nothing: rows already assigned to the session, idle rows reclaimed from ended
	 * sessions, then unassigned common-pool rows. Returns the full rows fetched by host id, or
	 * null when none were found.
	 */
	public static Rows getReservedAWSInstancesForSeminarSession(Context ctx, long seminarId , long sessionId, long instanceCount) throws Exception{
		Rows result = null;
		boolean nodata = true;
		List<Id> hostIds = new ArrayList<Id>();
		
		try{
			String sql = "select * from PPS_AWS_INSTANCES where seminar_id=? and seminar_session_id=? and status not in ('D', 'M') and health_status in ('A') ";
			Statement ps = ctx.prepareStatement(sql, false);
			ps.setLong(1, seminarId);
			ps.setLong(2, sessionId);
			
			result = ps.getRows();
			
			// Each matched row is marked 'B' with an acquisition time as it is collected.
			Iterator iter = result.iterator();
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				
				Statement ps1 = ctx.prepareStatement(" update PPS_AWS_INSTANCES set status='B', date_acquired=getUTCDate() where aws_host_id=?");
				ps1.setId(1, row.getId(AWSServerInfo.ID));
				ps1.executeUpdate();
				hostIds.add(row.getId(AWSServerInfo.ID));
				nodata = false;
			}
			
			if(!nodata){
				logger.info("Found reserved streaming server instances for seminar= "+seminarId + " , sessionId= "+sessionId);
			}
		}catch(StatusException.NoData e){
			logger.error("failed to find instances reserverd for seminar id = "+seminarId+" , sessionId = "+sessionId);
		}
		
		if(nodata){
			// check existing servers
			try{
				// Reclaims at most instanceCount healthy, unacquired instances whose session ended
				// more than awsServerReclaimTimeLimit minutes ago; with a limit of 60, a session
				// that ended 90 minutes ago qualifies. Both values are concatenated into the SQL
				// text.
				String sql = "select top "+instanceCount + " * from pps_aws_instances pai, pps_scos ps  "+
							"where pai.seminar_session_id = ps.sco_id and "+
							"   ( pai.status not in ('D', 'M', 'B') and pai.health_status in ('A')  and " +
							"datediff(minute,  ps.date_end, getUTCDate()) > "+ConfigProperty.awsServerReclaimTimeLimit+" ) ";
				Statement ps = ctx.prepareStatement(sql);
				
				result = ps.getRows();
				
				Iterator iter = result.iterator();
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					
					// Moves each reclaimed instance to this seminar and session and marks it 'B'.
					Statement ps1 = ctx.prepareStatement(" update PPS_AWS_INSTANCES set status='B', date_acquired=getUTCDate(), seminar_id=?, seminar_session_id=? where aws_host_id=?");
					ps1.setLong(1, seminarId);
					ps1.setLong(2, sessionId);
					ps1.setId(3, row.getId(AWSServerInfo.ID));
					
					ps1.executeUpdate();
					hostIds.add(row.getId(AWSServerInfo.ID));
					nodata = false;
				}
				
				if(!nodata){
					logger.info("Found AWS streaming server instances from existing free servers for seminar= "+seminarId + " , sessionId= "+sessionId);
				}
			}catch(Exception e){
				logger.error("failed to find any free instances for seminar id = "+seminarId+" , sessionId = "+sessionId+" with error = "+e.getMessage());
			}
		}
		
		if(nodata){
			//check if there are any unused servers in the common pool
			try{
				// Pool instances are only collected, not marked 'B' or assigned, and this pass has
				// no row limit.
				String sql = "select * from pps_aws_instances pai where pai.seminar_session_id is null and pai.seminar_id is null and pai.health_status in ('A') and pai.status not in ('D', 'M') ";
				Statement ps = ctx.prepareStatement(sql, false);
				
				result = ps.getRows();
				
				Iterator iter = result.iterator();
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					hostIds.add(row.getId(AWSServerInfo.ID));
					nodata = false;
				}
				
				if(!nodata){
					logger.info("Found AWS streaming server instances from common pool for seminar= "+seminarId + " , sessionId= "+sessionId);
				}
			
			}catch(Exception e){
				logger.error("failed to find any free instances from common pool with error "+e.getMessage());
			}
		}
		
		List<Row> hosts = new ArrayList<Row>();
		if(!nodata){
			for(int i=0; i < hostIds.size(); i++){
				try{
					// Each id is fetched as a full record; a failing fetch is logged and skipped
					// so the rest are still returned.
					Row row = ctx.fetch(new AWSServerInfo(hostIds.get(i)));
					hosts.add(row);
				}catch(Exception e){
					//do not make the whole process fail
					logger.error(e.getMessage(), e);
				}
			}
			
		}
		
		// Returns null rather than an empty Rows when nothing was found.
		return hosts.size() > 0 ? Rows.getRows(hosts) : null;
	}
	
	/**
	 * Flags for termination any instance whose session is disabled, starts more than
	 * sessionRescheduleAWSTerminationBuffer minutes from now, or ended more than
	 * sessionEndInstanceTerminationBuffer minutes ago; e.g. with a 30 minute end buffer, a session
	 * that ended 45 minutes ago qualifies.
	 */
	public static List<String> getAWSInstancesForTermination(Context ctx) throws Exception{
		List<String> instanceids = new ArrayList<String>();
		String sql = "select psh.AWS_HOST_ID, psh.AWS_INSTANCE_ID, psh.NAME, ps.sco_id, ps.name, ps.DATE_BEGIN, ps.DATE_END  " +
				     "from PPS_AWS_INSTANCES psh, pps_scos ps  " +
				     "where psh.seminar_session_id = ps.sco_id and psh.status not in ('D', 'M') and ( ps.disabled is not null  " +
				     "or ( datediff(minute, getUTCDate(), ps.date_begin ) > ?  and ps.disabled is null ) "+ 
					 " or ( datediff(minute, ps.date_end, getUTCDate()) > ? and ps.disabled is null )) ";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, ConfigProperty.sessionRescheduleAWSTerminationBuffer);
		ps.setLong(2, ConfigProperty.sessionEndInstanceTerminationBuffer);
		Rows rows= ps.getRows();
		if(rows.rowCount() > 0){
			Iterator iter = rows.iterator();
			while(iter.hasNext()){
				Row row = (Row)iter.next();

				Statement ps1  = ctx.prepareStatement(" update PPS_AWS_INSTANCES set status='M' where aws_host_id=?", false);
				ps1.setId(1, row.getId(AWSServerInfo.ID));
				ps1.executeUpdate();
			}
		}
		// Returns the ids of every 'M' row, including rows flagged by earlier calls and not yet
		// removed, not only those just flagged.
		sql = "select psh.AWS_HOST_ID, psh.AWS_INSTANCE_ID " +
				     "FROM PPS_AWS_INSTANCES psh  " +
				     "where psh.status='M' ";
		Statement ps1 = ctx.prepareStatement(sql, false);
		rows= ps1.getRows();
		if(rows.rowCount() > 0){
			Iterator iter = rows.iterator();
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				instanceids.add(row.getString(AWSServerInfo.AWS_INSTANCE_ID));
			}
		}
		return instanceids;
	}
	
	public static Rows getAllAWSInstances(Context ctx) throws Exception{
		Statement ps = ctx.prepareStatement("select * from PPS_AWS_INSTANCES where aws_instance_id is not null", false);
		return ps.getRows();
	}

    public static Rows getAllAWSInstances(Context ctx, String state) throws Exception{
        String sql = "select * from PPS_AWS_INSTANCES where aws_instance_id is not null";
        // "unregistered" (case ignored) selects only 'D' rows, "registered" all others, and any
        // other value every row with an instance id; a null state throws NullPointerException.
        if (state.equalsIgnoreCase("unregistered")) {
            sql = "select * from PPS_AWS_INSTANCES where aws_instance_id is not null and status = 'D'";
        } else if (state.equalsIgnoreCase("registered")) {
            sql = "select * from PPS_AWS_INSTANCES where aws_instance_id is not null and status != 'D'";
        }
        Statement ps = ctx.prepareStatement(sql, false);
        return ps.getRows();
    }
	
	public static void  updateServerStatusForMeetingEnded(Context ctx, long seminarid, long sessionid){
		// Only instances still in 'B' for this seminar and session move to 'C'; errors are logged
		// and not thrown.
		String sql  = "update PPS_AWS_INSTANCES set STATUS='C', DATE_MEETING_END=GetUTCDate() "+
					"where seminar_id=? and seminar_session_id=? and status in ('B') ";
		try{
			Statement ps = ctx.prepareStatement(sql);
			ps.setLong(1, seminarid);
			ps.setLong(2, sessionid);
			ps.executeUpdate();
		}catch(Exception e){
			logger.error("Failed to update AWS server instances status due to "+e.getMessage());
		}
	}
	
	// methods for health check service
  	public static Rows getFMSHealthCheckHostsFromDB(Context healthCheckContext, long expiredFMSHealthCheckDuration) throws Exception{
        // Stays null when the query fails, since the error is only logged.
        Rows result = null;
		// Excludes 'D' and 'M' instances, so deleted and termination-flagged hosts are not
		// checked.
		String sql = " SELECT h.aws_host_id, h.name, h.external_name, h.type, h.health_status,  h.status  FROM PPS_AWS_INSTANCES h  "+
			         "WHERE  h.status not in ('D', 'M')";	
		try{
			Statement ps = healthCheckContext.prepareStatement(sql, false);
			result = ps.getRows();
		}catch(Exception e){
			logger.error("Failed to getFMSHealthCheckHostsFromDB due to "+e.getMessage());
		}
        return result;
    }
	
	public static void updateServerHealthStatus(Context ctx, Row host, String state) {
        try{
			// Any state other than the active constant, matched case-insensitively, stores 'X'.
			String stateChar = "'X'";
			if(AWSServerInfo.HEALTH_STATUS_FAILED.equalsIgnoreCase(state)){
				stateChar = "'X'";  
			}else if(AWSServerInfo.HEALTH_STATUS_ACTIVE.equalsIgnoreCase(state)){
				stateChar = "'A'";  
			}
			String sql = " UPDATE PPS_AWS_INSTANCES set HEALTH_STATUS= "+ stateChar  +" WHERE AWS_HOST_ID=?";
			Statement ps = ctx.prepareStatement(sql, false);
			ps.setId(1, host.getId(AWSServerInfo.ID));
			ps.executeUpdate();
        }catch(Exception e){
        	// Failures are logged and not rethrown.
        	logger.error("Failed to updateServerHealthStatus due to "+e.getMessage());
        }
    }
	
}
