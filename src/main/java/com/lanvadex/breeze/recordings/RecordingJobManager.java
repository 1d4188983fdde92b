/*
 * Exposes recording actions through one dispatcher. Encoder-facing handlers hand out MP4
 * conversion jobs and take status reports, producer handlers schedule, inspect and cancel jobs,
 * and consumer handlers list recordings and resources and drive the edit, replace and revert
 * flows. Handlers read request parameters and pass them to the static methods at the bottom, which
 * check permissions, call the DAL classes and dispatch other actions through the Context. A job
 * goes from scheduleRecordingJob (quota debit, MP4 placeholder sco, proxy viewer grant, encoder
 * parameter string) through updateRecordingJobStatus to updateRecordingJobStatusAsComplete, which
 * deploys the MP4 and revokes the grant. Edit, replace and revert share a per-recording lock keyed
 * by a millisecond timestamp and compare versions from ScoManager.getMaxVersion.
 */
package com.lanvadex.breeze.recordings;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.adobe.connect.dal.RecordingJobDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.webrtc.CASActionHandler;
import com.adobe.connect.webrtc.CASEventQueue;
import com.adobe.connect.webrtc.CASRecordingProcessor;
import com.adobe.connect.webrtc.CASUrlWrapper;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.content.BackupManagerFactory;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.FileUtil;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.TemplateUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.EncoderError;
import com.lanvadex.breeze.model.EncoderJobErrorRecord;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.RecordingConversionJob;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.breeze.sco.RecordingCaptionManager;
import com.lanvadex.breeze.sco.ScoManager;
import com.lanvadex.breeze.sco.genai.RecordingGenAIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RecordingJobManager provides services for initiating the transcoding of
 * Flash-based recordings (FLV) to MP4 and delivering the MP4 recordings
 * to Viewers.
 */
public class RecordingJobManager extends ActionDispatcher {
	public static Logger logger = LogManager.getLogger(RecordingJobManager.class);
	/**
	 * These string defaults are used when neither an account field nor a rec-services config row
	 * supplies a value. updateAssetEntryHeightAndWidth parses them with Long.parseLong, so they
	 * must stay numeric.
	 */
	public static String DEFAULT_WIDTH = "1024";
	public static String DEFAULT_HEIGHT = "768";
	public static String DEFAULT_OVERALL_BITRATE = "1024000";

	/**
	 * The non-static handlers are inner classes and need an enclosing instance, so they are built
	 * here. Each new instance of the manager builds them again.
	 */
	public RecordingJobManager() {
		// Cluster methods
		new GetMP4EncoderClusterQueue();

		// Encoder methods
		new GetMP4EncoderQueue();
		new GetNextQueuedJob();

		// Producer methods
		new ListRecordingJobs();
		new ScheduleRecordingJob();
		new GetRecordingJob();
		new GetRecordingJobByEncoderServiceJobId();
		new CancelRecordingJob();
		new UpdateRecordingJobStatus();

		// Consumer Methods
		new RegisterRecording();
		new ListRecordings();
		new EditRecordingStatus();
		new RecordingOnDemandAccessCheck();
		new ListMyRecordings();
		new ListGeneratedRecordings();
		new ListRecordingResources();
		new SendNotificationToRecordingOwners();
	}

	static {
		// These handlers are static nested classes and need no enclosing instance, so they are
		// built once when the class loads, before any constructor runs.
		new GetIsRecordingResources();
		new RecordingUploadUrlJwt();
		new UploadReplacedRecording();
		new EditRecording();
		new RecordingReplace();
		new RecordingReplaceStatus();
		new RevertRecording();
	}

	protected void init() throws Exception {
		logger.info("Initializing RecordingJobManager...");
	}

	/**
	 * Runs once at startup to prepare the rec-services config. It makes sure the proxy participant
	 * password is stored encrypted, then records this server's keys path and content path. The
	 * fetch of the password row throws if the row is missing, which stops startup before the path
	 * rows are written.
	 */
	public synchronized void startup(Context ctx) throws Exception {
		logger.info("Starting the RecordingJobManager...");

		logger.info(" verifying that the password for Proxy Participant is encrypted...");
		Config cfgPassword = new Config();
		cfgPassword.set(Config.SECTION, "rec-services");
		cfgPassword.set(Config.NAME, "config-encoder-service-proxy-participant-password");
		Row cfgPasswordRow = ctx.fetch(cfgPassword);
		String password = cfgPasswordRow.getString(Config.VALUE);
		// A stored value starting with #V1# is treated as already encrypted.
		// addEncoderServiceProxyParticipant and getEncoderServiceJobParams test the same prefix
		// before they decrypt with the INIT_VECTOR stored alongside, so the prefix test and the
		// stored vector have to stay in step.
		if (!password.startsWith("#V1#")) {
			logger.info(" password is not encrypted.  Encrypting password for 'config-encoder-service-proxy-participant-password'.");
			// A fresh random init vector is made for each encryption and saved next to the
			// ciphertext. Without it the value could not be decrypted later.
			String nextInitVector = CryptoUtil.getRandomInitVector();

			password = CryptoUtil.encryptAESString(password, nextInitVector);
			cfgPassword.set(Config.VALUE, password);
			cfgPassword.set(Config.INIT_VECTOR, nextInitVector);
			ctx.update(cfgPassword);
		}

		// Store the keysPath and contentPath of this server in the rec-services config
		Config cfgKeysPath = new Config();
		cfgKeysPath.set(Config.SECTION, "rec-services");
		cfgKeysPath.set(Config.NAME, "config-cps-keys-path");
		cfgKeysPath.set(Config.VALUE, ConfigProperty.keysPath);
		// This write runs on every startup, so the row always holds the keys path of the server
		// that started last.
		ctx.update(cfgKeysPath);

		Config cfgCpsContentPath = new Config();
		cfgCpsContentPath.set(Config.SECTION, "rec-services");
		cfgCpsContentPath.set(Config.NAME, "config-cps-content-path");
		cfgCpsContentPath.set(Config.VALUE, ConfigProperty.contentPath);
		ctx.update(cfgCpsContentPath);
		logger.info(" config-cps-content-path=" + cfgCpsContentPath);
	}

	/**
	 * Returns the MP4 encoder queue across the whole cluster. The HOSTED_SUPER_ADMIN check is done
	 * in getMp4EncoderClusterQueue, not here.
	 */
	public class GetMP4EncoderClusterQueue extends ActionHandler {
		public String getName() {
			return "get-mp4-encoder-cluster-queue";
		}
		public int getUpdate() {
			return 1;
		}
		public long getAccess() {
			return 5L;
		}
		public String getModuleId() {
			return null;
		}
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// A caller can ask for a job filter to be required by sending
			// requires-filter-job-id=yes. Then a missing filter-job-id is rejected before any
			// query runs. Any other value, or no such flag, lets the whole queue be listed.
			if ((req.contains("requires-filter-job-id")) && (req.getString("requires-filter-job-id").equals("yes")) && (!req.contains("filter-job-id"))) {
				throw new StatusException.Invalid.Missing("filter-job-id", 4);
			}
			Filter filter = new Filter(req);

			Rows rows = getMp4EncoderClusterQueue(ctx, filter);

			resp.add("mp4-encoder-queue", "recording-job", rows);
		}
	}

	/**
	 * Answers whether a recording has shared files or links, and whether the account has the
	 * meeting resource feature. It tries three sources in order: the replaced flag, a cached
	 * has-resources flag, and a full scan through list-recording-resources. The scan result is
	 * cached only when the caller can modify the recording.
	 */
	public static class GetIsRecordingResources extends ActionHandler {

		@Override
		public String getName() {
			return "get-is-recording-resources";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public void execute(Context ctx, ActionRequest req,
							ActionResponse resp) throws Exception {
			Id scoId = req.getId("sco-id");
			if (scoId == null){
				throw new StatusException.Invalid.Missing("sco-id", 4);
			}
			ctx.checkPermissions(Context.Perm.VIEW, scoId);

			boolean resourcePodAccountLevelEnabled = false;
			try {
				// If the feature lookup throws, the flag stays false, so the answer reports the
				// pod as disabled and the request does not fail.
				resourcePodAccountLevelEnabled = !FeatureManager.isDisabled(ctx.getAccount(),AccountFeature.FEATURE_MEETING_RESOURCE);
			} catch (Exception e) {
				// Feature lookup failed; report the resource pod as disabled
			}

			// ---------------- Controlled-by-flag path: AF_RECORDING_REPLACED (only if set) ----------------
			try {
				// A replaced recording always reports no resources, with no scan, because resource
				// XML from the old recording no longer applies. Any exception here, not only a
				// missing field, falls through to the next path.
				Row replacedRow = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_REPLACED);
				boolean isReplaced = !replacedRow.isNull(AclField.VALUE)
						&& replacedRow.getBoolean(AclField.VALUE);

				if (isReplaced) {
					Row out = Row.emptyOrderRow();
					out.set("has-resources", false);
					out.set("resourcePodAccountLevelEnabled", resourcePodAccountLevelEnabled);
					resp.add("resourcesStatus", out);
					return;
				}
			} catch (Exception e) {
				// Flag not set / not found → fall through and use HAS_RESOURCES flag
			}


			// ---------------- Fast path: AF_RECORDING_HAS_RESOURCES (only if set) ----------------
			try {
				// Only NoData is caught on this path. Any other failure reading the cached flag
				// fails the request and does not fall back to the scan.
				Row hasResRow = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_HAS_RESOURCES);
				boolean hasResources = !hasResRow.isNull("value")
						&& hasResRow.getBoolean("value");

				Row out = Row.emptyOrderRow();
				out.set("has-resources", hasResources);
				out.set("resourcePodAccountLevelEnabled", resourcePodAccountLevelEnabled);
				resp.add("resourcesStatus", out);
				return;
			} 
			catch (StatusException.NoData e) 
			{
				// Flag not set / not found → fall through and compute via list-recording-resources
			}

			// ---------------- Fallback path: compute via list-recording-resources ----------------
			ActionRequest lrReq = new ActionRequest(new HashMap(), ctx);
			// The scan runs as a nested dispatch with only sco-id set, so list-recording-resources
			// does its own lookup, asset install and XML parsing.
			ActionResponse lrResp = new ActionResponse();
			lrReq.set("sco-id", scoId);

			boolean canModify;
			long filesCount = 0;
			long linksCount = 0;
			boolean resultReady = false;

			try {
				ctx.dispatch("list-recording-resources", lrReq, lrResp);
				// Extract counts if possible
				try {
					// ListRecordingResources always adds files on success but adds links only when
					// at least one exists. Each read is guarded on its own, so a missing links
					// entry leaves linksCount at 0.
					com.lanvadex.airspeed.Rows files =
							(com.lanvadex.airspeed.Rows) lrResp.getResponse("files");
					if (files != null) filesCount = files.rowCount();
				} catch (Exception ignore) {}
				try {
					com.lanvadex.airspeed.Rows links =
							(com.lanvadex.airspeed.Rows) lrResp.getResponse("links");
					if (links != null) linksCount = links.rowCount();
				} catch (Exception ignore) {}
				// resultReady is set only after the dispatch returned, so a failed scan is never
				// written to the cache flag.
				resultReady = true;
			} catch (Exception e) {
				// Treat as no resources if computation fails
				filesCount = 0;
				linksCount = 0;
				logger.warn("list-recording-resources failed for sco-id " + scoId + ": " + e.getMessage());
			}

			// The scan counts as having resources when either list is non-empty. For example 0
			// files and 2 links gives true. A failed scan leaves both counts at 0 and gives false.
			boolean hasResources = (filesCount > 0) || (linksCount > 0);

			// ---------------- Opportunistic write-through to AF_RECORDING_HAS_RESOURCES ----------------
			canModify = false;
			// This probe turns the permission check into a boolean. A viewer without modify rights
			// still gets an answer but leaves the cache empty, so their next call scans again.
			try {
				ctx.checkPermissions(Context.Perm.MODIFY, scoId);
				canModify = true;
			} catch (StatusException.NoAccess e) {
				canModify = false;
			}
			// The computed value is stored in AF_RECORDING_HAS_RESOURCES. Later calls then take
			// the fast path above and skip the scan.
			if (canModify && resultReady) {
				AclField flag = new AclField();
				flag.set(AclField.ID, scoId);
				flag.set(AclField.FIELD_ID, FieldName.AF_RECORDING_HAS_RESOURCES);
				flag.set(AclField.VALUE, hasResources);
				ctx.update(flag);
			}

			// Respond with has-resources
			Row out = Row.emptyOrderRow();
			out.set("has-resources", hasResources);
			out.set("resourcePodAccountLevelEnabled", resourcePodAccountLevelEnabled);
			resp.add("resourcesStatus", out);
		}
	}


	/**
	 * Lists the MP4 encoder queue for the caller's own account. getMp4EncoderQueue needs MODIFY on
	 * the account and the recording service features. It applies the same optional filter-job-id
	 * rule as the cluster variant.
	 */
	public class GetMP4EncoderQueue extends ActionHandler {
		public String getName() {
			return "get-mp4-encoder-queue";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if ((req.contains("requires-filter-job-id")) && (req.getString("requires-filter-job-id").equals("yes")) && (!req.contains("filter-job-id"))) {
				throw new StatusException.Invalid.Missing("filter-job-id", 4);
			}
			Id accountId = ctx.getAccount();
			Filter filter = new Filter(req);
			Rows rows = getMp4EncoderQueue(ctx, accountId, filter);
			resp.add("mp4-encoder-queue", "recording-job", rows);
		}
	}

	/**
	 * Gives the next queued job to a recording service host. The host name and IP address go to
	 * the DAL together with the configured job timeout.
	 */
	public class GetNextQueuedJob extends ActionHandler {
		public String getName() {
			return "get-next-queued-job";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			String recordingServiceHostName = req.getString("rec-service-host-name");
			String recordingServiceHostIpAddress = req.getString("rec-service-ip-address");

			Row row = getNextQueuedJob(ctx, recordingServiceHostName, recordingServiceHostIpAddress);
			resp.add("recording-job", row);
		}
	}

	/**
	 * Lists conversion jobs in a folder. The folder is given directly by folder-id, or taken from
	 * the folder of the sco in sco-id.
	 */
	public class ListRecordingJobs extends ActionHandler {
		public String getName() {
			return "list-recording-jobs";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id folderId = null;
			Row scoRow = null;

			// When folder-id is present, sco-id is never read. Both branches fetch the sco row, so
			// a missing sco fails here before any permission check.
			if (req.contains(Sco.FOLDER_ID)) {
				folderId = req.getId(Sco.FOLDER_ID);
				scoRow = ctx.fetch(new Sco(folderId));
			} else {
				Id scoId = req.getId(Sco.ID);
				scoRow = ctx.fetch(new Sco(scoId));
				folderId = scoRow.getId(Sco.FOLDER_ID);
			}

			// Drop byte-count and ref-count sorting from the request
			if ((req.contains("sort-byte-count")) && (req.getString("sort-byte-count").length() > 0)) {
				req.remove("sort-byte-count");
			}
			if ((req.contains("sort-ref-count")) && (req.getString("sort-ref-count").length() > 0)) {
				req.remove("sort-ref-count");
			}

			Filter filter = null;
			boolean ignoreFilters = false;
			// Sending ignore-filters=true passes a null Filter to the DAL, so every filter-* and
			// sort-* parameter is ignored. Otherwise the request itself becomes the Filter.
			if (req.contains("ignore-filters")) {
				ignoreFilters = req.getBoolean("ignore-filters");
			}
			if (!ignoreFilters) {
				filter = new Filter(req);
			}

			Rows rows = listRecordingJobs(ctx, folderId, filter);
			resp.add("recording-jobs", "recording-job", rows);
		}
	}

	/**
	 * Starts an MP4 conversion of an archive recording given by source-sco-id. All checks, the
	 * quota debit and the job creation are in scheduleRecordingJob.
	 */
	public class ScheduleRecordingJob extends ActionHandler {
		public String getName() {
			return "schedule-recording-job";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id sourceScoId = req.getId(RecordingConversionJob.SOURCE_SCO_ID);
			Row row = scheduleRecordingJob(ctx, sourceScoId);
			resp.add("recording-job", row);
		}

		

	}

	/**
	 * Fetches one job by job id. getRecordingJob reports a missing job as access denied, so
	 * callers cannot tell a missing job from a forbidden one.
	 */
	public class GetRecordingJob extends ActionHandler {
		public String getName() {
			return "get-recording-job";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if (!req.contains(RecordingConversionJob.JOB_ID)) {
				throw new StatusException.Invalid.Missing(RecordingConversionJob.JOB_ID, 4);
			}

			Id jobId = req.getId(RecordingConversionJob.JOB_ID);
			resp.add("recording-job", getRecordingJob(ctx, jobId));
		}
	}

	/**
	 * Looks a job up by the ID the encoder service gave it. Missing jobs are reported as access
	 * denied, the same as in getRecordingJob.
	 */
	public class GetRecordingJobByEncoderServiceJobId extends ActionHandler {
		public String getName() {
			return "get-recording-job-by-encoder-service-job-id";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if (!req.contains(RecordingConversionJob.ENCODER_SERVICE_JOB_ID)) {
				throw new StatusException.Invalid.Missing(RecordingConversionJob.ENCODER_SERVICE_JOB_ID, 4);
			}
			String encoderServiceJobId = req.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_ID);
			resp.add("recording-job", getRecordingJobByEncoderServiceJobId(ctx, encoderServiceJobId));
		}
	}

	/**
	 * Cancels jobs for one or more MP4 scos. The request has to contain a sco-id, and each request
	 * row is read as a RecordingConversionJob whose SCO_ID is cancelled.
	 */
	public class CancelRecordingJob extends ActionHandler {
		public String getName() {
			return "cancel-recording-job";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			
			if (!req.contains(RecordingConversionJob.SCO_ID)) {
				throw new StatusException.Invalid.Missing(RecordingConversionJob.SCO_ID, 4);
			}
			// Rows are handled one at a time with no rollback. If a later row fails, the earlier
			// cancellations, refunds and deletions stay done.
			Iterator i = req.getRows().iterator();
			while (i.hasNext()) {
				RecordingConversionJob job = new RecordingConversionJob(ctx, (Row)i.next());

				Id scoId = job.getId(RecordingConversionJob.SCO_ID);
				cancelRecordingJob(ctx, scoId);
			}
		}
	}

	/**
	 * Takes job status reports. A report whose status is the completed value goes to the
	 * completion path. Any other report must carry an encoder service status, and may carry a job
	 * ID, progress, error message and error code.
	 */
	public class UpdateRecordingJobStatus extends ActionHandler {
		public String getName() {
			return "update-recording-job-status";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			if (!req.contains(RecordingConversionJob.JOB_ID)) {
				throw new StatusException.Invalid.Missing(RecordingConversionJob.JOB_ID, 4);
			}
			Id jobId = req.getId(RecordingConversionJob.JOB_ID);
			String hostName = null;
			String hostIpAddress = null;

			// When the host name or address is missing, the values of the machine running this
			// handler are recorded instead.
			if (req.contains("rec-service-host-name")) {
				hostName = req.getString("rec-service-host-name");
			} else {
				hostName = InetAddress.getLocalHost().getHostName();
			}
			if (req.contains("rec-service-ip-address")) {
				hostIpAddress = req.getString("rec-service-ip-address");
			} else {
				hostIpAddress = InetAddress.getLocalHost().getHostAddress();
			}
			// Only an exact match with STATUS_COMPLETED takes the completion path. Every other
			// status value, or no status at all, is handled as an encoder service update.
			if ((req.contains(RecordingConversionJob.JOB_STATUS)) && (req.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_COMPLETED))) {
				updateRecordingJobStatusAsComplete(ctx, jobId, req.getString(RecordingConversionJob.JOB_STATUS), hostName, hostIpAddress);
			} else {
				// Handle update from encoder service
				if (!req.contains(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS)) {
					throw new StatusException.Invalid.Missing(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS, 0);
				}

				String encoderServiceJobStatus = req.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS);

				String encoderServiceJobId = null;
				if (req.contains(RecordingConversionJob.ENCODER_SERVICE_JOB_ID)) {
					encoderServiceJobId = req.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_ID);
				}

				String encoderServiceErrorMessage = null;
				if (req.contains(RecordingConversionJob.ENCODER_SERVICE_ERROR_MESSAGE)) {
					encoderServiceErrorMessage = req.getString(RecordingConversionJob.ENCODER_SERVICE_ERROR_MESSAGE);
				}

				String encoderServiceErrorCode = null;
				if (req.contains(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE)) {
					encoderServiceErrorCode = req.getString(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE);
				}

				Long encoderServiceJobProgress = null;
				if (req.contains(RecordingConversionJob.ENCODER_SERVICE_JOB_PROGRESS)) {
					encoderServiceJobProgress = req.getLong(RecordingConversionJob.ENCODER_SERVICE_JOB_PROGRESS);
				}
				// An error code is first given to checkEncoderErrors. It returns true when the
				// report was handled already (stale encoder job, pending retry, or retry scheduled
				// now). In that case the job is not moved to an error status.
				if (req.contains(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE)) {
					if (!checkEncoderErrors(ctx, req.getString(RecordingConversionJob.ENCODER_SERVICE_ERROR_CODE), jobId, encoderServiceJobId)) {
						updateRecordingJobStatus(ctx, jobId, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, hostName, hostIpAddress, encoderServiceErrorMessage, encoderServiceErrorCode);
					}
				} else {
					updateRecordingJobStatus(ctx, jobId, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, hostName, hostIpAddress, encoderServiceErrorMessage, encoderServiceErrorCode);
				}

			}
		}
	}

	/**
	 * Takes a finished MP4 from a recording service host. It uploads the file into the job's MP4
	 * sco through sco-upload, then records the host and sets the job to downloading or to error.
	 */
	public class RegisterRecording extends ActionHandler {
		public String getName() {
			return "register-recording";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id jobId = req.getId(RecordingConversionJob.JOB_ID);

			logger.info("Uploading the MP4 recording...");

			// Upload the MP4
			Row recordingJobRow = getRecordingJob(ctx, jobId);
			// sco-upload reads the target sco from the same request. The job's sco id is set there
			// over any sco-id the caller sent.
			req.set(Sco.ID, recordingJobRow.getId(Sco.ID));
			ctx.dispatch("sco-upload", req, resp);

			// Update the job.  If there is an error, mark the job as error.  Otherwise,
			// mark the job as downloading.
			RecordingConversionJob job = new RecordingConversionJob(jobId);
			job.set(RecordingConversionJob.REC_SERVICE_HOST_NAME, req.getString("rec-service-host-name"));
			job.set(RecordingConversionJob.REC_SERVICE_IP_ADDRESS, req.getString("rec-service-ip-address"));

			// Success is read from the status the nested sco-upload wrote into the shared
			// response. Any non-OK upload marks the job as error, and this handler still returns
			// normally.
			if (resp.getStatus().equals(ActionResponse.OK)) {
				logger.info("Marking job as downloading...");
				job.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_DOWNLOADING);
			} else {
				logger.info("Marking job with error.");
				job.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_ERROR);
			}
			ctx.update(job);
		}
	}

	/**
	 * Lists recordings in a folder. When a seminar session is named, the date filters are narrowed
	 * to that session's time window before the Filter is built.
	 */
	public class ListRecordings extends ActionHandler {
		public String getName() {
			return "list-recordings";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id folderId = req.getId(Sco.FOLDER_ID);
			Id seminarSessionId = null;
			if (req.contains("seminar-session-id")){
				seminarSessionId = req.getId("seminar-session-id");
			}
			if (seminarSessionId != null) {
				// In case recording URL is for seminar, set filter-gte-date-begin to session begin date minus the seminar launch buffer.
				Row session = ctx.fetch(new Sco(seminarSessionId));
				Date sessionbegindate = session.getDate(Sco.DATE_BEGIN);
				// The window starts seminarLaunchBuffer seconds before the session begins. For
				// example, a 10:00 begin and a buffer of 900 gives a filter-gte-date-begin of
				// 09:45.
				Date prebegindate = new Date(sessionbegindate.getTime() - (ConfigProperty.seminarLaunchBuffer * 1000L));
				req.set("filter-gte-date-begin", prebegindate);

				// Next, check if there is another seminar session after this one, set value accordingly
				Row nextsession = ScoDAL.getNextSeminarEventSession(ctx, session.getId(Sco.FOLDER_ID) ,session.getDate(Sco.DATE_END), null, true);
				if (nextsession != null) {
					// The upper bound is set only when a later session exists, so recordings of
					// the last session have no end limit.
					req.set("filter-lte-date-end", nextsession.getDate(Sco.DATE_BEGIN));
				}
			}
			Filter filter = new Filter(req);
			Rows rows = listRecordings(ctx, folderId, filter);
			resp.add("recordings", "sco", rows);
		}
	}

	/**
	 * Prepares a direct upload of a replacement MP4. It takes the recording lock, asks
	 * meeting-cas-jwt for a token with the recording's identifiers, and returns the endpoint, the
	 * token, the lock timestamp and the current version to the caller.
	 */
	public static class RecordingUploadUrlJwt extends ActionHandler {

		@Override
		public String getName() {
			return "recording-upload-url-jwt";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public void execute(Context ctx, ActionRequest inReq,
			ActionResponse inResp) throws Exception {

			Id accountId = ctx.getAccount();
			Id scoId = inReq.getId("sco-id");
			long fileSizeBytes = inReq.getLong("file-size-bytes");
			// This millisecond timestamp is the lock token. It is returned as
			// upload-url-process-ts, and recording-replace only goes ahead when the processTs it
			// receives equals the stored AF_RECORDING_PROCESS_TS value.
			Long currentTs = Instant.now().toEpochMilli();

			Row uploadUrlReq = Row.emptyOrderRow();

			// Check permissions before processing upload request
			ctx.checkPermissions(Context.Perm.MODIFY, scoId);

			try {
				// The replacement goes in as the version after the current highest. For example,
				// max version 2 makes the token carry version 3.
				long curVersion = ScoManager.getMaxVersion(ctx, scoId);
				long nextVersion = curVersion + 1;
				logger.info("RECORDING-UPLOAD-URL-JWT sco: {}, nextVersion: {}, fileSizeBytes: {}",scoId.getDatabaseId(), nextVersion, fileSizeBytes);

				Row reqRow = Row.emptyRow();
				reqRow.set("exp", ConfigProperty.webrtcRecordingUploadCasJwtExpSecs);
				reqRow.set("replaceRecordingWorkflow", true);
				reqRow.set("aI", accountId.getDatabaseId());
				reqRow.set("sI", scoId.getDatabaseId());
				reqRow.set("nV",nextVersion);

				reqRow.set("rF", "mp4");
				reqRow.set("zI", ConfigProperty.builderZone);
				// Files above the single-upload limit ask for a multipart upload. Smaller files
				// ask for a single part.
				if (fileSizeBytes > ConfigProperty.replaceRecordingSingleUploadLimitBytes) {
					// This is a ceiling division. With a 100-byte chunk size, a 250-byte file
					// gives 2 full parts plus 1 for the 50-byte remainder, so 3 parts. A 200-byte
					// file gives exactly 2.
					long parts = (fileSizeBytes / ConfigProperty.replaceRecordingMultipartChunkSizeBytes) +
							((fileSizeBytes % ConfigProperty.replaceRecordingMultipartChunkSizeBytes)> 0 ? 1 : 0);
					reqRow.set("iM", true);
					reqRow.set("nP", parts);
					logger.info("RECORDING-UPLOAD-URL-JWT sco: {}, nextVersion: {}, parts: {}", scoId.getDatabaseId(), nextVersion, parts);
				} else {
					reqRow.set("iM", false);
					reqRow.set("nP", 1L);
					logger.info("RECORDING-UPLOAD-URL-JWT sco: {}, nextVersion: {}, parts: {}", scoId.getDatabaseId(), nextVersion, 1);
				}

				// Check global record lock
				if(CASRecordingProcessor.tryAcquireRecordingProcessLock(ctx, scoId, currentTs)) {
					// Create JWT token
					logger.info("Going to create JWT for fetching presigned upload url.");
					ActionRequest tokenRequest = new ActionRequest(reqRow, ctx);
					ActionResponse tokenResponse = new ActionResponse();
					ctx.dispatch("meeting-cas-jwt", tokenRequest, tokenResponse);
					List<Row> tokens = ((Rows) tokenResponse.getResponse("tokens")).toList();
					// With no token the lock is released at once, so the recording is not left
					// locked. The response then carries no upload request.
					if (tokens == null || tokens.isEmpty()) {
						CASRecordingProcessor.tryToReleaseRecordingScoLock(ctx, scoId, currentTs);
						return;
					} else {
						String casUrlCpsIngest = CASUrlWrapper.getBestDiscoveryUrl().url;
						String casUrl = casUrlCpsIngest.substring(0,casUrlCpsIngest.indexOf("/",8)); // keep scheme and host: first "/" after "https://"
						uploadUrlReq.set("cas-presigned-url-endpoint", casUrl + "/api/cas/recording/upload/url");
						uploadUrlReq.set("upload-url-token",tokens.get(0).getString("value"));
						uploadUrlReq.set("upload-url-process-ts", currentTs.longValue());
						uploadUrlReq.set("curVersion", curVersion);

						// When the lock is held by another request, the if body is skipped and the
						// response carries no recording-upload-url-req, so callers have to treat a
						// missing entry as busy.
						inResp.add("recording-upload-url-req", uploadUrlReq);
						logger.info("RECORDING-UPLOAD-URL-JWT sco: {}, nextVersion: {}, lock: {}, JWT created successfully",
								scoId.getDatabaseId(), nextVersion, currentTs);
					}
				}
			} catch (Exception e) {
				// Any failure after the lock attempt releases the lock with this request's
				// timestamp. The error is logged and not returned to the caller.
				logger.error("RECORDING-UPLOAD-URL-JWT sco: {} Error : {}",	scoId.getDatabaseId(), e);
				// Try to release lock in case of any exception
				CASRecordingProcessor.tryToReleaseRecordingScoLock(ctx, scoId, currentTs);
			}
		}
	}

	/**
	 * Stores an uploaded replacement recording on this server. Under the recording lock it works
	 * out the next version, turns the duration into hh:mm:ss, and hands the request to
	 * CASRecordingProcessor.processCASReplaceRecording to create the sco and archive entries.
	 */
	public static class UploadReplacedRecording extends ActionHandler {

		@Override
		public String getName() {
			return "recording-replace-upload";
		}

		@Override
		public int getUpdate() {
			return 2;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public void execute(Context ctx, ActionRequest inReq,
			ActionResponse inResp) throws Exception {
			Id recordingScoId = inReq.getId("sco-id");
			String duration = inReq.getString("duration");
			String byteCount = "-1";
			
			// Recordings served by CAS are refused here. The handler returns without adding
			// anything to the response.
			boolean isCASDeliveredRecording =  CASActionHandler.isCASDeliveredSco(ctx, recordingScoId);
			if (isCASDeliveredRecording) {
				logger.error("RECORDING-REPLACE-UPLOAD sco:{} - Recording is delivered by CAS. It should not be stored on CPS.",recordingScoId.getDatabaseId());
				return;
			}

			Long currentTs = Instant.now().toEpochMilli();
			boolean uploadProcessingComplete = false;
			try {
				// When the lock is busy, nothing is processed and upload-recording-status is
				// returned as false.
				if (CASRecordingProcessor.tryAcquireRecordingProcessLock(ctx, recordingScoId, currentTs)) {
					logger.info("RECORDING-REPLACE-UPLOAD sco: {} - Acquired lock: {}", recordingScoId.getDatabaseId(), currentTs);

					long curVersion = ScoManager.getMaxVersion(ctx, recordingScoId);
					long nextVersion = curVersion + 1;

					// duration comes in milliseconds, and an empty value counts as 0. For example
					// 3725400 gives 3725.4 seconds, rounded to 3725, formatted as 01:02:05. Values
					// over 99 hours give more than two hour digits.
					duration = duration.isEmpty()? "0":duration;
					float dur = Float.parseFloat(duration);
					int recordingDuration = Math.round(dur / 1000.0F);
					String formattedDuration = new Formatter().format("%02d:%02d:%02d", recordingDuration/3600,(recordingDuration/60)%60,recordingDuration%60).toString();
					logger.info("RECORDING-REPLACE-UPLOAD sco: {}, nextVersion: {}, duration: {}, formattedDuration: {}",recordingScoId.getDatabaseId(), nextVersion, duration, formattedDuration);

					// create asset and asset archive entry.
					ActionRequest sco_replace_req = new ActionRequest(new HashMap(), ctx);
					ActionResponse sco_replace_res = new ActionResponse();
					sco_replace_req.set("sco-id", recordingScoId);
					sco_replace_req.set("replaced-duration", formattedDuration);
					sco_replace_req.set("cas-replace-recording", true);
					sco_replace_req.set("replace-info", true);

					//process upload request to create sco and asset archive entries.
					CASRecordingProcessor.processCASReplaceRecording(ctx, inReq, recordingScoId, isCASDeliveredRecording, nextVersion, formattedDuration, sco_replace_req, sco_replace_res);

					logger.info("RECORDING-REPLACE-UPLOAD sco: {}, nextVersion: {} - Freeing the lock: {} after successful replace",recordingScoId.getDatabaseId(), nextVersion, currentTs);
					// Release recordingScoId lock for subsequent edit requests.
					CASRecordingProcessor.tryToReleaseRecordingScoLock(ctx, recordingScoId, currentTs);
					// The lock is released before the flag is set, so a later edit can start at
					// once. If processing throws, the catch below releases the lock and no status
					// row is added.
					uploadProcessingComplete = true;
				}

				logger.info("RECORDING-REPLACE-UPLOAD sco: {} status: {}", recordingScoId.getDatabaseId(), uploadProcessingComplete);
				// Return 200 OK
				Row uploadReq = Row.emptyOrderRow();
				uploadReq.set("upload-recording-status",uploadProcessingComplete);
				inResp.add("upload-recording-req", uploadReq);
			} catch(Exception e) {
				logger.error("RECORDING-REPLACE-UPLOAD sco: {} Error: {}, Freeing the lock",recordingScoId.getDatabaseId(), e, currentTs);
				// Release lock if there are any exceptions
				CASRecordingProcessor.tryToReleaseRecordingScoLock(ctx, recordingScoId, currentTs);
			}
		}
	}

	/**
	 * Starts an edit of a recording. It builds a request map with the account, sco, versions, edit
	 * list, captioning and delivery mode, writes an edit session for recordings that need local
	 * processing, and sends the request to CAS when the recording lock is free.
	 */
	public static class EditRecording extends ActionHandler {

		@Override
		public String getName() {
			return "edit-recording";
		}

		@Override
		public int getUpdate() {
			return 2;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public void execute(Context ctx, ActionRequest inReq,
			ActionResponse inResp) throws Exception {
			Id accountId = ctx.getAccount();
			Id scoId = inReq.getId("sco-id");

			// Check permissions before processing edit request
			ctx.checkPermissions(Context.Perm.MODIFY, scoId);

			// The edit list is passed on as sent. Nothing here checks its contents.
			String editList = inReq.getStringValue("editList");
			boolean isCaptioningPresent = false;
			boolean isCASDeliveredRecEnabled =  CASActionHandler.isCASDeliveredSco(ctx, scoId);
			String captionFilename = RecordingCaptionManager.getTranscriptFileName(ctx, scoId);
			if (captionFilename != null) {
				isCaptioningPresent = true;
			}

			// nextVersion is fixed from the real highest version before the adjustment below. The
			// new version is therefore always the current maximum plus one.
			long curVersion = ScoManager.getMaxVersion(ctx, scoId);
			long nextVersion = curVersion + 1;			
			// Currently edit tool is making duplicate entries to sco-asset with same sVN
			// Get the original of the active language version and iterate form there to icrement the edit version.
			try {
				Row recVersion = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_ORIGINAL_VERSION);

				long originalVersion = recVersion.isNull("value") ? 1 : recVersion.getLong("value");
				// When the highest version is the recorded original, the version sent is 1. For
				// example, max 3 with original 3 sends version 1 and newVersion 4, while max 3
				// with original 1 sends 3 and 4. If the field cannot be read, the real maximum is
				// sent.
				curVersion = (curVersion == originalVersion) ? 1 : curVersion;
			} catch (Exception e) {
				logger.error("Error while fetching original version of recording: {}", e);
			}

			Long currentTs = Instant.now().toEpochMilli();
			Map<String, String> obj = new HashMap<String, String>();
			obj.put("recordingAccountId", String.valueOf(accountId.getDatabaseId()));
			obj.put("recordingScoId", String.valueOf(scoId.getDatabaseId()));
			obj.put("version", String.valueOf(curVersion));
			obj.put("newVersion", String.valueOf(nextVersion));
			obj.put("editList", editList);
			obj.put("isCaptioningPresent", String.valueOf(isCaptioningPresent));
			obj.put("requestTs", String.valueOf(currentTs));
			obj.put("isCASDeliveredRecording", String.valueOf(isCASDeliveredRecEnabled));
			// CAS-delivered recordings are edited as mp4. All others are edited as zip archives.
			if (isCASDeliveredRecEnabled) {
				obj.put("format", "mp4");
			} else {
				obj.put("format", "zip");
			}

			// The session row is written before the lock attempt. It therefore exists even when
			// another process holds the lock and no edit request is sent.
			if((isCaptioningPresent) || (!isCASDeliveredRecEnabled)) {
				ConnectApplicationServerDAL.createWebRTCEditRecordingSession(ctx, scoId, obj);
			}

			boolean editProcessingStarted = false;

			// The request timestamp is the lock token. Callers send it back as processTs to
			// check-recording-edit-status, which treats the edit as running only while the stored
			// timestamp still matches.
			if(CASRecordingProcessor.tryAcquireRecordingProcessLock(ctx, scoId, currentTs)) {
				logger.info("Sending Recording request to CAS from CPS.");
				CASEventQueue.sendRecordingEditRequest(obj);
				editProcessingStarted = true;
			}

			// Return 200 OK
			Row editReq = Row.emptyOrderRow();
			editReq.set("edit-processing-started",editProcessingStarted);
			editReq.set("edit-process-ts",currentTs.longValue());
			inResp.add("edit-req", editReq);
		}
	}

	/**
	 * Called after the client uploaded a replacement. It checks that the caller still holds the
	 * recording lock, then either releases the lock on a reported failure or queues a CAS replace
	 * event for the next version.
	 */
	public static class RecordingReplace extends ActionHandler {

		@Override
		public String getName() {
			return "recording-replace";

		}

		@Override
		public int getUpdate() {
			return 2;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse inResp)
			throws Exception {
			boolean status = req.getBoolean("isSuccessful");
			Id recordingScoId = req.getId("sco-id");
			String duration = req.getString("duration");
			Id accountId = ctx.getAccount();
			// processTs has to be the upload-url-process-ts that recording-upload-url-jwt
			// returned. curVersion has to be the version returned with it, because nextVersion is
			// worked out from it here.
			Long requestTs = req.getLong("processTs");
			long curVersion = req.getLong("curVersion");
			ctx.checkPermissions(Context.Perm.MODIFY, recordingScoId);

			long nextVersion = curVersion + 1;	
			// Check locked timestamp, if locked timestamp is different than requestTs then ignore the request.
			try {
				Long processTs = 0L;
				// A missing field means no lock is held, and the request is ignored. A null value
				// counts as 0, which matches only a request that sent 0.
				Row recProcess = ACLDAL.getAclFieldValueById(ctx, recordingScoId, FieldName.AF_RECORDING_PROCESS_TS);
				processTs = recProcess.isNull("value") ? 0L : recProcess.getLong("value");

				// A mismatch means another request took the lock since this client got its token,
				// so the stale request is dropped without a response row.
				if (!processTs.equals(requestTs)){ 
					logger.warn("RECORDING-REPLACE Ignoring request with sco-id: {} as request Timestamp does not match locked timestamp, requestTs: {}, locked ts: {}", recordingScoId.getDatabaseId(), requestTs, processTs);
					return; //ignore request
				}
			} catch (StatusException.NoData nd) {
				logger.warn("RECORDING-REPLACE There is no lock held for this request with sco-id: {}, curVersion: {}, requestTs: {}", recordingScoId.getDatabaseId(), curVersion, requestTs);
				return; // ignore
			}

			// In case of failure, upload CAS returns false. Release the lock and return the response.
			if (!status) {
				// The lock is released with the request's own timestamp, so only the holder that
				// sent the failure frees it.
				logger.error("RECORDING-REPLACE request received with status false, releasing the lock for sco-id: {}, requestTs: {}", recordingScoId.getDatabaseId(), requestTs);
				CASRecordingProcessor.tryToReleaseRecordingScoLock(ctx, recordingScoId, requestTs);
				return;
			}

			Row replaceReq = Row.emptyOrderRow();
			try {
				Map<String, String> obj = new HashMap<String, String>();
				obj.put("recordingAccountId",String.valueOf(accountId.getDatabaseId()));
				obj.put("recordingScoId", String.valueOf(recordingScoId.getDatabaseId()));
				obj.put("newVersion",String.valueOf(nextVersion));
				obj.put("requestTs", String.valueOf(requestTs));
				obj.put("format", "mp4");
				obj.put("duration", duration);
		

				// The lock is not released after the event is sent, so it stays held while CAS
				// works. A failure to send releases it in the catch below.
				CASEventQueue.sendCASReplaceRecordingEvent(obj);
				boolean replaceProcessingStarted = true;
				logger.info("RECORDING-REPLACE sending response: replace-processing-started: {} and replace-process-ts: {} for sco-id: {}", replaceProcessingStarted, requestTs, recordingScoId.getDatabaseId());
				replaceReq.set("replace-processing-started", replaceProcessingStarted);
				replaceReq.set("replace-process-ts", requestTs.longValue());
				inResp.add("recording-replace-req", replaceReq);	
			} catch (Exception e) {
				logger.error("RECORDING-REPLACE Error while processing req sco-id: {}, error: {}, releasing lock: {}", recordingScoId.getDatabaseId(), e, requestTs);
				CASRecordingProcessor.tryToReleaseRecordingScoLock(ctx, recordingScoId, requestTs);
			}
		}

	}

	/**
	 * Polls a replace started through recording-replace. It reports complete once the next version
	 * exists. Otherwise it reports whether the lock still belongs to this request and has not
	 * expired.
	 */
	public static class RecordingReplaceStatus extends ActionHandler {

		@Override
		public String getName() {
			return "check-recording-replace-status";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception {

			Id scoId = req.getId("sco-id");
			Long reqProcessTs = req.getLong("processTs");
			// Currently edit tool is making duplicate entries to sco-asset with same sVN
			// Get the original of the active language version and iterate form there to icrement the edit version.

			long curVersion = req.getLong("curVersion");

			// A curVersion of 1 stands for the original, so it is swapped for the stored original
			// version number, the same mapping EditRecording uses. If the lookup fails, 1 is kept.
			if (curVersion == 1) {
				try {
					Row recVersion = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_ORIGINAL_VERSION);
					curVersion = recVersion.isNull("value") ? 1 : recVersion.getLong("value");
				}catch (Exception e) { };
			}	

			long newVersion = curVersion + 1;	
			Row replaceStatus = Row.emptyOrderRow();
			// Completion is judged only by the highest version number. For example, curVersion 2
			// gives newVersion 3, and the replace counts as done once getMaxVersion returns 3 or
			// more.
			if (newVersion <= ScoManager.getMaxVersion(ctx, scoId)) {
				logger.info("CHECK-RECORDING-REPLACE-STATUS scoId: {}, status: {}, curVersion: {}", scoId.getDatabaseId(), true, curVersion);
				replaceStatus.set("replace-complete",true);
			} else {
				replaceStatus.set("replace-complete",false);
				boolean replaceProcessing = false;
				try {
					Row processRow = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_PROCESS_TS);
					Long processTs = processRow.isNull("value") ? 0L : processRow.getLong("value");
					Long currentTs = Instant.now().toEpochMilli();
					// toMinutes truncates. With an expiry of 30, a lock taken 30 minutes 59
					// seconds ago counts as 30 and is still live, while 31 minutes counts as
					// expired.
					boolean hasRequestExpired = TimeUnit.MILLISECONDS.toMinutes(currentTs - processTs) > ConfigProperty.editRecordingRequestExpiryDuration;
					// Processing is reported only while the stored lock timestamp equals this
					// request's timestamp and is not expired. A missing field leaves it false.
					replaceProcessing = (processTs.equals(reqProcessTs) && !hasRequestExpired) ? true : false;
					logger.info("CHECK-RECORDING-REPLACE-STATUS scoId: {}, status: {}, curVersion: {}, currently processing: {}, hasReqExpired: {}, requestTs: {}, lock: {}",scoId.getDatabaseId(), false, curVersion, replaceProcessing, hasRequestExpired, reqProcessTs, processTs);
				} catch(StatusException.NoData nd) {
				}
				replaceStatus.set("replace-processing", replaceProcessing);
			}
			resp.add("replaceStatus", replaceStatus);
		}

	}

	/**
	 * Goes back to the original version of a recording. Replaced recordings take a separate path
	 * that remaps the archive through sco-archive-replace. Other recordings have their edited
	 * version files removed and are passed to sco-archive-edit.
	 */
	public static class RevertRecording extends ActionHandler {

		@Override
		public String getName() {
			return "revert-recording-original";
		}

		@Override
		public int getUpdate() {
			return 2;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return null;
		}

		/**
		 * Reverts a recording whose content was replaced. It sets up a sco-archive-replace request
		 * with revert-to-original, makes sure the asset is on this node, removes the current
		 * version's files or tells CAS to delete them, and then dispatches the request.
		 */
		private void revertReplacedRecording(Context ctx, ActionRequest inReq, ActionResponse inResp) throws Exception {
			Id accountId = ctx.getAccount();
			Id scoId =  inReq.getId("sco-id");
			boolean isCASDeliveredRecEnabled =  CASActionHandler.isCASDeliveredSco(ctx, scoId);
			// Check permissions before processing delete version request
			ctx.checkPermissions(Context.Perm.MODIFY, scoId);

			long curVersion = ScoManager.getMaxVersion(ctx, scoId);
			// A recording whose highest version is 1 has nothing to revert, so the method returns
			// with an empty response.
			if (curVersion == 1) return; // no version to revert

			Row scoRow = ctx.fetch(new Sco(scoId));
			boolean isWebRTCRecording = DataManager.isWebRTCEnabledForSco(ctx, scoRow);

			ActionRequest scoReplaceReq = new ActionRequest(new HashMap(), ctx);
			ActionResponse scoReplaceRes = new ActionResponse();
			scoReplaceReq.set("sco-id", scoId);
			scoReplaceReq.set("revert-to-original", true);
			scoReplaceReq.set("cas-replace-recording", true);

			// WebRTC recordings also send the byte count of the original output asset, which is
			// read before any files are deleted.
			if (isWebRTCRecording) {
				Row originalScoAsset = ScoManager.getAsset(ctx, scoId, ScoAsset.TYPE_OUTPUT);
				Row originalAsset = ctx.fetch(new Asset(originalScoAsset.getId(Asset.ID)));
				String originalByteCount = originalAsset.getString(Asset.BYTE_COUNT);

				scoReplaceReq.set("originalByteCount", originalByteCount);
				scoReplaceReq.set("isWebRTCRecording", true);
			}

			logger.info("recording-replacer: asset-install call for revert to original version.");
			// The asset is installed on this node before the version folder is looked up under
			// contentPath. On a cluster node without the asset, the path would not exist yet.
			ScoManager.checkAndInstallAssetOnNode(ctx, scoId);

			try {
				// When the active version is the original, version 1 is the one deleted or
				// reported. If the lookup fails, the highest version is used.
				Row recVersion = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_ORIGINAL_VERSION);
				long originalVersion = recVersion.isNull("value") ? 1 : recVersion.getLong("value");
				// delete orginal only if the orginal version of recording is not same as active version.
				curVersion = (curVersion == originalVersion) ? 1 : curVersion;
			} catch (Exception e) {
				logger.error("Error while fetching original version of recording: {}", e);
			}

			if (isCASDeliveredRecEnabled) {
				// delete previous version once success response received from CAS.
				CASEventQueue.sendCASEditRecordingVersionDeleteEvent(accountId.getDatabaseId(), scoId.getDatabaseId(), curVersion); // delete previous version
			} else {
				// Get the archive path and delete the files with version greater than curVersion.
				Row scoAsset = ScoManager.getAsset(ctx, scoId, ScoAsset.TYPE_OUTPUT);
				Row asset = ctx.fetch(new Asset(scoAsset.getId(Asset.ID)));
				String recordingPath = ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH);

				// Each version sits in a subfolder named after its number under the asset's
				// physical path. For example, version 3 is removed from the folder named 3.
				File prevEditPath = new File(recordingPath, String.valueOf(curVersion));
				if (prevEditPath.exists()) {
					logger.info("prevEditPath path exists, deleting it: {}", prevEditPath);
					FileUtil.deleteRecursiveFileOrFolder(prevEditPath, 25);
				}
			}

			ctx.dispatch("sco-archive-replace", scoReplaceReq, scoReplaceRes);
		}

		/**
		 * Replaced recordings go to revertReplacedRecording. Others need MODIFY and more than one
		 * version. Their edited version files are removed unless the asset can be ignored, CAS is
		 * told to delete the version when it delivers the recording, and sco-archive-edit runs
		 * with edit-info false.
		 */
		@Override
		public void execute(Context ctx, ActionRequest inReq,
			ActionResponse inResp) throws Exception {

			Id accountId = ctx.getAccount();
			Id scoId =  inReq.getId("sco-id");

			boolean isReplaced = false;
			try {
				Row row = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_REPLACED);

				// Any failure reading the replaced flag counts as not replaced, so the normal edit
				// revert runs.
				isReplaced = row.isNull("value") ? false : row.getBoolean("value");
			} catch (Exception e) {} // replace is not performed for this recording, continue with normal flow.
			if (isReplaced) {
				revertReplacedRecording(ctx, inReq, inResp);
				return;// revert replaced recording by setting new asset-sco mapping.
			}
			// Check permissions before processing delete version request
			ctx.checkPermissions(Context.Perm.MODIFY, scoId);

			long curVersion = ScoManager.getMaxVersion(ctx, scoId);
			if (curVersion == 1) return; // no version to revert

			boolean isCASDeliveredRecEnabled =  CASActionHandler.isCASDeliveredSco(ctx, scoId);
			Row scoRow = ctx.fetch(new Sco(scoId));
			boolean isWebRTCRecording = DataManager.isWebRTCEnabledForSco(ctx, scoRow);
			// The asset can be ignored only for CAS-delivered recordings. Then no asset is
			// installed and no local files are touched.
			boolean isAssetIgnorableForRecording = isCASDeliveredRecEnabled && DataManager.isRecordingAssetStateIgnorable(ctx, scoId);
			boolean isCaptioningPresent = false;

			ActionRequest scoEditReq = new ActionRequest(new HashMap(), ctx);
			ActionResponse sco_edit_res = new ActionResponse();
			scoEditReq.set("sco-id", scoId);
			scoEditReq.set("edit-info", false);
			scoEditReq.set("cas-edit-recording", true);
			scoEditReq.set("can-ignore-asset", isAssetIgnorableForRecording);

			if (isWebRTCRecording) {
				Row originalScoAsset = ScoManager.getAsset(ctx, scoId, ScoAsset.TYPE_OUTPUT);
				Row originalAsset = ctx.fetch(new Asset(originalScoAsset.getId(Asset.ID)));
				String originalByteCount = originalAsset.getString(Asset.BYTE_COUNT);

				scoEditReq.set("originalByteCount", originalByteCount);
				scoEditReq.set("isWebRTCRecording", true);
			}


			try {
				// A failed transcript lookup counts as no captioning. That keeps CAS-delivered
				// recordings from deleting local version files.
				String captionFileName = RecordingCaptionManager.getTranscriptFileName(ctx, scoId);
				if (captionFileName != null) {
					isCaptioningPresent = true;
				}
			} catch (Exception e) {
				logger.info("captions does not exists for recording with sco-id " + scoId.getDatabaseId() + " " + e.getMessage());
				//normal recording without captioning fr CAS delivered recording.
			}

			if(!isAssetIgnorableForRecording){
				logger.info("recording-editor: asset-install call for revert to original version.");
				ScoManager.checkAndInstallAssetOnNode(ctx, scoId);

				// Get the archive path and delete the files with version greater than curVersion.
				Row scoAsset = ScoManager.getAsset(ctx, scoId, ScoAsset.TYPE_OUTPUT);
				Row asset = ctx.fetch(new Asset(scoAsset.getId(Asset.ID)));
				String recordingPath = ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH);

				try {
					Row recVersion = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_ORIGINAL_VERSION);

					long originalVersion = recVersion.isNull("value") ? 1 : recVersion.getLong("value");
					// delete orginal only if the orginal version of recording is not same as active version.
					curVersion = (curVersion == originalVersion) ? 1 : curVersion;
				} catch (Exception e) {
					logger.error("Error while fetching original version of recording: {}", e);
				}

				// Local files are deleted when the recording is not CAS-delivered, or when
				// captions are present, since EditRecording writes a local session in those same
				// cases.
				if ((isCaptioningPresent) || (!isCASDeliveredRecEnabled)) {
					File prevEditPath = new File(recordingPath, String.valueOf(curVersion));
					if (prevEditPath.exists()) {
						logger.info("prevEditPath path exists, deleting it: {}", prevEditPath);
						FileUtil.deleteRecursiveFileOrFolder(prevEditPath, 25);
					}
				}
			}

			if (isCASDeliveredRecEnabled) {
				// delete previous version once success response received from CAS.
				CASEventQueue.sendCASEditRecordingVersionDeleteEvent(accountId.getDatabaseId(), scoId.getDatabaseId(), curVersion); // delete previous version
			} 

			// The archive edit runs after the deletion or the CAS event, and its response is not
			// read.
			ctx.dispatch("sco-archive-edit", scoEditReq, sco_edit_res); 
		}
	}

	/**
	 * Polls an edit started through edit-recording. It reports complete once the next version
	 * exists, and otherwise whether the lock still matches this request and has not expired. The
	 * rules are the same as check-recording-replace-status, but MODIFY permission is needed.
	 */
	public class EditRecordingStatus extends ActionHandler {
		public String getName() {
			return "check-recording-edit-status";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception {

			Id scoId = req.getId("sco-id");	
			// Check permissions before processing edit status
			ctx.checkPermissions(Context.Perm.MODIFY, scoId);

			Long curVersion = req.getLong("curVersion");
			Long reqProcessTs = req.getLong("processTs");
			// Currently edit tool is making duplicate entries to sco-asset with same sVN
			// Get the original of the active language version and iterate form there to icrement the edit version.
			if (curVersion.intValue() == 1) {
				// A curVersion of 1 is swapped for the stored original version, which undoes the
				// mapping EditRecording did before sending the request. For example, original 3
				// gives newVersion 4.
				try {
					Row recVersion = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_ORIGINAL_VERSION);
					long orignalVersion = recVersion.isNull("value") ? 1 : recVersion.getLong("value");
					curVersion = orignalVersion;
				}catch (Exception e) { };
			}	

			long newVersion = curVersion + 1;	
			Row editStatus = Row.emptyOrderRow();
			if (newVersion <= ScoManager.getMaxVersion(ctx, scoId)) {
				editStatus.set("edit-complete",true);
			} else {
				editStatus.set("edit-complete",false);
				boolean editProcessing = false;
				try {
					Row row = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_PROCESS_TS);
					Long processTs = row.isNull("value") ? 0L : row.getLong("value");
					Long currentTs = Instant.now().toEpochMilli();
					// Expiry is in whole minutes, since toMinutes truncates. A lock held past
					// editRecordingRequestExpiryDuration is not reported as processing even when
					// the timestamp still matches.
					boolean hasRequestExpired = TimeUnit.MILLISECONDS.toMinutes(currentTs - processTs) > ConfigProperty.editRecordingRequestExpiryDuration;
					editProcessing = (processTs.equals(reqProcessTs) && !hasRequestExpired) ? true : false;
				} catch(StatusException.NoData nd) {
				}
				editStatus.set("edit-processing", editProcessing);
			}
			resp.add("editStatus", editStatus);
		}
	}

	/**
	 * Checks before playback that the caller may view a recording given by url, and that its
	 * on-demand access flag does not forbid it.
	 */
	public class RecordingOnDemandAccessCheck extends ActionHandler {
		public String getName() {
			return "recording-on-demand-access-check";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// If request does not contain URL then abort.
			if(!req.contains("url")) {
				// Without a url, the handler returns with no checks at all.
				return;
			}

			// Get the Sco Row for recording
			String recUrl = req.getString("url");
			Row scoRow = ScoManager.getScoByURL(ctx, recUrl);

			// Check if user has view access to the recording
			ctx.checkPermissions(Context.Perm.VIEW, scoRow.getId(Sco.ID));

			// Check if recording has on-demand access.
			AclField aclField = new AclField();
			aclField.set(AclField.ID, scoRow.getId(Sco.ID));
			aclField.set(AclField.FIELD_ID, FieldName.AF_RECORDING_ON_DEMAND_ACCESS);
			try {
				// Only an explicit false blocks access. A missing flag row gives NoData, which
				// allows access. Playback of a recording with no flag is therefore allowed
				// whenever VIEW permission passes.
				boolean allowed = ctx.fetch(aclField).getBoolean(AclField.VALUE);
				// If recording's on-demand access flag is false then throw No access exception.
				if (!allowed) {
					throw new StatusException.NoAccess();
				}
			}
			catch (StatusException.NoData nd) {
				// Flag does not exist
				// go ahead
				return;
			}
		}
	}

	/**
	 * Lists the caller's recordings in their account, with flags that widen the query. It returns
	 * the rows plus a count row holding the filtered and total row counts.
	 */
	public class ListMyRecordings extends ActionHandler {
		public String getName() {
			return "list-my-recordings";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id principalId = ctx.getUser();
			Id accountId = ctx.getAccount();

			Map<String, String[]> map = req.getMap();
			boolean hasSort = false;
			// Any parameter starting with sort- counts as a sort. Only when there is none is the
			// default of newest sco id first added.
			for (String key : map.keySet()) {
				if (key.startsWith("sort-")) {
					hasSort = true;
				}
			}
			if (!hasSort) {
				req.set("sort-sco-id", "desc");
			}
			// owned stays null when it is not sent, which is different from false. The DAL
			// receives the three states as they are.
			Boolean ownedRecordings = null;
			if (req.contains("owned")) {
				// User can pass owned=true to indicate that they only want recordings that they own
				ownedRecordings = req.getBoolean("owned");
			}
			boolean includeViewCount = false;
			if (req.contains("view-count")) {
				includeViewCount = req.getBoolean("view-count");
			}
			boolean includeSize = false;
			if (req.contains("include-size")) {
				includeSize = req.getBoolean("include-size");
			}

			Id filterParentScoId = null;
			if (req.contains("filter-parent-sco-id")) {
				filterParentScoId = req.getId("filter-parent-sco-id");
			}
			boolean isBlogGen = false;
			if (req.contains("isBlogGen")) {
				isBlogGen = req.getBoolean("isBlogGen");
			}
			boolean isFilterFailed = false;
			if (req.contains("isFilterFailed")) {
				isFilterFailed = req.getBoolean("isFilterFailed");
			}

			boolean includeGenAIInfo = req.contains("include-genai-info") && req.getBoolean("include-genai-info");
			boolean includeAccountFlags = req.contains("include-account-flags") && req.getBoolean("include-account-flags");

			// GenAI info is added only when the caller asks for it and the account has recording
			// summary or chapter generation turned on.
			includeGenAIInfo = includeGenAIInfo && (RecordingGenAIUtil.isAccountRecordingSummaryEnabled(ctx, accountId) || RecordingGenAIUtil.isAccountRecordingChapterEnabled(ctx, accountId));

			Rows rows = RecordingJobDAL.listMyRecordings(ctx, accountId, principalId, req, ownedRecordings, includeViewCount, includeSize, filterParentScoId, isBlogGen, isFilterFailed, includeGenAIInfo, includeAccountFlags);
			long rowCount = 0;

			// Pick the row count off the first row.
			Iterator i = rows.iterator();
			if (i.hasNext()) {
				Row row = (Row) i.next();
				// The total is read from a row-count column on the first row. An empty result
				// leaves it 0, even though filtered-row-count is also 0 then.
				rowCount = row.getLong("row-count");
			}

			// Return the filtered and total row counts separately in a struct.
			Row countRow = Row.emptyOrderRow();
			// filtered-row-count is the number of rows actually returned, which can be fewer than
			// the total from the query.
			countRow.set("filtered-row-count", rows.rowCount());
			countRow.set("total-row-count", rowCount);
			resp.add("row-count", countRow);
			resp.add("my-recordings", "sco", rows);
		}
	}

	/**
	 * Lists the recordings generated from a source recording. listGeneratedRecordings returns an
	 * empty list when the source is not an archive.
	 */
	public class ListGeneratedRecordings extends ActionHandler {
		public String getName() {
			return "list-generated-recordings";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception {
			Id sourceScoId = req.getId(RecordingConversionJob.SOURCE_SCO_ID);

			Filter filter = new Filter(req);
			Rows rows = listGeneratedRecordings(ctx, sourceScoId, filter);

			resp.add("generated-recordings", "sco", rows);
		}
	}

	/**
	 * Gathers the files and links shared during a recorded meeting. It reads the ftfileshare,
	 * fturlpush and ftresource XML files from the recording's output folder, merges them and
	 * returns files and links. Links are added only when at least one exists.
	 */
	public class ListRecordingResources extends ActionHandler {
		public String getName() {
			return "list-recording-resources";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// Collect file-share, url-push and resource files under asset output

			Id recScoId = req.getId("sco-id");

			if (recScoId == null) {
				throw new StatusException.Invalid.Missing("sco-id", 4);
			}

			// The sco is fetched first so that an unknown sco-id fails before the asset is
			// installed.
			Row rec = ctx.fetch(new Sco(recScoId));
			if (rec == null) {
				throw new StatusException.NoData();
			}

			// Ensure recording asset is installed on current node (handle clustering)
			try {
				// On a cluster the output folder may not be on this node yet. Every install
				// failure is reported as NoData, which GetIsRecordingResources treats as no
				// resources.
				logger.info("list-recording-resources: Ensuring asset is available on current node for sco-id: " + recScoId.getDatabaseId());
				com.lanvadex.breeze.sco.ScoManager.checkAndInstallAssetOnNode(ctx, recScoId);
				logger.info("list-recording-resources: Asset successfully available on current node for sco-id: " + recScoId.getDatabaseId());
			} catch (Exception e) {
				logger.error("list-recording-resources: Failed to install asset on current node for sco-id: " + recScoId.getDatabaseId() + ", error: " + e.getMessage(), e);
				// If asset installation fails, report no data
				throw new StatusException.NoData();
			}

			Row scoAssetRow;
			try {
				scoAssetRow = com.lanvadex.breeze.sco.ScoManager.getAsset(ctx, recScoId, ScoAsset.TYPE_OUTPUT);
			} catch (StatusException.NoData e) {
				throw new StatusException.NoData();
			}
			if (scoAssetRow == null) {
				throw new StatusException.NoData();
			}

			Row asset = ctx.fetch(new Asset(scoAssetRow.getId(Asset.ID)));
			String relPath = asset.getString(Asset.PHYSICAL_PATH);
			File output = new File(ConfigProperty.contentPath, relPath);
			// A missing output folder means there is no data, not an error. Callers get NoData and
			// not a file-system failure.
			if (!output.isDirectory()) {
				throw new StatusException.NoData();
			}

			// Collect file-share metadata
			Map<String, FileInfo> map = new HashMap<String, FileInfo>();
			// listFiles returns null when the folder cannot be read, so each group of XML files is
			// read only when the result is not null.
			File[] xmls = output.listFiles((File d, String n) ->
				n.startsWith("ftfileshare") && n.endsWith(".xml"));
			if (xmls != null) {
				// Files are handled in pod number order, so later pods override earlier ones when
				// they merge into the same sco id. For example, ftfileshare3.xml runs before
				// ftfileshare12.xml, which a plain name sort would not do.
				java.util.Arrays.sort(xmls,
					(a,b) -> Integer.compare(extractPodId(a.getName(),"ftfileshare"),
						extractPodId(b.getName(),"ftfileshare")));
				for (File x : xmls) {
					parseXml(x, map);
				}
			}

			// Collect url-push metadata (urls/links)
			java.util.List<com.lanvadex.breeze.util.UrlPushXmlParser.LinkInfo> linkList =
				new java.util.ArrayList<com.lanvadex.breeze.util.UrlPushXmlParser.LinkInfo>();
			File[] linkXmls = output.listFiles((File d, String n) ->
				n.startsWith("fturlpush") && n.endsWith(".xml"));
			if (linkXmls != null) {
				java.util.Arrays.sort(linkXmls,
					(a,b) -> Integer.compare(extractPodId(a.getName(),"fturlpush"),
						extractPodId(b.getName(),"fturlpush")));
				for (File lx : linkXmls) {
					parseLinkXml(lx, linkList);
				}
			}

			// Collect resource files/links (ftresource*.xml)
			Map<String, FileInfo> resourceFileMap = new HashMap<String, FileInfo>();
			Map<com.lanvadex.breeze.util.UrlPushXmlParser.LinkKey, Row>
				resourceLinkMap = new LinkedHashMap<com.lanvadex.breeze.util.UrlPushXmlParser.LinkKey, Row>();
			File[] resourceXmls = output.listFiles((File d, String n) ->
				n.startsWith("ftresource") && n.endsWith(".xml"));
			if (resourceXmls != null) {
				java.util.Arrays.sort(resourceXmls,
					(a,b) -> Integer.compare(extractPodId(a.getName(),"ftresource"),
						extractPodId(b.getName(),"ftresource")));
				for (File rx : resourceXmls) {
					parseResourceXml(rx, resourceFileMap, resourceLinkMap);
				}
			}

			// Response: files
			java.util.List<Row> rows = new java.util.ArrayList<Row>();
			// File-share and resource files are kept in separate maps. A sco id found in both
			// kinds of XML gives two rows. HashMap iteration gives no set order for rows.
			for (FileInfo fi : map.values()) {
				Row row = Row.emptyRow();
				row.set("sco-id", fi.scoId);
				row.set("name", fi.name);
				row.set("encodedName", fi.encodedName);
				row.set("size", fi.size);
				row.set("url-path", fi.downloadUrl);
				rows.add(row);
			}
			// Merge resource files into files response
			for (FileInfo fi : resourceFileMap.values()) {
				// Only resource files have an extension, and only they can have an encodedName.
				// File-share rows leave encodedName null and have no extension column.
				Row row = Row.emptyRow();
				row.set("sco-id", fi.scoId);
				row.set("name", fi.name);
				row.set("encodedName", fi.encodedName);
				row.set("size", fi.size);
				row.set("url-path", fi.downloadUrl);
				row.set("extension", fi.extension);
				rows.add(row);
			}
			resp.add("files", "file", com.lanvadex.airspeed.Rows.getRows(rows));

			// Response: links
			java.util.List<Row> linkRows = new java.util.ArrayList<Row>();
			for (com.lanvadex.breeze.util.UrlPushXmlParser.LinkInfo li : linkList) {
				Row row = Row.emptyRow();
				row.set("name", li.getName());
				row.set("url", li.getUrl());
				linkRows.add(row);
			}
			// Merge resource links into links response
			linkRows.addAll(resourceLinkMap.values());
			if (!linkRows.isEmpty()) {
				resp.add("links", "link", com.lanvadex.airspeed.Rows.getRows(linkRows));
			}
		}

		/**
		 * Merges one file-share XML into the map keyed by sco id. A new sco id takes all fields. A
		 * known one is overwritten only by non-empty names and URLs and positive sizes. A file
		 * that fails to parse is logged and skipped, and entries from other files are kept.
		 */
		private void parseXml(File xml, Map<String, FileInfo> map) {
			try (FileInputStream fis = new FileInputStream(xml)) {
				java.util.List<com.lanvadex.breeze.util.FileShareXmlParser.FileInfo> list =
					com.lanvadex.breeze.util.FileShareXmlParser.parse(fis);
				for (com.lanvadex.breeze.util.FileShareXmlParser.FileInfo src : list) {
					FileInfo dst = map.get(src.getScoId());
					if (dst == null) {
						dst = new FileInfo();
						dst.scoId = src.getScoId();
						dst.name  = src.getName();
						dst.size  = src.getSize();
						dst.downloadUrl = src.getDownloadUrl();
						map.put(dst.scoId, dst);
					} else {
						// Empty or zero values never erase what an earlier pod set. For example, a
						// size of 0 in a later file keeps the earlier size.
						if (src.getName()!=null && !src.getName().isEmpty()) dst.name = src.getName();
						if (src.getSize()>0) dst.size = src.getSize();
						if (src.getDownloadUrl()!=null && !src.getDownloadUrl().isEmpty()) dst.downloadUrl = src.getDownloadUrl();
					}
				}
			} catch (Exception e) {
				logger.error("Failed to parse file-share XML: " + xml.getAbsolutePath(), e);
			}
		}

		/**
		 * Appends every link parsed from one URL-push XML. A parse failure is logged and adds
		 * nothing from that file.
		 */
		private void parseLinkXml(File xml, java.util.List<com.lanvadex.breeze.util.UrlPushXmlParser.LinkInfo> out) {
			try (FileInputStream fis = new FileInputStream(xml)) {
				java.util.List<com.lanvadex.breeze.util.UrlPushXmlParser.LinkInfo> parsed =
					com.lanvadex.breeze.util.UrlPushXmlParser.parse(fis);
				out.addAll(parsed);
			} catch (Exception e) {
				logger.error("Failed to parse urlpush XML: " + xml.getAbsolutePath(), e);
			}
		}

		/**
		 * Merges one resource XML. Its files go into fileMap with the same keep-non-empty rule as
		 * parseXml. Its links go into linkMap keyed by URL and name, and the first one seen wins.
		 */
		private void parseResourceXml(File xml,
									  Map<String, FileInfo> fileMap,
									  Map<com.lanvadex.breeze.util.UrlPushXmlParser.LinkKey, Row> linkMap) {
			try (FileInputStream fis = new FileInputStream(xml)) {
				com.lanvadex.breeze.util.ResourceXmlParser.Result parsed =
					com.lanvadex.breeze.util.ResourceXmlParser.parse(fis);

				// Files from resource XML
				for (com.lanvadex.breeze.util.ResourceXmlParser.FileInfo rf : parsed.getFiles()) {
					FileInfo fi = fileMap.get(rf.getScoId());
					if (fi == null) {
						fi = new FileInfo();
						fi.scoId = rf.getScoId();
						fi.name = rf.getName();
						fi.encodedName = rf.getEncodedName();
						fi.size = rf.getSize();
						// The playback file name fills downloadUrl, so it comes out as url-path in
						// the response like a file-share download URL.
						fi.downloadUrl = rf.getPlaybackFileName();
						fi.extension = rf.getExtension();
						fileMap.put(fi.scoId, fi);
					} else {
						if (rf.getName() != null && !rf.getName().isEmpty()) fi.name = rf.getName();
						if (rf.getEncodedName() != null && !rf.getEncodedName().isEmpty()) fi.encodedName = rf.getEncodedName();
						if (rf.getSize() > 0) fi.size = rf.getSize();
						if (rf.getPlaybackFileName() != null && !rf.getPlaybackFileName().isEmpty()) fi.downloadUrl = rf.getPlaybackFileName();
						if (rf.getExtension() != null && !rf.getExtension().isEmpty()) fi.extension = rf.getExtension();
					}
				}

				// Links from resource XML
				for (com.lanvadex.breeze.util.ResourceXmlParser.LinkInfo rl : parsed.getLinks()) {
					com.lanvadex.breeze.util.UrlPushXmlParser.LinkKey key =
						new com.lanvadex.breeze.util.UrlPushXmlParser.LinkKey(rl.getUrl(), rl.getName());
					// A link with the same URL and name as an earlier one is dropped. Since files
					// run in pod order, the lowest pod's row and encodedName are kept.
					if (!linkMap.containsKey(key)) {
						Row row = Row.emptyRow();
						row.set("name", rl.getName());
						row.set("encodedName", rl.getEncodedName());
						row.set("url", rl.getUrl());
						linkMap.put(key, row);
					}
				}
			} catch (Exception e) {
				logger.error("Failed to parse resource XML: " + xml.getAbsolutePath(), e);
			}
		}

		/**
		 * Reads the number between the prefix and the first dot after it. For example,
		 * ftresource7.xml gives 7. A name with no number or no dot gives Integer.MAX_VALUE, which
		 * sorts it last and does not stop the listing.
		 */
		private int extractPodId(String filename, String prefix) {
			try {
				String numPart = filename.substring(prefix.length(), filename.indexOf('.', prefix.length()));
				return Integer.parseInt(numPart);
			} catch (Exception e) {
				return Integer.MAX_VALUE;
			}
		}
	}

	/**
	 * Emails the owners of the jobs matched by a filter that must include filter-job-id.
	 * Validation, recipient lookup and sending are in sendNotificationToRecordingOwners.
	 */
	public class SendNotificationToRecordingOwners extends ActionHandler {
		public String getName() {
			return "send-notification-to-recording-owners";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1L;
		}

		public String getModuleId() {
			return null;
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			if (!req.contains("filter-job-id")) {
				throw new StatusException.Invalid.Missing("filter-job-id", 4);
			}
			String subject = req.getString("email-subject");
			String body = req.getString("email-body");
			Id accountId = ctx.getAccount();
			Filter filter = new Filter(req);

			sendNotificationToRecordingOwners(ctx, accountId, filter, subject, body);

		}
	}

	/**
	 * One merged file row. encodedName and extension are filled only from resource XML, and size
	 * stays 0 until a source gives a positive value.
	 */
	private static final class FileInfo {
		String scoId;
		String name;
		String encodedName;
		long   size;
		String downloadUrl;
		String extension;
	}

	/**
	 * Needs HOSTED_SUPER_ADMIN on the caller's account, because the result covers every account in
	 * the cluster.
	 */
	public static Rows getMp4EncoderClusterQueue(Context ctx, Filter filter) throws Exception {
		ctx.checkPermissions(Context.Perm.HOSTED_SUPER_ADMIN, ctx.getAccount());
		Rows rows = RecordingJobDAL.getMp4EncoderClusterQueue(ctx, filter);
		return rows;
	}

	/**
	 * Needs MODIFY on the account. The feature check then rejects accounts that do not have both
	 * recording service feature rows.
	 */
	public static Rows getMp4EncoderQueue(Context ctx, Id accountId, Filter filter) throws Exception {
		ctx.checkPermissions(Context.Perm.MODIFY, accountId);

		// Raise an exception if the Recording Service feature is disabled
		checkRecordingServiceFeatureIsEnabled(ctx);

		Rows rows = RecordingJobDAL.getMp4EncoderQueue(ctx, accountId, filter);
		return rows;
	}
	/**
	 * Needs MODIFY on the caller's account. The DAL gets the configured job timeout along with the
	 * calling host's name and address.
	 */
	public static Row getNextQueuedJob(Context ctx, String recServiceHostName, String recServiceIpAddress) throws Exception {
		ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());

		return RecordingJobDAL.getNextQueuedJob(ctx, recServiceHostName, recServiceIpAddress, ConfigProperty.jobTimeoutConfig);
	}

	public static Rows listRecordingJobs(Context ctx, Id folderId, Filter filter) throws Exception {
		ctx.checkPermissions(Context.Perm.VIEW, folderId);
		Rows rows = RecordingJobDAL.listRecordingJobs(ctx, folderId, filter);
		return rows;
	}

	/**
	 * Reports a missing job as access denied, and then needs VIEW on the job's MP4 sco. Callers
	 * that need MODIFY check it on the returned row.
	 */
	public static Row getRecordingJob(Context ctx, Id jobId) throws Exception {
		Row jobRow = null;
		try {
			jobRow = RecordingJobDAL.getRecordingJob(ctx, jobId);
		} catch (StatusException.NoData e) {
			throw new StatusException.NoAccess.Denied();
		}
		ctx.checkPermissions(Context.Perm.VIEW, jobRow.getId(RecordingConversionJob.SCO_ID));
		return jobRow;
	}

	/**
	 * Same lookup and permission rules as getRecordingJob, but keyed by the encoder service job ID
	 * string.
	 */
	public static Row getRecordingJobByEncoderServiceJobId(Context ctx, String encoderServiceJobId) throws Exception {
		Row jobRow = null;
		try {
			jobRow = RecordingJobDAL.getRecordingJobByEncoderServiceJobId(ctx, encoderServiceJobId);
		} catch (StatusException.NoData e) {
			throw new StatusException.NoAccess.Denied();
		}
		ctx.checkPermissions(Context.Perm.VIEW, jobRow.getId(RecordingConversionJob.SCO_ID));
		return jobRow;
	}
	/**
	 * Creates an MP4 conversion job for an archive recording. The checks run in order: MODIFY,
	 * features, SWF entry age, no job in progress, archive icon, non-zero duration and non-empty
	 * asset. It then debits minutes, creates the MP4 placeholder and proxy viewer access, resolves
	 * the encode settings and inserts the job. A failure after the debit does not undo it.
	 */
	public static Row scheduleRecordingJob(Context ctx, Id flvRecordingId) throws Exception {
		ctx.checkPermissions(Context.Perm.MODIFY, flvRecordingId);

		// Raise an exception if the Recording Service feature is disabled
		checkRecordingServiceFeatureIsEnabled(ctx);

		// Break if there is a metadata issue
		checkIfRecordingIsTooOld(ctx, flvRecordingId);

		// Break if there are queued or in-progress jobs
		checkForRecordingJobsInProgress(ctx, flvRecordingId);

		Row flvSourceRow = null;
		flvSourceRow = ctx.fetch(new Sco().set(Sco.ID,flvRecordingId));
		// Only scos with the archive icon can be converted. Any other icon is an illegal operation
		// on source-sco-id.
		if (!flvSourceRow.getString(Sco.ICON).equals(Sco.ICON_ARCHIVE)) {
			throw new StatusException.Invalid.IllegalOperation(RecordingConversionJob.SOURCE_SCO_ID , 4);
		}

		// Calculate the debit minutes
		Date begindate = flvSourceRow.getDate(Sco.DATE_BEGIN);
		Date enddate = flvSourceRow.getDate(Sco.DATE_END);
		long mm =0;

		// Get recording's edited duration if it exists
		long editedmm = RecordingJobDAL.getEditedRecordingDuration(ctx, flvRecordingId);

		// An edited duration is in seconds, so 90 gives 1 minute and 30 gives 0, which is raised
		// to 1. A value below 0 means there is no edit, and the recording's dates are used.
		if(editedmm >= 0) {
			// Duration for edited recordings is stored in seconds (unlike milliseconds for normal recordings), convert it to minutes
			mm = editedmm/60;

			// set billing duration to at least 1 minute
			if(mm == 0) {
				mm = 1;
			}
		} else if((begindate != null) && (enddate != null)) {
			// Use the recording's begin and end date to compute the duration
			mm =  (enddate.getTime() - begindate.getTime())/(1000*60);
			if (mm == 0) {
				// set billing duration to at least 1 minute
				mm = 1;
			}
		}

		// Do not allow transcoding of recordings with duration 0
		if (mm == 0)
			throw new StatusException.RecordingDurationZero();


		// Throw exception if the FLV asset has a disk size of 0 (deleted recording)
		Row assetRow = ScoDAL.getScoInfo(ctx, flvRecordingId);
				// A link sco points to its source, so the disk size is checked on the source's
				// asset and not on the link.
				String typeSco = assetRow.getString(Sco.TYPE);
				if(typeSco.equals("link")) {
					Id sourceScoId = assetRow.getId(Sco.SOURCE_ID);
					checkIfRecordingHasNoDiskSize(ctx, sourceScoId);
				} else {
					checkIfRecordingHasNoDiskSize(ctx, flvRecordingId);
				}

		// Debit the minutes from the account's MP4 conversion pack
		Id accountId = flvSourceRow.getId(Sco.ACCOUNT_ID);

		// The debit happens before the placeholder and job are created. A failure later in this
		// method leaves the minutes debited.
		QuotaManager.updateMP4ConversionPackUsage(ctx, accountId, mm);

		// Create the placeholder
		Row mp4Row = createMp4RecordingPlaceholder(ctx, flvRecordingId);

		// Gives the account's hidden proxy viewer VIEW on the FLV and resets its password, so the
		// encoder can log in with the credentials from getEncoderServiceJobParams.
		// updateRecordingJobStatusAsComplete removes the grant again.
		addEncoderServiceProxyParticipant(ctx, flvSourceRow);
		// Width, height and bitrate each go through three levels: the account's field, then the
		// rec-services config row, then the class default. Any error reading the account field
		// falls back to config, and only a missing config row falls back to the default.
		String width = DEFAULT_WIDTH;
		try {
			Row widthRow = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_ACCOUNT_DEFAULT_MP4_CONVERSION_WIDTH);
			width = widthRow.getString(AclField.VALUE);
		} catch (Exception ex) {
			try {
				Config configWidth = new Config();
				configWidth.set(Config.SECTION, "rec-services");
				configWidth.set(Config.NAME, "config-encoder-service-recording-width");
				Row configWidthRow = ctx.fetch(configWidth);
				width = configWidthRow.getString(Config.VALUE);
			} catch (StatusException.NoData e) {
				logger.info("Could not set width for the Encoder Service parameters from 'config-encoder-service-recording-width'.  Defaulting to 125000bps overall (1MBps nominal).");
			}
		}
		String height = DEFAULT_HEIGHT;
		try {
			Row heightRow = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_ACCOUNT_DEFAULT_MP4_CONVERSION_HEIGHT);
			height = heightRow.getString(AclField.VALUE);
		} catch (Exception ex) {
			try {
				Config configHeight = new Config();
				configHeight.set(Config.SECTION, "rec-services");
				configHeight.set(Config.NAME, "config-encoder-service-recording-height");
				Row configHeightRow = ctx.fetch(configHeight);
				height = configHeightRow.getString(Config.VALUE);
			} catch (StatusException.NoData e) {
				logger.info("Could not set height for the Encoder Service parameters from 'config-encoder-service-recording-height'.  Defaulting to 125000bps overall (1MBps nominal).");
			}
		}

		String bitrate = DEFAULT_OVERALL_BITRATE;
		try {
			Row bitrateRow = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_ACCOUNT_DEFAULT_MP4_CONVERSION_OVERALL_BITRATE);
			bitrate = bitrateRow.getString(AclField.VALUE);
		} catch (Exception ex) {
			try {
				Config configBitrate = new Config();
				configBitrate.set(Config.SECTION, "rec-services");
				configBitrate.set(Config.NAME, "config-encoder-service-recording-bitrate");
				Row configBitrateRow = ctx.fetch(configBitrate);
				bitrate = configBitrateRow.getString(Config.VALUE);
			} catch (StatusException.NoData e) {
				logger.info("Could not set bitrate for the Encoder Service parameters from 'config-encoder-service-bit-rate'.  Defaulting to 125000bps overall (1MBps nominal).");
			}
		}
		
		String duration = "0";
		try {
			// The encoder is given the duration in milliseconds. An edited duration of 90 seconds
			// becomes 90000. Otherwise it is the end date minus the begin date, and if that fails
			// the duration stays 0.
			if(editedmm >= 0) {
				duration = Long.toString(editedmm * 1000);
			} else {
				duration = Long.toString(enddate.getTime() - begindate.getTime());
			}
		} catch (Exception e) {
			logger.info("Could not set duration for the Encoder Service parameters.  Defaulting to 0");
		}

		// Create the encoder service configuration parameters
		String encoderServiceParams = getEncoderServiceJobParams(ctx, flvSourceRow, width, height, bitrate, duration);

		// Create the database job
		RecordingConversionJob job = new RecordingConversionJob();
		// The job links the FLV source and the new MP4 sco, and stores the encoder parameter
		// string and the debited minutes. cancelRecordingJob and the ERROR status path use those
		// minutes for refunds.
		job.set(RecordingConversionJob.SOURCE_SCO_ID, flvRecordingId);
		job.set(RecordingConversionJob.SCO_ID, mp4Row.getId(RecordingConversionJob.SCO_ID));
		job.set(RecordingConversionJob.ACCOUNT_ID, mp4Row.getId(RecordingConversionJob.ACCOUNT_ID));
		job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_PARAMS, encoderServiceParams);
		job.set(RecordingConversionJob.PRINCIPAL_ID, ctx.getUser());
		job.set(RecordingConversionJob.DEBIT_MINUTE, mm);

		Row mp4Job = RecordingJobDAL.scheduleRecordingJob(ctx, job);
		return mp4Job;
	}

	/**
	 * Cancels the job of an MP4 sco and deletes that sco. Only jobs that are queued or in error
	 * can be cancelled. The DAL is told whether the job was not in error, minutes are refunded
	 * when the credit value is not negative, and sco-delete removes the placeholder.
	 */
	public static void cancelRecordingJob(Context ctx, Id scoId) throws Exception {
		ctx.checkPermissions(Context.Perm.MODIFY, scoId);
		Row scoRow = RecordingJobDAL.getRecordingJobByScoId(ctx, scoId);

		// A job in any other status, such as pending or downloading, is rejected as an illegal
		// operation. Nothing is changed in that case.
		if ((!scoRow.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_QUEUE)) &&
			(!scoRow.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_ERROR))
			) {
			throw new StatusException.Invalid.IllegalOperation(RecordingConversionJob.SCO_ID, 4);
		}
		RecordingJobDAL.cancelRecordingJob(ctx, scoId, !scoRow.getString(RecordingConversionJob.JOB_STATUS).equals(RecordingConversionJob.STATUS_ERROR));

		// Adjust the minute usage if there is a non-zero credit amount
		long curCreditAmt = scoRow.getLong(RecordingConversionJob.CREDIT_MINUTE);
		long debitAmt = scoRow.getLong(RecordingConversionJob.DEBIT_MINUTE);
		// A negative CREDIT_MINUTE means no refund. Otherwise the refund is the negated debit. For
		// example, debit 45 with credit 0 passes -45 to updateMP4ConversionPackUsage.
		Long creditAmt = (curCreditAmt < 0)? null:(Long)(0-debitAmt);
		if(creditAmt != null) {
			Id recordingScoId = scoRow.getId(RecordingConversionJob.SCO_ID);
			Sco recordingSco = new Sco(recordingScoId);
			Row recordingRow = ctx.fetch(recordingSco);
			Id accountId = recordingRow.getId(Sco.ACCOUNT_ID);
			QuotaManager.updateMP4ConversionPackUsage(ctx, accountId, creditAmt);
		}

		ActionRequest req = new ActionRequest(new HashMap(), ctx);
		ActionResponse resp = new ActionResponse();
		req.set(Sco.ID, scoId);
		// The MP4 sco is deleted last, after the job is cancelled and the quota adjusted, through
		// a nested sco-delete dispatch whose response is not checked.
		ctx.dispatch("sco-delete", req, resp);
	}

	/**
	 * Finishes a job. It checks MODIFY, validates the move to the requested status and stores
	 * completed at 100 percent. If an MP4 entry exists, it redeploys the asset, records the file
	 * size and dimensions and deploys again. It then removes the proxy viewer grants and copies an
	 * edited duration. The returned byteCount is -1 when no MP4 entry was found.
	 */
	private static long updateRecordingJobStatusAsComplete(Context ctx, Id jobId, String jobStatus, String hostName, String hostIpAddress) throws Exception {
		long byteCount = -1;
		logger.info("XXX RecordingJobManager.updateRecordingJobStatusAsComplete()...");
		try {
			Row mp4Row = getRecordingJob(ctx, jobId);
			ctx.checkPermissions(Context.Perm.MODIFY, mp4Row.getId(RecordingConversionJob.SCO_ID));
			RecordingConversionJob job = new RecordingConversionJob();
			job.set(RecordingConversionJob.JOB_ID, jobId);
			job.set(RecordingConversionJob.JOB_STATUS, RecordingConversionJob.STATUS_COMPLETED);
			job.set(RecordingConversionJob.REC_SERVICE_HOST_NAME, hostName);
			job.set(RecordingConversionJob.REC_SERVICE_IP_ADDRESS, hostIpAddress);
			job.set(RecordingConversionJob.ENCODER_SERVICE_JOB_PROGRESS, "100");
			logger.info("{job=" + job.toString() + "}");

			Row currentJob = getRecordingJob(ctx, jobId);
			// The check uses the status sent by the caller, but the stored status is always
			// STATUS_COMPLETED. The handler only calls this when the two are equal.
			if(!RecordingJobValidationUtil.validateStatusTransition(currentJob.getString(RecordingConversionJob.JOB_STATUS), jobStatus)) {
				logger.info("Illegal status transition requested! Current state: " + currentJob.getString(RecordingConversionJob.JOB_STATUS) + " New state: " + jobStatus);
				throw new StatusException.Invalid.NotAllowed(RecordingConversionJob.JOB_STATUS , 3);
			}
			ctx.update(job);
			Row assetRow = ScoDAL.getAsset(ctx, mp4Row.getId(RecordingConversionJob.SCO_ID), ScoAsset.TYPE_OUTPUT);
			logger.info(" assetRow=" + assetRow.toString());

			Map assetEntryMap = ScoDAL.getAssetEntries(ctx, mp4Row.getId(RecordingConversionJob.SCO_ID), ScoAsset.TYPE_OUTPUT);
			logger.info(" assetEntryMap=" + assetEntryMap.toString());

			// With no video/mp4 entry the job is still marked complete, but no deploy, size or
			// dimension update happens.
			if (assetEntryMap.containsKey("video/mp4")) {
				// Redeploy the asset
				ActionRequest redeployReq = new ActionRequest(new HashMap(), ctx);
				ActionResponse redeployResp = new ActionResponse();
				redeployReq.set(Asset.ID, assetRow.getId(Asset.ID));
				ctx.dispatch("asset-redeploy", redeployReq, redeployResp);
				if (!redeployResp.getStatus().equals(ActionResponse.OK)) {
					logger.info("Error! Could not execute 'asset-redeploy'.  Status code" + "from asset-redeploy=" + redeployResp.getStatus());
					logger.info(redeployResp.getResultMap().toString());

					// A failed redeploy throws after the job was already saved as complete. The
					// status change is not undone.
					throw new Exception("Error! Could not execute 'asset-redeploy'.  Status code" + "from asset-redeploy=" + redeployResp.getStatus());
				}

				Row entry = (Row)assetEntryMap.get("video/mp4");
				logger.info(" assetEntry for mime type='video/mp4'=" + entry.toString());
				String fileName = entry.getString(AssetEntry.FILENAME);
				// The path is built by plain string joining of contentPath, the physical path and
				// the file name. File.length returns 0 for a missing file, and that 0 becomes the
				// stored byte count.
				File mp4File = new File(ConfigProperty.contentPath + assetRow.getString(Asset.PHYSICAL_PATH) + fileName);
				logger.info(" mp4File=" + mp4File.toString());

				byteCount = mp4File.length();

				Asset updateAsset = new Asset();
				updateAsset.set(Asset.ID, assetRow.getId(Asset.ID));
				updateAsset.set(Asset.BYTE_COUNT, byteCount);
				ctx.update(updateAsset);

				updateAssetEntryHeightAndWidth(ctx, jobId, mp4Row.getId(RecordingConversionJob.SCO_ID), assetRow.getId(Asset.ID));
				// Deploy the asset

				ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
				ActionResponse deployResp = new ActionResponse();
				deployReq.set("asset-id", updateAsset.getId(ScoAsset.ASSET_ID));
				deployReq.set("server", ConfigProperty.hostName);
				deployReq.set("server-ticket", ConfigProperty.hostTicket);
				// Full-deploy or not depends on the kind of backup manager used locally.
				deployReq.set("full-deploy",BackupManagerFactory.needFullDeploy());
				deployReq.set("archive", false);
				logger.info("RecordingJobManager.updateRecordingJobStatusAsComplete():: calling asset-deploy with full-deploy option = " + BackupManagerFactory.needFullDeploy());
				// Deploy runs after the byte count and dimensions are stored, so the deployed
				// asset carries them. A non-OK status throws and is logged by the outer catch.
				ctx.dispatch("asset-deploy", deployReq, deployResp);

				if (!deployResp.getStatus().equals(ActionResponse.OK)) {
					logger.info("Error! Could not execute 'asset-deploy' for job-id=" + jobId.getDatabaseId() + ".  Status code" + "from asset-deploy=" + deployResp.getStatus());
					logger.info(deployResp.getResultMap().toString());

					throw new Exception("Error! Could not execute 'asset-deploy' for job-id=" + jobId.getDatabaseId() + ".  Status code" + "from asset-deploy=" + deployResp.getStatus());
				}
			} else {
				logger.info("No entry found for mime type='video/mp4'");

			}
			Row scoRow = ctx.fetch(new Sco(mp4Row.getId(RecordingConversionJob.SCO_ID)));

			logger.info("Removing proxy viewer's permissions from the source FLV recording, sco-id=" + scoRow.getId(Sco.SOURCE_ID));
			// The proxy viewer's entries on both the FLV source and the MP4 are deleted. A failure
			// here is only logged, so a leftover grant does not stop completion.
			try {
				Row proxyViewer = RecordingJobDAL.getProxyParticipantByAccount(ctx, scoRow.getId(Sco.ACCOUNT_ID));
				AclEntry aclEntry = new AclEntry();
				aclEntry.set(AclEntry.ID, scoRow.getId(Sco.SOURCE_ID));
				aclEntry.set(AclEntry.PRINCIPAL_ID, proxyViewer.getId(Principal.ID));

				ctx.delete(aclEntry);

				aclEntry = new AclEntry();
				aclEntry.set(AclEntry.ID, scoRow.getId(Sco.ID));
				aclEntry.set(AclEntry.PRINCIPAL_ID, proxyViewer.getId(Principal.ID));
				ctx.delete(aclEntry);
			} catch (Exception e) {
				logger.info("Could not remove the proxy viewer's permissions from the MP4 recording and source FLV recording.", e);
			}

			Long edDur = RecordingJobDAL.getEditedRecordingDuration(ctx, scoRow.getId(Sco.SOURCE_ID));
			// The edited duration is written again as hh:mm:ss on the MP4. It was already set when
			// the placeholder was created, so both write the same value.
			if(edDur > -1) {
				AclField mp4Duration = new AclField();
				mp4Duration.set(AclField.ID, scoRow.getId(Sco.ID));
				mp4Duration.set(AclField.FIELD_ID, FieldName.AF_DURATION);
				mp4Duration.set(AclField.VALUE, formatSecondsAsTimeString(edDur));
				ctx.update(mp4Duration);
			}else {
				logger.info("No edited duration found for the source recording. Do not set the AF_DURATION field for this MP4 recording.");
			}
		} catch(Exception e) {
			logger.info("Error! RecordingJobManager.updateRecordingJobStatusAsComplete() could not mark job as complete.", e);

			// The exception is logged and thrown again, so the caller's response reports the
			// failure. Steps already done stay done.
			throw e;
		} finally {
			logger.info("XXX RecordingJobManager.updateRecordingJobStatusAsComplete() finished");
		}
		return byteCount;
	}

	/**
	 * Convenience method for seeing if there are recording jobs that have a job status of
	 * "queued", "pending", or "downloading" marked against the FLV recording and are
	 * trying to create a duplicate MP4 conversion.
	 *
	 * @param ctx
	 * @param flvRecordingId
	 * @throws Exception
	 */
	public static void checkForRecordingJobsInProgress(Context ctx, Id flvRecordingId) throws Exception {
		ActionRequest filterReq = new ActionRequest(new HashMap(), ctx);
		Filter filter = new Filter(filterReq);
		Rows recordingJobs = RecordingJobDAL.listRecordingJobsBySourceScoId(ctx, flvRecordingId, filter);

		// The DAL lookup with an empty filter decides which statuses count. Any row it returns
		// blocks a second conversion of the same source.
		if (recordingJobs.rowCount() > 0) {
			logger.info("There are recording jobs that have a status of 'queued', 'pending', or 'downloading' for " + " FLV recording, sco-id=" + flvRecordingId);

			throw new StatusException.Invalid.RecordingJobInProgress(Sco.SOURCE_ID , 4);
		}
	}

	/**
	 * Only a recording with an SWF output entry is checked. Its file name must contain AS3. A
	 * recording with no SWF entry passes.
	 */
	public static void checkIfRecordingIsTooOld(Context ctx, Id flvRecordingId) throws Exception {
		Map<String, Row> entries = ScoDAL.getAssetEntries(ctx, flvRecordingId, ScoAsset.TYPE_OUTPUT);
		if (entries.containsKey("application/x-shockwave-flash")) {
			String filename = entries.get("application/x-shockwave-flash").getString(AssetEntry.FILENAME);
			if (!filename.contains("AS3")) {
				throw new StatusException.RecordingTooOld();
			}
		}
	}

	/**
	 * A missing or zero byte count on the output asset is reported as RecordingDurationZero, the
	 * same error as a zero duration.
	 */
	public static void checkIfRecordingHasNoDiskSize(Context ctx, Id flvRecordingId) throws Exception {
		Row assetRow = ScoDAL.getAsset(ctx, flvRecordingId, ScoAsset.TYPE_OUTPUT);
		if (assetRow.contains(Asset.BYTE_COUNT) && assetRow.getLong(Asset.BYTE_COUNT) != 0) {
			return;
		} else {
			// Do not allow transcoding of recordings without data on disk
			throw new StatusException.RecordingDurationZero();
		}
	}

	/**
	 * Stores the final width and height on the MP4 asset entry. The values are parsed back from
	 * the job's encoder parameter string, and any parse problem falls back to the class defaults.
	 */
	public static void updateAssetEntryHeightAndWidth(Context ctx, Id jobId, Id scoId, Id assetId) throws Exception {
		Long width = Long.parseLong(DEFAULT_WIDTH);
		Long height = Long.parseLong(DEFAULT_HEIGHT);
		try {
			Row jobInfo = getRecordingJob(ctx, jobId);
			String params = jobInfo.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_PARAMS);
			// The parameter string from getEncoderServiceJobParams is split on & and then on =.
			// For example, width=1280 and height=720 set those values. The first piece, which
			// holds the URL, never matches a name.
			String[] splitParams = params.split("&");
			if(splitParams != null) {
				for (String splitParam : splitParams) {
					String[] nvPair = splitParam.split("=");
					// A pair with no value, such as width=, has no second element. The exception
					// is caught below and resets both dimensions to the defaults, so a partly
					// parsed pair is thrown away.
					if(nvPair[0].equals("height")) {
						height = Long.parseLong(nvPair[1]);
					}
					if(nvPair[0].equals("width")) {
						width = Long.parseLong(nvPair[1]);
					}
				}
			}
			else {
				try {
					Config configWidth = new Config();
					configWidth.set(Config.SECTION, "rec-services");
					configWidth.set(Config.NAME, "config-encoder-service-recording-width");
					Row configWidthRow = ctx.fetch(configWidth);
					width = Long.parseLong(configWidthRow.getString(Config.VALUE));
				} catch (StatusException.NoData e) {
					logger.info("Could not set width for the Encoder Service parameters from 'config-encoder-service-recording-width'.  Defaulting to 125000bps overall (1MBps nominal).");
				}
				try {
					Config configHeight = new Config();
					configHeight.set(Config.SECTION, "rec-services");
					configHeight.set(Config.NAME, "config-encoder-service-recording-height");
					Row configHeightRow = ctx.fetch(configHeight);
					height = Long.parseLong(configHeightRow.getString(Config.VALUE));
				} catch (StatusException.NoData e) {
					logger.info("Could not set height for the Encoder Service parameters from 'config-encoder-service-recording-height'.  Defaulting to 125000bps overall (1MBps nominal).");
				}
			}
		}
		catch(Exception e) {
			height = Long.parseLong(DEFAULT_HEIGHT);
			width = Long.parseLong(DEFAULT_WIDTH);
			logger.info("Exception while trying to update completed recording job's height and width.",e);
			logger.info("Could not set height and width for completed recording with job-id=" + jobId.getDatabaseId() + ".  Using default values for height=" + DEFAULT_HEIGHT + ",width=" + DEFAULT_WIDTH + ".");
		}
		// The DAL write is outside the try, so it runs with either the parsed values or the
		// defaults. Its failure throws to the caller.
		RecordingJobDAL.updateAssetEntryHeightAndWidth(ctx, scoId, assetId, height, width);
	}

	/**
	 * Maps an encoder service status onto the job status. QUEUED and WORKING become pending,
	 * COMPLETE becomes downloading, and ERROR becomes error with a refund. Any other encoder
	 * status changes nothing and raises no error.
	 */
	public static void updateRecordingJobStatus(Context ctx, Id jobId, String encoderServiceJobId, String encoderServiceJobStatus, Long encoderServiceJobProgress, String hostName, String hostIpAddress, String encoderServiceJobErrorMessage, String encoderServiceJobErrorCode) throws Exception {
		Row mp4Row = getRecordingJob(ctx, jobId);
		ctx.checkPermissions(Context.Perm.MODIFY, mp4Row.getId(RecordingConversionJob.SCO_ID));

		if (encoderServiceJobStatus.equals("QUEUED")) {
			validateTransitionAndChangeStatus(ctx, jobId, RecordingConversionJob.STATUS_PENDING, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, null, hostName, hostIpAddress, null, null);
		} else if (encoderServiceJobStatus.equals("WORKING")) {
			validateTransitionAndChangeStatus(ctx, jobId, RecordingConversionJob.STATUS_PENDING, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, null, hostName, hostIpAddress, null, null);
		} else if (encoderServiceJobStatus.equals("COMPLETE")) {
			validateTransitionAndChangeStatus(ctx, jobId, RecordingConversionJob.STATUS_DOWNLOADING, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, null, hostName, hostIpAddress, null, null);
		} else if (encoderServiceJobStatus.equals("ERROR")) {
			// The error code is stored as -999 when none was sent.
			if(encoderServiceJobErrorCode == null) {
				encoderServiceJobErrorCode = "-999";	//Unknown error code, indicates no error code was provided.
			}
			// If credit minutes is non-zero then return these minutes to the pack
			long curCreditAmt = mp4Row.getLong(RecordingConversionJob.CREDIT_MINUTE);
			long debitAmt = mp4Row.getLong(RecordingConversionJob.DEBIT_MINUTE);
			// The refund rule is the same as in cancelRecordingJob. A negative CREDIT_MINUTE gives
			// no refund, otherwise the debit is negated, so debit 45 gives a credit of -45 stored
			// on the job.
			Long creditamt = (curCreditAmt < 0)? null:(Long)(0-debitAmt);
			validateTransitionAndChangeStatus(ctx, jobId, RecordingConversionJob.STATUS_ERROR, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, creditamt, hostName, hostIpAddress, encoderServiceJobErrorMessage, encoderServiceJobErrorCode);

			Id recordingScoId = mp4Row.getId(RecordingConversionJob.SCO_ID);
			Sco recordingSco = new Sco(recordingScoId);
			Row scoRow = ctx.fetch(recordingSco);
			Id accountId = scoRow.getId(Sco.ACCOUNT_ID);

			// The quota refund runs only after validateTransitionAndChangeStatus succeeds. A
			// rejected move to error throws first and refunds nothing.
			if(creditamt != null) {
				QuotaManager.updateMP4ConversionPackUsage(ctx, accountId, creditamt);
			}
		} 
	}

	public void registerRecording(Context ctx) throws Exception {}

	/**
	 * Creates the MP4 sco beside the FLV source. It adds an ACL row under the same parent owned by
	 * the caller, a content sco with copied metadata and the MP4 archive icon, copied permissions
	 * and, for edited sources, a duration. It returns the stored row.
	 */
	private static Row createMp4RecordingPlaceholder(Context ctx, Id flvRecordingId) throws Exception {
		Row sourceAclRow = ctx.fetch(new Acl(flvRecordingId));
		Row sourceFlvRecordingRow = ctx.fetch(new Sco(flvRecordingId));

		Acl mp4Acl = new Acl();
		// The ACL row and the sco share this new ID, so the ACL must be saved before the sco that
		// uses it.
		mp4Acl.set(Acl.ID, ctx.getNextId());
		mp4Acl.set(Acl.PARENT_ID, sourceAclRow.getId(Acl.PARENT_ID));
		mp4Acl.set(Acl.OWNER_PRINCIPAL_ID, ctx.getUser());
		ctx.update(mp4Acl);

		Sco mp4Sco = new Sco();
		mp4Sco.set(Sco.ID, mp4Acl.getId(Acl.ID));

		// The DAL picks a name not yet used in the source's folder, based on the source name.
		String nextMp4Name = RecordingJobDAL.getNextMp4Name(ctx, sourceFlvRecordingRow.getId(Sco.FOLDER_ID), sourceFlvRecordingRow.getString(Sco.NAME));
		mp4Sco.set(Sco.NAME, nextMp4Name);

		mp4Sco.set(Sco.DESCRIPTION, sourceFlvRecordingRow.getString(Sco.DESCRIPTION));
		mp4Sco.set(Sco.ACCOUNT_ID, sourceFlvRecordingRow.getId(Sco.ACCOUNT_ID));
		mp4Sco.set(Sco.FOLDER_ID, sourceFlvRecordingRow.getId(Sco.FOLDER_ID));
		mp4Sco.set(Sco.ICON, Sco.ICON_MP4_ARCHIVE);
		mp4Sco.set(Sco.TYPE, Sco.TYPE_CONTENT);
		mp4Sco.set(Sco.LANG, sourceFlvRecordingRow.getString(Sco.LANG));
		mp4Sco.set(Sco.SOURCE_ID, sourceFlvRecordingRow.getId(Sco.ID));
		mp4Sco.set(Sco.DATE_BEGIN, sourceFlvRecordingRow.getDate(Sco.DATE_BEGIN));
		mp4Sco.set(Sco.DATE_END, sourceFlvRecordingRow.getDate(Sco.DATE_END));
		mp4Sco.set(Sco.DISABLED, false);
		mp4Sco.setURL();
		ctx.update(mp4Sco);

		// Permissions are copied before the proxy viewer is granted on the FLV in
		// scheduleRecordingJob, so that grant is not among the copied entries here.
		RecordingJobDAL.copyPermissions(ctx, flvRecordingId, mp4Sco.getId(Sco.ID));
		
		Long edDur = RecordingJobDAL.getEditedRecordingDuration(ctx, sourceFlvRecordingRow.getId(Sco.ID));
		// A value above -1 means the source was edited. It is in seconds and is stored as hh:mm:ss
		// through formatSecondsAsTimeString.
		if(edDur > -1) {
			AclField mp4Duration = new AclField();
			mp4Duration.set(AclField.ID, mp4Acl.getId(Acl.ID));
			mp4Duration.set(AclField.FIELD_ID, FieldName.AF_DURATION);
			mp4Duration.set(AclField.VALUE, formatSecondsAsTimeString(edDur));
			ctx.update(mp4Duration);
		} else {
			logger.info("No edited duration found for the source recording. Do not set the AF_DURATION field for this MP4 recording.");
		}
		
		// The row is fetched again so the caller gets stored values such as the URL made by
		// setURL.
		Row mp4ScoRow = ctx.fetch(new Sco(mp4Sco.getId(Sco.ID)));

		return mp4ScoRow;
	}

	public static Rows listRecordings(Context ctx, Id folderId, Filter filter) throws Exception {
		ctx.checkPermissions(Context.Perm.VIEW, folderId);
		Rows rows = RecordingJobDAL.listRecordings(ctx, folderId, filter);
		return rows;
	}

	/**
	 * Needs VIEW on the source. A source without the archive icon gives an empty list and not an
	 * error.
	 */
	public static Rows listGeneratedRecordings(Context ctx, Id sourceScoId, Filter filter) throws Exception {
		ctx.checkPermissions(Context.Perm.VIEW, sourceScoId);

		Row sourceScoInfo = ctx.fetch(new Sco(sourceScoId));
		if (!sourceScoInfo.getString(Sco.ICON).equals(Sco.ICON_ARCHIVE)) {
			// The source must be an archive recording
			return Rows.getRows(new ArrayList());
		}

		Rows rows = RecordingJobDAL.listGeneratedRecordings(ctx, sourceScoId, filter);
		return rows;
	}

	/**
	 * Makes sure the account has a hidden proxy viewer principal, resets its password to the
	 * rec-services password, and grants it VIEW on the FLV source. It returns the principal row.
	 */
	public static Row addEncoderServiceProxyParticipant(Context ctx, Row flvSourceRow) throws Exception {
		Id accountId = flvSourceRow.getId(Sco.ACCOUNT_ID);
		Row proxyParticipant = null;

		Account account = new Account(accountId);
		Row accountInfo = ctx.fetch(account);
		// The login is only used when the principal is created. It is built from a fixed prefix,
		// the account ID and a fixed suffix, so each account has its own login.
		String login = "proxy-viewer@" + accountInfo.getString(Account.ID) + ".com";

		// The principal is created only when the lookup reports NoData. Other lookup failures
		// throw and stop the scheduling.
		try {
			proxyParticipant = getProxyParticipantByAccount(ctx, accountId);
		} catch (StatusException.NoData e) {
			logger.info("Creating the ProxyParticipant for recordring conversions.");
			// The new principal's ID comes from the ACL row saved just before it, with the account
			// as parent.
			Acl acl = new Acl();
			acl.set(Acl.PARENT_ID, accountId);
			ctx.update(acl);

			Principal proxy = new Principal();
			proxy.set(Principal.ID, acl.getId(Acl.ID));
			proxy.set(Principal.ACCOUNT_ID, accountId);
			proxy.set(Principal.TYPE, Principal.TYPE_PROXY_VIEWER);
			proxy.set(Principal.HAS_CHILDREN, "false");
			proxy.set(Principal.NAME, login);
			proxy.set(Principal.LOGIN, login);
			proxy.set(Principal.EXT_LOGIN, login);
			proxy.set(Principal.IS_HIDDEN, true);
			ctx.update(proxy);

			// The proxy viewer gets the account's language and time zone, read from the account's
			// preferences row.
			Preferences accountPreferences = new Preferences();
			accountPreferences.set(Preferences.ID, accountId);
			Row accountPreferencesRow = ctx.fetch(accountPreferences);

			Preferences viewerPreferences = new Preferences();
			viewerPreferences.set(Preferences.ID, proxy.getId(Principal.ID));
			viewerPreferences.set(Preferences.LANG, accountPreferencesRow.getString(Preferences.LANG));
			viewerPreferences.set(Preferences.TIME_ZONE_ID, accountPreferencesRow.getString(Preferences.TIME_ZONE_ID));
			ctx.update(viewerPreferences);

			// The principal is read back through the same DAL lookup, so both branches return the
			// same shape of row.
			proxyParticipant = getProxyParticipantByAccount(ctx, accountId);
		}
		Config cfgPassword = new Config();
		cfgPassword.set(Config.SECTION, "rec-services");
		cfgPassword.set(Config.NAME, "config-encoder-service-proxy-participant-password");
		Row cfgPasswordRow = ctx.fetch(cfgPassword);
		String password = cfgPasswordRow.getString(Config.VALUE);

		// Only a value with the #V1# prefix is decrypted, using the init vector saved by startup.
		// A value without the prefix is used as it is.
		if (password.startsWith("#V1#")) {
			String initVector = cfgPasswordRow.getString(Config.INIT_VECTOR);
			password = CryptoUtil.decryptAESString(password, initVector);
		}

		User user = new User();
		user.set(User.ID, proxyParticipant.getId(Principal.ID));
		// A new salt is made on every call, so the stored hash changes each time a job is
		// scheduled even when the password does not.
		String salt = User.getPasswordSalt();
		user.set(User.PASSWORD_SALT, salt);
		String hashed = User.hashPassword(password, salt);
		user.set(User.PASSWORD, hashed);
		ctx.update(user);

		// The VIEW grant lets the encoder open the FLV through its URL. It is deleted again when
		// the job completes.
		AclEntry aclEntry = new AclEntry();
		aclEntry.set(AclEntry.PRINCIPAL_ID, proxyParticipant.getId(Principal.ID));
		aclEntry.set(AclEntry.ID, flvSourceRow.getId(Sco.ID));
		aclEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);

		ctx.update(aclEntry);

		return proxyParticipant;
	}

	/**
	 * Passes straight to the DAL. NoData from there is what makes
	 * addEncoderServiceProxyParticipant create a principal.
	 */
	public static Row getProxyParticipantByAccount(Context ctx, Id accountId) throws Exception {
		return RecordingJobDAL.getProxyParticipantByAccount(ctx, accountId);
	}

	/**
	 * Builds the single parameter string the encoder uses to open and convert the recording. It
	 * holds the proxy viewer's login and clear password, the FLV URL, the pixel size, the
	 * bandwidth, the duration in milliseconds and the cluster name. updateAssetEntryHeightAndWidth
	 * later reads width and height back from it.
	 */
	public static String getEncoderServiceJobParams(Context ctx, Row flvSourceRow, String width, String height, String overallBitrate, String duration) throws Exception {
		Id accountId = flvSourceRow.getId(Sco.ACCOUNT_ID);
		Row proxyViewer = RecordingJobDAL.getProxyParticipantByAccount(ctx, accountId);

		Config cfgPassword = new Config();
		cfgPassword.set(Config.SECTION, "rec-services");
		cfgPassword.set(Config.NAME, "config-encoder-service-proxy-participant-password");
		Row cfgPasswordRow = ctx.fetch(cfgPassword);
		String password = cfgPasswordRow.getString(Config.VALUE);
		if (password.startsWith("#V1#")) {
			String initVector = cfgPasswordRow.getString(Config.INIT_VECTOR);
			password = CryptoUtil.decryptAESString(password, initVector);
		}

		Row accountInfo = ctx.fetch(new Account().set(Account.ID, accountId));
		String accountProtocol = (ConfigProperty.adminProtocol.equalsIgnoreCase("https://")) ? "https" : "http";
		String accountDomainName = accountInfo.getString(Account.DOMAIN_NAME);
		String flvUrlPath = flvSourceRow.getString(Sco.URL);
		// The colon after the scheme is written as %3A, both in the FLV URL and in the player URL
		// below.
		String flvRecordingUrl = accountProtocol + "%3A//" + accountDomainName + flvUrlPath;
		// The parameters are joined with & and name=value pairs. That format has to stay, because
		// updateAssetEntryHeightAndWidth splits on those characters to read width and height.
		String serviceParams = "ac://" + accountProtocol + "%3A//" + accountDomainName + "/common/meetingAS3/shell/shell.swf?login=" + proxyViewer.getString(Principal.LOGIN) + "&password=" + password + "&connect_recording_url=" + flvRecordingUrl + "&pbMode=zappa&makeMP4=true" + "&width=" + width + "&height=" + height + "&bandwidth=" + overallBitrate + "&duration=" + duration + "&clustername=" + ConfigProperty.adminHost;

		return serviceParams;
	}

	/**
	 * Denies access unless the account has both feature rows, FEATURE_RECORDING_SERVICE_DISABLED
	 * and FEATURE_MP4_ENCODER_DISABLED. Only a missing row gives NoData and is turned into Denied.
	 * Other fetch failures throw as they are.
	 */
	private static void checkRecordingServiceFeatureIsEnabled(Context ctx) throws Exception {
		try {
			AccountFeature recordingServiceDisabled = new AccountFeature();
			recordingServiceDisabled.set(AccountFeature.ID, ctx.getAccount());
			recordingServiceDisabled.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_RECORDING_SERVICE_DISABLED);
			ctx.fetch(recordingServiceDisabled);
		} catch (StatusException.NoData e) {
			throw new StatusException.NoAccess.Denied();
		}
		try {
			AccountFeature recordingServiceDisabled = new AccountFeature();
			recordingServiceDisabled.set(AccountFeature.ID, ctx.getAccount());
			recordingServiceDisabled.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_MP4_ENCODER_DISABLED);
			ctx.fetch(recordingServiceDisabled);
		} catch (StatusException.NoData e) {
			throw new StatusException.NoAccess.Denied();
		}
	}

	/**
	 * @param ctx Airspeed context
	 * @param accountId ID of the user's account
	 * @param filter Filter for list-my-recordings call
	 * @param subject Subject line for the email notification
	 * @param emailBody Message for the email notification
	 * @throws Exception
	 */
	public static void sendNotificationToRecordingOwners(Context ctx, Id accountId, Filter filter, String subject, String emailBody) throws Exception {
		// If subject is null or empty, throw exception
		if(subject == null || subject.equals("")) {
			// A missing or empty subject is rejected before any query, using the email subject
			// field name as the error field.
			throw new StatusException.Invalid.Format(FieldName.AF_AD_EMAIL_SUBJECT , 0);
		}

		// If email message is null or empty, throw exception
		if(emailBody == null || emailBody.equals("")) {
			// A missing or empty body is rejected in the same way, before the filter is built.
			throw new StatusException.Invalid.Format("email-body" , 0);
		}

		// Keep the subject on a single header line
		subject = subject.replaceAll("[\\r\\n]+", " ");

		// Build the utility queries so the filter's where clause can be checked for the job id
		filter.buildUtilityQueries(ctx.getUtilityQueries());

		// Verify if filter-job-id was passed in. If not, throw missing exception
		if(!filter.getWhereSQL().contains("JOB_ID")) {
			// The handler only checks that the parameter is present. This check runs on the
			// generated SQL, so a direct caller whose filter has no job condition is rejected the
			// same way.
			throw new StatusException.Invalid.Missing("filter-job-id" , 4);
		}

		// Do permission checking
		ctx.checkPermissions(Context.Perm.MODIFY, accountId);

		// Get rows for the given filter from the MP4 encoder queue
		Rows rows = RecordingJobDAL.getMp4EncoderQueue(ctx, accountId, filter);

		// Make sure filter-job-id passed-in really was present in the DB
		if(rows.rowCount() == 0) {
			// No matching row means the job ID is not in this account's queue, and nothing is
			// sent.
			throw new StatusException.Invalid.NoSuchItem("filter-job-id" , 4);
		}

		// Iterate through the rows and obtain the email Ids
		// Use a Set to ensure that the same email id is not part of email id list multiple times
		Iterator<Row> iter = rows.iterator();
		// The set removes duplicates, so an owner of several matched jobs gets one copy. Rows with
		// a null email are skipped.
		Set<String> recipientEmails = new HashSet<String>();
		while (iter.hasNext()) {
			Row row = iter.next();
			if(!row.isNull(FieldName.AF_EMAIL)) {
				recipientEmails.add(row.getString(FieldName.AF_EMAIL));
			}
		}

		// Join the Strings together into a CSV string
		String emailList = TextUtil.toCsvString(recipientEmails);

		// Get emailFrom from the current user
		Row principalInfo = new Principal(ctx, ctx.fetch(new Principal(ctx.getUser())));
		// The sender is the current user's email, read from a fresh Principal row.
		String emailFrom = principalInfo.getString(FieldName.AF_EMAIL);

		// Use the LocalizedMsg feature to get templates for emails, encoding and sending email
		// Send out the email to all the recipients
		@SuppressWarnings("deprecation")
		String lang = ctx.getLanguage();
		@SuppressWarnings("deprecation")
		String encoding = (String) LocalizedMessages.getMessage(lang, "email-encoding", false);
		String emailTemplate = (String) LocalizedMessages.getMessage(lang, "default-email-template");

		Map<String, String> details = new HashMap<String, String>();
		details.put(FieldName.AF_AD_USER_EMAIL, emailFrom);
		details.put(FieldName.AF_AD_EMAIL_TO, emailList);
		details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
		details.put("email-body", emailBody);

		// The details fill the localized default template with the sender, recipients, subject and
		// body. The result is trimmed and handed to Mail.sendMail as the whole message.
		emailTemplate = TemplateUtil.formatDetails(emailTemplate, details);
		emailTemplate = emailTemplate.trim();

		Mail.sendMail(emailTemplate, encoding, false, false, null);
	}

	/**
	 * Checks both status moves before writing. The job status must pass validateStatusTransition.
	 * The encoder status must pass validateEncoderServiceStatusTransition, unless COMPLETE is
	 * already stored, in which case it stays COMPLETE. Only then are all values written in one DAL
	 * call.
	 */
	private static void validateTransitionAndChangeStatus(Context ctx, Id jobId, String jobStatus, String encoderServiceJobId, String encoderServiceJobStatus, Long encoderServiceJobProgress, Long credit, String hostName, String hostIpAddress, String encoderServiceJobErrorMessage, String encoderServiceJobErrorCode) throws Exception {
		Row currentJob = getRecordingJob(ctx, jobId);
		// Check the job status and make sure it does not shift backwards.
		if(!RecordingJobValidationUtil.validateStatusTransition(currentJob.getString(RecordingConversionJob.JOB_STATUS), jobStatus)) {
			logger.warn("Illegal status transition requested! Current state: " + currentJob.getString(RecordingConversionJob.JOB_STATUS) + " New state: " + jobStatus);
			throw new StatusException.Invalid.NotAllowed(RecordingConversionJob.JOB_STATUS , 3);
		}

		// Do the same check for the encoder service job status; a COMPLETE status is kept
		if(currentJob.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS) != null && currentJob.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS).equals("COMPLETE")) {
			// Once COMPLETE is stored, any later report such as WORKING is written as COMPLETE and
			// not rejected. The job status check above still applies.
			encoderServiceJobStatus = "COMPLETE";
		} else if(!RecordingJobValidationUtil.validateEncoderServiceStatusTransition(currentJob.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS), encoderServiceJobStatus)) {
			logger.warn("Illegal encoder service status transition requested! Current state: " + currentJob.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS) + " New state: " + encoderServiceJobStatus);
			throw new StatusException.Invalid.NotAllowed(RecordingConversionJob.ENCODER_SERVICE_JOB_STATUS , 0);
		}
		RecordingJobDAL.updateRecordingJobStatus(ctx, jobId, jobStatus, encoderServiceJobId, encoderServiceJobStatus, encoderServiceJobProgress, credit, hostName, hostIpAddress, encoderServiceJobErrorMessage, encoderServiceJobErrorCode);
	}

	/**
	 * Decides whether an encoder error report is already handled. True means handled, so the
	 * caller does not mark the job as error. False means the caller records the error status.
	 */
	private static Boolean checkEncoderErrors(Context ctx, String error, Id jobId, String encoderId) throws Exception {
		Long errorCode = null;
		try {
			errorCode = Long.parseLong(error);
		} catch(NumberFormatException e) {
			logger.warn("In RecordingJobManager, UpdateRecordingJobStatus handler: Encoder service error code recieved that isn't a number. This should never happen.", e);
			// A code that is not a number is logged and returns false, so the job is marked as
			// error with that text code.
			return false;
		}

		Row jobRow = ctx.fetch(new RecordingConversionJob(jobId));

		// Job has a different encoder service job ID, no update is made.
		if(errorCode > 0 && encoderId != null && jobRow.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_ID) != null &&  !jobRow.getString(RecordingConversionJob.ENCODER_SERVICE_JOB_ID).equals(encoderId)) {
			// A positive code from a different encoder job ID than the stored one is from an older
			// attempt, so it is ignored and true is returned.
			return true;
		}

		// Job is already scheduled for retry
		if(isJobScheduledForRetry(jobRow)) {
			// A job that already has a retry date is left alone, so repeated error reports do not
			// add error records or retries.
			return true;
		}

		try {
			// The error record is written before the code is looked up. An unknown code therefore
			// still leaves a record, and then falls through to return false.
			createErrorRecord(ctx, jobId, encoderId, errorCode);
			Row errorRow = ctx.fetch(EncoderError.class, errorCode);

			// A retry is scheduled only when the error allows retries and the job has used fewer.
			// For example, with an allowance of 3, a job at retry 2 moves to 3 and returns true,
			// while a job at 3 returns false.
			if (errorRow.getLong(EncoderError.RETRY_NUMBER) > 0 && jobRow.getLong(RecordingConversionJob.RETRY_NUMBER) < errorRow.getLong(EncoderError.RETRY_NUMBER)) {
				updateRecordingJobWithRetryData(ctx, errorRow.getLong(EncoderError.RETRY_WAIT_MINUTES), jobId, jobRow.getLong(RecordingConversionJob.RETRY_NUMBER) + 1);
				return true;
			} 

		} catch (StatusException.NoData e) {
			logger.warn("In RecordingJobManager, UpdateRecordingJobStatus handler: Encoder service error code recieved that doesn't exist in local database. Marking job status as error.", e);
		}
		return false;

	}

	/**
	 * True only when DATE_RETRY holds a date. A null value, or the Invalid exception raised for a
	 * field that was never set, counts as not scheduled.
	 */
	private static Boolean isJobScheduledForRetry(Row jobRow) {
		try {
			if (jobRow.getDate(RecordingConversionJob.DATE_RETRY) == null) {
				return false;
			}
		} catch (StatusException.Invalid e) {
			return false;
		} // throws exception when field is unintialized.
		return true;
	}

	/**
	 * Links the job, the encoder job ID and the numeric error code in one record. encoderId may be
	 * null.
	 */
	private static void createErrorRecord(Context ctx, Id jobId, String encoderId, Long errorId) throws Exception {
		EncoderJobErrorRecord errorRecord = new EncoderJobErrorRecord();
		errorRecord.set(EncoderJobErrorRecord.JOB_ID, jobId);
		errorRecord.set(EncoderJobErrorRecord.ERROR_ID, errorId.longValue());
		errorRecord.set(EncoderJobErrorRecord.ENCODER_SERVICE_JOB_ID, encoderId);

		RecordingJobDAL.createJobEncoderErrorRecord(ctx, errorRecord);
	}

	/**
	 * The retry date is the current local time plus waitMinutes. For example, 15 sets it 15
	 * minutes ahead. The Long is cut to an int for Calendar.add.
	 */
	private static void updateRecordingJobWithRetryData(Context ctx, Long waitMinutes, Id jobId, Long retryNumber) throws Exception {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.MINUTE, waitMinutes.intValue());

		RecordingJobDAL.updateJobRetryValues(ctx, jobId, c.getTime(), retryNumber);
	}

	/**
	 * Tries the shortcut owner lookup first and then the direct owner lookup. When both report
	 * NoData, it returns null and does not throw.
	 */
	public static Row findRecordingOwnerPrincipal(Context ctx, Id scoId) throws Exception {
		Row result = null;
		try {
			result = ScoDAL.getScoOwnerByShortcut(ctx, scoId);
		} catch (StatusException.NoData notLocal) {
			try {
				result = ScoDAL.getScoOwnerInfo(ctx, scoId);
			} catch (StatusException.NoData data) {}
		}
		return result;
	}
	
	/**
	 * Formats seconds as hh:mm:ss. For example, 3725 seconds gives 5 seconds, 62 minutes, then 1
	 * hour and 2 minutes, so 01:02:05. Hours above 99 get more digits.
	 */
	private static String formatSecondsAsTimeString(Long seconds) {
		long sec = (seconds % 60);
		long min = (seconds / 60);
		long hour = (min / 60);
		min = (min % 60);
		return (hour < 10 ? "0" : "") + hour+ (min < 10 ? ":0" : ":") + min + (sec < 10 ? ":0" : ":") + sec;
	}
	
	/**
	 * Prints the CSV made by TextUtil.toCsvString from ten adds with one repeated entry. Because a
	 * HashSet is used, only nine distinct entries appear, in no set order.
	 */
	public static final void main(String[] args) {
		Set<String> recipientEmails = new HashSet<String>();
		recipientEmails.add("test.user1@mail.example");
		recipientEmails.add("test.user2@mail.example");
		recipientEmails.add("test.user2@mail.example");
		recipientEmails.add("test.user3@mail.example");
		recipientEmails.add("test.user4@mail.example");
		recipientEmails.add("test.user5@mail.example");
		recipientEmails.add("test.user6@mail.example");
		recipientEmails.add("test.user7@mail.example");
		recipientEmails.add("test.user8@mail.example");
		recipientEmails.add("test.user9@mail.example");
		
		String emailList = TextUtil.toCsvString(recipientEmails);
		System.out.println(emailList);
	}
}
