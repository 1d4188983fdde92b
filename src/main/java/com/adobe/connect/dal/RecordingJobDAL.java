/*
 * Reads and writes recording conversion jobs, and the recording SCOs they produce, with SQL run on
 * a Context. An encoder worker claims a job with getNextQueuedJob and reports progress with
 * updateRecordingJobStatus. It logs failures with createJobEncoderErrorRecord and plans retries
 * with updateJobRetryValues, whose DATE_RETRY makes a P or D job claimable again.
 * scheduleRecordingJob sets a job to status Q. cancelRecordingJob disables a SCO's jobs and can
 * set status X, which several lookups here exclude. The other methods list jobs and recordings by
 * folder, account, source SCO or user, and build paged job reports from two helpers that must add
 * the same optional conditions in the same order.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.EncoderJobErrorRecord;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.RecordingConversionJob;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance state; every method is static and does its work through the Context passed in,
 * so the caller's Context decides the connection and transaction.
 */
public class RecordingJobDAL {

	/**
	 * Used only by updateAssetEntryHeightAndWidth, to log a failed update it swallows.
	 */
	public static Logger logger = LogManager.getLogger(RecordingJobDAL.class);
	
	
	/**
	 * Claims the oldest eligible job for one recording-service host and returns its row as stored
	 * after the claim. The UPDLOCK and READPAST hints make SQL Server lock the chosen row and skip
	 * rows other transactions hold, so concurrent workers in one transaction each get a different
	 * job. A job is eligible in three cases: it is in status Q; it is in P or D and was last
	 * modified at least timeout hours ago; or it is in P or D and its DATE_RETRY has passed.
	 */
	public static Row getNextQueuedJob(Context ctx, String recServiceHostName, String recServiceIpAddress, Long timeout) throws Exception {
		String sql = "SELECT TOP 1 "+
					"J.JOB_ID," +
					"J.SCO_ID," +
					"J.SOURCE_SCO_ID," +
					"J.DATE_CREATED, " +
					"J.DATE_MODIFIED, " +
					"S.ACCOUNT_ID, " +
					"J.JOB_STATUS, " +
					"S.NAME, " +
					"J.ENCODER_SERVICE_JOB_ID, " +
					"J.ENCODER_SERVICE_JOB_PARAMS, " +
					"J.ENCODER_SERVICE_JOB_STATUS, " +
					"J.ENCODER_SERVICE_JOB_PROGRESS, " +
					"S.URL_PATH," +
					"J.REC_SERVICE_HOST_NAME, " +
					"J.REC_SERVICE_IP_ADDRESS " +
					"FROM PPS_RECORDING_CONVERSION_JOBS J WITH (UPDLOCK, READPAST), PPS_SCOS S " +
					"WHERE S.SCO_ID = J.SCO_ID " +
					"AND S.DISABLED IS NULL " +
					"AND J.DISABLED IS NULL " +
					"AND (" +
						"J.JOB_STATUS = 'Q'" +
						" OR (J.JOB_STATUS IN ('P', 'D') AND DATEDIFF(hour, J.DATE_MODIFIED, GETUTCDATE()) >= ?)" +
						" OR (J.JOB_STATUS IN ('P', 'D') AND J.DATE_RETRY IS NOT NULL AND J.DATE_RETRY < GETUTCDATE()) " +
						") " +
					"AND (J.JOB_STATUS IN ('P', 'D') " +
							"OR (("+
									"(SELECT COUNT(*) FROM PPS_RECORDING_CONVERSION_JOBS J1, PPS_SCOS S1 " +
															"WHERE S1.SCO_ID = J1.SCO_ID " +
															"AND S1.DISABLED IS NULL " +
															"AND J1.ACCOUNT_ID = S.ACCOUNT_ID " +
															"AND J1.JOB_STATUS IN ('P', 'D') " +
															"AND J1.DISABLED IS NULL" +
															")" +
									" < (SELECT CONVERT(INT, VALUE) FROM PPS_CONFIG WHERE name='config-rs-queue-account-max' AND section = 'rec-services'))"+
									" AND ("+
									"(SELECT COUNT(*) FROM PPS_RECORDING_CONVERSION_JOBS J1, PPS_SCOS S1 " +
															"WHERE S1.SCO_ID = J1.SCO_ID AND S1.DISABLED IS NULL " +
															"AND J1.JOB_STATUS IN ('P', 'D') " +
															"AND J1.DISABLED IS NULL" +
															")" +
									" < (SELECT CONVERT(INT, VALUE) FROM PPS_CONFIG WHERE name='config-rs-queue-cluster-max' AND section = 'rec-services'))"+
								")" +
							")" +
						") " +
					"ORDER BY J.DATE_CREATED ASC";

		Statement ps = ctx.prepareStatement(sql);
		// The single placeholder is the staleness limit in hours, compared with DATEDIFF(hour,
		// DATE_MODIFIED, now).
		ps.setLong(1, timeout);
		// getRow() throws StatusException.NoData when no job is waiting
		Row nextJob = ps.getRow();

		// Builds a partial row holding only the columns the claim changes: the job moves to
		// pending, records the claiming host and IP, and loses its DATE_RETRY, so a retried job is
		// not picked again by the retry rule.
		RecordingConversionJob updateJob = new RecordingConversionJob();
		updateJob.set(RecordingConversionJob.JOB_ID, nextJob.getId(RecordingConversionJob.JOB_ID));
		updateJob.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_PENDING);
		updateJob.set(RecordingConversionJob.REC_SERVICE_HOST_NAME, recServiceHostName);
		updateJob.set(RecordingConversionJob.REC_SERVICE_IP_ADDRESS, recServiceIpAddress);
		updateJob.setNull(RecordingConversionJob.DATE_RETRY);

		// A job already in P or D is being taken over, after a stale timeout or a due retry. Its
		// earlier encoder job id, status and error fields are cleared so the new worker starts a
		// fresh encoder job instead of following the old one.
		if (nextJob.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_PENDING)
				|| nextJob.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_DOWNLOADING)) {
			updateJob.setNull(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE);
			updateJob.setNull(RecordingConversionJob.ENCODER_SERVICE_ERROR_MESSAGE);
			updateJob.setNull(RecordingConversionJob.ENCODER_SERVICE_JOB_ID);
			updateJob.setNull(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS);

			updateJob.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_PENDING);
		}

		// The update happens within the same Context as the locking select, so the claim is
		// written while the row is still held.
		ctx.update(updateJob);

		// return the updated row of the claimed job
		return ctx.fetch(new RecordingConversionJob(nextJob.getId(RecordingConversionJob.JOB_ID)));
	}


	/**
	 * Lists, across all accounts, jobs in status P that already have an encoder service job id,
	 * meaning their encoding is under way. Each row carries the owner's name and email from the
	 * principal and ACL field tables. SOURCE_RECORDING_DURATION is the recording's length in
	 * milliseconds, taken from its DATE_BEGIN and DATE_END.
	 */
	public static Rows getMp4EncoderClusterQueue(Context ctx, Filter filter) throws Exception {
		String sql = "SELECT "+
					"J.JOB_ID, " +
					"J.SCO_ID, " +
					"J.ACCOUNT_ID, " +
					"A.OWNER_PRINCIPAL_ID, " +
					"J.JOB_STATUS, " +
					"(SELECT TOP 1 NAME FROM PPS_PRINCIPALS WHERE PRINCIPAL_ID= A.OWNER_PRINCIPAL_ID) AS USER_NAME, " +
					"(SELECT VALUE FROM PPS_ACL_FIELDS AF WHERE AF.ACL_ID=A.OWNER_PRINCIPAL_ID AND AF.FIELD_ID=1) AS EMAIL, " +
					"(DATEDIFF(MILLISECOND, SOURCE_SCO.DATE_BEGIN, SOURCE_SCO.DATE_END)) AS SOURCE_RECORDING_DURATION, " +
					"SOURCE_SCO.DATE_BEGIN AS SOURCE_SCO_DATE_BEGIN," +
					"SOURCE_SCO.DATE_END AS SOURCE_SCO_DATE_END, " +
					"J.ENCODER_SERVICE_JOB_ID, " +
					"J.ENCODER_SERVICE_JOB_STATUS, " +
					"J.ENCODER_SERVICE_JOB_PROGRESS, " +
					"J.ENCODER_SERVICE_JOB_PARAMS, " +
					"J.DATE_CREATED AS DATE_SUBMITTED, " +
					"J.DATE_MODIFIED, " +
					"J.DISABLED " +
					"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS SOURCE_SCO, PPS_ACLS A " +
					"WHERE J.SCO_ID = A.ACL_ID " +
					"AND J.SCO_ID = SOURCE_SCO.SCO_ID " +
					"AND J.DISABLED IS NULL " +
					"AND J.JOB_STATUS = 'P' " +
					"AND J.ENCODER_SERVICE_JOB_ID IS NOT NULL";
		
		// The caller's Filter is handed to prepareStatement along with the SQL; no parameters are
		// bound here.
		Statement ps = ctx.prepareStatement(sql, filter);
		Rows rows = ps.getRows();
		
		return rows;
	}	
	
	
	/**
	 * Lists the enabled jobs of one account in any status but X, on enabled SCOs, with the same
	 * owner, duration and encoder columns as the cluster queue plus the SCO name, icon and encoder
	 * error code.
	 */
	public static Rows getMp4EncoderQueue(Context ctx, Id accountId, Filter filter) throws Exception {
		String sql = "SELECT "+
					"J.JOB_ID, " +
					"J.SCO_ID, " +
					"J.ACCOUNT_ID, " +
					"A.OWNER_PRINCIPAL_ID, " +
					"J.JOB_STATUS, " +
					"SOURCE_SCO.NAME AS NAME, " +
					"SOURCE_SCO.ICON AS ICON, " +
					"(SELECT TOP 1 NAME FROM PPS_PRINCIPALS WHERE PRINCIPAL_ID= A.OWNER_PRINCIPAL_ID) AS USER_NAME, " +
					"(SELECT TOP 1 VALUE FROM PPS_ACL_FIELDS AF WHERE AF.ACL_ID=A.OWNER_PRINCIPAL_ID AND AF.FIELD_ID=1) AS EMAIL, " +
					"(DATEDIFF(MILLISECOND, SOURCE_SCO.DATE_BEGIN, SOURCE_SCO.DATE_END)) AS SOURCE_RECORDING_DURATION, " +
					"SOURCE_SCO.DATE_BEGIN AS SOURCE_SCO_DATE_BEGIN," +
					"SOURCE_SCO.DATE_END AS SOURCE_SCO_DATE_END, " +
					"J.ENCODER_SERVICE_JOB_ID, " +
					"J.ENCODER_SERVICE_JOB_STATUS, " +
					"J.ENCODER_SERVICE_JOB_PROGRESS, " +
					"J.ENCODER_SERVICE_JOB_PARAMS, " +
					"J.ENCODER_SERVICE_ERROR_CODE, " +
					"J.DATE_CREATED AS DATE_SUBMITTED, " +
					"J.DATE_MODIFIED, " +
					"J.DISABLED " +
					"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS SOURCE_SCO, PPS_ACLS A " +
					"WHERE J.SCO_ID = A.ACL_ID " +
					"AND J.SCO_ID = SOURCE_SCO.SCO_ID " +
					"AND SOURCE_SCO.DISABLED IS NULL " +
					"AND J.DISABLED IS NULL " +
					"AND J.JOB_STATUS NOT IN ('X') "+
					"AND J.ACCOUNT_ID = ?";

		Statement ps = ctx.prepareStatement(sql, filter);
		// The account id fills the only placeholder, the J.ACCOUNT_ID condition at the end of the
		// SQL.
		ps.setId(1, accountId);
		
		Rows rows = ps.getRows();
		
		return rows;
	}


	/**
	 * Lists jobs whose SCO was generated from a SCO stored in the given folder: the join goes from
	 * the job's SCO S to its source S2, and S2.FOLDER_ID is matched. DURATION is always 0 here.
	 * FILENAME is the first entry of the SCO's current-version asset of type 0, other than the
	 * flvplayer.swf entry, or NULL when there is none.
	 */
	public static Rows listRecordingJobs(Context ctx, Id folderId, Filter filter) throws Exception {
		// The inner query sits in derived table X, so the outer WHERE 1=1 can take further AND
		// conditions that use the computed aliases, such as DURATION and FILENAME, as ordinary
		// columns.
		String sql = "SELECT * FROM (SELECT J.JOB_ID, J.SCO_ID, J.SOURCE_SCO_ID, J.ACCOUNT_ID," +
					"J.DATE_CREATED, " +
					"J.DATE_MODIFIED, " +
					"J.JOB_STATUS, " +
					"J.ENCODER_SERVICE_JOB_ID, " +
					"J.ENCODER_SERVICE_JOB_STATUS, " +
					"J.ENCODER_SERVICE_JOB_PROGRESS, " +
					"J.ENCODER_SERVICE_JOB_PARAMS, " +
					"J.ENCODER_SERVICE_ERROR_CODE, " +
					"S.FOLDER_ID, " +
					"S.NAME, " +
					"S.URL_PATH, " +
					"(SELECT 0) AS DURATION " +
					", "+
					"(SELECT TOP 1 AE.FILENAME FROM PPS_SCO_ASSETS SA, PPS_ASSETS A, PPS_ASSET_ENTRIES AE WHERE S.SCO_ID = SA.SCO_ID AND S.VERSION = SA.VERSION AND SA.ASSET_ID = A.ASSET_ID AND SA.ASSET_TYPE = 0 AND  "+
					"+A.ASSET_ID = AE.ASSET_ID AND AE.FILENAME != '/common/players/flvplayer.swf') as FILENAME "+
					"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS S, PPS_SCOS S2 WHERE J.SCO_ID = S.SCO_ID AND S.SOURCE_SCO_ID = S2.SCO_ID AND S.DISABLED IS NULL AND S2.FOLDER_ID = ? "+
					") X WHERE 1=1";
		Statement ps = ctx.prepareStatement(sql, filter);
		ps.setId(1, folderId);
		Rows rows = ps.getRows();
		return rows;
	}
	
	
	/**
	 * Like listRecordingJobs, but selects jobs whose SCO has the given source SCO, and keeps only
	 * jobs in status Q, P or D, so finished and cancelled jobs drop out. The encoder error code
	 * column is not selected here.
	 */
	public static Rows listRecordingJobsBySourceScoId(Context ctx, Id sourceScoId, Filter filter) throws Exception {
		String sql = "SELECT * FROM (SELECT J.JOB_ID, J.SCO_ID, J.SOURCE_SCO_ID, J.ACCOUNT_ID," +
					"J.DATE_CREATED, " +
					"J.DATE_MODIFIED, " +
					"J.JOB_STATUS, " +
					"J.ENCODER_SERVICE_JOB_ID, " +
					"J.ENCODER_SERVICE_JOB_STATUS, " +
					"J.ENCODER_SERVICE_JOB_PROGRESS, " +
					"J.ENCODER_SERVICE_JOB_PARAMS, " +
					"S.FOLDER_ID, " +
					"S.NAME, " +
					"S.URL_PATH, "+ 
					"(SELECT 0) AS DURATION " +
					", "+
					"(SELECT TOP 1 AE.FILENAME FROM PPS_SCO_ASSETS SA, PPS_ASSETS A, PPS_ASSET_ENTRIES AE WHERE S.SCO_ID = SA.SCO_ID AND S.VERSION = SA.VERSION AND SA.ASSET_ID = A.ASSET_ID AND SA.ASSET_TYPE = 0 AND  "+
					"+A.ASSET_ID = AE.ASSET_ID AND AE.FILENAME != '/common/players/flvplayer.swf') as FILENAME "+
					"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS S WHERE J.SCO_ID = S.SCO_ID AND S.DISABLED IS NULL AND S.SOURCE_SCO_ID = ? "+ 
					"AND J.JOB_STATUS IN ('Q','P', 'D')" +
					") X WHERE 1=1";
		Statement ps = ctx.prepareStatement(sql, filter);
		ps.setId(1, sourceScoId);
		Rows rows = ps.getRows();
		return rows;
	}


	/**
	 * Loads a job by its primary key through the model fetch, returning all stored columns.
	 */
	public static Row getRecordingJob(Context ctx, Id jobId) throws Exception {
		Row jobRow = ctx.fetch(new RecordingConversionJob(jobId));
		return jobRow;
	}
	

	/**
	 * Looks up a job by the id the encoder service gave it, which is how a report from that
	 * service is matched to a job. The joined SCO must be enabled. As with getRow elsewhere in
	 * this class, no match ends in StatusException.NoData rather than null.
	 */
	public static Row getRecordingJobByEncoderServiceJobId(Context ctx, String encoderServiceJobId) throws Exception {
		String sql = "SELECT J.JOB_ID,J.SCO_ID,J.SOURCE_SCO_ID,J.DATE_CREATED, J.DATE_MODIFIED, S.ACCOUNT_ID, J.JOB_STATUS, S.NAME, " +
					"J.ENCODER_SERVICE_JOB_ID, J.ENCODER_SERVICE_JOB_PARAMS, J.ENCODER_SERVICE_JOB_STATUS, J.ENCODER_SERVICE_JOB_PROGRESS, S.URL_PATH "+ 
					"FROM PPS_RECORDING_CONVERSION_JOBS J, PPS_SCOS S WHERE J.ENCODER_SERVICE_JOB_ID = ? AND J.SCO_ID = S.SCO_ID AND S.DISABLED IS NULL";

		Statement ps = ctx.prepareStatement(sql, false);
		ps.setString(1, encoderServiceJobId);
		Row row = ps.getRow();
		return row;
	}

	
	/**
	 * Returns the enabled job of a SCO that is not in status X. If more than one such row exists,
	 * getRow returns whichever the database yields first.
	 */
	public static Row getRecordingJobByScoId(Context ctx, Id scoId) throws Exception {
		String sql = "SELECT * FROM PPS_RECORDING_CONVERSION_JOBS WHERE SCO_ID = ? AND JOB_STATUS!='X' AND DISABLED IS NULL";

		Statement ps = ctx.prepareStatement(sql, false);
		ps.setId(1, scoId);
		return ps.getRow();
	}


	/**
	 * Creates or requeues a job. An id from ctx.getNextId is assigned only when the caller gave
	 * none, and the passed job object is changed in place. The status is forced to Q whatever the
	 * caller set, so getNextQueuedJob will consider it.
	 */
	public static Row scheduleRecordingJob(Context ctx, RecordingConversionJob job) throws Exception {
		if(!job.contains(RecordingConversionJob.JOB_ID)) {
			job.set(RecordingConversionJob.JOB_ID, ctx.getNextId());
		}

		job.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_QUEUE);
		ctx.update(job);

		Id jobId = job.getId(RecordingConversionJob.JOB_ID);
		// Fetches again after the update, so the returned row holds every stored column and not
		// just the ones the caller set.
		Row jobRow = ctx.fetch(new RecordingConversionJob(jobId));
		return jobRow;
	}
	
	
	/**
	 * Disables every job row for the SCO and reverses its billing: CREDIT_MINUTE becomes the
	 * negative of DEBIT_MINUTE, so a job debited 30 minutes gets a credit of -30. With
	 * changeStatus true the status also becomes X. With false the status is kept, but the DISABLED
	 * date alone is enough to hide the job from getNextQueuedJob and the queue listings, which all
	 * require DISABLED IS NULL.
	 */
	public static void cancelRecordingJob(Context ctx, Id scoId, boolean changeStatus) throws Exception {
		String sql = "UPDATE PPS_RECORDING_CONVERSION_JOBS SET "+
						(changeStatus ? "JOB_STATUS='X', " : "")+
						"CREDIT_MINUTE = (0-DEBIT_MINUTE), DISABLED=GETUTCDATE() WHERE SCO_ID=?";

		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1,  scoId);
		ps.executeUpdate();
	}


	/**
	 * Writes a job's progress as reported by a worker. The job status and the encoder job status
	 * are put on the row whether or not they are null. Each other value is put on the row only
	 * when non-null, so a caller can pass null for any of them to leave out a column it does not
	 * want to touch.
	 */
	public static void updateRecordingJobStatus(Context ctx, Id jobId, String recordingJobStatus, String encoderServiceJobId,
											String encoderServiceJobStatus, Long encoderServiceJobProgress, Long credit,
											String hostName, String hostIpAddress, String encoderServiceErrorMessage, String encoderServiceErrorCode) throws Exception {
		RecordingConversionJob job = new RecordingConversionJob(jobId);
		job.set(RecordingConversionJob.JOB_STATUS, recordingJobStatus);
		job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS, encoderServiceJobStatus);
		if (encoderServiceJobId != null) {
			job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_ID, encoderServiceJobId);
		}

		if (encoderServiceJobProgress != null) {
			// Progress and credit are unwrapped to long here, so the null checks above are what
			// keep this from throwing on a missing value.
			job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_PROGRESS, encoderServiceJobProgress.longValue());
		}

		if (credit != null) {
			job.set(RecordingConversionJob.CREDIT_MINUTE, credit.longValue());
		}

		if (hostName != null) {
			job.set(RecordingConversionJob.REC_SERVICE_HOST_NAME, hostName);
		}

		if (hostIpAddress != null) {
			job.set(RecordingConversionJob.REC_SERVICE_IP_ADDRESS, hostIpAddress);
		}

		if (encoderServiceErrorMessage != null) {
			job.set(RecordingConversionJob.ENCODER_SERVICE_ERROR_MESSAGE, encoderServiceErrorMessage);
		}

		if (encoderServiceErrorCode != null) {
			job.set(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE, encoderServiceErrorCode);
		}

		ctx.update(job);
	}
	
	
	public static void registerRecording(Context ctx) throws Exception {
	}
	
	
	/**
	 * Gives the destination ACL a copy of each entry of the source ACL, in one INSERT ... SELECT.
	 * The same principal and permission pairs are kept, and only ACL_ID changes. Entries the
	 * destination already has are not checked for.
	 */
	public static void copyPermissions(Context ctx, Id srcAclId, Id destAclId) throws Exception {
		String sql = "INSERT INTO PPS_ACL_ENTRIES (ACL_ID, PRINCIPAL_ID, PERMISSION_ID) SELECT ?, "+
					"AE.PRINCIPAL_ID, AE.PERMISSION_ID FROM PPS_ACL_ENTRIES AE WHERE AE.ACL_ID = ?";

		Statement ps = ctx.prepareStatement(sql, false);
		// Placeholder order follows the SQL text: the destination id is the first ? in the SELECT
		// list and the source id the second, in the WHERE.
		ps.setId(1, destAclId);
		ps.setId(2, srcAclId);
		ps.executeUpdates();
	}


	/**
	 * Lists the recordings in one folder: SCOs of type 0 or 15 with icon 8, or with icon 1034 when
	 * the source SCO does not also have icon 1034. The LEFT OUTER JOIN keeps recordings that have
	 * no job, with NULL job columns, and gives one row per job when a SCO has several.
	 */
	public static Rows listRecordings(Context ctx, Id folderId, Filter filter) throws Exception {
		StringBuffer sbCheckDownloads = new StringBuffer();
		sbCheckDownloads.
							append(", " ).
							append("CASE ").
							append("  WHEN EXISTS(SELECT 1 FROM pps_actions a WHERE a.target_acl_id = s.sco_id  AND a.status in ( 'N' , 'I') AND a.action_type_id = 2) THEN 1 ").
							append("  ELSE 0 ").
							append("  END AS download_in_progress ");

		// Each flag subquery reads its ACL field from the source SCO when the recording's type is
		// 15 and from the recording itself otherwise, so type-15 rows report the values stored on
		// their source. DURATION is DATE_END minus DATE_BEGIN, while AF_DURATION and
		// AF_RECORDING_DURATION are the raw stored field values.
		String sql = "SELECT * FROM (SELECT S.SCO_ID, S.SOURCE_SCO_ID, S.NAME, S.FOLDER_ID, S.DESCRIPTION, S.TYPE, S.ICON, S.DISPLAY_SEQ, S.URL_PATH, "+
					"S.DATE_BEGIN, S.DATE_END, S.DATE_CREATED, S.DATE_MODIFIED, (S.DATE_END - S.DATE_BEGIN) AS DURATION, "+
					"(SELECT TOP 1 VALUE FROM PPS_ACL_FIELDS WHERE  ACL_ID = S.SCO_ID AND FIELD_ID = 115) AS AF_DURATION,"+
					"(SELECT VALUE FROM PPS_ACL_FIELDS WHERE  ACL_ID = S.SCO_ID AND FIELD_ID = 307) AS AF_RECORDING_DURATION,(SELECT "+
					"TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id "+
					"ELSE s.sco_id END "+
						  "AND field_id = 1000 AND s.disabled IS NULL) ssn) "+
						  "as use_webrtc_audio_video, "+
						  "(SELECT "+
					"TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id "+
					"ELSE s.sco_id END "+
						  "AND field_id = 1001 AND s.disabled IS NULL) ssn) "+
						  "as cas_delivered_recording, "+
						  "(SELECT "+
					"TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id "+
					"ELSE s.sco_id END "+
						  "AND field_id = 171 AND s.disabled IS NULL) ssn) "+
						  "as recording_edited, "+
						  "(SELECT "+
					"TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id "+
					"ELSE s.sco_id END "+
						  "AND field_id = 1249 AND s.disabled IS NULL) ssn) "+
						  "as recording_replaced, "+
						  "(SELECT "+
					"TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id "+
					"ELSE s.sco_id END "+
						  "AND field_id = 189 AND s.disabled IS NULL) ssn) "+
						  "as recording_edited_duration, "+
					"J.JOB_ID, J.ACCOUNT_ID, "+
					"J.JOB_STATUS, "+
				    "J.ENCODER_SERVICE_JOB_ID, "+
				    "J.ENCODER_SERVICE_JOB_STATUS, "+
				    "J.ENCODER_SERVICE_JOB_PROGRESS, "+
					"J.ENCODER_SERVICE_JOB_PARAMS, "+
					"J.ENCODER_SERVICE_ERROR_CODE, "+
				    "J.DATE_CREATED AS JOB_DATE_CREATED, J.DATE_MODIFIED AS JOB_DATE_MODIFIED, (SELECT TOP 1 value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag, "+
				    "CASE S.type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder, "+
					"(SELECT TOP 1 AE.FILENAME FROM PPS_SCO_ASSETS SA, PPS_ASSETS A, PPS_ASSET_ENTRIES AE WHERE S.SCO_ID = SA.SCO_ID AND S.VERSION = SA.VERSION AND SA.ASSET_ID = A.ASSET_ID AND SA.ASSET_TYPE = 0 " +
					"AND  +A.ASSET_ID = AE.ASSET_ID AND AE.FILENAME != '/common/players/flvplayer.swf') as FILENAME "+
		  			sbCheckDownloads.toString() +
				    "FROM PPS_SCOS S LEFT OUTER JOIN PPS_RECORDING_CONVERSION_JOBS J ON (S.SCO_ID = J.SCO_ID) WHERE S.FOLDER_ID = ? AND "+
					"S.TYPE IN (0,15) AND (S.ICON = 8 OR (S.ICON = 1034 AND NOT EXISTS (SELECT * FROM PPS_SCOS S2 WHERE S2.SCO_ID = S.SOURCE_SCO_ID AND S2.ICON = 1034)"+
					" )"+
					") AND S.DISABLED IS NULL) X WHERE 1=1 ";
		
		Statement ps = ctx.prepareStatement(sql, filter);
		// The folder id is the only placeholder, S.FOLDER_ID in the inner query; the download
		// fragment adds none.
		ps.setId(1, folderId);
		
		Rows rows = ps.getRows();
		return rows;

	}
	
	/**
	 * Lists the enabled SCOs generated from one source SCO, each with its job columns when a job
	 * exists. is_folder is 1 for SCO types -1 and -3.
	 */
	public static Rows listGeneratedRecordings(Context ctx, Id sourceScoId, Filter filter) throws Exception {
		String sql = "SELECT S.SCO_ID, S.SOURCE_SCO_ID, S.NAME, S.FOLDER_ID, S.DESCRIPTION, S.TYPE, S.ICON, S.DISPLAY_SEQ, S.URL_PATH, "+
					"S.DATE_BEGIN, S.DATE_END, S.DATE_CREATED, S.DATE_MODIFIED, (S.DATE_END - S.DATE_BEGIN) AS DURATION, "+
					"J.JOB_ID, J.ACCOUNT_ID, "+
					"J.JOB_STATUS, "+
				    "J.ENCODER_SERVICE_JOB_ID, "+
				    "J.ENCODER_SERVICE_JOB_STATUS, "+
				    "J.ENCODER_SERVICE_JOB_PROGRESS, "+ 
					"J.ENCODER_SERVICE_JOB_PARAMS, "+
				    "J.DATE_CREATED AS JOB_DATE_CREATED, J.DATE_MODIFIED AS JOB_DATE_MODIFIED, "+
				    "(SELECT TOP 1 value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag, "+
				    "CASE type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder "+
				    "FROM PPS_SCOS S LEFT OUTER JOIN PPS_RECORDING_CONVERSION_JOBS J ON (S.SCO_ID = J.SCO_ID) WHERE "+
					"S.SOURCE_SCO_ID = ? AND S.DISABLED IS NULL";

		Statement ps = ctx.prepareStatement(sql, filter);
		ps.setId(1, sourceScoId);
		Rows row = ps.getRows();
		return row;
	}
	
	
	/**
	 * Picks the next free numbered name of the form name(n) in a folder. A name longer than 52
	 * characters is cut to 52 and gets "..." added, making 55, and that shortened form is the
	 * pattern both searched for and returned.
	 */
	public static String getNextMp4Name(Context ctx, Id folderId, String name) throws Exception {
		if(name.length()>52) {
			name = name.substring(0,52)+"...";
		}
		
		String mp4NamePattern = name;
		String mp4Name = "";
		
		// IDX is the number between the last '(' and the closing ')' of the name
		String sql = "SELECT TOP 1 IDX FROM (SELECT REVERSE( SUBSTRING(REVERSE(NAME), 2, CHARINDEX('(', REVERSE(NAME))-2)) AS IDX FROM PPS_SCOS " +
					"WHERE FOLDER_ID = ? AND NAME LIKE ? AND LEN(NAME) <= LEN(?)+4 AND " +
					"DISABLED IS NULL "+
					") X WHERE ISNUMERIC(IDX) <> 0 " +
					"ORDER BY CAST(IDX AS INT) DESC";
		
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, folderId);
		ps.setString(2, mp4NamePattern+"(%)");
		ps.setString(3, mp4NamePattern);
		
		// With "Talk(1)" and "Talk(2)" present, IDX is 2 and the result is "Talk(3)". With no
		// numbered name present, getRow throws StatusException.NoData and the outer catch returns
		// "Talk(1)".
		try {
			Row row = ps.getRow();
			
			String lastIndexStr = "0";
			try {
				lastIndexStr = row.getString("idx");				
				Long lastIndex = 0L;
				
				if(lastIndexStr!=null && !lastIndexStr.equals(""))
					lastIndex = Long.parseLong(lastIndexStr);
				else
					lastIndex = 0L;

				mp4Name = mp4NamePattern + "("+(++lastIndex)+")";
			} catch (Exception e) {
				throw new StatusException.Invalid.Range(Sco.NAME, 0, 0, 60);
			}			
		} catch (StatusException.NoData e) {
			mp4Name = mp4NamePattern + "(1)";
		}
		
		return mp4Name;
	}
	
	
	/**
	 * Finds an enabled principal of type 24 in the account. getRow returns the first match and
	 * throws NoData when there is none.
	 */
	public static Row getProxyParticipantByAccount(Context ctx, Id accountId) throws Exception {
		String sql = "SELECT P.* FROM PPS_PRINCIPALS P WHERE P.ACCOUNT_ID = ? AND P.TYPE=24 AND P.DISABLED IS NULL";
		Statement ps = ctx.prepareStatement(sql, false);
		ps.setId(1, accountId);
		Row row = ps.getRow();
		return row;
	}
	
	
	/**
	 * Stores an encoder error record the same way scheduleRecordingJob stores a job: it assigns an
	 * id only when missing, changes the passed record, then fetches it back so the full stored row
	 * is returned.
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
	 * Plans a retry. DATE_RETRY and RETRY_NUMBER are set, and the encoder job id and progress are
	 * reset so the next attempt starts a new encoder job. Once the retry date passes,
	 * getNextQueuedJob treats a P or D job as claimable again and clears DATE_RETRY when it claims
	 * it.
	 */
	public static void updateJobRetryValues(Context ctx, Id jobId, Date retryDate, Long retryNumber) throws Exception {
		String sql = "UPDATE PPS_RECORDING_CONVERSION_JOBS SET DATE_RETRY = ?, RETRY_NUMBER = ?, "+
					"ENCODER_SERVICE_JOB_ID = NULL, ENCODER_SERVICE_JOB_PROGRESS = 0 WHERE JOB_ID=?";

		Statement ps = ctx.prepareStatement(sql, false);
		ps.setDate(1, retryDate);
		ps.setLong(2, retryNumber);
		ps.setId(3, jobId);
		ps.executeUpdate();
	}

	/**
	 * Returns a recording's duration in whole seconds, from the stored recording-duration or
	 * edited-duration ACL field. When both exist, the row with the lower field id is used. The
	 * value is read as a time of day, so "01:02:03" gives 1*3600 + 2*60 + 3 = 3723. Any failure
	 * returns -1, including no row (NoData) and a value that does not convert to a datetime.
	 */
	public static long getEditedRecordingDuration(Context ctx, Id acl_id) throws Exception {
		long result = -1;
		// The two field ids are looked up from FieldName and written into the SQL text; only the
		// ACL id is a bound parameter.
		String sql = "SELECT TOP 1 field_id, (datepart(hh, convert(datetime, value))*60*60 + datepart(mi, convert(datetime, value))*60 + datepart(ss, convert(datetime, value))) as value "+" FROM pps_acl_fields WHERE acl_id = ? and ( "+ 
							" field_id = "+FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION) + 
							" OR field_id = "+FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_EDITED_DURATION) +
								" ) order by field_id asc ";

		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, acl_id);
		try {
			Row row = ps.getRow();
			result = row.getLong("value");
		} catch (Exception e) {
			// no usable duration stored; -1 is returned
		}

		return result;
	}
	
	/**
	 * Sets HEIGHT and WIDTH on every entry of the asset except flvplayer.swf. Any exception is
	 * logged at info level and not rethrown, so callers go on even when the sizes were not stored.
	 */
	public static void updateAssetEntryHeightAndWidth(Context ctx, Id scoId, Id assetId, Long height, Long width) throws Exception {
		try {
			String sql = "UPDATE AE SET"+
					" HEIGHT=?"+
					", WIDTH=?"+
					" FROM PPS_ASSET_ENTRIES AE"+
					" WHERE AE.ASSET_ID = ?"+
					" AND AE.FILENAME != '/common/players/flvplayer.swf'";
	
			Statement ps = ctx.prepareStatement(sql);
			ps.setLong(1, height);
			ps.setLong(2, width);
			ps.setId(3, assetId);
			ps.executeUpdate();
		} catch (Exception e) {
	    	logger.info("Could not assign height and width to asset-id=" + assetId.getDatabaseId(), e);
		}
	}
	

	/**
	 * Returns one page of jobs, newest first, across the whole table or limited by the optional
	 * filters. pageNumber counts from 0: with pageSize 20, page 0 covers row numbers 1 to 20 and
	 * page 2 covers 41 to 60. The leading semicolon ends any statement before it, which SQL Server
	 * requires ahead of WITH.
	 */
	public static Rows getAllRecordingJobsPage(Context ctx, Integer pageSize, Integer pageNumber, Long accountId, 
							String jobStatus, Date startDate, Date endDate) throws Exception {
		String sql = ";WITH jobs AS ("+
					" SELECT *, ROW_NUMBER() OVER(ORDER BY DATE_CREATED desc) AS row_number FROM PPS_RECORDING_CONVERSION_JOBS "+
					createWhereClauseForJobsQuery(accountId, jobStatus, startDate, endDate)+
					") "+
					"SELECT * FROM jobs WHERE row_number BETWEEN ? AND ?";

		Statement ps = ctx.prepareStatement(sql);
		// The filter placeholders come first in the text, so the page bounds are bound at the
		// index returned by the helper, the next free one.
		int argCount = setParametersForJobsQuery(ps, accountId, jobStatus, startDate, endDate);
		ps.setLong(argCount++, pageSize*(pageNumber)+1);
		ps.setLong(argCount++, pageSize*(pageNumber+1));
		
		return ps.getRows();
	}
	
	
	/**
	 * Counts the jobs matched by the same optional filters as getAllRecordingJobsPage, for use as
	 * the total alongside a page.
	 */
	public static Long getTotalNumberOfJobs(Context ctx, Long accountId, String jobStatus, Date startDate, Date endDate) throws Exception {
		String sql = "SELECT COUNT(*) AS total FROM PPS_RECORDING_CONVERSION_JOBS "+
					createWhereClauseForJobsQuery(accountId, jobStatus, startDate, endDate);

		Statement ps = ctx.prepareStatement(sql);
		setParametersForJobsQuery(ps, accountId, jobStatus, startDate, endDate);
		Row row = ps.getRow();
		
		return row.getLong("total");
	}


	/**
	 * Builds the WHERE clause for the job report queries, adding each condition only for a
	 * non-null argument. The date range is added only when both dates are given; one date alone is
	 * ignored. For example, accountId 7 and status "Q" give "WHERE ACCOUNT_ID = ? AND JOB_STATUS =
	 * ? ". With no filters it returns an empty string. The order of the conditions must match
	 * setParametersForJobsQuery.
	 */
	private static String createWhereClauseForJobsQuery(Long accountId, String jobStatus, Date startDate, Date endDate) {
		Boolean whereFlag = false;
		String whereSql = "";

		if (accountId != null) {
			whereSql += "WHERE ACCOUNT_ID = ? ";
			whereFlag = true;
		}

		if (jobStatus != null) {
			whereSql += (whereFlag ? "AND ":"WHERE ");
			whereSql += "JOB_STATUS = ? ";
			whereFlag = true;
		}

		if ((startDate != null) && (endDate != null)) {
			whereSql += (whereFlag ? "AND ":"WHERE ");
			// BETWEEN includes both ends, so jobs created exactly at startDate or endDate are
			// counted.
			whereSql += "DATE_CREATED BETWEEN ? AND ? ";
			whereFlag = true;
		}
		return whereSql;
	}


	/**
	 * Binds values for the placeholders made by createWhereClauseForJobsQuery, under the same null
	 * checks and in the same order, starting at index 1. It returns the next unused index: 1 with
	 * no filters, 5 with all four.
	 */
	private static int setParametersForJobsQuery(Statement ps, Long accountId, String jobStatus, Date startDate, Date endDate) throws Exception {
		int argCount = 1;

		if (accountId != null) {
			ps.setLong(argCount++, accountId);
		}
		if (jobStatus != null) {
			ps.setString(argCount++, jobStatus);
		}
		if ((startDate != null) && (endDate != null)) {
			ps.setDate(argCount++, startDate);
			ps.setDate(argCount++, endDate);
		}

		return argCount;
	}

	
	/**
	 * Returns every error record stored for the job, in whatever order the database yields them.
	 */
	public static Rows getConversionHistory(Context ctx, Long jobId) throws Exception {
		String sql = "SELECT * FROM PPS_ENCODER_JOB_ERROR_RECORDS WHERE JOB_ID = ?";

		Statement ps = ctx.prepareStatement(sql, false);
		ps.setLong(1, jobId);

		return ps.getRows();
	}

	
	/**
	 * Loads the whole PPS_ENCODER_ERRORS table, with no filter or parameters.
	 */
	public static Rows getRetryRules(Context ctx) throws Exception {
		String sql = "SELECT * FROM PPS_ENCODER_ERRORS";

		Statement ps = ctx.prepareStatement(sql, false);
		return ps.getRows();
	}

	/**
	 * Same as the full overload, with includeGenAIInfo and includeAccountFlags both false.
	 */
	public static Rows listMyRecordings(Context ctx, Id accountId, Id principalId, ActionRequest req, Boolean ownedRecordings, boolean includeViewCount, boolean includeSize, Id filterParentScoId, boolean isBlogGen, boolean isFilterFailed) throws Exception {
		return listMyRecordings(ctx, accountId, principalId, req, ownedRecordings, includeViewCount, includeSize, filterParentScoId, isBlogGen, isFilterFailed, false, false);
	}
	
	/**
	 * Lists the recordings a user can reach through hosted or owned meetings in their folders, or
	 * in one given parent SCO. It builds a CTE prefix and a main query, adds optional columns and
	 * filters by flag, and finally binds parameters in the order the placeholders appear. Any new
	 * ? in the text must get a bind call at the same position below.
	 */
	public static Rows listMyRecordings(Context ctx, Id accountId, Id principalId, ActionRequest req, Boolean ownedRecordings, boolean includeViewCount, boolean includeSize, Id filterParentScoId, boolean isBlogGen, boolean isFilterFailed, boolean includeGenAIInfo, boolean includeAccountFlags) throws Exception {
		// The source of principal ids depends on this flag, and it also adds an extra column and
		// OUTER APPLY further down.
		boolean isMarketoAccount = AccountManager.isMarketoAccount(ctx, accountId);
		// The permission list holds only the HOST permission; it is joined with commas into the IN
		// lists of the SQL.
		List<Long> permissionsIds = new ArrayList<>(Arrays.asList(Long.valueOf(AclEntry.ENUM_PERM.getEnumValue(AclEntry.HOST))));
		String principalIdsString;
		if(isMarketoAccount) {
			principalIdsString = PrincipalDAL.getAllPrincipalsForMarketoUser(ctx, principalId);
		} else {
			Rows groupIdRows = PrincipalDAL.getAllAssociatedPrincipalsForUser(ctx, principalId);
			// The ids are put into the SQL as a comma-separated list, not bound, and are reused in
			// several IN clauses below.
			principalIdsString = DBUtilityQueries.columnToCsvString(groupIdRows.toList(), "group-id");
		}
		
		// An empty id list would leave IN () in the SQL. An empty result is returned instead of
		// running the query.
		if(principalIdsString.isEmpty()) {
			return DBRows.getRows(new ArrayList<Row>());
		}

		StringBuilder preText = new StringBuilder();
		preText.append(ctx.getUtilityQueries().withRecursive());
		// Without a parent SCO, t_my_folders starts from the account's folder-type SCOs that are
		// the user's shortcut folders or are listed for the user in the named webinar license
		// table, and the recursive part adds every enabled folder below them. t_recording_folders
		// then adds meetings the user's principals host or the user owns, plus the source SCOs of
		// events the user's principals host. The placeholders here are bound at the start of the
		// binding block.
		if (filterParentScoId == null) {
			preText.append("t_my_folders (folder_id) AS ");
			preText.append("(SELECT s.sco_id FROM pps_scos s ");
			preText.append("\tWHERE s.account_id = ? AND s.type = ? AND s.disabled IS NULL ");
			preText.append("      AND (sco_id IN (SELECT sco_id FROM pps_sco_shortcuts sc WHERE sc.acl_id = ?) ");
			preText.append("\t\t   OR ");
			preText.append("           sco_id IN (SELECT license_id FROM pps_named_webinar_license_allocation nwla WHERE principal_id = ?)) ");
			preText.append("UNION ALL ");
			preText.append("SELECT ss.sco_id FROM pps_scos ss ");
			preText.append("\tJOIN t_my_folders mf ON mf.folder_id = ss.folder_id ");
			preText.append("WHERE ss.disabled IS NULL AND ss.type = ?) ");
			preText.append(",t_recording_folders as (SELECT folder_id FROM t_my_folders UNION ALL " +
					"SELECT s1.sco_id FROM pps_scos s1 WHERE s1.account_id = ? AND s1.type = ? AND s1.disabled IS NULL and ( exists (select 1 from pps_acl_entries ae where "
					+ "ae.principal_id in ("+ principalIdsString +") and ae.acl_id = s1.sco_id and ae.permission_id in ("+ StringUtils.join(permissionsIds, ',')+"))"
					+ " or exists(select 1 from pps_acls acl where acl.acl_id = s1.sco_id and owner_principal_id = ?) )"
					+ " UNION ALL SELECT DISTINCT event_sco.source_sco_id FROM pps_scos event_sco WHERE event_sco.account_id = ? AND event_sco.type = ? AND event_sco.disabled IS NULL AND EXISTS (SELECT 1 FROM pps_acl_entries ae_event WHERE ae_event.acl_id = event_sco.sco_id AND ae_event.principal_id IN ("
					+ principalIdsString + ") AND ae_event.permission_id IN ("+ AclEntry.ENUM_PERM.getEnumValue(AclEntry.HOST)+ ")))");
		} else {
			// With a parent SCO, the folder set is that single SCO, if it is enabled and in the
			// account; its two placeholders are bound first.
			preText.append(
					"t_recording_folders (folder_id) AS (SELECT s.sco_id FROM pps_scos s \tWHERE s.account_id = ? and s.sco_id=? and s.disabled IS NULL ) ");
		}

		StringBuilder cmdText = new StringBuilder();
		// In pagination mode, wrapWithRowId numbers the rows and falls back to "sco_id DESC".
		// Otherwise ROW_NUMBER follows the request's ORDER BY, with the same default, and row_count
		// (read by list-my-recordings as the total) counts the rows the outer filter keeps.
		if ( ConfigProperty.dbUseSqlPaginationMode )
			cmdText.append("\tSELECT DISTINCT ");
		else
		{
			// Outside pagination mode, the main query is wrapped so ROW_NUMBER and the total can
			// be computed over the inner rows.
			cmdText.append("SELECT *, COUNT(*) OVER() AS row_count FROM (SELECT ");
			
			Filter reqFilter = new Filter(req);
			reqFilter.buildUtilityQueries(ctx.getUtilityQueries());
			String orderBy = !StringUtils.isEmpty(reqFilter.getOrderBySQL()) ? reqFilter.getOrderBySQL() : " ORDER BY sco_id DESC";	
			String reverseOrderBy = orderBy;		
			// reverseOrderBy swaps a trailing ASC with DESC or the other way round.
			reverseOrderBy = reverseOrderBy.endsWith(" ASC") ? reverseOrderBy.replace(" ASC", " DESC") : reverseOrderBy.replace(" DESC", " ASC");
			
			cmdText.append("        ROW_NUMBER() OVER ("+orderBy+") as row_id, ");
		}
		cmdText.append("\t\trecording.sco_id, ");
		cmdText.append("\t\trecording.account_id, ");
		cmdText.append("\t\trecording.name, ");
		cmdText.append("\t\trecording.description, ");
		cmdText.append("\t\trecording.type, ");
		cmdText.append("\t\trecording.icon, ");
		cmdText.append("\t\trecording.url_path, ");
		cmdText.append("\t\trecording.date_created, ");
		cmdText.append("    \trecording.version, ");
		// Prefers the stored duration field, turned into seconds by getDuration, and falls back to
		// the seconds between date_begin and date_end when none is stored.
		cmdText.append("        ISNULL(t_duration.duration, DATEDIFF(ss, recording.date_begin, recording.date_end)) AS duration, ");
		cmdText.append("    t_recording_edited.recording_edited AS recording_edited, ");
		cmdText.append("    t_recording_edited_duration.recording_edited_duration AS recording_edited_duration, ");
		cmdText.append("    t_recording_replaced.recording_replaced AS recording_replaced, ");
		if (includeAccountFlags) {
			// defaults to 'true' when the account has no value stored
			cmdText.append("    COALESCE(t_full_caption_transcript.full_caption_transcript, 'true') AS full_caption_transcript, ");
		}
		// This column exists only for accounts where isMarketoAccount is true; the OUTER APPLY
		// that provides it is added under the same condition.
		cmdText.append(isMarketoAccount ? "    t_recording_on_demand_access.recording_on_demand_access AS recording_on_demand_access, " : "");
		cmdText.append("\t\tt_filename.filename, ");
		cmdText.append("\t\tt_folder.parent_sco_id, ");
		cmdText.append("\t\tt_folder.parent_is_folder, ");
		cmdText.append("\t\tt_folder.parent_name, ");
		cmdText.append("\t\tt_folder.parent_url_path, ");

		cmdText.append("\t\t1 AS is_my_recording, ");
		
		// Fetches value of AF_USE_WEBRTC_AUDIO_VIDEO
		cmdText.append("\t\t(SELECT TOP 1 ssn.* FROM "+
		 "(SELECT value FROM pps_acl_fields WHERE acl_id = CASE(recording.type) WHEN 15 THEN recording.source_sco_id ELSE recording.sco_id END "+
         "AND field_id = 1000 AND recording.disabled IS NULL) ssn) as is_webrtc_audio_video, ");
	
		cmdText.append("\t\t(SELECT TOP 1 ssn.* FROM "+
		 "(SELECT value FROM pps_acl_fields WHERE acl_id = CASE(recording.type) WHEN 15 THEN recording.source_sco_id ELSE recording.sco_id END "+
			 "AND field_id = 1001 AND recording.disabled IS NULL) ssn) as cas_delivered_recording, ");

		// The storage and view-count columns contain no placeholders, so turning them on or off
		// does not shift the bind indexes.
		cmdText.append(includeSize ? " "
									+ "(SELECT TOP 1 total_system_storage_kb FROM REPORTING_VIEW_DISK_USAGE WHERE dim_sco_details_sco_id = recording.sco_id) as sco_user_storage_kb ," : "");
		
		cmdText.append(includeViewCount ? "(SELECT count(*) FROM pps_transcripts vtr WHERE vtr.sco_id = recording.sco_id AND vtr.status IN ('P', 'F', 'C', 'I')) AS recording_view_count, " : "");
		// 1 when the t_is_public apply found an entry, 0 otherwise.
		cmdText.append("\t\t(CASE WHEN t_is_public.permission_id IS NOT NULL THEN 1 ELSE 0 END) AS is_public_recording, ");
		cmdText.append("\t\tt_download_in_progress.download_in_progress ");

		// Adds blog columns: status, body and modified date of the latest type-11 action, the
		// recording id, the stored variant or -1 when none, and the recording's language.
		if ( isBlogGen ) {
			cmdText.append(", t_blogGen.status AS \"blog-status\", t_blogGen.BODY AS \"blog-status-details\", t_blogGen.DATE_MODIFIED AS \"blog-date-modified\", ");
			cmdText.append("recording.sco_id AS \"rec-sco\", COALESCE(t_blogGenVariant.value, -1) AS variant, ");
			cmdText.append("recording.lang AS lang ");
		}

		// Adds status, body and date of the type-14 and type-15 actions on the recording as
		// separate chapter and summary columns.
		if ( includeGenAIInfo ) {
			cmdText.append(" ,t_recordingGenChapter.status AS \"recording-genai-chapter-status\", t_recordingGenChapter.BODY AS \"recording-genai-chapter-status-details\", t_recordingGenChapter.DATE_MODIFIED AS \"recording-genai-chapter-date-modified\", ");
			cmdText.append(" t_recordingGenSummary.status AS \"recording-genai-summary-status\", t_recordingGenSummary.BODY AS \"recording-genai-summary-status-details\", t_recordingGenSummary.DATE_MODIFIED AS \"recording-genai-summary-date-modified\" ");
		}
		cmdText.append("\tFROM pps_scos recording ");
		// The join keeps only recordings whose folder is in t_recording_folders; this is where the
		// CTE limits the result.
		cmdText.append("\t    JOIN t_recording_folders  mf ON mf.folder_id = recording.folder_id ");
		// CROSS APPLY drops any recording with no matching asset entry of the bound output type
		// for its current version. Player and shell.swf entries, with forward or backslash paths,
		// are passed over unless the recording's field 1001 is 'true', in which case any entry
		// qualifies.
		cmdText.append("\t\tCROSS APPLY (SELECT TOP 1 AE.FILENAME FROM pps_sco_assets sa ");
		cmdText.append("\t\t                    JOIN pps_assets a ON a.asset_id = sa.asset_id ");
		cmdText.append("\t\t\t\t\t\t\tJOIN pps_asset_entries ae ON ae.asset_id = a.asset_id ");
		cmdText.append("\t\t\t\t\t\t\tLEFT JOIN pps_acl_fields af ON af.acl_id = recording.sco_id AND af.field_id=1001 ");
		cmdText.append("\t\t\t\t\t\tWHERE 1=1 AND recording.sco_id = sa.sco_id ");
		cmdText.append(" \t\t\t\t\t\t\tAND recording.version = sa.version ");
		cmdText.append("\t\t\t\t\t\t\tAND sa.asset_type = ? ");
		cmdText.append("\t\t\t\t\t\t\tAND a.asset_id = ae.asset_id ");
		cmdText.append("\t\t\t\t\t\t\tAND ((ae.filename <> '/common/players/flvplayer.swf' ");
		cmdText.append("\t\t\t\t\t\t\t\t\tAND ae.filename NOT LIKE '%/shell.swf' ");
		cmdText.append("\t\t\t\t\t\t\t\t\tAND ae.filename NOT LIKE '%\\shell.swf') ");
		cmdText.append("\t\t\t\t\t\t\t\tOR (af.value = 'true')) ");
		cmdText.append("\t\t\t\t\t\t) as t_filename ");
		// CROSS APPLY also needs the recording to be enabled and its parent SCO row to exist;
		// parent_is_folder is 1 only for parent type -1.
		cmdText.append("\t\tCROSS APPLY (SELECT TOP 1 sco_id as parent_sco_id, name as parent_name, ");
		cmdText.append("\t\t\t\t\t\t\tCASE folder.type WHEN -1 THEN 1 ELSE 0 END AS parent_is_folder, ");
		cmdText.append("\t\t\t\t\t\t\ttype as parent_type, ");
		cmdText.append("\t\t\t\t\t\t\turl_path AS parent_url_path ");
		cmdText.append("\t\t\t\t\t\t\tFROM pps_scos folder ");
		cmdText.append("\t\t\t\t\t\tWHERE recording.disabled IS NULL ");
		cmdText.append("\t\t\t\t\t\t\tAND recording.folder_id = folder.sco_id ");
		cmdText.append("\t\t\t\t\t\t) t_folder ");
		// t_is_public is non-null when principal -10 has an entry whose permissions_granted has
		// either bound permission bit set.
		cmdText.append("\t\tOUTER APPLY (SELECT TOP 1 ae.permission_id FROM pps_acl_entries ae ");
		cmdText.append("\t\t                JOIN pps_permissions p ON p.permission_id = ae.permission_id ");
		cmdText.append("\t\t                   WHERE recording.sco_id = ae.acl_id ");
		cmdText.append("\t\t                      AND ae.principal_id = -10 ");
		cmdText.append("                              AND ((p.permissions_granted & ?) > 0 OR (p.permissions_granted & ?) > 0) ");
		cmdText.append("                    ) t_is_public ");
		// The action type here is bound to Action.TYPE_BUILD.
		cmdText.append("\t\tOUTER APPLY (SELECT CASE ");
    	cmdText.append("\t\t                WHEN EXISTS(SELECT 1 FROM pps_actions a WHERE a.target_acl_id = recording.sco_id  AND a.status in ( 'N' , 'I') AND a.action_type_id = ?) THEN 1 ");
    	cmdText.append("                        ELSE 0 ");
    	cmdText.append("                        END AS download_in_progress");
    	cmdText.append("                    ) AS t_download_in_progress ");
			// Duration from the stored recording-duration field, converted by the dialect's
			// getDuration; NULL when the field is missing, which lets the ISNULL fallback take
			// over.
			cmdText.append("        OUTER APPLY (SELECT TOP 1 "+ctx.getUtilityQueries().getDuration("value")+" AS duration ");
			cmdText.append("                        FROM pps_acl_fields af WHERE af.acl_id = recording.sco_id ");
			cmdText.append("                           AND field_id="+FieldName.ENUM_FIELDS.getEnumValue(FieldName.AF_RECORDING_DURATION)); 
			cmdText.append("\t\t) t_duration ");
			// Like the other per-recording flags, edited and replaced are read from the source SCO
			// for type-15 recordings.
			cmdText.append(" \t\tOUTER APPLY (SELECT TOP 1 af.value as recording_edited FROM pps_acl_fields af WHERE "); 
			cmdText.append("   \t\t\taf.acl_id = CASE(recording.type) WHEN 15 THEN recording.source_sco_id ELSE recording.sco_id END AND af.field_id = 171 AND ");
			cmdText.append("   \t\t\trecording.disabled IS NULL) t_recording_edited ");
			cmdText.append(" \t\tOUTER APPLY (SELECT TOP 1 af.value as recording_replaced FROM pps_acl_fields af WHERE "); 
			cmdText.append("   \t\t\taf.acl_id = CASE(recording.type) WHEN 15 THEN recording.source_sco_id ELSE recording.sco_id END AND af.field_id = 1249 AND ");
			cmdText.append("   \t\t\trecording.disabled IS NULL) t_recording_replaced ");
			// The caption setting is read from the account's own ACL fields, not the recording's.
			// This adds a placeholder that is bound to accountId only when includeAccountFlags is
			// set.
			if (includeAccountFlags) {
				cmdText.append(" \t\tOUTER APPLY (SELECT TOP 1 af.value as full_caption_transcript FROM pps_acl_fields af WHERE "); 
				cmdText.append("   \t\t\taf.acl_id = ? AND af.field_id = "+FieldName.ENUM_FIELDS.getEnumValue(FieldName.AF_FULL_CAPTION_TRANSCRIPT)+") t_full_caption_transcript ");
			}

			// Marketo accounts only
			cmdText.append((isMarketoAccount ? " \t\tOUTER APPLY (SELECT TOP 1 af.value as recording_on_demand_access FROM pps_acl_fields af WHERE "
											+ "af.acl_id = CASE(recording.type) WHEN 15 THEN recording.source_sco_id ELSE recording.sco_id END "
											+ "AND af.field_id = 1283 AND recording.disabled IS NULL) t_recording_on_demand_access " 
											: ""));

			// Edited duration in seconds, from field 189 of the recording or of its source for
			// type 15.
			cmdText.append(" OUTER APPLY (SELECT TOP 1 "+ctx.getUtilityQueries().getDuration("af.value")+"    AS recording_edited_duration ");
			cmdText.append(" FROM pps_acl_fields af ");
		 	cmdText.append(" WHERE af.acl_id = CASE(recording.type) WHEN 15 THEN recording.source_sco_id ELSE recording.sco_id END ");
		 	cmdText.append(" AND af.field_id = 189 ");
		 	cmdText.append(" AND ");
		 	cmdText.append("   \t\t\trecording.disabled IS NULL) t_recording_edited_duration ");

		 	// Only t_blogGen and t_blogGenVariant are read by the selected columns; the
		 	// event-details and field-1301 applies add no output columns.
		 	if ( isBlogGen ) {
				cmdText.append(" OUTER APPLY (SELECT TOP 1 status, DATE_MODIFIED, BODY FROM PPS_ACTIONS WHERE ACTION_TYPE_ID = 11 AND target_acl_id = recording.sco_id) t_blogGen ");
			
				cmdText.append(" OUTER APPLY (SELECT TOP 1 EVENT_STATUS FROM PPS_EVENT_DETAILS WHERE EVENT_ID = recording.sco_id) t_eventDetails ");
				
				cmdText.append(" OUTER APPLY (SELECT TOP 1 value FROM PPS_ACL_FIELDS WHERE acl_id = recording.sco_id AND field_id = 1301) t_blogGen_rec ");
				
				cmdText.append(" OUTER APPLY (SELECT TOP 1 value FROM PPS_ACL_FIELDS WHERE acl_id = recording.sco_id AND field_id = 1303) t_blogGenVariant ");
			}

			if ( includeGenAIInfo ) {
				cmdText.append(" OUTER APPLY (SELECT TOP 1 status, DATE_MODIFIED, BODY FROM PPS_ACTIONS WHERE ACTION_TYPE_ID = 14 AND target_acl_id = recording.sco_id) t_recordingGenChapter ");

				cmdText.append(" OUTER APPLY (SELECT TOP 1 status, DATE_MODIFIED, BODY FROM PPS_ACTIONS WHERE ACTION_TYPE_ID = 15 AND target_acl_id = recording.sco_id) t_recordingGenSummary ");
			}

			// Keeps enabled, finished recordings (date_end set) of the two bound types. The icon
			// test has the same shape as in listRecordings: the first icon value, or the second
			// when the source SCO does not also have it.
			cmdText.append("  \t\t\tWHERE recording.type IN (?, ?) ");
			cmdText.append("\t\t\t\tAND recording.disabled IS NULL ");
			cmdText.append("\t\t\t\tAND recording.date_end IS NOT NULL ");
			cmdText.append("\t\t\t\tAND (recording.icon = ? OR (recording.icon = ? ");
			cmdText.append("\t\t\t\tAND NOT EXISTS (SELECT 1 FROM pps_scos s2 WHERE s2.sco_id = recording.source_sco_id AND s2.icon = ?) ");
			cmdText.append("\t\t\t\t\t) ");
			cmdText.append("\t\t\t\t) ");
			// A recording is kept in either of two cases. The first is when its folder is a
			// meeting of the account that the user's principals host or the user owns. The second
			// is when there is no hosted event on that meeting whose time lies fully outside the
			// recording. For example, with an event from 10:00 to 11:00, a recording from 14:00 to
			// 15:00 passes only through the first case, while one from 10:30 to 11:30 can pass
			// through the second. Where the user hosts no event on the meeting, the second case
			// always holds.
			cmdText.append("\t\t\t\tAND (");
			cmdText.append("\t\t\t\t\tEXISTS (");
			cmdText.append("\t\t\t\t\t\tSELECT 1 FROM pps_scos meeting_sco ");
			cmdText.append("\t\t\t\t\t\tWHERE meeting_sco.sco_id = recording.folder_id ");
			cmdText.append("\t\t\t\t\t\t\tAND meeting_sco.account_id = ? ");
			cmdText.append("\t\t\t\t\t\t\tAND meeting_sco.type = ? ");
			cmdText.append("\t\t\t\t\t\t\tAND meeting_sco.disabled IS NULL ");
			cmdText.append("\t\t\t\t\t\t\tAND (");
			cmdText.append("\t\t\t\t\t\t\t\tEXISTS (");
			cmdText.append("\t\t\t\t\t\t\t\t\tSELECT 1 FROM pps_acl_entries ae ");
			cmdText.append("\t\t\t\t\t\t\t\t\tWHERE ae.principal_id IN ("+principalIdsString+") ");
			cmdText.append("\t\t\t\t\t\t\t\t\t\tAND ae.acl_id = meeting_sco.sco_id ");
			cmdText.append("\t\t\t\t\t\t\t\t\t\tAND ae.permission_id IN ("+StringUtils.join(permissionsIds, ',')+")");
			cmdText.append("\t\t\t\t\t\t\t\t) ");
			cmdText.append("\t\t\t\t\t\t\t\tOR EXISTS (");
			cmdText.append("\t\t\t\t\t\t\t\t\tSELECT 1 FROM pps_acls acl ");
			cmdText.append("\t\t\t\t\t\t\t\t\tWHERE acl.acl_id = meeting_sco.sco_id ");
			cmdText.append("\t\t\t\t\t\t\t\t\t\tAND owner_principal_id = ? ");
			cmdText.append("\t\t\t\t\t\t\t\t) ");
			cmdText.append("\t\t\t\t\t\t\t) ");
			cmdText.append("\t\t\t\t\t) ");
			cmdText.append("\t\t\t\t\tOR NOT EXISTS (");
			cmdText.append("\t\t\t\t\t\tSELECT 1 FROM pps_scos event_sco ");
			cmdText.append("\t\t\t\t\t\tJOIN pps_acl_entries ae_event ON ae_event.acl_id = event_sco.sco_id ");
			cmdText.append("\t\t\t\t\t\tWHERE event_sco.source_sco_id = recording.folder_id ");
			cmdText.append("\t\t\t\t\t\t\tAND event_sco.type = ? ");
			cmdText.append("\t\t\t\t\t\t\tAND event_sco.disabled IS NULL ");
			cmdText.append("\t\t\t\t\t\t\tAND ae_event.principal_id IN ("+principalIdsString+") ");
			cmdText.append("\t\t\t\t\t\t\tAND ae_event.permission_id IN ("+AclEntry.ENUM_PERM.getEnumValue(AclEntry.HOST)+")");
			cmdText.append("\t\t\t\t\t\t\tAND NOT (event_sco.date_end > recording.date_begin AND event_sco.date_begin < recording.date_end)");
			cmdText.append("\t\t\t\t\t) ");
			cmdText.append("\t\t\t\t) ");
			cmdText.append("   ) x ");
			cmdText.append("WHERE 1=1 ");
			// Applied to the outer derived table x, so it can test the computed is_my_recording
			// column.
			if (Boolean.TRUE.equals(ownedRecordings)) {
				cmdText.append(" AND is_my_recording = 1 ");
			}
			// Blog mode keeps recordings whose field 1000 is 'true' and whose duration is between
			// 15 and 120 minutes. The edited duration is tested when present, and the plain
			// duration otherwise.
			if ( isBlogGen ) {
				cmdText.append(" AND is_webrtc_audio_video = ? ");
				cmdText.append(" AND ( ");
				cmdText.append("   (recording_edited_duration IS NOT NULL AND recording_edited_duration >= ? AND recording_edited_duration <= ?) ");
				cmdText.append("   OR ");
				cmdText.append("   (recording_edited_duration IS NULL AND duration IS NOT NULL AND duration >= ? AND duration <= ?) ");
				cmdText.append(" ) ");
				// With isFilterFailed, a recording with no blog action has a NULL status, so NOT
				// IN is not true and the row is left out. Without it, only recordings with no blog
				// action are kept.
				if ( isFilterFailed ) {
					cmdText.append(" AND (" + ctx.getUtilityQueries().escapeIdentifier("blog-status") + " NOT IN ('S', 'E')) ");
				} else {
					cmdText.append(" AND (" + ctx.getUtilityQueries().escapeIdentifier("blog-status") + " is NULL) ");
				}
			}

		String sql = null;
		Filter filter = null;
		// In pagination mode, wrapWithRowId combines the prefix, the main query and the request
		// into the final SQL and Filter, ordering by sco_id DESC when the request gives no order.
		if ( ConfigProperty.dbUseSqlPaginationMode ) {
			DBUtilityQueries.SQLCommandDTO dto = ctx.getUtilityQueries().new SQLCommandDTO(req, preText.toString(), cmdText.toString(), "sco_id DESC");
			ctx.getUtilityQueries().wrapWithRowId(dto);
			sql = dto.OutputSQL;
			filter = dto.Filter;
		}
		else {
			filter = new Filter(req);
			sql = preText.toString() + cmdText.toString();
			cmdText.append(" {where_sql} ");
			cmdText.append(" ORDER BY row_id ASC");			
		}
		Statement ps = ctx.prepareStatement(sql, filter);

		// The binding order follows the text: the CTE placeholders, then those in the APPLY
		// clauses, then the main WHERE, then the blog filter.
		int index = 1;
		if(filterParentScoId == null) {
			
			ps.setId(index++, accountId);
			ps.setLong(index++, Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_FOLDER));
			ps.setId(index++, principalId);
			ps.setId(index++, principalId);
			//this is the one used in recursive-part
			ps.setLong(index++, Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_FOLDER));
			ps.setId(index++, accountId);
			ps.setLong(index++, Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_MEETING));
			ps.setId(index++, principalId);
			ps.setId(index++, accountId);
			// Bound to the event_sco.type placeholder in the last branch of t_recording_folders.
			ps.setLong(index++, Sco.TYPE_EVENT);
		} else {
			ps.setId(index++, accountId);
			ps.setId(index++, filterParentScoId);
		}

		// These three fill, in order, the asset type in t_filename and the two permission bits
		// tested in t_is_public.
		ps.setLong(index++, ScoAsset.ENUM_TYPE.getEnumValue(ScoAsset.TYPE_OUTPUT));
		ps.setLong(index++, Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_SEE_IN_LIST));
		ps.setLong(index++, Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_VIEW));

		ps.setLong(index++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_BUILD));

		if (includeAccountFlags) {
			ps.setId(index++, accountId);
		}

		ps.setLong(index++, Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_CONTENT));
		ps.setLong(index++, Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_LINK));
	
		// The second and third values are the same icon: one is compared with the recording's
		// icon, the other with the source SCO's icon in the NOT EXISTS test.
		ps.setLong(index++, Sco.ENUM_ICON.getEnumValue(Sco.ICON_ARCHIVE));
		ps.setLong(index++, Sco.ENUM_ICON.getEnumValue(Sco.ICON_MP4_ARCHIVE));
		ps.setLong(index++, Sco.ENUM_ICON.getEnumValue(Sco.ICON_MP4_ARCHIVE));
		
		// Account, meeting type and owner are for the meeting branch of the access test; the event
		// type is for its NOT EXISTS branch.
		ps.setId(index++, accountId);
		ps.setLong(index++, Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_MEETING));
		ps.setId(index++, principalId);
		ps.setLong(index++, Sco.TYPE_EVENT);
		
		// Fills the blog filter in the order the text needs: the field value 'true', then the
		// edited-duration bounds, then the plain-duration bounds, each 900 to 7200 seconds.
		if( isBlogGen ) {
			ps.setString(index++, "true");
			ps.setLong(index++, 15 * 60); // 15 minutes in seconds, as the durations are counted
			ps.setLong(index++, 120 * 60); // 120 minutes in seconds
			ps.setLong(index++, 15 * 60); // 15 minutes in seconds
			ps.setLong(index, 120 * 60); // 120 minutes in seconds
		}

		return ps.getRows();

	}	

}
