/*
 * Reads and writes recording-conversion jobs and the recordings (SCOs) they produce, mostly
 * through hand-written SQL Server queries run with the airspeed Context. A worker claims work
 * through getNextQueuedJob, reports progress through updateRecordingJobStatus, and schedules
 * retries through updateJobRetryValues; getNextQueuedJob in turn picks up jobs whose retry date
 * has passed or whose last update is too old. Listing methods join jobs with SCOs, ACL fields and
 * assets for folder, account and per-user views, and most of them pass the caller's Filter to
 * prepareStatement together with the SQL. The paged job report relies on two private helpers that
 * must emit WHERE conditions and bind parameters in the same order.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.EncoderJobErrorRecord;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.RecordingConversionJob;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Stateless holder of static data-access methods; each call takes the Context to run against, and
 * the only static field is the logger.
 */
public class RecordingJobDAL {
	
	/**
	 * Used by updateAssetEntryHeightAndWidth to log failures that it swallows.
	 */
	public static Logger logger = Logger.getLogger(RecordingJobDAL.class);

	/**
	 * Claims the oldest eligible job for the calling recording-service host, stamps that host on
	 * it and returns the job row as re-read after the update; timeout is in hours.
	 */
	public static Row getNextQueuedJob(Context ctx, String recServiceHostName, String recServiceIpAddress, Long timeout) throws Exception {

		// A job is eligible when its status is 'Q', or when it is 'P'/'D' and either it has not
		// been modified for at least timeout hours or its DATE_RETRY has passed. For example, with
		// timeout 2, a 'P' job last modified 3 hours ago qualifies. A 'Q' job is also held back
		// unless the active ('P'/'D') job count for its account is below
		// config-rs-queue-account-max and the cluster-wide count is below
		// config-rs-queue-cluster-max. UPDLOCK with READPAST skips rows other transactions hold
		// locked, so concurrent workers do not pick the same row.
		String sql = "SELECT TOP 1 J.JOB_ID,J.SCO_ID,J.SOURCE_SCO_ID,J.DATE_CREATED, J.DATE_MODIFIED, S.ACCOUNT_ID, J.JOB_STATUS, S.NAME, J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_PARAMS, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, S.URL_PATH,J.REC_SERVICE_HOST_NAME, J.REC_SERVICE_IP_ADDRESS " +
				"FROM PPS_RECORDING_CONVERSION_JOBS J WITH (UPDLOCK, READPAST), PPS_SCOS S " +
				"WHERE S.SCO_ID = J.SCO_ID AND S.DISABLED IS NULL AND J.DISABLED IS NULL AND (J.JOB_STATUS = 'Q' OR (J.JOB_STATUS IN ('P', 'D') AND DATEDIFF(hour, J.DATE_MODIFIED, GETUTCDATE()) >= ?) " +
								  "OR (J.JOB_STATUS IN ('P', 'D') AND J.DATE_RETRY IS NOT NULL AND J.DATE_RETRY < GETUTCDATE()) ) " +
				"AND (J.JOB_STATUS IN ('P', 'D') OR (((SELECT COUNT(*) FROM PPS_RECORDING_CONVERSION_JOBS J1, PPS_SCOS S1 WHERE S1.SCO_ID = J1.SCO_ID AND S1.DISABLED IS NULL AND J1.ACCOUNT_ID = S.ACCOUNT_ID AND J1.JOB_STATUS IN ('P', 'D') AND J1.DISABLED IS NULL) < (SELECT CONVERT(INT, VALUE) FROM PPS_CONFIG WHERE name='config-rs-queue-account-max' AND section = 'rec-services')) " +
							     "AND ((SELECT COUNT(*) FROM PPS_RECORDING_CONVERSION_JOBS J1, PPS_SCOS S1 WHERE S1.SCO_ID = J1.SCO_ID AND S1.DISABLED IS NULL AND J1.JOB_STATUS IN ('P', 'D') AND J1.DISABLED IS NULL) < (SELECT CONVERT(INT, VALUE) FROM PPS_CONFIG WHERE name='config-rs-queue-cluster-max' AND section = 'rec-services')))) " +
				"ORDER BY J.DATE_CREATED ASC";
		// The single parameter is the staleness limit in hours, compared by DATEDIFF(hour,
		// DATE_MODIFIED, GETUTCDATE()).
		Statement ps = ctx.prepareStatement(sql);		
		ps.setLong(1, timeout);
		
	    //Fetch the first record and mark it as pending
		Row nextJob = ps.getRow();		
		// Only the fields set on this object go into the claim; the retry date is cleared so the
		// job is not picked again by the retry branch of the query.
		RecordingConversionJob updateJob = new RecordingConversionJob();		
		updateJob.set(RecordingConversionJob.JOB_ID, nextJob.getId(RecordingConversionJob.JOB_ID));
		updateJob.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_PENDING);
		updateJob.set(RecordingConversionJob.REC_SERVICE_HOST_NAME, recServiceHostName);
		updateJob.set(RecordingConversionJob.REC_SERVICE_IP_ADDRESS, recServiceIpAddress);
		updateJob.setNull(RecordingConversionJob.DATE_RETRY);
		
		// A job that was already pending or downloading is being taken over after a timeout or a
		// retry, so the previous encoder job id, status and error fields are cleared before this
		// host starts it again.
		if (nextJob.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_PENDING) ||
		    nextJob.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_DOWNLOADING)) {
			updateJob.setNull(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE);	
			updateJob.setNull(RecordingConversionJob.ENCODER_SERVICE_ERROR_MESSAGE);	
			updateJob.setNull(RecordingConversionJob.ENCODER_SERVICE_JOB_ID);
			updateJob.setNull(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS);
			updateJob.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_PENDING);
		}
		
		// The update is written before the re-fetch, so the returned row carries the new status
		// and host.
		ctx.update(updateJob);
		
		//Now fetch the final record after update to return the up-to-date row
		return ctx.fetch(new RecordingConversionJob(nextJob.getId(RecordingConversionJob.JOB_ID)));		
	}

	/**
	 * Lists in-progress ('P') jobs that already have an encoder-service job id, across all
	 * accounts, with the owner's name, ACL field 1 of the owner, and source duration in
	 * milliseconds from DATEDIFF over the source SCO's begin and end dates.
	 */
	public static Rows getMp4EncoderClusterQueue(Context ctx, Filter filter) throws Exception {
		String sql = "SELECT J.JOB_ID, J.SCO_ID, J.ACCOUNT_ID, A.OWNER_PRINCIPAL_ID, J.JOB_STATUS, " +
				"(SELECT NAME FROM PPS_PRINCIPALS WHERE PRINCIPAL_ID= A.OWNER_PRINCIPAL_ID) AS USER_NAME, " +
				"(SELECT VALUE FROM PPS_ACL_FIELDS AF WHERE AF.ACL_ID=A.OWNER_PRINCIPAL_ID AND AF.FIELD_ID=1) AS EMAIL, " +
				"(DATEDIFF(MILLISECOND, SOURCE_SCO.DATE_BEGIN, SOURCE_SCO.DATE_END)) AS SOURCE_RECORDING_DURATION, " +
				"SOURCE_SCO.DATE_BEGIN AS SOURCE_SCO_DATE_BEGIN,SOURCE_SCO.DATE_END AS SOURCE_SCO_DATE_END, " +
				"J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, J.ENCODER_SERVICE_JOB_PARAMS, J.DATE_CREATED AS DATE_SUBMITTED, J.DATE_MODIFIED, J.DISABLED " +
				"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS SOURCE_SCO, PPS_ACLS A " +
				"WHERE J.SCO_ID = A.ACL_ID AND J.SCO_ID = SOURCE_SCO.SCO_ID AND J.DISABLED IS NULL AND J.JOB_STATUS = 'P' AND J.ENCODER_SERVICE_JOB_ID IS NOT NULL";

		Statement ps = ctx.prepareStatement(sql, filter);
		Rows rows = ps.getRows();

		return rows;
	}
	
	/**
	 * Lists one account's jobs whose status is not 'X' and whose SCO is enabled, with the same
	 * owner and duration columns as the cluster queue plus the SCO name, icon and encoder error
	 * code; rows are not limited to 'P' here.
	 */
	public static Rows getMp4EncoderQueue(Context ctx, Id accountId, Filter filter) throws Exception {
		String sql = "SELECT J.JOB_ID, J.SCO_ID, J.ACCOUNT_ID, A.OWNER_PRINCIPAL_ID, J.JOB_STATUS, SOURCE_SCO.NAME AS NAME, SOURCE_SCO.ICON AS ICON, " +
				"(SELECT NAME FROM PPS_PRINCIPALS WHERE PRINCIPAL_ID= A.OWNER_PRINCIPAL_ID) AS USER_NAME, " +
				"(SELECT VALUE FROM PPS_ACL_FIELDS AF WHERE AF.ACL_ID=A.OWNER_PRINCIPAL_ID AND AF.FIELD_ID=1) AS EMAIL, " +
				"(DATEDIFF(MILLISECOND, SOURCE_SCO.DATE_BEGIN, SOURCE_SCO.DATE_END)) AS SOURCE_RECORDING_DURATION, " +
				"SOURCE_SCO.DATE_BEGIN AS SOURCE_SCO_DATE_BEGIN,SOURCE_SCO.DATE_END AS SOURCE_SCO_DATE_END, " +
				"J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, J.ENCODER_SERVICE_JOB_PARAMS, J.ENCODER_SERVICE_ERROR_CODE, J.DATE_CREATED AS DATE_SUBMITTED, J.DATE_MODIFIED, J.DISABLED " +
				"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS SOURCE_SCO, PPS_ACLS A " +
				"WHERE J.SCO_ID = A.ACL_ID AND J.SCO_ID = SOURCE_SCO.SCO_ID AND SOURCE_SCO.DISABLED IS NULL AND J.DISABLED IS NULL AND J.JOB_STATUS NOT IN ('X') AND J.ACCOUNT_ID = ?";
		
		Statement ps = ctx.prepareStatement(sql, filter);
		ps.setId(1, accountId);
		
		Rows rows = ps.getRows();
		
		return rows;
	}
	
	/**
	 * Lists jobs whose target SCO has a source SCO in folderId, with the target's first output
	 * asset file name other than the flv player.
	 */
	public static Rows listRecordingJobs(Context ctx, Id folderId, Filter filter) throws Exception {
		// The inner select is wrapped as X and ends with WHERE 1=1, so further conditions can be
		// appended with AND. DURATION is always 0 here.
		String sql = "SELECT * FROM " +
				"(SELECT J.JOB_ID, J.SCO_ID, J.SOURCE_SCO_ID, J.ACCOUNT_ID,J.DATE_CREATED, " + 
				"J.DATE_MODIFIED, J.JOB_STATUS, J.ENCODER_SERVICE_JOB_ID, " +
				"J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, " +
				"J.ENCODER_SERVICE_JOB_PARAMS, J.ENCODER_SERVICE_ERROR_CODE, S.FOLDER_ID, S.NAME, S.URL_PATH, " +
				"(SELECT 0) AS DURATION , " +									  
				"(SELECT TOP 1 AE.FILENAME FROM PPS_SCO_ASSETS SA, PPS_ASSETS A, PPS_ASSET_ENTRIES AE " +
				"WHERE S.SCO_ID = SA.SCO_ID AND S.VERSION = SA.VERSION AND SA.ASSET_ID = A.ASSET_ID AND SA.ASSET_TYPE = 0 AND  +" +
				"A.ASSET_ID = AE.ASSET_ID AND AE.FILENAME != '/common/players/flvplayer.swf') as FILENAME " +
				"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS S, PPS_SCOS S2 " +
				"WHERE J.SCO_ID = S.SCO_ID AND S.SOURCE_SCO_ID = S2.SCO_ID AND S.DISABLED IS NULL AND S2.FOLDER_ID = ? " +
				") X WHERE 1=1";
		
		Statement ps = ctx.prepareStatement(sql, filter);
		ps.setId(1, folderId);
		
		Rows rows = ps.getRows();
		
		return rows;
	}
	
	/**
	 * Lists only active jobs (status 'Q', 'P' or 'D') whose enabled target SCO was generated from
	 * sourceScoId, in the same column shape as listRecordingJobs but without the error code.
	 */
	public static Rows listRecordingJobsBySourceScoId(Context ctx, Id sourceScoId, Filter filter) throws Exception {
		String sql = "SELECT * FROM " +
				"(SELECT J.JOB_ID, J.SCO_ID, J.SOURCE_SCO_ID, J.ACCOUNT_ID,J.DATE_CREATED, " + 
				"J.DATE_MODIFIED, J.JOB_STATUS, J.ENCODER_SERVICE_JOB_ID, " +
				"J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, " + 
				"J.ENCODER_SERVICE_JOB_PARAMS, S.FOLDER_ID, S.NAME, S.URL_PATH, " +
				"(SELECT 0) AS DURATION , " +									  
				"(SELECT TOP 1 AE.FILENAME FROM PPS_SCO_ASSETS SA, PPS_ASSETS A, PPS_ASSET_ENTRIES AE " +
				"WHERE S.SCO_ID = SA.SCO_ID AND S.VERSION = SA.VERSION AND SA.ASSET_ID = A.ASSET_ID AND SA.ASSET_TYPE = 0 AND  +" +
				"A.ASSET_ID = AE.ASSET_ID AND AE.FILENAME != '/common/players/flvplayer.swf') as FILENAME " +
				"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS S " +
				"WHERE J.SCO_ID = S.SCO_ID AND S.DISABLED IS NULL AND S.SOURCE_SCO_ID = ? AND J.JOB_STATUS IN ('Q','P', 'D') " +
				") X WHERE 1=1";
		
		Statement ps = ctx.prepareStatement(sql, filter);
		ps.setId(1, sourceScoId);
		
		Rows rows = ps.getRows();
		
		return rows;
	}
	
	/**
	 * Loads the job by primary key through ctx.fetch, with no status or disabled check.
	 */
	public static Row getRecordingJob(Context ctx, Id jobId) throws Exception {
		Row jobRow = ctx.fetch(new RecordingConversionJob(jobId));
		
		return jobRow;
	}

	/**
	 * Finds the job by the id the encoder service assigned to it; the join requires its SCO to be
	 * enabled, and only the first row is returned.
	 */
	public static Row getRecordingJobByEncoderServiceJobId(Context ctx, String encoderServiceJobId) throws Exception {
		String sql = "SELECT J.JOB_ID,J.SCO_ID,J.SOURCE_SCO_ID,J.DATE_CREATED, J.DATE_MODIFIED, S.ACCOUNT_ID, J.JOB_STATUS, S.NAME, J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_PARAMS, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, S.URL_PATH " +
				"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS S " +
				"WHERE J.ENCODER_SERVICE_JOB_ID = ? AND J.SCO_ID = S.SCO_ID AND S.DISABLED IS NULL";
	
	    Statement ps = ctx.prepareStatement(sql);
	    ps.setString(1, encoderServiceJobId);
	    
	    return ps.getRow();
	}

	/**
	 * Returns only the first RecordingJob row associated with a recording/source recording SCO
	 * 
	 * @param ctx
	 * @param scoId
	 * @return
	 * @throws Exception
	 */
	public static Row getRecordingJobByScoId(Context ctx, Id scoId) throws Exception {
		// Jobs cancelled with status 'X' or disabled by cancelRecordingJob are skipped.
		String sql = "SELECT * FROM PPS_RECORDING_CONVERSION_JOBS WHERE SCO_ID = ? AND JOB_STATUS!='X' AND DISABLED IS NULL";
	
	    Statement ps = ctx.prepareStatement(sql);
	    ps.setId(1, scoId);
	    
	    return ps.getRow();
	}
	
	
	/**
	 * Writes a new or existing job as queued and returns the stored row; the caller's job object
	 * is modified in place.
	 */
	public static Row scheduleRecordingJob(Context ctx, RecordingConversionJob job) throws Exception {
		// A new id is taken from ctx.getNextId only when the caller did not supply one, so
		// resubmitting an existing job id keeps that id.
		if(!job.contains(RecordingConversionJob.JOB_ID)) {
			job.set(RecordingConversionJob.JOB_ID, ctx.getNextId());
		}
		// Status is forced to queued whatever the caller set, which makes the job visible to the
		// 'Q' branch of getNextQueuedJob.
		job.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_QUEUE);
		
		ctx.update(job);

		Id jobId = job.getId(RecordingConversionJob.JOB_ID);		
		Row jobRow = ctx.fetch(new RecordingConversionJob(jobId));
		
		return jobRow;
	}
	
	/**
	 * Disables every job row for the SCO and sets CREDIT_MINUTE to the negated DEBIT_MINUTE, for
	 * example debit 12 gives credit -12. The 'X' status is written only when changeStatus is true;
	 * without it the rows keep their status but are still excluded by queries that test DISABLED
	 * IS NULL.
	 */
	public static void cancelRecordingJob(Context ctx, Id scoId, boolean changeStatus) throws Exception {
		String sql = "UPDATE PPS_RECORDING_CONVERSION_JOBS SET " +
				(changeStatus ? "JOB_STATUS='X', " : "") + 
				"CREDIT_MINUTE = (0-DEBIT_MINUTE), DISABLED=GETUTCDATE() WHERE SCO_ID=?";
		
		Statement ps = ctx.prepareStatement(sql);		
		ps.setId(1, scoId);
        
        ps.executeUpdate();	
	}
	
	
	/**
	 * Builds a partial job object keyed by jobId and writes it with ctx.update. Job status and
	 * encoder status are always put on the object, even when null; every other argument is put on
	 * it only when it is non-null.
	 */
	public static void updateRecordingJobStatus(Context ctx, Id jobId, String recordingJobStatus, 
			String encoderServiceJobId, String encoderServiceJobStatus, Long encoderServiceJobProgress, Long credit, 
			String hostName, String hostIpAddress, String encoderServiceErrorMessage, String encoderServiceErrorCode) throws Exception {
		RecordingConversionJob job = new RecordingConversionJob(jobId);
		
		job.set(RecordingConversionJob.JOB_STATUS, recordingJobStatus);
		job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS, encoderServiceJobStatus);
		
		if(encoderServiceJobId != null) {
			job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_ID, encoderServiceJobId);
		}

		if(encoderServiceJobProgress != null) {
			job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_PROGRESS, encoderServiceJobProgress.longValue());
		}

		if(credit != null) {
			job.set(RecordingConversionJob.CREDIT_MINUTE, credit.longValue());
		}

		if(hostName != null) {
			job.set(RecordingConversionJob.REC_SERVICE_HOST_NAME, hostName);
		}
		
		if(hostIpAddress != null) {
			job.set(RecordingConversionJob.REC_SERVICE_IP_ADDRESS, hostIpAddress);
		}
		
		if(encoderServiceErrorMessage != null) {
			job.set(RecordingConversionJob.ENCODER_SERVICE_ERROR_MESSAGE, encoderServiceErrorMessage);
		}
		
		if(encoderServiceErrorCode != null) {
			job.set(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE, encoderServiceErrorCode);
		}
		
		ctx.update(job);
	}
	public static void registerRecording(Context ctx) throws Exception {
	}
	
	/**
	 * Copies every ACL entry of srcAclId onto destAclId in one INSERT ... SELECT.
	 */
	public static void copyPermissions(Context ctx, Id srcAclId, Id destAclId) throws Exception {
		
		String sql ="INSERT INTO PPS_ACL_ENTRIES (ACL_ID, PRINCIPAL_ID, PERMISSION_ID) " + "SELECT ?, AE.PRINCIPAL_ID, AE.PERMISSION_ID " + "FROM PPS_ACL_ENTRIES AE " + "WHERE AE.ACL_ID = ?";
		
		Statement ps = ctx.prepareStatement(sql);
		// Parameter 1 is the destination id because it sits in the SELECT list, and parameter 2 is
		// the source id in the WHERE clause; swapping them would copy in the wrong direction.
		ps.setId(1, destAclId);
		ps.setId(2, srcAclId);
		
		ps.executeUpdates();	
	}
	
	public static Rows listRecordings(Context ctx, Id folderId, Filter filter) throws Exception {
		// Adds NO_OF_DOWNLOADS, the count of actions of type 2 with status 'N' or 'E' that target
		// the recording SCO.
		StringBuffer sbCheckDownloads = new StringBuffer();
		sbCheckDownloads.append(",(SELECT count(*) ")
		.append("  FROM pps_actions  A")
		.append("  WHERE A.target_acl_id = S.SCO_ID")
		.append("  AND A.STATUS in ( 'N' , 'E') ")
		.append("  AND A.ACTION_TYPE_ID = 2 ")
		.append(" ) AS  NO_OF_DOWNLOADS ");

		// Lists recordings in folderId: SCO types 0 and 15 with icon 8, or with icon 1034 when the
		// source SCO does not also have icon 1034. The LEFT OUTER JOIN keeps recordings without a
		// job, so their job columns are null, and a recording with several jobs appears once per
		// job. For type 15 SCOs the edited-recording fields are read from the source SCO instead
		// of the SCO itself.
		String sql = "SELECT * FROM (" +
				"SELECT S.SCO_ID, S.SOURCE_SCO_ID, S.NAME, S.FOLDER_ID, S.DESCRIPTION, S.TYPE, S.ICON, S.DISPLAY_SEQ, S.URL_PATH, S.DATE_BEGIN, S.DATE_END, " +
				"S.DATE_CREATED, S.DATE_MODIFIED, (S.DATE_END - S.DATE_BEGIN) AS DURATION, " +
				"(SELECT VALUE FROM PPS_ACL_FIELDS WHERE  ACL_ID = S.SCO_ID AND FIELD_ID = 115) AS AF_DURATION," +
				"(SELECT VALUE FROM PPS_ACL_FIELDS WHERE  ACL_ID = S.SCO_ID AND FIELD_ID = 307) AS AF_RECORDING_DURATION," +
				"(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 171 AND s.disabled IS NULL) ssn) as recording_edited," +
				"(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 189 AND s.disabled IS NULL) ssn) as recording_edited_duration," +
		"J.JOB_ID, J.ACCOUNT_ID, J.JOB_STATUS, J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, J.ENCODER_SERVICE_JOB_PARAMS, J.ENCODER_SERVICE_ERROR_CODE, " + 
				"J.DATE_CREATED AS JOB_DATE_CREATED, J.DATE_MODIFIED AS JOB_DATE_MODIFIED, " +
				"(SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag, " +
				"CASE S.type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder, " +
				"(SELECT TOP 1 AE.FILENAME FROM PPS_SCO_ASSETS SA, PPS_ASSETS A, PPS_ASSET_ENTRIES AE " +
				"WHERE S.SCO_ID = SA.SCO_ID AND S.VERSION = SA.VERSION AND SA.ASSET_ID = A.ASSET_ID AND SA.ASSET_TYPE = 0 AND  +" +
				"A.ASSET_ID = AE.ASSET_ID AND AE.FILENAME != '/common/players/flvplayer.swf') as FILENAME " + sbCheckDownloads.toString() + 
				"FROM PPS_SCOS S LEFT OUTER JOIN PPS_RECORDING_CONVERSION_JOBS J ON (S.SCO_ID = J.SCO_ID) " +
				"WHERE S.FOLDER_ID = ? AND S.TYPE IN (0,15) AND (S.ICON = 8 OR (S.ICON = 1034 AND NOT EXISTS " +
				"(SELECT * FROM PPS_SCOS S2 WHERE S2.SCO_ID = S.SOURCE_SCO_ID AND S2.ICON = 1034) )) AND S.DISABLED IS NULL" +
				") X WHERE 1=1 ";
		
		// The folder id is the only positional parameter; the filter travels with the SQL, which
		// is wrapped as X WHERE 1=1 so conditions can be appended.
		Statement ps = ctx.prepareStatement(sql, filter);
		ps.setId(1, folderId);
		
		Rows row = ps.getRows();
		
		return row;
	}
	
	/**
	 * Lists enabled SCOs generated from sourceScoId with their job columns, null where no job
	 * exists; SCO type -1 or -3 is reported as is_folder 1.
	 */
	public static Rows listGeneratedRecordings(Context ctx, Id sourceScoId, Filter filter) throws Exception {
		String sql = "SELECT S.SCO_ID, S.SOURCE_SCO_ID, S.NAME, S.FOLDER_ID, S.DESCRIPTION, S.TYPE, S.ICON, S.DISPLAY_SEQ," +
				"S.URL_PATH, S.DATE_BEGIN, S.DATE_END, S.DATE_CREATED, S.DATE_MODIFIED, (S.DATE_END - S.DATE_BEGIN) AS DURATION, " +
				"J.JOB_ID, J.ACCOUNT_ID, J.JOB_STATUS, J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, J.ENCODER_SERVICE_JOB_PARAMS, " + 
				"J.DATE_CREATED AS JOB_DATE_CREATED, J.DATE_MODIFIED AS JOB_DATE_MODIFIED, " +
				"(SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag, " +
				"CASE type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder " +
				"FROM PPS_SCOS S LEFT OUTER JOIN PPS_RECORDING_CONVERSION_JOBS J ON (S.SCO_ID = J.SCO_ID) " +
				"WHERE S.SOURCE_SCO_ID = ? AND S.DISABLED IS NULL";
			
		Statement ps = ctx.prepareStatement(sql, filter);
		ps.setId(1, sourceScoId);
		
		Rows row = ps.getRows();

		return row;
	}
	
	/**
	 * Returns MP4 name for the recording
	 * @param ctx
	 * @param folderId Parent folder id
	 * @param name Recording name
	 * @return 
	 * @throws Exception
	 */
	public static String getNextMp4Name(Context ctx, Id folderId, String name) throws Exception {

		// Names longer than 52 characters are cut to 52 and given "...", so the base is at most 55
		// characters before the "(n)" suffix.
		if(name.length() > 52) {
			name = name.substring(0, 52) + "...";
		}
		
		String mp4NamePattern = name;
		String mp4Name = "";

		// For each name in the folder matching base + "(...)", the index is the text between the
		// last '(' and the final character. For example, "Demo(3)" reversed is ")3(omeD";
		// CHARINDEX finds '(' at 3, so SUBSTRING takes 1 character from position 2, giving "3".
		// LEN(NAME) <= LEN(base)+4 admits suffixes of at most four characters, such as "(99)".
		// Only numeric indexes are kept, and the highest comes first.
		String sql = "SELECT TOP 1 IDX FROM" +
				"(SELECT REVERSE( SUBSTRING(REVERSE(NAME), 2, CHARINDEX('(', REVERSE(NAME))-2)) AS IDX " +
				"FROM PPS_SCOS " +
				"WHERE FOLDER_ID = ? AND NAME LIKE ? AND LEN(NAME) <= LEN(?)+4 AND DISABLED IS NULL " +
				") X " +
				"WHERE ISNUMERIC(IDX) <> 0 " +
				"ORDER BY CAST(IDX AS INT) DESC";

		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, folderId);
		// The pattern goes through LIKE, so the % between the parentheses matches any index text.
		ps.setString(2, mp4NamePattern + "(%)");
		ps.setString(3, mp4NamePattern);

		
		try{
			Row row = ps.getRow();

			// An empty or null index counts as 0, so the next name gets "(1)".
			String lastIndexStr = "0";
			try {
				lastIndexStr = row.getString("idx");
				Long lastIndex = 0l;

				if (lastIndexStr != null  && !lastIndexStr.equals("")) {
					lastIndex = Long.parseLong(lastIndexStr);
				} else {
					lastIndex = 0l;
				}

				lastIndex = lastIndex + 1l;			

				// The next free name is one past the highest existing index; for example, with
				// "Demo(3)" present the result is "Demo(4)".
				mp4Name = mp4NamePattern + '(' + lastIndex + ')';
			} catch (Exception e) {
				// Any failure while reading or parsing the index is reported as an invalid-range
				// status on the SCO name.
				throw new StatusException.Invalid.Range(Sco.NAME, 0, 0, 60);
			}
			
		} catch (StatusException.NoData e) {

			// A NoData status from the lookup means no indexed name exists yet, so numbering
			// starts at 1.
			mp4Name = mp4NamePattern + "(1)";
		}
		
		return mp4Name;
	}
	
	
	public static Row getProxyParticipantByAccount(Context ctx, Id accountId) throws Exception {
		
		// Returns the first enabled principal of type 24 in the account.
		String sql = "SELECT P.* FROM PPS_PRINCIPALS P WHERE P.ACCOUNT_ID = ? AND P.TYPE=24 AND P.DISABLED IS NULL";
		
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, accountId);
		
		Row row = ps.getRow();
		
		return row;
	}
	
	
	/**
	 * Same pattern as scheduleRecordingJob: assigns an id only if none is set, writes the record,
	 * then returns it as re-fetched.
	 */
	public static Row createJobEncoderErrorRecord(Context ctx, EncoderJobErrorRecord errorRecord) throws Exception {
		if(!errorRecord.contains(EncoderJobErrorRecord.RECORD_ID)) {
			errorRecord.set(EncoderJobErrorRecord.RECORD_ID, ctx.getNextId());
		}
		
		ctx.update(errorRecord);
		
		Id errorRecordId = errorRecord.getId(EncoderJobErrorRecord.RECORD_ID);		
		Row errorRecordRow = ctx.fetch(new EncoderJobErrorRecord(errorRecordId));
		
		return errorRecordRow;
	}
	
	/**
	 * Prepares a job for a later retry: getNextQueuedJob picks up a 'P'/'D' job once DATE_RETRY is
	 * earlier than the current UTC time. The encoder job id is cleared and progress reset to 0, so
	 * the retried run starts without the previous encoder job.
	 */
	public static void updateJobRetryValues(Context ctx, Id jobId, Date retryDate, Long retryNumber) throws Exception {
		
		String sql = "UPDATE PPS_RECORDING_CONVERSION_JOBS SET DATE_RETRY = ?, RETRY_NUMBER = ?, ENCODER_SERVICE_JOB_ID = NULL, ENCODER_SERVICE_JOB_PROGRESS = 0 WHERE JOB_ID=?";
		
		Statement ps = ctx.prepareStatement(sql);		
		ps.setDate(1, retryDate);
		ps.setLong(2, retryNumber);
		ps.setId(3, jobId);
        
        ps.executeUpdate();
	}
	
	/**
	 * Returns a recording duration in seconds from the ACL field of acl_id for either the
	 * recording-duration or the edited-duration field; when both exist, the one with the lower
	 * field id wins.
	 */
	public static long getEditedRecordingDuration(Context ctx, Id acl_id ) throws Exception {
		
		long result = -1;
		// The stored value is converted to datetime and reduced to hours*3600 + minutes*60 +
		// seconds; for example, a value of 01:02:03 gives 3723. Any date part is dropped.
		String sql = "SELECT TOP 1 field_id, (datepart(hh, convert(datetime, value))*60*60 + datepart(mi, convert(datetime, value))*60 + datepart(ss, convert(datetime, value))) as value " + 
				" FROM pps_acl_fields WHERE acl_id = ? and ( " + 
				" field_id = " + FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION) + " OR field_id = " + 
				FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_EDITED_DURATION) + " ) order by field_id asc ";
		
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, acl_id);
		// Any error, including no matching row or a value that is not convertible, leaves the
		// result at -1.
		try {
			Row row =ps.getRow();
			result = row.getLong("value");
		}catch(Exception e){
			// No duration value found for this recording; keep -1.
		}		
		return result;
	}
	
	/*
	 * @param ctx - Airspeed context
	 * @param scoId - Not used
	 * @param assetId - Asset-id whose entries get the size
	 * @param height - The height of this video
	 * @param width - The width of the video
	 */
	public static void updateAssetEntryHeightAndWidth(Context ctx, Id scoId, Id assetId, Long height, Long width) throws Exception {
		// Let's save this info to DB
		try{
			// Sets the size on every entry of the asset except the flv player file.
			String sql = "UPDATE AE SET HEIGHT=?, WIDTH=? FROM PPS_ASSET_ENTRIES AE WHERE AE.ASSET_ID = ? AND AE.FILENAME != '/common/players/flvplayer.swf'";
			Statement ps = ctx.prepareStatement(sql);
			ps.setLong(1, height);
			ps.setLong(2, width);
			ps.setId(3, assetId);
	        ps.executeUpdate();
		}catch(Exception e){
			// Failures are logged at info level and not rethrown, so callers continue without the
			// size being saved.
			logger.info("Could not assign height and width to asset-id=" + assetId.getDatabaseId(), e);
		}
	}

	  /** Query to get latest conversion jobs page - passing pageSize, pageNumber, accountId, jobStatus, startDate and endDate
	  * 
	  * @param pageSize
	  * @param pageNumber
	  * @param accountId
	  * @param jobStatus
	  * @param startDate
	  * @param endDate
	  * @return
	  * @throws Exception
	  */
	public static Rows getAllRecordingJobsPage(Context ctx, Integer pageSize, Integer pageNumber, Long accountId, String jobStatus, Date startDate, Date endDate) throws Exception {

		 // Numbers the filtered jobs newest first and returns one page of them. The leading
		 // semicolon terminates any preceding statement before the WITH clause.
		 String sql = ";WITH jobs AS ( SELECT *, ROW_NUMBER() OVER(ORDER BY DATE_CREATED desc) AS row_number " +
		  " FROM PPS_RECORDING_CONVERSION_JOBS " + createWhereClauseForJobsQuery(accountId, jobStatus, startDate, endDate) +
		  ") SELECT * FROM jobs WHERE row_number BETWEEN ? AND ?";

		 Statement ps = ctx.prepareStatement(sql);
		 // The helper binds the filter values first and returns the next free parameter index, so
		 // the two page bounds follow them. With no filters that index is 1.
		 int argCount = setParametersForJobsQuery(ps, accountId, jobStatus, startDate, endDate);
		 // pageNumber is zero-based: with pageSize 20 and pageNumber 2, the bounds are 41 and 60,
		 // inclusive in BETWEEN.
		 ps.setLong(argCount++, pageSize * pageNumber + 1);
		 ps.setLong(argCount++, pageSize * (pageNumber + 1));
		 return ps.getRows();
	}

	/** Query to get total number of conversion jobs - passing accountId, jobStatus, startDate and endDate
	  * 
	  * @param accountId
	  * @param jobStatus
	  * @param startDate
	  * @param endDate
	  * @return
	  * @throws Exception
	  */
	public static Long getTotalNumberOfJobs(Context ctx, Long accountId, String jobStatus, Date startDate, Date endDate) throws Exception {

		 // Uses the same WHERE builder and binder as getAllRecordingJobsPage, so the total matches
		 // the rows the pages are taken from.
		 String sql = "SELECT COUNT(*) AS total FROM PPS_RECORDING_CONVERSION_JOBS " + createWhereClauseForJobsQuery(accountId, jobStatus, startDate, endDate);

		 Statement ps = ctx.prepareStatement(sql);
		 setParametersForJobsQuery(ps, accountId, jobStatus, startDate, endDate);

		 Row row = ps.getRow();

		 return row.getLong("total");
	}

	/**
	 * 
	 * @param accountId
	 * @param jobStatus
	 * @param startDate
	 * @param endDate
	 * @return "WHERE" clause for jobs query
	 */
	private static String createWhereClauseForJobsQuery(Long accountId, String jobStatus, Date startDate, Date endDate) {

		// Each condition is joined with AND once an earlier one has opened the WHERE. The date
		// range is added only when both dates are present; one date alone adds nothing.
		Boolean whereFlag = Boolean.FALSE;
		String whereSql =  "";

		// Conditions must stay in the same order as the bindings in setParametersForJobsQuery. For
		// example, accountId 5, no status and both dates give "WHERE ACCOUNT_ID = ? AND
		// DATE_CREATED BETWEEN ? AND ? ".
		if(accountId != null) {
			whereSql += "WHERE ACCOUNT_ID = ? ";
			whereFlag = Boolean.TRUE;
		}

		if(jobStatus != null) {
			whereSql += (whereFlag ? "AND " : "WHERE ");
			whereSql += "JOB_STATUS = ? ";
			whereFlag = Boolean.TRUE;
		}

		if(startDate != null && endDate != null) {
			whereSql += (whereFlag ? "AND " : "WHERE ");
			whereSql += "DATE_CREATED BETWEEN ? AND ? ";
			whereFlag = Boolean.TRUE;		
		}

		return whereSql;
	}


	/**
	 * 
	 * @param ps
	 * @param accountId
	 * @param jobStatus
	 * @param startDate
	 * @param endDate
	 * @return current argument index for prepared statement ps
	 * @throws Exception
	 */
	private static int setParametersForJobsQuery(Statement ps, Long accountId, String jobStatus, Date startDate, Date endDate) throws Exception {

		// Binds the placeholders in the order createWhereClauseForJobsQuery emits them; the
		// returned index is one past the last bound. In the example with accountId and both dates
		// it returns 4.
		int argCount = 1;

		if(accountId != null) {
			 ps.setLong(argCount++, accountId);
		}

		if(jobStatus != null) {
			 ps.setString(argCount++, jobStatus);
		}

		if(startDate != null && endDate != null) {
			 ps.setDate(argCount++, startDate);
			 ps.setDate(argCount++, endDate);		
		}

		return argCount;
	}
	
	/** Get the history of conversions for the given job
	 * @param jobId
	 * @return
	 * @throws Exception
	 */
	public static Rows getConversionHistory(Context ctx, Long jobId) throws Exception {

		// Rows from the encoder job error record table for this job id, in no fixed order.
		String sql = "SELECT * FROM PPS_ENCODER_JOB_ERROR_RECORDS WHERE JOB_ID = ?";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, jobId);

		return ps.getRows();
	}

	/** Query to get retry rules
	 * @return
	 * @throws Exception
	 */
	public static Rows getRetryRules(Context ctx) throws Exception {

		// Returns every row of the encoder errors table, unfiltered.
		String sql = "SELECT * FROM PPS_ENCODER_ERRORS";
		Statement ps = ctx.prepareStatement(sql);

		return ps.getRows();
	}
	
	/**
	 * Lists recordings in the folders the principal is linked to within the account, with paging
	 * row numbers, parent folder data, a public flag and a download count.
	 */
	public static Rows listMyRecordings(Context ctx, Id accountId, Id principalId, Filter filter, Boolean ownedRecordings) throws Exception {
		
		// Without a filter ORDER BY, the default is newest sco_id first.
		String orderBy = !StringUtils.isEmpty(filter.getOrderBySQL()) ? filter.getOrderBySQL() : " ORDER BY sco_id DESC";
		
		// inverted sort order for row_id_desc
		String reverseOrderBy = orderBy;
		// If the clause ends in " ASC", every " ASC" becomes " DESC"; otherwise every " DESC"
		// becomes " ASC". For example, " ORDER BY sco_id DESC" becomes " ORDER BY sco_id ASC". A
		// clause with no direction keyword is left unchanged.
		reverseOrderBy = reverseOrderBy.endsWith(" ASC") ? reverseOrderBy.replace(" ASC", " DESC") : reverseOrderBy.replace(" DESC", " ASC");
		
		StringBuilder cmdText = new StringBuilder();
		// common table expression for the list of folders associated with user
		cmdText.append("WITH ");
		// The recursive CTE starts from the account's enabled folders that the principal has a
		// shortcut to or a named webinar license for. It then repeatedly adds every enabled SCO
		// whose folder is already in the set, so nested folders at any depth are included.
		cmdText.append("t_my_folders (folder_id) AS ");
		cmdText.append("(SELECT s.sco_id FROM pps_scos s ");
		cmdText.append("	WHERE s.account_id = ? AND s.type = ? AND s.[disabled] IS NULL ");
		cmdText.append("      AND (sco_id IN (SELECT sco_id FROM pps_sco_shortcuts sc WHERE sc.acl_id = ?) ");
		cmdText.append("		   OR ");
		cmdText.append("           sco_id IN (SELECT license_id FROM pps_named_webinar_license_allocation nwla WHERE principal_id = ?)) ");
		cmdText.append("UNION ALL ");
		cmdText.append("SELECT ss.sco_id FROM pps_scos ss ");
		cmdText.append("	JOIN t_my_folders mf ON mf.folder_id = ss.folder_id ");
		cmdText.append("WHERE ss.[disabled] IS NULL) ");
		cmdText.append("SELECT * FROM (");
		// server-side paging
		cmdText.append("	SELECT ");
		// row_id and row_id_desc number the same rows in opposite orders, so a page can be
		// selected from either end.
		cmdText.append("        ROW_NUMBER() OVER (" + orderBy + ") as row_id, ");
		cmdText.append("        ROW_NUMBER() OVER (" + reverseOrderBy + ") as row_id_desc, ");
		cmdText.append("		recording.sco_id, ");
		cmdText.append("		recording.account_id, ");
		cmdText.append("		recording.name, ");
		cmdText.append("		recording.[description], ");
		cmdText.append("		recording.[type], ");
		cmdText.append("		recording.icon, ");
		cmdText.append("		recording.url_path, ");
		cmdText.append("		recording.date_created, ");
		cmdText.append("		DATEDIFF(ss, recording.date_begin, recording.date_end) AS duration, ");
		cmdText.append("		t_filename.[filename], ");		
		cmdText.append("		t_folder.parent_sco_id, ");
		cmdText.append("		t_folder.parent_is_folder, ");
		cmdText.append("		t_folder.parent_name, ");
		cmdText.append("		t_folder.parent_url_path, ");
		cmdText.append("		1 AS is_my_recording, ");
		cmdText.append("		(CASE WHEN t_is_public.permission_id IS NOT NULL THEN 1 ELSE 0 END) AS is_public_recording, ");
		cmdText.append("		t_no_of_downloads.no_of_downloads ");
		cmdText.append("	FROM pps_scos recording ");
		cmdText.append("	    JOIN t_my_folders mf ON mf.folder_id = recording.folder_id ");
		// CROSS APPLY drops any recording that has no output asset entry other than the flv player
		// or a shell.swf file, under either path separator.
		cmdText.append("		CROSS APPLY (SELECT TOP 1 AE.FILENAME FROM pps_sco_assets sa ");
		cmdText.append("		                    JOIN pps_assets a ON a.asset_id = sa.asset_id ");
		cmdText.append("							JOIN pps_asset_entries ae ON ae.asset_id = a.asset_id ");
		cmdText.append("						WHERE 1=1 AND recording.sco_id = sa.sco_id ");
		cmdText.append(" 							AND recording.version = sa.version ");
		cmdText.append("							AND sa.asset_type = ? ");
		cmdText.append("							AND a.asset_id = ae.asset_id ");
		cmdText.append("							AND ae.filename <> '/common/players/flvplayer.swf' ");
		cmdText.append("							AND ae.filename NOT LIKE '%/shell.swf' ");
		cmdText.append("							AND ae.filename NOT LIKE '%\\shell.swf' ");
		cmdText.append("						) as t_filename ");		
		// CROSS APPLY also requires the parent SCO row to exist; parent_is_folder is 1 only for
		// parent type -1.
		cmdText.append("		CROSS APPLY (SELECT TOP 1 sco_id as parent_sco_id, [name] as parent_name, ");
		cmdText.append("							CASE folder.[type] WHEN -1 THEN 1 ELSE 0 END AS parent_is_folder, ");
		cmdText.append("							[type] as parent_type, ");
		cmdText.append("							url_path AS parent_url_path ");
		cmdText.append("							FROM pps_scos folder ");
		cmdText.append("						WHERE recording.[disabled] IS NULL ");
		cmdText.append("							AND recording.folder_id = folder.sco_id ");
		cmdText.append("						) t_folder ");
		// OUTER APPLY keeps recordings without a match. A recording is public when principal -10
		// has an entry on it whose permission grants either the see-in-list bit or the view bit.
		cmdText.append("		OUTER APPLY (SELECT TOP 1 ae.permission_id FROM pps_acl_entries ae ");
		cmdText.append("		                JOIN pps_permissions p ON p.permission_id = ae.permission_id ");
		cmdText.append("		                   WHERE recording.sco_id = ae.acl_id ");
		cmdText.append("		                      AND ae.principal_id = -10 ");
		cmdText.append("                              AND ((p.permissions_granted & ?) > 0 OR (p.permissions_granted & ?) > 0) ");
		cmdText.append("                    ) t_is_public ");
		cmdText.append("		OUTER APPLY (SELECT count(*) AS no_of_downloads FROM pps_actions a ");
		cmdText.append("                        WHERE a.target_acl_id = recording.sco_id  AND a.[status] in ( 'N' , 'E') AND a.action_type_id = ? ");
		cmdText.append("                    ) AS t_no_of_downloads ");

		// The recording filter matches listRecordings: content or link types with the archive
		// icon, or the MP4 archive icon when the source SCO is not itself an MP4 archive.
		cmdText.append("  		WHERE recording.[type] IN (?, ?) ");
		cmdText.append("			AND recording.[disabled] IS NULL ");
		cmdText.append("			AND (recording.icon = ? OR (recording.icon = ? ");
		cmdText.append("			AND NOT EXISTS (SELECT 1 FROM pps_scos s2 WHERE s2.sco_id = recording.source_sco_id AND s2.icon = ?) ");
		cmdText.append("				) ");
		cmdText.append("			) ");
		cmdText.append("   ) x ");
		cmdText.append("WHERE 1=1 ");
		if(Boolean.TRUE.equals(ownedRecordings)) {
			cmdText.append(" AND is_my_recording = 1 ");
		}
		// The {where_sql} token stays in the text for prepareStatement, which also receives the
		// filter.
		cmdText.append(" {where_sql} ");
		cmdText.append(" ORDER BY row_id ASC");
		
		Statement ps = ctx.prepareStatement(cmdText.toString(), filter);
		// Bindings must follow the order of the 13 placeholders: 4 in the CTE, then asset type,
		// the two permission bits, action type, two SCO types and three icon values.
		int index = 1;
		ps.setId(index++, accountId);
		ps.setLong(index++, Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_FOLDER));
		ps.setId(index++, principalId);
		// The principal is bound twice: once for the shortcut lookup and once for the license
		// allocation lookup.
		ps.setId(index++, principalId);
		ps.setLong(index++, ScoAsset.ENUM_TYPE.getEnumValue(ScoAsset.TYPE_OUTPUT));
		ps.setLong(index++, Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_SEE_IN_LIST));
		ps.setLong(index++, Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_VIEW));
		ps.setLong(index++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_BUILD));
		ps.setLong(index++, Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_CONTENT));
		ps.setLong(index++, Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_LINK));
		ps.setLong(index++, Sco.ENUM_ICON.getEnumValue(Sco.ICON_ARCHIVE));
		ps.setLong(index++, Sco.ENUM_ICON.getEnumValue(Sco.ICON_MP4_ARCHIVE));
		// The MP4 archive icon is bound twice: once for the recording itself and once for the
		// source check in NOT EXISTS.
		ps.setLong(index++, Sco.ENUM_ICON.getEnumValue(Sco.ICON_MP4_ARCHIVE));

		Rows rows = ps.getRows();
		
		return rows;
	}
}
